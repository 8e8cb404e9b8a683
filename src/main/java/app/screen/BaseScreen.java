/*
 * Base for the game's scenes: step fetches the shared singletons and binds the painter, advance
 * turns queued touches into TouchEvents through handleEvent and canHandle, and render and advance
 * keep wrapping frame and tick counters. Static helpers format money, grouped amounts and
 * localized strings, choosing dollar, yen or suffix forms from option 17 and the current language.
 * getSetting and applySetting map the high 16 bits of a key to status and option slots, and
 * applying one also changes the UI scale, sound, display mode or cached displays. layoutDialog
 * draws a centred window with page carets and returns one shared 12-int bounds buffer that the
 * next call overwrites.
 */
package app.screen;

import java.io.IOException;

import core.Game;
import ralrarex.android.input.InputSource;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.scene.Scene;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.SoundManager;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.BitUtil;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;
import ralrarex.android.view.Component;
import app.render.ButtonPainter;
import app.render.Graphics;
import app.render.ImageAtlas;
import app.render.ResourceManager;

public class BaseScreen extends Scene {

    protected IApplication app;
    protected Game data;
    protected UiManager uiManager;
    protected GameLoop loop;
    protected ButtonPainter renderer;
    protected ImageAtlas assets;
    protected int tickCount;
    protected int frameCounter;
    /**
     * Holds the last request built by enterWith.
     */
    protected CookingScreen pendingRequest;
    /**
     * -1 means nothing chosen; step resets it, and enterState sets it just before dismissing.
     */
    protected int selectedIndex;
    /**
     * Advances only while the scene is focused during layoutDialog, and makes the page carets bob.
     */
    protected int animCounter;
    // layoutDialog result: [top, right, bottom, left, width, height, innerTop, innerRight, innerBottom, innerLeft, innerWidth, innerHeight]
    private int[] layoutBuf;

    public static Image loadAsset(String id) {
        return Image.load(id);
    }

    // A font spec is "size,spacing,+weight" (spacing in percent of the size; empty fields are 0).
    public static ralrarex.android.ui.Font loadFont(String spec) {
        // "12,50,+2" gives size 12, spacing 50 and weight 2; fields past the third are ignored and
        // missing ones stay 0.
        String[] parts = StringUtil.split(spec, ",");
        int[] values = new int[3];
        for (int i = 0; i < parts.length && i < 3; i++) {
            // Only "+" is stripped; any other non-digit text makes parseInt throw
            // NumberFormatException.
            values[i] = (parts[i].length() == 0) ? 0 : Integer.parseInt(parts[i].replace("+", ""));
        }
        return ralrarex.android.ui.Font.of(values[0], values[1], values[2]);
    }

    protected static String truncate(String text, int maxWidth) {
        return StringUtil.fit(text, maxWidth);
    }

    public static boolean isAltLocale() {
        return Language.isJapanese();
    }


    public static String localize(String key) {
        return Language.get(key);
    }


    protected static String padNumber(int value, int ignored, char padChar) {
        return StringUtil.pad(String.valueOf(value), 2, padChar, false);
    }

    // Digits grouped by thousands with commas
    protected static String formatAmount(long amount) {
        // Digits are taken from the absolute value and the sign goes on last: -1234567 gives
        // "-1,234,567".
        boolean negative = amount < 0L;
        String digits = String.valueOf(Math.abs(amount));
        String result = "";
        int count = 0;
        for (int i = digits.length() - 1; i >= 0; i--) {
            // A comma goes before every third digit counted from the right, never at the front:
            // 1000 gives "1,000", 999 gives "999".
            if (count > 0 && count % 3 == 0) {
                result = "," + result;
            }
            result = digits.charAt(i) + result;
            count++;
        }
        if (negative) {
            result = "-" + result;
        }
        return result;
    }

    private static String formatCurrency(String suffix, long amount, boolean isTotal) {
        // Option 17 equal to 1 selects dollar forms; otherwise the language chooses between the
        // yen sign and the suffix form.
        boolean isForeign = Game.getInstance().options.values[17] == 1;
        if (suffix.equals("\u4e07\u5186") || suffix.equals("\u4e07")) {
            if (isForeign) {
                // For the first two suffixes the dollar form divides by 10 and prints the
                // remainder as one decimal: 1234 gives "$123.4k", -1234 gives "$-123.4k".
                return "$" + (amount < 0L ? "-" : "") + formatAmount(Math.abs(amount) / 10L) + "." + Math.abs(amount) % 10L + "k";
            }
            if (!Language.isJapanese()) {
                // The yen form multiplies by 10 before adding k: 5 gives the yen sign followed by
                // "50k".
                return "\u00A5" + formatAmount(amount * 10L) + "k";
            }
        } else if (suffix.equals("\u5186")) {
            if (isForeign) {
                // Dollar forms divide by 100 and drop the remainder: 12345 gives "$123".
                return "$" + formatAmount(amount / 100L);
            }
            if (!Language.isJapanese()) {
                return "\u00A5" + formatAmount(amount);
            }
        } else if (suffix.equals("\\")) {
            if (isForeign) {
                return "$" + formatAmount(amount / 100L);
            }
            if (!Language.isJapanese()) {
                return "\u00A5" + formatAmount(amount);
            }
            // Only Japanese with option 17 off keeps the backslash prefix.
            return "\\" + formatAmount(amount);
        }
        // Any other suffix, and the first three suffixes in Japanese without option 17, end here
        // as number then suffix, divided by 100 when option 17 is on.
        return isForeign ? formatAmount(amount / 100L) + suffix : formatAmount(amount) + suffix;
    }

    public static String formatMoney(String suffix, long amount) {
        return formatCurrency(suffix, amount, true);
    }

    public static String formatYen(long amount) {
        return formatCurrency("\u5186", amount, true);
    }

    public static String formatLocalized(String key, int value) {
        return StringUtil.format(Language.get(key), String.valueOf(value));
    }

    public static int packLow16(int high, int low) {
        // low is cut to 16 bits and ORed into high, so high needs its low 16 bits clear: high
        // 0x30000 and low -1 give 0x3FFFF.
        return (short) low & 0xFFFF | high;
    }

    public static String formatQuantity(String suffix, long amount) {
        if (!Language.isJapanese()) {
            // Outside Japanese a suffix holding that character multiplies by 10 and appends k; any
            // other suffix is dropped.
            return suffix.contains("\u4e07")
                ? formatAmount(amount * 10L) + "k"
                : String.valueOf(formatAmount(amount));
        }
        return formatAmount(amount) + suffix;
    }

    public static String formatPair(String key, String value) {
        return StringUtil.format(Language.get(key), value);
    }

    protected static String padInt(int value, int width) {
        return StringUtil.fit(String.valueOf(value), width);
    }

    protected static boolean hasFlag(int flags, int bit) {
        return (flags & bit) != 0;
    }

    protected BaseScreen(int sceneId) {
        super(sceneId);
    }

    @Override
    public boolean step() throws IOException {
        // Fetched again on every step, so subclasses can use data, loop and renderer only after
        // calling this.
        this.app = IApplication.getInstance();
        this.data = Game.getInstance();
        this.uiManager = UiManager.getInstance();
        this.loop = GameLoop.getInstance();
        this.renderer = Graphics.painter;
        this.assets = Graphics.atlas;
        this.selectedIndex = -1;
        this.uiManager.reset();
        ResourceManager.getInstance().bind(this.renderer);
        return true;
    }

    @Override
    public int getSetting(int key, int index) {
        int value = 0;
        // Only the top 16 bits pick the setting; keys with any other high half return 0.
        switch (0xFFFF0000 & key) {
            case 0x60000: value = this.data.status.values[10]; break;
            case 0x70000: value = this.data.status.values[11]; break;
            case 0x80000: value = this.data.options.values[3]; break;
            case 0x90000: value = this.data.options.values[4]; break;
            case 0xA0000: value = this.data.options.values[17]; break;
            case 0xB0000: value = this.data.options.values[16]; break;
            default: break;
        }
        return value;
    }

    @Override
    public void applySetting(int key, int value) {
        SoundManager sound = SoundManager.getInstance();
        switch (0xFFFF0000 & key) {
            case 0x10000:
                // The value is an exponent: 2 gives scale 4.
                this.uiManager.setScale(1 << value);
                break;
            case 0x60000:
                this.data.status.values[10] = value;
                // Value 1 enables the UI manager; the cache is cleared and the loop marked dirty
                // so the next frame redraws.
                this.uiManager.setEnabled(value == 1);
                this.data.cache.clear();
                this.loop.markDirty();
                break;
            case 0x70000:
                this.data.status.values[11] = value;
                break;
            case 0x80000:
                // Sound changes only when the level differs; the level times 51 maps 0..5 onto
                // 0..255, and 0 also mutes the channel.
                if (this.data.options.values[3] != value) {
                    this.data.options.values[3] = value;
                    sound.setVolume(0, this.data.options.values[3] * 51);
                    sound.setMuted(0, this.data.options.values[3] == 0);
                    sound.apply();
                }
                break;
            case 0x90000:
                if (this.data.options.values[4] != value) {
                    this.data.options.values[4] = value;
                    sound.setVolume(1, this.data.options.values[4] * 51);
                    sound.setMuted(1, this.data.options.values[4] == 0);
                    sound.apply();
                    // Plays a sample sound on channel 1 only after a real volume change.
                    sound.play(this.data.sounds.ids[13]);
                }
                break;
            case 0xA0000:
                this.data.options.values[17] = value;
                // Setting the shown values to -1 makes the cached money displays be rebuilt in the
                // new currency form.
                this.data.cache.shownSales = -1;
                this.data.cache.shownCost = -1;
                this.data.cache.shownProfit = -1;
                this.data.cache.shownFunds = -1L;
                this.data.cache.shownPrice = -1;
                this.loop.markDirty();
                break;
            case 0xB0000:
                this.data.options.values[16] = value;
                // -1 selects mode -1 and any other value the app's default mode; caches and the
                // surface are then invalidated so everything redraws.
                if (value == -1) {
                    this.app.setMode(-1);
                } else {
                    this.app.setMode(this.app.getDefaultMode());
                }
                this.data.cache.clear();
                this.loop.markDirty();
                if (this.uiManager.getSurface() != null) {
                    this.uiManager.getSurface().invalidate(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void render(ralrarex.android.ui.Graphics g) {
        this.frameCounter++;
        // Wraps to 0 on reaching Integer.MAX_VALUE instead of overflowing to a negative value.
        this.frameCounter = this.frameCounter % Integer.MAX_VALUE;
    }

    @Override
    public boolean advance() throws IOException, InterruptedException {
        this.tickCount++;
        this.tickCount = this.tickCount % Integer.MAX_VALUE;
        // Each touch is a {type, value} pair; handleEvent's return values are ignored here.
        int[][] touches = Input.getInstance().takeTouches();
        for (int i = 0; i < touches.length; i++) {
            handleEvent(touches[i][0], touches[i][1]);
        }
        return true;
    }

    /** 要求を窓（画面 4）にして出す。要求 10 はランキング（画面 3）。 */
    public boolean canHandle(Component request) {
        // The request must be a CookingScreen, or the cast throws ClassCastException.
        return this.transitionTo((((CookingScreen) request).mode == 10) ? new RankForm() : (CookingScreen) request);
    }

    /** 地図をなぞる操作（TouchEvent）を受ける。受け取らなければ true。 */
    public boolean canHandle(TouchEvent event) {
        // Subclasses override this to consume events; returning false marks the event as taken.
        return true;
    }

    /**
     * 触れた操作一つ（Input.takeTouches の {操作, 値}）を TouchEvent にして canHandle に渡す: 触れた 0、動かした 8
     * （前の位置からの移動）、離した 1 に続けて 5、二本の指の幅が変われば 12（幅の変化）。受け取れば 0、でなければ 1。
     * 入力元は触れ始めた場所（ButtonPainter.paint で置いたもの）で、場所の外で触れ始めた操作は渡さない。
     */
    public int handleEvent(int eventType, int eventValue) {
        // value packs x in its high 16 bits and a signed y in its low 16: 0x0064FFF6 gives x 100,
        // y -10.
        int x = eventValue >> 16;
        int y = (short) eventValue;
        InputSource source = this.renderer.track(eventType, x, y);
        // A null source means the touch started outside every placed source, so it is reported as
        // not taken.
        if (source == null) {
            return 1;
        }
        boolean unhandled;
        switch (eventType) {
            case 0:
                // A new touch clears spread, so it never compares against an earlier pinch width.
                this.touchX = x;
                this.touchY = y;
                this.spread = 0;
                unhandled = canHandle(new TouchEvent(source, 0, x, y, 0, 0, 0));
                break;
            case 2:
                // The delta is measured from the previous position, which is then moved up for the
                // next move.
                unhandled = canHandle(new TouchEvent(source, 8, x, y, x - this.touchX, y - this.touchY, 0));
                this.touchX = x;
                this.touchY = y;
                break;
            case 1:
                unhandled = canHandle(new TouchEvent(source, 1, x, y, x - this.touchX, y - this.touchY, 0));
                // Both events are always delivered, since &= does not short-circuit; the result is
                // not taken only when neither event was taken.
                unhandled &= canHandle(new TouchEvent(source, 5, x, y, 0, 0, 0));
                break;
            default:
                unhandled = true;
                // Any other type carries the finger spread in value; a change is sent only when
                // both old and new spread are nonzero, 200 then 230 giving 30, at the last touch
                // position.
                if (this.spread != 0 && eventValue != 0) {
                    unhandled = canHandle(new TouchEvent(source, 12, this.touchX, this.touchY, 0, 0, eventValue - this.spread));
                }
                this.spread = eventValue;
                break;
        }
        return unhandled ? 1 : 0;
    }

    /** 最後に触れていた位置と、二本の指の間の幅（0 は一本） */
    private int touchX, touchY, spread;

    @Override
    public boolean finish() {
        // Binds the resource manager to this screen's painter again, as step does.
        ResourceManager.getInstance().bind(this.renderer);
        return true;
    }

    protected final boolean enterByName(String text) {
        return this.canHandle(CookingScreen.create(text));
    }

    protected final boolean enterWith(String title, String text) {
        this.pendingRequest = CookingScreen.create(title, text);
        return this.canHandle(this.pendingRequest);
    }

    protected final boolean enterState(int index) {
        // The choice is stored before dismiss so the closing path can read it.
        this.selectedIndex = index;
        return this.dismiss();
    }

    // Draws the window and its page arrows; fills layoutBuf with the frame and inner bounds
    private int[] layoutDialog(ralrarex.android.ui.Graphics g, int panelW, int panelH, String title,
                               int innerX, int innerY, int innerW, int caretLeft, int caretStyle,
                               int scrollY, int scrollHeight) {
        // Allocated once per screen and reused, so every caller gets the same array and must read
        // it before the next layout.
        if (this.layoutBuf == null) {
            this.layoutBuf = new int[12];
        }
        String drawTitle = title;
        if (scrollHeight > 0) {
            // scrollY 0 with scrollHeight 3 shows "Title 1/3".
            drawTitle = title + " " + (scrollY + 1) + "/" + scrollHeight;
        }
        if (scrollHeight > 1) {
            // More than one page turns on both carets, bits 1 and 2.
            caretStyle |= 3;
        }
        int vpos = 0;
        // If the panel bottom plus 22 pixels would pass the painter height, vpos moves the panel
        // up by the overflow.
        int panelBottom = g.getOffsetY() + panelH + 16 + 6;
        if (panelBottom > this.renderer.getHeight()) {
            vpos = this.renderer.getHeight() - panelBottom;
        }
        this.data.drawWindow(g, panelW, panelH, vpos, drawTitle);
        if (Game.isFocused(this)) {
            this.animCounter++;
            this.animCounter = this.animCounter % Integer.MAX_VALUE;
            // The carets sit caretLeft pixels either side of x 120 and bob 0..3 pixels over 20
            // frames: counter 7 gives 1. With caretLeft -1 they go near the panel edges and follow
            // frameCounter instead.
            int lx = 120 - caretLeft - 6 - this.animCounter % 20 / 5;
            int rx = 120 + caretLeft + 3 + this.animCounter % 20 / 5;
            if (caretLeft == -1) {
                lx = 120 - panelW / 2 + 15 - this.frameCounter % 20 / 5;
                rx = 120 + panelW / 2 - 15 + this.frameCounter % 20 / 5 - 5;
            }
            // Outside Japanese each caret moves 5 more pixels outward.
            if (!Language.isJapanese()) {
                lx -= 5;
                rx += 5;
            }
            if (BitUtil.has(caretStyle, 1)) {
                ButtonPainter.drawIcon(g, 1, lx, (240 - panelH) / 2 + 7 + vpos, this.data.icons.images[1], 3, 16);
            }
            if (BitUtil.has(caretStyle, 2)) {
                ButtonPainter.drawIcon(g, 1, rx, (240 - panelH) / 2 + 7 + vpos, this.data.icons.images[1], 1, 18);
            }
        }
        // The panel is centred on 120 in both axes with 16 pixels of title above: a 200 by 100
        // panel gives top 86, left 20, right 220, bottom 170, width 201 and height 85.
        this.layoutBuf[0] = 120 - panelH / 2 + 16 + vpos;
        this.layoutBuf[3] = 120 - panelW / 2;
        this.layoutBuf[1] = this.layoutBuf[3] + panelW;
        this.layoutBuf[2] = this.layoutBuf[0] + panelH - 16;
        this.layoutBuf[4] = this.layoutBuf[1] - this.layoutBuf[3] + 1;
        this.layoutBuf[5] = this.layoutBuf[2] - this.layoutBuf[0] + 1;
        // Inner bounds are inset on both sides by innerX, at the top by innerY and at the bottom
        // by innerW; the inner width and height count both edges (+1).
        this.layoutBuf[9] = this.layoutBuf[3] + innerX;
        this.layoutBuf[7] = this.layoutBuf[1] - innerX;
        this.layoutBuf[6] = this.layoutBuf[0] + innerY;
        this.layoutBuf[8] = this.layoutBuf[2] - innerW;
        this.layoutBuf[10] = this.layoutBuf[7] - this.layoutBuf[9] + 1;
        this.layoutBuf[11] = this.layoutBuf[8] - this.layoutBuf[6] + 1;
        // Bit 4 draws the inner frame at the inner bounds.
        if (BitUtil.has(caretStyle, 4)) {
            this.data.drawInnerFrame(g, this.layoutBuf[9], this.layoutBuf[6], this.layoutBuf[7], this.layoutBuf[8]);
        }
        return this.layoutBuf;
    }

    protected final int[] layoutPanel(ralrarex.android.ui.Graphics g, int panelW, int panelH, String title,
                                      int innerX, int innerY, int innerW, int caretStyle) {
        // caretLeft -1 places the carets at the panel edges, and scrollHeight -1 adds no page
        // text.
        return this.layoutDialog(g, panelW, panelH, title, innerX, innerY, innerW, -1, caretStyle, 0, -1);
    }

    protected final int[] layoutPanel(ralrarex.android.ui.Graphics g, int panelW, int panelH, String title,
                                      int innerX, int innerY, int innerW, int area, int dims) {
        return this.layoutDialog(g, panelW, panelH, title, innerX, innerY, innerW, 80, 4, 0, -1);
    }

    protected final int[] layoutPanel(ralrarex.android.ui.Graphics g, int panelW, int panelH, String title,
                                      int innerX, int innerY, int innerW, int area, int scrollY, int scrollH) {
        return this.layoutDialog(g, panelW, panelH, title, 8, innerY, innerW, -1, 4, scrollY, scrollH);
    }

    protected final boolean isCurrent() {
        // True only when this is the loop's current scene and the app is active.
        return this == GameLoop.getInstance().currentScene() && this.app.isActive();
    }
}
