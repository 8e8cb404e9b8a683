package ralrarex.android.ui;

import android.graphics.Paint;

/** Graphics の文字の書体。幅は画素。 */
public class Font {

	private final Paint paint;

	Font(Paint paint) {
		this.paint = paint;
	}

	public int stringWidth(String s) {
		return (int) Math.ceil(this.paint.measureText(s));
	}
}
