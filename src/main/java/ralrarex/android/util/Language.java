package ralrarex.android.util;

import java.util.HashMap;
import java.util.Locale;

/** 端末のロケールによる言語判定と、キーによる文字列の取得。 */
public final class Language {

	/** キー → 文字列 */
	private static final HashMap<String, String> texts = new HashMap<String, String>();

	private Language() {
	}

	public static boolean isJapanese() {
		return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	public static void put(String key, String text) {
		texts.put(key, text);
	}

	/** 登録されていないキーはそのまま返す。 */
	public static String get(String key) {
		String text = texts.get(key);
		return (text == null) ? key : text;
	}
}
