package ralrarex.android.util;

import java.util.Locale;

/** 端末のロケールによる言語判定と、キーによる文字列の取得。 */
public final class Language {

	private Language() {
	}

	public static boolean isJapanese() {
		return Locale.JAPANESE.getLanguage().equals(Locale.getDefault().getLanguage());
	}

	/** キーの文字列。言語ごとの文字列表は同梱されていないので、キーがそのまま文字列になる。 */
	public static String get(String key) {
		return key;
	}
}
