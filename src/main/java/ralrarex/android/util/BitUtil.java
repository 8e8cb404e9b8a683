package ralrarex.android.util;

/** ビット演算の補助。 */
public final class BitUtil {

	private BitUtil() {
	}

	public static boolean has(int value, int bits) {
		return (value & bits) != 0;
	}

	public static int set(int value, int bits) {
		return value | bits;
	}

	public static int clear(int value, int bits) {
		return value & ~bits;
	}
}
