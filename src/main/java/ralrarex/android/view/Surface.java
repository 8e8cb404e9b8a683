package ralrarex.android.view;

/** 入力を受けて描画される面。 */
public interface Surface {

	/** たまった入力を処理する。 */
	void processEvents();

	/** 描き直しを求める。 */
	void invalidate(boolean all);
}
