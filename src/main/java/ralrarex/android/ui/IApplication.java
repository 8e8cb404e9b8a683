package ralrarex.android.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * ゲームの Activity の基底。前面にあるか、終了中か、入力を受け付けるかを持つ。
 */
public class IApplication extends Activity {

	private static IApplication instance;

	/** 終了中かどうか */
	private volatile boolean quitting;

	/** 前面にあるかどうか */
	private volatile boolean foreground;

	/** 入力を受け付けるかどうか */
	private volatile boolean inputEnabled = true;

	/** 起動時の画面の向き */
	private int defaultMode;

	public static IApplication getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		this.defaultMode = getRequestedOrientation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.foreground = true;
	}

	@Override
	protected void onPause() {
		this.foreground = false;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		this.quitting = true;
		super.onDestroy();
	}

	public void quit() {
		this.quitting = true;
		finish();
	}

	public boolean isQuitting() {
		return this.quitting;
	}

	public boolean isForeground() {
		return this.foreground;
	}

	public boolean isActive() {
		return this.foreground && !this.quitting;
	}

	public void setInputEnabled(boolean enabled) {
		this.inputEnabled = enabled;
	}

	public boolean isInputEnabled() {
		return this.inputEnabled;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** アプリの設定値（システムプロパティ）。なければ null。 */
	public String getAppProperty(String key) {
		return System.getProperty(key);
	}

	/** 画面の向き（-1 は端末に任せる） */
	public void setMode(int mode) {
		setRequestedOrientation(mode);
	}

	public int getDefaultMode() {
		return this.defaultMode;
	}

	/** 設定の画面の向き: -1 は端末に任せ、ほかは起動時の向き（setMode と同じ）。 */
	public void configure(int mode) {
		setMode((mode == -1) ? -1 : this.defaultMode);
	}

	/** configure で変えた向きを起動時に戻す。 */
	public void release() {
		setMode(this.defaultMode);
	}
}
