/*
 * Converts a logical length to pixels by multiplying it by UiManager's current scale; for example
 * 10 at scale 3 gives 30.
 */
package ralrarex.android.graphics.screen;

import ralrarex.android.ui.UiManager;

/** 論理座標から画面の画素への換算。 */
public final class Density {

	private Density() {
	}

	/** 論理の長さ → 画素（UiManager の拡大率を掛ける）。 */
	public static float scale(float value) {
		return value * UiManager.getInstance().getScale();
	}
}
