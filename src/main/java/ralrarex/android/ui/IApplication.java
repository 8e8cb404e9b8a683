/*
 * Base Activity for the game. It records the running instance and keeps foreground, quitting and
 * input flags as volatile fields. It also holds a queue of tasks that the game thread runs between
 * frames. onPause suspends the scenes and queues a save through the overridable save, and a menu
 * choice queues the setting change followed by a save. The options menu reads and cycles six
 * settings of the top screen. The orientation helpers switch between the launch orientation and
 * letting the device decide.
 */
package ralrarex.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import java.util.concurrent.ConcurrentLinkedQueue;

import ralrarex.android.scene.Scene;
import ralrarex.android.scene.SceneManager;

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

	/** 設定のメニュー: 項目のキー（getSetting が読むもの）、見出し、選ぶたびに進む値の並び、値の名前（null は数のまま） */
	private static final int[] SETTING_KEYS = {0x60000, 0x70000, 0x80000, 0x90000, 0xA0000, 0xB0000};
	private static final String[] SETTING_TITLES = {"強調表示", "早送り", "BGM の音量", "効果音の音量", "通貨", "画面の向き"};
	/**
	 * Rows line up with SETTING_KEYS by index, which is also the menu item id; the last row cycles
	 * 0 and -1, where -1 leaves the orientation to the device.
	 */
	private static final int[][] SETTING_VALUES = {{0, 1}, {0, 1}, {0, 1, 2, 3, 4, 5}, {0, 1, 2, 3, 4, 5}, {0, 1}, {0, -1}};
	private static final String[][] SETTING_NAMES = {{"切", "入"}, {"切", "入"}, null, null, {"円", "ドル"}, {"固定", "端末に任せる"}};

	/** 設定を読み書きする画面のスタック（いちばん上の画面に聞く。null ならメニューはない） */
	protected SceneManager scenes;

	/** ゲームのスレッドが次のフレームの前に行う仕事 */
	protected final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

	public static IApplication getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Read before configure can change it, so release and configure can return to the launch
		// orientation.
		this.defaultMode = getRequestedOrientation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.foreground = true;
	}

	/** 裏に回るとき（ホームボタンなど）: ループを中断にし、ゲームのスレッドで保存する。 */
	@Override
	protected void onPause() {
		this.foreground = false;
		if (this.scenes != null) {
			// Suspended at once on the UI thread; the save itself waits in the queue for the game
			// thread.
			this.scenes.suspend();
		}
		this.tasks.add(this.saving);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		this.quitting = true;
		super.onDestroy();
	}

	/** 設定の項目を今の値とともに並べる（メニューを開くたびに）。 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Items are rebuilt on every opening so the labels show current values.
		menu.clear();
		Scene top = (this.scenes == null) ? null : this.scenes.currentScene();
		// No menu until the top screen has started, the same condition under which the game thread
		// runs queued tasks.
		if (top == null || !SceneManager.isStarted(top)) {
			return false;
		}
		for (int i = 0; i < SETTING_KEYS.length; i++) {
			int value = top.getSetting(SETTING_KEYS[i], 0);
			int at = indexOf(SETTING_VALUES[i], value);
			// A row without names, or a value outside its row, shows the plain number; for example
			// BGM volume 3 shows 3.
			menu.add(Menu.NONE, i, i, SETTING_TITLES[i] + ": " + ((SETTING_NAMES[i] == null || at < 0) ? "" + value : SETTING_NAMES[i][at]));
		}
		return true;
	}

	/** 選んだ項目の値を次に進め（最後の次は最初）、ゲームのスレッドでいちばん上の画面に反映して保存する。 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The item id is the setting's index, given by menu.add.
		final int i = item.getItemId();
		// Runs on the game thread, which looks up the top screen again at that time.
		this.tasks.add(new Runnable() {
			public void run() {
				Scene top = IApplication.this.scenes.currentScene();
				int[] values = SETTING_VALUES[i];
				// Steps to the next value with wrap-around: volume 5 becomes (5 + 1) % 6 = 0, and
				// a value not in the row (index -1) becomes the first value.
				top.applySetting(SETTING_KEYS[i], values[(indexOf(values, top.getSetting(SETTING_KEYS[i], 0)) + 1) % values.length]);
			}
		});
		// Queued after the change, so first-in-first-out order saves the new value.
		this.tasks.add(this.saving);
		return true;
	}

	/**
	 * First position of value in values, or -1 if absent.
	 */
	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	/** アプリのデータを保存する（ゲームのスレッドで呼ぶ）。 */
	protected void save() throws java.io.IOException {
	}

	/** ゲームのスレッドで save を呼ぶ仕事 */
	private final Runnable saving = new Runnable() {
		public void run() {
			try {
				// Save errors are printed and dropped, so an IOException does not escape into the
				// game thread's task loop.
				save();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
		}
	};

	public void quit() {
		this.quitting = true;
		// quitting is set before finish so isActive turns false at once.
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
			// Restores the interrupt flag so the caller can still see it; the sleep ends early.
			Thread.currentThread().interrupt();
		}
	}

	/** アプリの設定値（システムプロパティ）。なければ null。 */
	public String getAppProperty(String key) {
		// Reads JVM system properties, not manifest or resource values.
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
		// Any mode other than -1 returns to the launch orientation, so configure(0) applies
		// defaultMode.
		setMode((mode == -1) ? -1 : this.defaultMode);
	}

	/** configure で変えた向きを起動時に戻す。 */
	public void release() {
		setMode(this.defaultMode);
	}
}
