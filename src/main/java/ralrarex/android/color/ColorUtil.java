package ralrarex.android.color;

/** 色の計算。 */
public final class ColorUtil {

	private ColorUtil() {
	}

	/**
	 * from から to へ level / max だけ進めた値に base を足す（level は 0..max に収める）。
	 * 例: blend(255, 128, 100, 50, 0) は 192。
	 */
	public static int blend(int from, int to, int max, int level, int base) {
		int t = Math.max(0, Math.min(level, max));
		return from + (to - from) * t / max + base;
	}
}
