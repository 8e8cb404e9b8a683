package ralrarex.android.paint;

/**
 * 触れる場所（ButtonPainter.paint）に付ける重ね方: 方式 mode、割合 level、不透明度 alpha（0..255）。
 * 場所はこれを持つだけで、描くのは画面の側。
 */
public final class Blend {

	public final int mode, level, alpha;

	private Blend(int mode, int level, int alpha) {
		this.mode = mode;
		this.level = level;
		this.alpha = alpha;
	}

	/** 方式 mode、割合 level の不透明な重ね方 */
	public static Blend of(int mode, int level) {
		return new Blend(mode, level, 255);
	}

	/** 同じ重ね方で不透明度を alpha にしたもの */
	public Blend withAlpha(int alpha) {
		return new Blend(this.mode, this.level, alpha);
	}

	/** 番号 id の決まった重ね方（方式 id、割合 0） */
	public static Blend preset(int id) {
		return new Blend(id, 0, 255);
	}
}
