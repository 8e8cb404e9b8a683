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

	/** 矩形 (ax, ay, aw, ah) と (bx, by, bw, bh) が重なるか（辺が触れるだけなら重ならない）。 */
	public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
	}

	/** 矩形 (x, y, w, h) が、原点からの幅 areaW、高さ areaH の範囲と重なるか。 */
	public static boolean intersects(float x, float y, float w, float h, int areaW, int areaH) {
		return x < areaW && 0 < x + w && y < areaH && 0 < y + h;
	}
}
