package ralrarex.android.ui;

/**
 * いま描いている範囲（Graphics のクリップと対にして push、pop する）。描く側は isVisible で範囲の外の物を飛ばす。
 * 何も積んでいなければどこでも描く。
 */
public final class ClipStack {

	/** 積んだ範囲 {x, y, 幅, 高さ}（[0..depth)） */
	private static int[][] rects = new int[4][];
	private static int depth;

	private ClipStack() {
	}

	/** 今の範囲と (x, y, w, h) の重なりを積む。 */
	public static void push(int x, int y, int w, int h) {
		if (depth == rects.length) {
			int[][] grown = new int[depth * 2][];
			System.arraycopy(rects, 0, grown, 0, depth);
			rects = grown;
		}
		if (depth > 0) {
			int[] top = rects[depth - 1];
			int right = Math.min(x + w, top[0] + top[2]);
			int bottom = Math.min(y + h, top[1] + top[3]);
			x = Math.max(x, top[0]);
			y = Math.max(y, top[1]);
			w = Math.max(0, right - x);
			h = Math.max(0, bottom - y);
		}
		rects[depth++] = new int[] {x, y, w, h};
	}

	public static void pop() {
		if (depth > 0) {
			rects[--depth] = null;
		}
	}

	/** (x, y, w, h) が今の範囲に掛かるか */
	public static boolean isVisible(int x, int y, int w, int h) {
		if (depth == 0) {
			return true;
		}
		int[] top = rects[depth - 1];
		return x < top[0] + top[2] && top[0] < x + w && y < top[1] + top[3] && top[1] < y + h;
	}
}
