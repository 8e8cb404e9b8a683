package ralrarex.android.input;

/**
 * 触れた操作一つ。action: 0 触れた、8 動かした、1 離した（続けて 5 が来る）、12 二本の指の幅が変わった。
 * 位置は論理画面の座標、dx, dy は前の位置からの移動、pinch は二本の指の幅の変化。source は触れ始めた場所。
 */
public class TouchEvent {

	public final InputSource source;
	public final int action;
	public final int x, y;
	public final int dx, dy;
	public final int pinch;

	public TouchEvent(InputSource source, int action, int x, int y, int dx, int dy, int pinch) {
		this.source = source;
		this.action = action;
		this.x = x;
		this.y = y;
		this.dx = dx;
		this.dy = dy;
		this.pinch = pinch;
	}
}
