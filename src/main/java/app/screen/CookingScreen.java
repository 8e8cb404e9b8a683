/*
 * Screen 4, a modal window that other screens build as a request: the mode number chooses what is
 * shown, and public fields carry the objects that mode reads. step fills the title and text
 * through describe. render draws the text lines and any choices centred in a 240×240 area. advance
 * moves the choice with two keys, and on the confirm key or a released touch sets result to 0,
 * runs the action tied to modes 58 and 23, and dismisses the window. A plain message uses mode 0,
 * which describe leaves unchanged.
 */
package app.screen;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Input;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;
import ralrarex.android.view.Component;

/**
 * 画面 4: 命令とメッセージの窓。ほかの画面は要求としてこれを作り、canHandle に渡す。
 * 窓は要求の見出しと本文を出し、決定キー（または画面に触れる）で result を決めて閉じる。
 */
public class CookingScreen extends BaseScreen implements Component {

    /** 要求の番号（0 はメッセージ） */
    public int mode;
    public int kind;
    public int busyFlag;
    public long lastClickTime;

    /** 見出しと本文 */
    public String title;
    public String text;

    /** 窓を閉じたときの答え（-1 は未定、0 は決定） */
    public int result = -1;

    /** 要求の対象: 開発（development）と開発する品、選んだ番号、人とその店員、皿の動き、皿、マス */
    public core.Game.Development development;
    public game.battle.Dish product;
    public int option;
    public game.battle.BattleUnit unit;
    public app.model.Staff staff;
    public ralrarex.android.util.Animation animation;
    public game.battle.Order order;
    public game.battle.Square square;

    /** 選べるもの（null はなし）: 上下キーで option を選び、決定で閉じる */
    public String[] choices;

    /** 触れていたかどうか（離したときに決定する） */
    private boolean touched;

    public CookingScreen() {
        this(0);
    }

    public CookingScreen(int id) {
        // The base screen is created with number 4, the id this window runs under.
        super(4);
        this.mode = id;
    }

    public CookingScreen(int id, int kind, int busyFlag) {
        this(id);
        this.kind = kind;
        this.busyFlag = busyFlag;
    }

    public static CookingScreen create(String text) {
        return create(null, text);
    }

    public static CookingScreen create(String title, String text) {
        // The factory requests use mode 0, so describe keeps the given title and text instead of
        // building its own.
        CookingScreen request = new CookingScreen(0);
        request.title = title;
        request.text = text;
        return request;
    }

    /** 本文をキーとして言語ごとの文に引いて作る。 */
    public static CookingScreen createByKey(String key) {
        // The text is looked up in the current language first, and the result becomes the body of
        // a plain message.
        return create(Language.get(key));
    }

    public static CookingScreen message(String text) {
        return create(text);
    }

    /** 種類 kind のメッセージ（見出しと本文）。 */
    public static CookingScreen message(int kind, String text, String title) {
        CookingScreen request = create(title, text);
        request.kind = kind;
        return request;
    }

    public static CookingScreen fromId(int id) {
        return new CookingScreen(id);
    }

    @Override
    public void render(Graphics g) {
        super.render(g);
        // The "<br>" tags become newlines before the split, and a null text is treated as "".
        String[] lines = StringUtil.split(StringUtil.replace((this.text == null) ? "" : this.text, "<br>", "\n"), "\n");
        String[] rows = (this.choices == null) ? new String[0] : this.choices;
        // The height is a 16-pixel title bar, 8 pixels of padding, 16 per line and choice, and 8
        // pixels of padding. For example, two lines and one choice give 16 + 8 + 48 + 8 = 80.
        int h = 16 + 8 + (lines.length + rows.length) * 16 + 8;
        // The origin centres a 240×240 area on the screen, the same area in which drawWindow
        // centres its window at (120, 120).
        g.setOrigin((Units.width() - 240) / 2, (Units.height() - 240) / 2);
        this.data.drawWindow(g, 224, h, 0, (this.title == null) ? "" : this.title);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            // Rows start 24 pixels below the window top, under the title bar and the padding. With
            // h = 80 the first row is at y = 104.
            g.drawString(lines[i], 16, 120 - h / 2 + 24 + i * 16);
        }
        for (int i = 0; i < rows.length; i++) {
            // The current option is marked with "> ", and every other choice gets two spaces so
            // the labels stay aligned.
            g.drawString(((i == this.option) ? "> " : "  ") + rows[i], 16, 120 - h / 2 + 24 + (lines.length + i) * 16);
        }
        // The origin is put back so that drawing after this window is not shifted.
        g.setOrigin(0, 0);
    }

    /** 入力は描くときに確定するので、開いたキーで閉じず、閉じたキーを下の画面に渡さないよう、開くときと閉じるときにも確定する */
    @Override
    public boolean step() throws java.io.IOException {
        super.step();
        Input.getInstance().sync();
        describe();
        return true;
    }

    /** 番号の要求の見出しと本文（22 は配置替えの選択）を、要求を出した画面が渡したものとゲームの値から作る */
    private void describe() {
        // Modes 61 and 23 take the dish from the running development, and every other mode uses
        // the product the requesting screen supplied.
        game.battle.Dish dish = (this.mode == 61 || this.mode == 23) ? this.data.activeCook.getProduct() : this.product;
        switch (this.mode) {
            case 35: // 追跡している人: 名前と説明、所持金と会計
                this.title = this.staff.name;
                // The person's energyPool is shown as money held, and the attack power, floored at
                // 0, as the bill.
                this.text = this.staff.description + "\n所持金 " + formatYen(this.unit.energyPool)
                        + "\nお会計 " + formatYen(core.Game.max(this.unit.attackPower, 0));
                break;
            case 25: // 皿: 料理の名前と値段
                this.title = this.order.dish.name;
                this.text = "値段 " + formatYen(this.order.dish.currentScore());
                break;
            case 22: // 動かせる施設: 名前と配置替え（選べば床の画面がその施設を動かす）
                // The shown name is that of the shop item indexed by the tile id of the square's
                // region leader, so any cell of a building shows the same name.
                this.title = this.data.shopItems[this.square.getRegionLeader().getTileId()].name;
                this.choices = new String[] {"配置替え"};
                break;
            case 60: // 開発の途中経過: 品の名前と四つの味
                this.title = "開発の途中経過";
                this.text = dish.name;
                for (int i = 0; i < 4; i++) {
                    this.text += "\n" + game.battle.Dish.labels[i] + " " + dish.progress[i];
                }
                break;
            case 61: // 開発の目標に達した、品ができた
            case 23:
                this.title = "開発";
                this.text = dish.name + ((this.mode == 61) ? "が目標に達しました。" : "が完成しました。");
                break;
            case 58: // コンクールの応募（文は 172）: 開いている最初の大会、翌月 1 日の 9 時からの審査、出す品
                if (this.data.openContest() != null) {
                    this.title = this.data.openContest().title;
                }
                // The month is taken as 0-based and the next month is printed 1-based: a stored 3
                // prints 5, and a stored 11 prints 1.
                this.text = this.data.eventMessages[172] + "\n" + ((this.data.status.values[2] + 1) % 12 + 1) + "月1日 9時から\n出品 "
                        + ((this.data.playerDish == null) ? "なし" : this.data.playerDish.name);
                break;
            case 13: // 15 年目の終わり: 記録した 15 年目までの最高資金
                this.title = this.data.status.texts[0];
                // The amount shown is the stored record, not the current funds.
                this.text = "15年目が終わりました。\n" + formatLocalized("<0>年までの最高資金", 15) + "\n" + formatYen(this.data.record.values[2]);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean advance() throws java.io.IOException, InterruptedException {
        super.advance();
        Input input = Input.getInstance();
        // The touch state of the previous frame is kept in touched, so tapped is true only on the
        // one frame in which a touch ends.
        boolean tapped = this.touched && !input.touching;
        this.touched = input.touching;
        if (this.choices != null && input.isPressed((1 << 17) | (1 << 19))) {
            // Key bit 19 steps forward and the other key steps back by adding length − 1, so both
            // wrap. With three choices, stepping back from 0 gives 2.
            this.option = (this.option + (input.isPressed(1 << 19) ? 1 : this.choices.length - 1)) % this.choices.length;
        }
        // Bit 20 is the confirm key. A released touch confirms as well, whatever was touched.
        if (input.isPressed(1 << 20) || tapped) {
            this.result = 0;
            // Only the contest entry (58) and the finished dish (23) start game actions. Any other
            // mode just closes.
            if (this.mode == 58) {
                this.data.enterContest();
            } else if (this.mode == 23) {
                this.data.resetJobs();
            }
            // Input is synced again before closing, so the confirm press is not also seen by the
            // screen below.
            input.sync();
            dismiss();
        }
        return true;
    }
}
