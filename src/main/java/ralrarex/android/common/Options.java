/*
 * Immutable pair of set and index naming where a sprite group is read; get builds a new pair on
 * each call.
 */
package ralrarex.android.common;

/**
 * 絵の組を読むところ: ResourceStore の組と番号。SpriteSet.loadFrom で読む。
 */
public final class Options {

	/** 組と番号 */
	public final int set, index;

	private Options(int set, int index) {
		this.set = set;
		this.index = index;
	}

	public static Options get(int set, int index) {
		return new Options(set, index);
	}
}
