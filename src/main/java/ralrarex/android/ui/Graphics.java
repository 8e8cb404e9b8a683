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
		this.canvas.restoreToCount(Math.max(this.base, this.layer + 1));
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

	/** 文字列を描く。基準点: 1 横中央、8 右、16 上、32 下、64 ベースライン（ほかは左上）。 */
	public void drawString(String s, int x, int y, int anchor) {
		float w = this.paint.measureText(s);
		float dx = ((anchor & 1) != 0) ? -w / 2 : ((anchor & 8) != 0) ? -w : 0;
		float dy = ((anchor & 32) != 0) ? -this.paint.descent() : ((anchor & 64) != 0) ? 0 : -this.paint.ascent();
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawText(s, x + this.offsetX + dx, y + this.offsetY + dy, this.paint);
	}

	/** 画像の (sx, sy, w, h) を (x, y) に描く。 */
	public void drawRegion(Image img, int sx, int sy, int w, int h, int x, int y) {
		this.canvas.drawBitmap(img.bitmap, new android.graphics.Rect(sx, sy, sx + w, sy + h),
				new android.graphics.Rect(x + this.offsetX, y + this.offsetY, x + this.offsetX + w, y + this.offsetY + h), this.paint);
	}

	/** enabled なら以後を別の層に描き、setLayerEnabled(false) で重ねる（残りの引数はこの環境では使わない）。 */
	public void beginLayer(boolean enabled, int mode, int w, int h) {
		if (enabled) {
			this.layer = this.canvas.saveLayer(null, null);
			this.canvas.save();
		}
	}

	public void setLayerEnabled(boolean enabled) {
		if (!enabled && this.layer != 0) {
			this.canvas.restoreToCount(this.layer);
			this.layer = 0;
			this.canvas.save();
		}
	}

	/** 別の層の save 番号（0 はなし） */
	private int layer;

	/** 左上を (x, y) にして文字列を描く。 */
	public void drawString(String s, float x, float y) {
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawText(s, x + this.offsetX, y + this.offsetY - this.paint.ascent(), this.paint);
	}

	/** 重ね方: 0 そのまま、1 不透明度 alpha で重ねる（back は下の残る割合で、呼ぶ側はいつも 255 - alpha）。 */
	public void setBlend(int mode, int alpha, int back) {
		this.paint.setAlpha((mode == 0) ? 255 : alpha);
	}

	/** 画像の (sx, sy, sw, sh) を (x, y, w, h) に伸ばして描く。 */
	public void drawImage(Image img, float x, float y, float w, float h, int sx, int sy, int sw, int sh) {
		this.canvas.drawBitmap(img.bitmap, new android.graphics.Rect(sx, sy, sx + sw, sy + sh),
				new android.graphics.RectF(x + this.offsetX, y + this.offsetY, x + this.offsetX + w, y + this.offsetY + h), this.paint);
	}

	/** 描く変換（画面座標） */
	public android.graphics.Matrix getMatrix() {
		return this.canvas.getMatrix();
	}

	public void setMatrix(android.graphics.Matrix m) {
		this.canvas.setMatrix(m);
	}

	public boolean isAntiAlias() {
		return this.paint.isAntiAlias();
	}

	public void setAntiAlias(boolean on) {
		this.paint.setAntiAlias(on);
		this.paint.setFilterBitmap(on);
	}

	public Font getFont() {
		return new Font(this.paint);
	}

	public void drawImage(Image img, int x, int y) {
		this.canvas.drawBitmap(img.bitmap, x + this.offsetX, y + this.offsetY, this.paint);
	}
}
