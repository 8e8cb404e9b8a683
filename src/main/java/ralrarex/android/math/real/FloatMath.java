/*
 * Float helpers: sqrt goes through the double Math.sqrt, and sign uses Math.signum, which gives 0
 * for 0.
 */
package ralrarex.android.math.real;

/** float の計算。 */
public final class FloatMath {

	private FloatMath() {
	}

	public static float sqrt(float v) {
		return (float) Math.sqrt(v);
	}

	/** 符号: 1、-1、0 */
	public static float sign(float v) {
		return Math.signum(v);
	}
}
