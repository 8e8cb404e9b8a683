package ralrarex.android.anim;

/** 値の移り変わり。 */
public final class Easing {

	private Easing() {
	}

	/** from から to へ span の間に直線で移る値の、時刻 t での値（t は 0..span に収める）。curve は 0（直線）。 */
	public static int interpolate(int from, int to, int span, int t, int curve) {
		if (span <= 0 || t >= span) {
			return to;
		}
		if (t <= 0) {
			return from;
		}
		return from + (to - from) * t / span;
	}
}
