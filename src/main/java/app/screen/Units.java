/*
 * Static access to the logical screen width and height reported by the shared AppView. Window
 * layout in the screens is centred from these values.
 */
package app.screen;

import ralrarex.android.ui.AppView;

/** 論理画面の大きさ（画素）。 */
public final class Units {

    private Units() {
    }

    public static int width() {
        return AppView.getInstance().getScreenWidth();
    }

    public static int height() {
        return AppView.getInstance().getScreenHeight();
    }
}
