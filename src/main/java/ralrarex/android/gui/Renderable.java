package ralrarex.android.gui;

/**
 * 画面に描かれ、設定項目（キーの上位16ビットで選ぶ）を読み書きできるもの。
 */
public interface Renderable {

	/** 設定値を返す。未知のキーは 0。 */
	int getSetting(int key, int index);

	/** 設定値を反映する。 */
	void applySetting(int key, int value);
}
