package ralrarex.android.anim;

/** 値の移り変わり。 */
public final class Easing {

	private Easing() {
	}

	/**
	 * from から to へ span の間に移る値の、時刻 t での値（t は 0..span に収める）。curve は曲がり方の百分率:
	 * 0 は直線、正は初め速く終わりゆっくり、負は初めゆっくり終わり速く（100 で二次の曲線）。
	 * 例: interpolate(0, 100, 10, 5, 100) は 75、curve -100 なら 25。
	 */
	public static int interpolate(int from, int to, int span, int t, int curve) {
		if (span <= 0 || t >= span) {
			return to;
		}
		if (t <= 0) {
			return from;
		}
		long linear = 1000L * t / span;
		long bent = (curve >= 0) ? linear * (2000 - linear) / 1000 : linear * linear / 1000;
		long p = linear + (bent - linear) * Math.abs(curve) / 100;
		return (int) (from + (to - from) * p / 1000);
	}
}
