package ralrarex.android.util;

/** 描く種類のビットの組（種類 k がビット 1 << k）。 */
public final class LayerMask {

	private LayerMask() {
	}

	/** include のうち exclude にないビット。例: of(-1, 1) は種類 0 のほかすべて。 */
	public static int of(int include, int exclude) {
		return include & ~exclude;
	}
}
