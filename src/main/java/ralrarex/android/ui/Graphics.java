/*
 * Draws on an Android Canvas, shifting every coordinate by the origin before drawing. One shared
 * Paint carries the color, the blend and tint factors, and the text settings. Clips use Canvas
 * save levels: base is the level before construction. resetClip returns to a clip-free level,
 * inside an open layer if there is one, and clipRect and restoreClip push and pop one level each.
 * Text is placed by anchor bits, and the Font-taking methods borrow a font's settings and put the
 * previous Paint back afterwards.
 */
package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * android.graphics.Canvas に描く描画コンテキスト。原点（setOrigin）とクリップを持つ。
 * 座標は原点からの論理画素（float 可）。文字の基準点: 2 横中央、4 右（ほかは左）、縦は 32 下、64 ベースライン（ほかは上）。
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

	/** 描き先の画素（画像から作ったときだけ。copyArea が使う） */
	private final Bitmap bitmap;

	/** clipRect で重ねた数（restoreClip で一つずつ戻す） */
	private int clipDepth;

	/** 今の色（0xAARRGGBB） */
	private int color = 0xFF000000;

	/** setBlend と setTint の明るさと不透明度（0..255） */
	private int blendScale = 255, blendAlpha = 255, tintScale = 255, tintAlpha = 255;

	public Graphics(Canvas canvas) {
		this(canvas, null);
	}

	Graphics(Canvas canvas, Bitmap bitmap) {
		this.canvas = canvas;
		this.bitmap = bitmap;
		// Text size stays 12 until a Font is borrowed or the paint is changed.
		this.paint.setTextSize(12);
		// save returns the count before saving, so restoring to base undoes every save made
		// through this object.
		this.base = canvas.save();
		canvas.save();
	}

	public static int rgb(int r, int g, int b) {
		// Forces full alpha and assumes each channel is 0..255; rgb(255, 128, 0) gives 0xFFFF8000.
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
		// With a layer open, layer + 1 is the level just inside it, so clips are dropped but the
		// layer survives; otherwise everything back to base goes. The save afterwards opens a
		// fresh clip-free level.
		this.canvas.restoreToCount(Math.max(this.base, this.layer + 1));
		this.canvas.save();
		this.clipDepth = 0;
	}

	public void setClip(float x, float y, float w, float h) {
		// Replaces rather than narrows the clip: earlier clipRect levels are discarded first.
		resetClip();
		this.canvas.clipRect(x + this.offsetX, y + this.offsetY, x + this.offsetX + w, y + this.offsetY + h);
	}

	/** 色（0xRRGGBB、上位8ビットが 0 なら不透明） */
	public void setColor(int color) {
		// A zero top byte means opaque, so 0x00FF00 becomes 0xFF00FF00; a zero alpha is never
		// stored by this call.
		this.color = (color >>> 24) == 0 ? (color | 0xFF000000) : color;
		applyPaint();
	}

	public void fillRect(float x, float y, float w, float h) {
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
		// ascent is negative, so subtracting it moves the baseline down and puts the top of the
		// text at y.
		this.canvas.drawText(s, x + this.offsetX, y + this.offsetY - this.paint.ascent(), this.paint);
	}

	/** 変換（画面座標）を付けて画像を描く。 */
	public void drawBitmap(Image img, android.graphics.Matrix m) {
		this.canvas.drawBitmap(img.bitmap, m, this.paint);
	}

	/** 文字列を基準点 anchor（クラスの説明）で描く。 */
	public void drawString(String s, float x, float y, int anchor) {
		float w = this.paint.measureText(s);
		// Example: text 40 wide at x 100 starts at 80 with bit 2 and at 60 with bit 4; bit 2 wins
		// if both are set.
		float dx = ((anchor & 2) != 0) ? -w / 2 : ((anchor & 4) != 0) ? -w : 0;
		// Bit 32 lifts the text by its descent so its bottom sits on y, and bit 64 keeps y as the
		// baseline; otherwise the top sits on y. Bit 32 wins over 64.
		float dy = ((anchor & 32) != 0) ? -this.paint.descent() : ((anchor & 64) != 0) ? 0 : -this.paint.ascent();
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawText(s, x + this.offsetX + dx, y + this.offsetY + dy, this.paint);
	}

	/** 画像の (sx, sy, w, h) を (x, y) に描く。 */
	public void drawRegion(Image img, float x, float y, int sx, int sy, int w, int h) {
		this.canvas.drawBitmap(img.bitmap, new android.graphics.Rect(sx, sy, sx + w, sy + h),
				new android.graphics.RectF(x + this.offsetX, y + this.offsetY, x + this.offsetX + w, y + this.offsetY + h), this.paint);
	}

	/** enabled なら以後を別の層に描き、setLayerEnabled(false) で重ねる（残りの引数はこの環境では使わない）。 */
	public void beginLayer(boolean enabled, int mode, int w, int h) {
		if (enabled) {
			// saveLayer returns the level before the layer. setLayerEnabled restores to it to
			// composite the layer, and resetClip stops just inside it.
			this.layer = this.canvas.saveLayer(null, null);
			// This extra level inside the layer is the one resetClip drops and reopens.
			this.canvas.save();
		}
	}

	public void setLayerEnabled(boolean enabled) {
		if (!enabled && this.layer != 0) {
			// Restoring to the layer's level draws the layer onto what lies below and drops every
			// clip made inside it; the save then reopens a clip-free level.
			this.canvas.restoreToCount(this.layer);
			this.layer = 0;
			this.canvas.save();
			this.clipDepth = 0;
		}
	}

	/** 別の層の save 番号（0 はなし） */
	private int layer;

	/** 左上を (x, y) にして文字列を描く。 */
	public void drawString(String s, float x, float y) {
		this.paint.setStyle(Paint.Style.FILL);
		this.canvas.drawText(s, x + this.offsetX, y + this.offsetY - this.paint.ascent(), this.paint);
	}

	/**
	 * 重ね方: 0 明るさを alpha / 255 にして上書き（255 でそのまま）、1 不透明度 alpha で重ねる（back は下の残る割合で、
	 * 呼ぶ側はいつも 255 - alpha）。setBlend(0, 255, 0) で元に戻る。
	 */
	public void setBlend(int mode, int alpha, int back) {
		// Only the factor matching mode changes, and the other returns to 255; back is ignored.
		// setBlend(0, 128, 0) halves brightness, and setBlend(1, 128, 127) draws at about half
		// opacity.
		this.blendScale = (mode == 0) ? alpha : 255;
		this.blendAlpha = (mode == 1) ? alpha : 255;
		applyPaint();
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
		// Bitmap filtering follows anti-aliasing, so scaled images are smoothed as well.
		this.paint.setAntiAlias(on);
		this.paint.setFilterBitmap(on);
	}

	public Font getFont() {
		// The Font shares this Graphics' Paint rather than a copy, so it reflects later text
		// changes.
		return new Font(this.paint);
	}

	public void drawImage(Image img, int x, int y) {
		this.canvas.drawBitmap(img.bitmap, x + this.offsetX, y + this.offsetY, this.paint);
	}

	/** 今のクリップを (x, y, w, h) と重なるところに狭める。restoreClip で元に戻る。 */
	public void clipRect(float x, float y, float w, float h) {
		// Each call adds one save level and narrows within the current clip; restoreClip undoes
		// exactly one.
		this.canvas.save();
		this.clipDepth++;
		this.canvas.clipRect(x + this.offsetX, y + this.offsetY, x + this.offsetX + w, y + this.offsetY + h);
	}

	/** 最後の clipRect の前のクリップに戻す。 */
	public void restoreClip() {
		// Ignored when no clipRect level is open, so extra calls cannot pop the levels that
		// resetClip or a layer rely on.
		if (this.clipDepth > 0) {
			this.canvas.restore();
			this.clipDepth--;
		}
	}

	public void setColor(int r, int g, int b) {
		setColor(rgb(r, g, b));
	}

	/** 重ねて描くときの色合い。引数は setBlend と同じで、setBlend の混ぜ方にさらに掛かる。setTint(0, 255, 0) で戻る。 */
	public void setTint(int mode, int alpha, int back) {
		// Multiplied with the blend factors in applyPaint; blend 128 and tint 128 in mode 0 give
		// brightness 128 * 128 / 255 = 64.
		this.tintScale = (mode == 0) ? alpha : 255;
		this.tintAlpha = (mode == 1) ? alpha : 255;
		applyPaint();
	}

	private void applyPaint() {
		this.paint.setColor(this.color);
		// setAlpha after setColor replaces the color's alpha with the product of the three; alpha
		// 255 with blend 128 and tint 255 gives 128.
		this.paint.setAlpha((this.color >>> 24) * this.blendAlpha / 255 * this.tintAlpha / 255);
		int scale = this.blendScale * this.tintScale / 255;
		// At full brightness the filter is removed; below it, a color matrix scales red, green and
		// blue by scale / 255 and leaves alpha.
		if (scale >= 255) {
			this.paint.setColorFilter(null);
		} else {
			ColorMatrix m = new ColorMatrix();
			m.setScale(scale / 255f, scale / 255f, scale / 255f, 1f);
			this.paint.setColorFilter(new ColorMatrixColorFilter(m));
		}
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		this.canvas.drawLine(x1 + this.offsetX, y1 + this.offsetY, x2 + this.offsetX, y2 + this.offsetY, this.paint);
	}

	/** 文字列を、周り 1 画素を色 outline で縁取って、今の色で描く。 */
	public void drawOutlinedString(String s, float x, float y, int outline, int anchor) {
		// Kept because setColor(outline) replaces the color for the four offset passes.
		int color = this.color;
		setColor(outline);
		// Four copies shifted one pixel left, right, up and down form the outline beneath the
		// final pass.
		drawString(s, x - 1, y, anchor);
		drawString(s, x + 1, y, anchor);
		drawString(s, x, y - 1, anchor);
		drawString(s, x, y + 1, anchor);
		setColor(color);
		drawString(s, x, y, anchor);
	}

	/** 描き先の (x, y, w, h) を (dx, dy) だけずらして写す（画像から作った Graphics だけ）。 */
	public void copyArea(int x, int y, int w, int h, int dx, int dy) {
		// Empty areas return before any temporary bitmap is built.
		if (w <= 0 || h <= 0) {
			return;
		}
		// The area is copied to its own bitmap first, so its pixels are read before any of them
		// are overwritten.
		Bitmap part = Bitmap.createBitmap(this.bitmap, x + this.offsetX, y + this.offsetY, w, h);
		this.canvas.drawBitmap(part, x + this.offsetX + dx, y + this.offsetY + dy, null);
		// Frees the temporary copy's pixels right away.
		part.recycle();
	}

	/** 使い終わった: 描き先のクリップと層を元に戻す。 */
	public void dispose() {
		// Back to the level before construction: all clips, any layer and the constructor's own
		// saves are undone.
		this.canvas.restoreToCount(this.base);
		this.clipDepth = 0;
		this.layer = 0;
	}

	/** 書体 font（大きさ、字の間、太さ）で、今の色で文字列を描く（基準点はクラスの説明）。 */
	public void drawText(Font font, String s, float x, float y, int anchor) {
		Paint saved = useFont(font);
		drawString(s, x, y, anchor);
		// Putting the whole saved Paint back also undoes any color set while drawing.
		this.paint.set(saved);
	}

	/** 書体 font で、縁取り outline を付けて文字列を描く。 */
	public void drawOutlinedString(Font font, String s, float x, float y, int outline, int anchor) {
		Paint saved = useFont(font);
		drawOutlinedString(s, x, y, outline, anchor);
		this.paint.set(saved);
	}

	/** 書体を移し、移す前の塗りを返す。 */
	private Paint useFont(Font font) {
		// Copies the full Paint, color and filter included, before the font's size, spacing and
		// bold are applied; no other font settings are used.
		Paint saved = new Paint(this.paint);
		this.paint.setTextSize(font.paint.getTextSize());
		this.paint.setLetterSpacing(font.paint.getLetterSpacing());
		this.paint.setFakeBoldText(font.paint.isFakeBoldText());
		return saved;
	}
}
