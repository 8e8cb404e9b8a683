/*
 * Tests whether any of the given key bits is in the held-key state, which stays true on every
 * frame the key is down, unlike Canvases.isPressed.
 */
package app.screen;

import ralrarex.android.ui.Input;

/** 操作の選択: isEnabled はそのキー（ゲームのキーの bit）が押されているあいだ真（押し続けると速くなる）。 */
public final class Options {

    private Options() {
    }

    public static boolean isEnabled(int key) {
        return (Input.getInstance().getState() & key) != 0;
    }
}
