package app.render;

import android.graphics.Matrix;

import ralrarex.android.ui.AppView;
import ralrarex.android.ui.Image;

/**
 * 画面の大きさを教え、アイコンを向きと基準点を付けて描く。
 * 向き: 0 そのまま、1 上下反転、2 左右反転、3 180度回転。
 * 基準点: 1 横中央、2 縦中央、8 右、32 下（ほかは左上）。
 */
public class ButtonPainter {

	public int getWidth() {
		return AppView.getInstance().getScreenWidth();
	}

	public int getHeight() {
		return AppView.getInstance().getScreenHeight();
	}

	public static void drawIcon(ralrarex.android.ui.Graphics g, int style, int x, int y, Image img,
			int transform, int anchor) {
		if (img == null) {
			return;
		}
		int w = img.getWidth();
		int h = img.getHeight();
		if ((anchor & 1) != 0) {
			x -= w / 2;
		} else if ((anchor & 8) != 0) {
			x -= w;
		}
		if ((anchor & 2) != 0) {
			y -= h / 2;
		} else if ((anchor & 32) != 0) {
			y -= h;
		}
		Matrix m = new Matrix();
		switch (transform) {
			case 1: m.setScale(1f, -1f, w / 2f, h / 2f); break;
			case 2: m.setScale(-1f, 1f, w / 2f, h / 2f); break;
			case 3: m.setRotate(180f, w / 2f, h / 2f); break;
			default: break;
		}
		m.postTranslate(x + g.getOffsetX(), y + g.getOffsetY());
		g.drawBitmap(img, m);
	}
}
