/*
 * Wraps a Paint carrying text size, letter spacing and fake bold; Graphics copies those three into
 * its own paint when drawing with a Font.
 */
package ralrarex.android.ui;

import android.graphics.Paint;

/** Graphics の文字の書体。幅は画素。 */
public class Font {

	final Paint paint;

	Font(Paint paint) {
		this.paint = paint;
	}

	/** 大きさ size 画素、字の間 spacing（字の幅の百分率）、太さ weight（2 以上は太字）の書体 */
	public static Font of(int size, int spacing, int weight) {
		Paint paint = new Paint();
		paint.setTextSize(size);
		// Letter spacing is measured in ems, so spacing 10 gives 0.1.
		paint.setLetterSpacing(spacing / 100f);
		paint.setFakeBoldText(weight >= 2);
		return new Font(paint);
	}

	public int stringWidth(String s) {
		// Rounded up, so a measured 40.2 pixels reports 41.
		return (int) Math.ceil(this.paint.measureText(s));
	}
}
