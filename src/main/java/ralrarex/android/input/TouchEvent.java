package ralrarex.android.input;

/**
 * 触れた操作一つ。action: 0 触れた、8 動かした、1 離した（なぞった後）、5 離した（動かさずに）、12 つまんだ。
 * 位置は論理画面の座標、dx, dy は前の位置からの移動、pinch はつまんだ幅の変化。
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
