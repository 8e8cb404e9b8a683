/*
 * Static helper that asks the shared Input whether any of the given key bits went down in this
 * frame.
 */
package app.screen;

import ralrarex.android.ui.Input;

/** キーの押し始め（このフレームで押されたか）。 */
public final class Canvases {

    private Canvases() {
    }

    public static boolean isPressed(int keys) {
        return Input.getInstance().isPressed(keys);
    }
}
