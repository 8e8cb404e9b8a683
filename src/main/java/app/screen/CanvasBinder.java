/*
 * Resets a Graphics to origin (0, 0) with no clip, both before and after drawing to a back buffer.
 * bgcanvasOf returns the same object it was given, and a null Graphics passes through unchanged.
 */
package app.screen;

import ralrarex.android.ui.Graphics;

/**
 * 裏画面に描く前後の支度。bgcanvasOf は原点とクリップを空にした Graphics を渡し、unbind は描き終えた
 * Graphics の原点とクリップを戻す。まだ作っていない裏画面（null）はそのまま通す。
 */
public final class CanvasBinder {

    private CanvasBinder() {
    }

    public static Graphics bgcanvasOf(Graphics g) {
        unbind(g);
        return g;
    }

    public static void unbind(Graphics g) {
        if (g != null) {
            g.setOrigin(0, 0);
            g.resetClip();
        }
    }
}
