package app.screen;

import ralrarex.android.view.Component;

/**
 * 画面 4: 命令とメッセージの窓。ほかの画面は要求としてこれを作り、canHandle に渡す。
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

    public CookingScreen(int id) {
        super(4);
        this.mode = id;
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
}
