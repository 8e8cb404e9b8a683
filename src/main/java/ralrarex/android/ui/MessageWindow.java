package ralrarex.android.ui;

import ralrarex.android.util.Animation;

/**
 * 文を一字ずつ出す枠。update ごとに一字進み、枠に入りきらない行は古いものから上に送る。
 * 文の中の <co=RRGGBB> か <co=r,g,b> から </co> までは色を変え、改行は "\n" か "<br>"。
 * 字の大きさと行の間は半画素単位（32 は 16 画素）。
 */
public class MessageWindow {

	private int color = 0xFF000000;
	private int capacity = Integer.MAX_VALUE;
	private float width, height;
	private int lineCount = 1;
	private int textSize = 24;
	private int lineSpacing;

	/** 文の字と色（{Character, Integer}。改行は '\n'） */
	private final Animation glyphs = new Animation();

	/** 出し終えた字の数 */
	private int shown;

	/** 字の色（0xRRGGBB） */
	public void setColor(int color) {
		this.color = 0xFF000000 | color;
	}

	/** 覚えておく字の数 */
	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	public void setSize(float width, float height) {
		this.width = width;
		this.height = height;
	}

	/** 枠に出す行の数 */
	public void setLineCount(int lineCount) {
		this.lineCount = lineCount;
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}

	public void setLineSpacing(int lineSpacing) {
		this.lineSpacing = lineSpacing;
	}

	/** 文を入れ替え、初めから出し直す。 */
	public void setText(String text) {
		this.glyphs.clear();
		this.shown = 0;
		int color = this.color;
		int i = 0;
		while (i < text.length() && this.glyphs.size < this.capacity) {
			if (text.startsWith("<co=", i) && text.indexOf('>', i) > 0) {
				int end = text.indexOf('>', i);
				color = parseColor(text.substring(i + 4, end));
				i = end + 1;
			} else if (text.startsWith("</co>", i)) {
				color = this.color;
				i += 5;
			} else if (text.startsWith("<br>", i)) {
				this.glyphs.add(new Object[] {Character.valueOf('\n'), Integer.valueOf(color)});
				i += 4;
			} else {
				this.glyphs.add(new Object[] {Character.valueOf(text.charAt(i)), Integer.valueOf(color)});
				i++;
			}
		}
	}

	/** "RRGGBB" か "r,g,b" */
	private static int parseColor(String s) {
		if (s.indexOf(',') >= 0) {
			String[] v = ralrarex.android.util.StringUtil.split(s, ",");
			return Graphics.rgb(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()), Integer.parseInt(v[2].trim()));
		}
		return 0xFF000000 | Integer.parseInt(s, 16);
	}

	/** 一字進める。 */
	public void update() {
		if (this.shown < this.glyphs.size) {
			this.shown++;
		}
	}

	/** 文をすべて出し終えたか */
	public boolean isComplete() {
		return this.shown >= this.glyphs.size;
	}

	/** 出し終えた字を、左上を (x, y) にした枠の中に描く（行は枠の幅で折り返す）。 */
	public void draw(Graphics g, float x, float y) {
		Font font = Font.of(this.textSize / 2, 0, 0);
		int lineHeight = (this.textSize + this.lineSpacing) / 2;
		// 行ごとの字の範囲 [始め, 終わり) を、枠の幅で折り返して求める
		Animation lines = new Animation();
		int start = 0;
		float lineWidth = 0;
		for (int i = 0; i < this.shown; i++) {
			char c = ((Character) ((Object[]) this.glyphs.items[i])[0]).charValue();
			int w = (c == '\n') ? 0 : font.stringWidth(String.valueOf(c));
			if (c == '\n' || (lineWidth + w > this.width && i > start)) {
				lines.add(new int[] {start, i});
				start = (c == '\n') ? i + 1 : i;
				lineWidth = 0;
			}
			lineWidth += w;
		}
		lines.add(new int[] {start, this.shown});
		g.clipRect(x, y, this.width, this.height);
		int first = Math.max(0, lines.size - this.lineCount);
		for (int l = first; l < lines.size; l++) {
			int[] line = (int[]) lines.items[l];
			float pen = x;
			for (int i = line[0]; i < line[1]; i++) {
				Object[] glyph = (Object[]) this.glyphs.items[i];
				String c = String.valueOf(glyph[0]);
				g.setColor(((Integer) glyph[1]).intValue());
				g.drawText(font, c, pen, y + (l - first) * lineHeight, 0);
				pen += font.stringWidth(c);
			}
		}
		g.restoreClip();
	}
}
