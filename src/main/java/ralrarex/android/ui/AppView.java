/*
 * Game view. The game thread draws each frame into an off-screen Image from getGraphics, sized to
 * the logical screen. flushGraphics copies that image into a bitmap under the view's lock and
 * posts a redraw. onDraw then stretches the copy over the whole view on the UI thread. Key and
 * touch events become game key bits and logical coordinates handed to Input, and the last
 * constructed view is reachable through getInstance.
 */
package ralrarex.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import ralrarex.android.gui.GuiManager;
import ralrarex.android.view.Surface;

/**
 * ゲーム画面の View。シーンは裏画面（getGraphics）に描き、flushGraphics で表に出す。
 */
public class AppView extends View implements Surface {

	private static AppView instance;

	/** 裏画面 */
	private Image buffer;

	/** 表に出した画面 */
	private Bitmap shown;

	private GuiManager guiManager;

	/**
	 * Status line and its second line, both empty until setStatusText.
	 */
	private String statusText = "";
	private String statusSub = "";

	public AppView(Context context) {
		super(context);
		instance = this;
	}

	public static AppView getInstance() {
		return instance;
	}

	public GuiManager getGuiManager() {
		return this.guiManager;
	}

	public void setGuiManager(GuiManager guiManager) {
		this.guiManager = guiManager;
	}

	public void setStatusText(String text, String sub) {
		this.statusText = text;
		this.statusSub = sub;
	}

	public String getStatusText() {
		return this.statusText;
	}

	/** 論理画面の幅（View の幅を拡大率で割ったもの、最小 240） */
	public int getScreenWidth() {
		// Integer division: a 1080-pixel width at scale 3 gives 360, while 600 at scale 3 gives
		// 200 and is raised to 240.
		return Math.max(240, getWidth() / UiManager.getInstance().getScale());
	}

	public int getScreenHeight() {
		return Math.max(240, getHeight() / UiManager.getInstance().getScale());
	}

	/** 裏画面（大きさが変われば作り直す） */
	public Graphics getGraphics() {
		int w = getScreenWidth();
		int h = getScreenHeight();
		// Recreated only when the logical size changes, so drawing otherwise reuses the same
		// buffer.
		if (this.buffer == null || this.buffer.getWidth() != w || this.buffer.getHeight() != h) {
			this.buffer = Image.create(w, h);
		}
		return this.buffer.getGraphics();
	}

	/** 裏画面を表に写して描き直す。 */
	public void flushGraphics() {
		if (this.buffer != null) {
			// Copying under the lock that onDraw also takes means the UI thread only draws a
			// finished frame while the game thread keeps drawing into the buffer.
			synchronized (this) {
				this.shown = this.buffer.bitmap.copy(Bitmap.Config.ARGB_8888, false);
			}
		}
		postInvalidate();
	}

	public void redraw() {
		postInvalidate();
	}

	public void prepareFrame() {
	}

	public static void syncInput() {
		Input.getInstance().sync();
	}

	@Override
	public void processEvents() {
		Input.getInstance().poll();
	}

	/** View の invalidate(boolean) も兼ねるので、UI のスレッドではそちらを呼ぶ。 */
	@Override
	public void invalidate(boolean all) {
		// View invalidation has to run on the UI thread; calls from the game thread are posted
		// instead.
		if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
			super.invalidate(all);
		} else {
			postInvalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (this) {
			if (this.shown != null) {
				// A null source rectangle takes the whole bitmap, stretching the logical frame to
				// the view's size.
				canvas.drawBitmap(this.shown, null, new Rect(0, 0, getWidth(), getHeight()), null);
			}
		}
	}

	/** Android のキー → ゲームのキー（ビット: 0..9 数字、10 *、11 #、16..19 左上右下、20 決定、21, 22 ソフトキー） */
	private static final int[][] KEYS = {
		{android.view.KeyEvent.KEYCODE_STAR, 1 << 10}, {android.view.KeyEvent.KEYCODE_POUND, 1 << 11},
		{android.view.KeyEvent.KEYCODE_DPAD_LEFT, 1 << 16}, {android.view.KeyEvent.KEYCODE_DPAD_UP, 1 << 17},
		{android.view.KeyEvent.KEYCODE_DPAD_RIGHT, 1 << 18}, {android.view.KeyEvent.KEYCODE_DPAD_DOWN, 1 << 19},
		{android.view.KeyEvent.KEYCODE_DPAD_CENTER, 1 << 20}, {android.view.KeyEvent.KEYCODE_ENTER, 1 << 20},
		{android.view.KeyEvent.KEYCODE_MENU, 1 << 21}, {android.view.KeyEvent.KEYCODE_BACK, 1 << 22},
	};

	private static int gameKey(int keyCode) {
		// Digits map to bits 0 to 9, for example KEYCODE_5 gives 1 << 5 = 32; keys in neither
		// table give 0.
		if (keyCode >= android.view.KeyEvent.KEYCODE_0 && keyCode <= android.view.KeyEvent.KEYCODE_9) {
			return 1 << (keyCode - android.view.KeyEvent.KEYCODE_0);
		}
		for (int[] k : KEYS) {
			if (k[0] == keyCode) {
				return k[1];
			}
		}
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		int key = gameKey(keyCode);
		if (key != 0) {
			Input.getInstance().press(key);
		}
		// Keys the game does not map fall through to default handling, so Android still processes
		// them.
		return key != 0 || super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		int key = gameKey(keyCode);
		if (key != 0) {
			Input.getInstance().release(key);
		}
		return key != 0 || super.onKeyUp(keyCode, event);
	}

	/** 触れた位置を論理画面の座標にして Input に渡す。 */
	@Override
	public boolean onTouchEvent(android.view.MotionEvent event) {
		int scale = UiManager.getInstance().getScale();
		// The pixel coordinate is cast first and then divided by the scale, so x 301 at scale 3
		// becomes 100.
		Input.getInstance().touch(event.getActionMasked(), (int) event.getX() / scale, (int) event.getY() / scale);
		// 二本の指: 動かすたびに間の幅、二本目を離せば 0
		if (event.getPointerCount() >= 2 && event.getActionMasked() == android.view.MotionEvent.ACTION_MOVE) {
			// Width is the distance between the first two pointers in logical units; pointers 300
			// pixels apart at scale 3 give 100.
			Input.getInstance().spread((int) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0)) / scale);
		} else if (event.getActionMasked() == android.view.MotionEvent.ACTION_POINTER_UP) {
			Input.getInstance().spread(0);
		}
		// Consuming every touch keeps the later events of the same gesture coming to this view.
		return true;
	}
}
