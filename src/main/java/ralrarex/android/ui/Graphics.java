package ralrarex.android.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * android.graphics.Canvas に描く描画コンテキスト。原点（setOrigin）とクリップを持つ。
 */
public class Graphics {

	/** 描画先 */
	protected final Canvas canvas;

	/** 塗りと文字 */
	protected final Paint paint = new Paint();

	/** 原点 */
	protected int offsetX, offsetY;

	/** クリップのない状態の save 番号 */
	private final int base;

	public Graphics(Canvas canvas) {
		this.canvas = canvas;
		this.paint.setTextSize(12);
		this.base = canvas.save();
		canvas.save();
	}

	public static int rgb(int r, int g, int b) {
		return 0xFF000000 | (r << 16) | (g << 8) | b;
	}

	public void setOrigin(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}

	public void translate(int dx, int dy) {
		this.offsetX += dx;
		this.offsetY += dy;
	}

	public int getOffsetX() {
		return this.offsetX;
	}

	public int getOffsetY() {
		return this.offsetY;
	}

	public void resetClip() {
		this.canvas.restoreToCount(this.base);
		this.canvas.save();
	}

	public void setClip(int x, int y, int w, int h) {
		resetClip();
		this.canvas.clipRect(x + this.offsetX, y + this.offsetY, x + this.offsetX + w, y + this.offsetY + h);
	}

	/** 色（0xRRGGBB、上位8ビットが 0 なら不透明） */
	public void setColor(int color) {
		this.paint.setColor((color >>> 24) == 0 ? (color | 0xFF000000) : color);
	}

	public void fillRect(int x, int y, int w, int h) {
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawRect(x + this.offsetX, y + this.offsetY, x + this.offsetX + w, y + this.offsetY + h, this.paint);
	}

	public void drawRect(int x, int y, int w, int h) {
		this.paint.setStyle(Paint.Style.STROKE);
		this.canvas.drawRect(x + this.offsetX, y + this.offsetY, x + this.offsetX + w, y + this.offsetY + h, this.paint);
	}

	/** 左上を (x, y) にして文字列を描く。 */
	public void drawString(String s, int x, int y) {
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawText(s, x + this.offsetX, y + this.offsetY - this.paint.ascent(), this.paint);
	}

	/** 変換（画面座標）を付けて画像を描く。 */
	public void drawBitmap(Image img, android.graphics.Matrix m) {
		this.canvas.drawBitmap(img.bitmap, m, this.paint);
	}

	public void drawImage(Image img, int x, int y) {
		this.canvas.drawBitmap(img.bitmap, x + this.offsetX, y + this.offsetY, this.paint);
	}
}
