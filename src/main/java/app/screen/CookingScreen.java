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
    public int level2;
    public int busyFlag;
    public long lastClickTime;

    /** 見出しと本文 */
    public String title;
    public String text;

    /** 窓を閉じたときの答え（-1 は未定、0 は決定） */
    public int result = -1;

    /** 要求の対象: 開発（actor）と開発する品、選んだ番号、人とその店員、皿の動き、皿、マス */
    public core.Game.Development actor;
    public game.battle.Dish product;
    public int option;
    public game.battle.BattleUnit unit;
    public app.model.Staff unitType;
    public ralrarex.android.util.Animation animation;
    public game.battle.Order effect;
    public game.battle.Square square;

    /** 選べるもの（null はなし）: 上下キーで option を選び、決定で閉じる */
    public String[] choices;

    /** 触れていたかどうか（離したときに決定する） */
    private boolean touched;

    public CookingScreen() {
        this(0);
    }

    public CookingScreen(int id) {
        super(4);
        this.mode = id;
    }

    public CookingScreen(int id, int level2, int busyFlag) {
        this(id);
        this.level2 = level2;
        this.busyFlag = busyFlag;
    }

    public static CookingScreen create(String text) {
        return create(null, text);
    }

    public static CookingScreen create(String title, String text) {
        CookingScreen request = new CookingScreen(0);
        request.title = title;
        request.text = text;
        return request;
    }

    /** 本文をキーとして言語ごとの文に引いて作る。 */
    public static CookingScreen createByKey(String key) {
        return create(Language.get(key));
    }

    public static CookingScreen message(String text) {
        return create(text);
    }

    /** 種類 kind のメッセージ（見出しと本文）。 */
    public static CookingScreen message(int kind, String text, String title) {
        CookingScreen request = create(title, text);
        request.level2 = kind;
        return request;
    }

    public static CookingScreen fromId(int id) {
        return new CookingScreen(id);
    }

    @Override
    public void render(Graphics g) {
        super.render(g);
        String[] lines = StringUtil.split(StringUtil.replace((this.text == null) ? "" : this.text, "<br>", "\n"), "\n");
        String[] rows = (this.choices == null) ? new String[0] : this.choices;
        int h = 16 + 8 + (lines.length + rows.length) * 16 + 8;
        g.setOrigin((Units.width() - 240) / 2, (Units.height() - 240) / 2);
        this.data.drawWindow(g, 224, h, 0, (this.title == null) ? "" : this.title);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 16, 120 - h / 2 + 24 + i * 16);
        }
        for (int i = 0; i < rows.length; i++) {
            g.drawString(((i == this.option) ? "> " : "  ") + rows[i], 16, 120 - h / 2 + 24 + (lines.length + i) * 16);
        }
        g.setOrigin(0, 0);
    }

    /** 入力は描くときに確定するので、開いたキーで閉じず、閉じたキーを下の画面に渡さないよう、開くときと閉じるときにも確定する */
    @Override
    public boolean step() throws java.io.IOException {
        super.step();
        Input.getInstance().sync();
        return true;
    }

    @Override
    public boolean advance() throws java.io.IOException, InterruptedException {
        super.advance();
        Input input = Input.getInstance();
        boolean tapped = this.touched && !input.touching;
        this.touched = input.touching;
        if (this.choices != null && input.isPressed((1 << 17) | (1 << 19))) {
            this.option = (this.option + (input.isPressed(1 << 19) ? 1 : this.choices.length - 1)) % this.choices.length;
        }
        if (input.isPressed(1 << 20) || tapped) {
            this.result = 0;
            if (this.mode == 58) {
                this.data.enterContest();
            } else if (this.mode == 23) {
                this.data.resetJobs();
            }
            input.sync();
            dismiss();
        }
        return true;
    }
}
