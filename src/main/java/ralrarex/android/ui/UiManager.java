package ralrarex.android.ui;

import ralrarex.android.view.Surface;

/** 画面の拡大率と表示の切り替えを持ち、描画面（AppView）を渡す。 */
public final class UiManager {

	private static final UiManager instance = new UiManager();

	/** 拡大率（論理 1 画素を何画素で描くか） */
	private int scale = 1;

	/** 色付きの重ね描きをするかどうか */
	private boolean enabled;

	private UiManager() {
	}

	public static UiManager getInstance() {
		return instance;
	}

	public Surface getSurface() {
		return AppView.getInstance();
	}

	public static void refresh() {
		if (AppView.getInstance() != null) {
			AppView.getInstance().redraw();
		}
	}

	public void reset() {
	}

	public void setScale(int scale) {
		this.scale = Math.max(1, scale);
	}

	public int getScale() {
		return this.scale;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/** キー key（ビット）がこのフレームで押されたか（trigger で押したことにしたものも） */
	public boolean isTriggered(int key) {
		return Input.getInstance().isPressed(key);
	}

	/** キー key を一度押したことにする（次のフレームで isTriggered が真）。 */
	public void trigger(int key) {
		Input.getInstance().press(key);
		Input.getInstance().release(key);
	}

	/** キー key が押されたままか */
	public boolean isKeyDown(int key) {
		return (Input.getInstance().getState() & key) != 0;
	}

	/** 画像 image に描く Graphics */
	public Graphics getGraphics(Image image) {
		return image.getGraphics();
	}
}
