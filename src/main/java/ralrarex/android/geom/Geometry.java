package ralrarex.android.geom;

/** 矩形の判定。 */
public final class Geometry {

	private Geometry() {
	}

	/** 点 (px, py) が左上 (x, y)、幅 w、高さ h の矩形の中にあるか。 */
	public static boolean contains(int px, int py, int x, int y, int w, int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}
}
