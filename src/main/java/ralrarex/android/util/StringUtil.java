/*
 * Splits, substitutes, pads and trims strings, and turns a text entry of an Archive into lines.
 * split and readLines gather their pieces in an Animation and copy its filled items into an array
 * of exactly that size.
 */
package ralrarex.android.util;

/** 文字列の補助。 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * 区切り文字列（正規表現ではない）で分割する。空の項目も残し、"" は要素数 0 になる。
	 */
	public static String[] split(String s, String sep) {
		if (s == null || s.length() == 0) {
			return new String[0];
		}
		Animation parts = new Animation();
		int start = 0;
		int at;
		while ((at = s.indexOf(sep, start)) != -1) {
			parts.add(s.substring(start, at));
			start = at + sep.length();
		}
		// The text after the last separator is always kept, so "a,b," split on "," gives "a", "b"
		// and "".
		parts.add(s.substring(start));
		String[] result = new String[parts.size];
		System.arraycopy(parts.items, 0, result, 0, parts.size);
		return result;
	}

	public static String replace(String s, String from, String to) {
		return s.replace(from, to);
	}

	/** "&lt;0&gt;"、"&lt;1&gt;" … を、value をタブで区切った値に順に置き換える。 */
	public static String format(String template, String value) {
		// タブで区切った値は <0>, <1>, ... に順に入る
		String[] values = value.split("\t", -1);
		// The -1 limit keeps trailing empty fields, so template "<0>-<1>" with value "a\t" gives
		// "a-".
		for (int i = values.length - 1; i > 0; i--) {
			template = replace(template, "<" + i + ">", values[i]);
		}
		return replace(template, "<0>", values[0]);
	}

	/** width 文字を超える分を切り詰める。 */
	public static String fit(String s, int width) {
		return (s.length() > width) ? s.substring(0, width) : s;
	}

	/** width 文字になるまで c で埋める（right が true なら右側）。 */
	public static String pad(String s, int width, char c, boolean right) {
		StringBuilder b = new StringBuilder(s);
		// A string already at or over width comes back unchanged; fit does the trimming.
		while (b.length() < width) {
			if (right) {
				b.append(c);
			} else {
				b.insert(0, c);
			}
		}
		return b.toString();
	}

	/** 表示用の文字列に変換する（言語ごとの置き換えがあればそれを使う）。 */
	public static String convert(String s) {
		return Language.get(s);
	}

	/** 書庫のテキストの行（"\r" を除く）。keepEmpty が偽なら空行を飛ばす。 */
	public static String[] readLines(Archive archive, String name, boolean keepEmpty) throws java.io.IOException {
		// Lines ending in "\r\n" become "\n" before the split, so no line keeps a trailing "\r".
		String[] lines = split(replace(new String(archive.read(name), "UTF-8"), "\r", ""), "\n");
		Animation kept = new Animation(lines.length);
		for (String line : lines) {
			if (keepEmpty || line.length() > 0) {
				kept.add(line);
			}
		}
		String[] result = new String[kept.size];
		System.arraycopy(kept.items, 0, result, 0, kept.size);
		return result;
	}
}
