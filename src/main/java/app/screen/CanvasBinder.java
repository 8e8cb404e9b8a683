package app.screen;

import ralrarex.android.ui.Graphics;

/**
 * 裏画面に描く前後の支度。bgcanvasOf は原点とクリップを空にした Graphics を渡し、unbind は描き終えた
 * Graphics の原点とクリップを戻す。
 */
public final class CanvasBinder {

    private CanvasBinder() {
    }

    public static Graphics bgcanvasOf(Graphics g) {
        g.setOrigin(0, 0);
        g.resetClip();
        return g;
    }

    public static void unbind(Graphics g) {
        g.setOrigin(0, 0);
        g.resetClip();
    }
}
