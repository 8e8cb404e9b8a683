package ralrarex.android.geom;

/** 矩形の判定。 */
public final class Geometry {

	private Geometry() {
	}

	/** 点 (px, py) が左上 (x, y)、幅 w、高さ h の矩形の中にあるか。 */
	public static boolean contains(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** 点 (px, py) が a から b への線の左右どちらにあるか: 外積の符号（1、-1、線の上なら 0）。 */
	public static int side(float px, float py, float ax, float ay, float bx, float by) {
		float cross = (bx - ax) * (py - ay) - (by - ay) * (px - ax);
		return (cross > 0) ? 1 : (cross < 0) ? -1 : 0;
	}
}
