package ralrarex.android.ui;

/**
 * キー入力の状態。キーはビット（ゲームのキーコード）で表す。
 * View のスレッドが press/release し、ゲームのスレッドが sync で 1 フレーム分を確定する。
 */
public final class Input {

	private static final Input instance = new Input();

	/** View から届いた、押されているキー */
	private int incoming;

	/** 次の sync までに一度でも押されたキー */
	private int latched;

	/** 今のフレームで押されているキー */
	private int state;

	/** 今のフレームで押された（リピートを含む）キー */
	private int pressed;

	/** リピートが始まるまでのフレーム数と、その間隔 */
	private int delay, interval;

	/** 押され続けているフレーム数 */
	private int held;

	private Input() {
	}

	public static Input getInstance() {
		return instance;
	}

	public synchronized void press(int key) {
		this.incoming |= key;
		this.latched |= key;
	}

	public synchronized void release(int key) {
		this.incoming &= ~key;
	}

	/** 1 フレーム分の入力を確定する。 */
	public synchronized void sync() {
		int now = this.incoming | this.latched;
		this.latched = 0;
		int edge = now & ~this.state;
		if (now != 0 && now == this.state) {
			this.held++;
			if (this.interval > 0 && this.held >= this.delay && (this.held - this.delay) % this.interval == 0) {
				edge = now;
			}
		} else {
			this.held = 0;
		}
		this.state = now;
		this.pressed = edge;
	}

	public void poll() {
	}

	public int getState() {
		return this.state;
	}

	public boolean isPressed(int key) {
		return (this.pressed & key) != 0;
	}

	public synchronized void clear() {
		this.incoming = 0;
		this.latched = 0;
		this.state = 0;
		this.pressed = 0;
		this.held = 0;
	}

	public void setDelay(int frames) {
		this.delay = frames;
	}

	public void setInterval(int frames) {
		this.interval = frames;
	}

	/** 触れている位置（論理画面の座標）と、触れているかどうか */
	public volatile int touchX, touchY;
	public volatile boolean touching;

	/** 触れた（action 0）、動かした（2）、離した（1）。 */
	public synchronized void touch(int action, int x, int y) {
		this.touchX = x;
		this.touchY = y;
		if (action == 0 || action == 1 || action == 2) {
			this.touching = (action == 0 || action == 2);
			this.touches.add(new int[] {action, x << 16 | y & 0xFFFF});
		}
	}

	/** 二本の指の間の幅（二本目を離せば 0） */
	public synchronized void spread(int width) {
		this.touches.add(new int[] {3, width});
	}

	/** 前に受け取ってからの触れた操作（{操作, 値}: 0 触れた・2 動かした・1 離した の値は x << 16 | y、3 の値は二本の指の間の幅） */
	public synchronized int[][] takeTouches() {
		int[][] taken = new int[this.touches.size][];
		System.arraycopy(this.touches.items, 0, taken, 0, taken.length);
		this.touches.clear();
		return taken;
	}

	private final ralrarex.android.util.Animation touches = new ralrarex.android.util.Animation();
}
