package app.render;

import android.graphics.Matrix;

import core.Game;
import effect.Effect;
import ralrarex.android.gui.Actor;
import ralrarex.android.gui.Timeline;
import ralrarex.android.util.Animation;

import ralrarex.android.ui.AppView;
import ralrarex.android.ui.Image;

/**
 * 画面の大きさを教え、アイコンを向きと基準点を付けて描く。
 * 向き: 0 そのまま、1 上下反転、2 左右反転、3 180度回転。
 * 基準点: 1 横中央、2 縦中央、8 右、32 下（ほかは左上）。
 */
public class ButtonPainter {

	/** 光る効果（effect.Effect）の基準で、それを描く部品: 描くたびに効果を進め、終わったもの（400 ms）を Game.effects から除く。 */
	public final Actor effectLayer = new Actor() {
		@Override
		public void draw(ralrarex.android.ui.Graphics g) {
			Animation effects = Game.getInstance().effects;
			for (int i = 0; i < effects.size; i++) {
				Effect effect = (Effect) effects.items[i];
				if (effect.update()) {
					effects.removeAt(i--);
				} else {
					effect.draw(g);
				}
			}
		}
	};

	/** 種類 kind の効果を (x, y) に始め、Game.effects の index 番目（-1 は最後）に入れる。中身（payload）は呼ぶ側が入れる。 */
	public Effect addEffect(int kind, int x, int y, int index, Timeline timeline) {
		Effect effect = new Effect();
		effect.start(this.effectLayer, kind, x, y, timeline, null);
		if (index < 0) {
			Game.getInstance().effects.add(effect);
		} else {
			Game.getInstance().effects.insert(effect, index);
		}
		return effect;
	}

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
