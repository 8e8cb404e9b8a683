/*
 * Screens register touch areas here while they draw, touches are resolved against those areas, the
 * glow effects kept in Game.effects are run here, and icons are drawn with a flip or turn and an
 * anchor point. The area list is static and shared by every instance. paint replaces any area with
 * the same owner, type and id and then appends the new one, so the area painted last wins in
 * areaAt. flush drops all areas of one scene. track must receive the action-0 event first, because
 * only that event picks the area that later move and release events report.
 */
package app.render;

import android.graphics.Matrix;

import core.Game;
import effect.Effect;
import ralrarex.android.gui.Actor;
import ralrarex.android.gui.Timeline;
import ralrarex.android.util.Animation;

import ralrarex.android.input.InputSource;
import ralrarex.android.paint.Blend;
import ralrarex.android.ui.AppView;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.UiManager;

/**
 * 画面の大きさを教え、アイコンを向きと基準点を付けて描く。
 * 向き: 0 そのまま、1 上下反転、2 左右反転、3 180度回転。
 * 基準点: 1 横中央、2 縦中央、8 右、32 下（ほかは左上）。
 */
public class ButtonPainter {

	/** 光る効果（effect.Effect）の基準で、それを描く部品: 描くたびに効果を進め、終わったもの（400 ms）を Game.effects から除く。 */
	public final Actor effectLayer = new Actor() {
		// Runs once per draw of the layer: each effect is advanced and then drawn, and an effect
		// whose update reports true is removed without a final draw.
		@Override
		public void draw(ralrarex.android.ui.Graphics g) {
			Animation effects = Game.getInstance().effects;
			// The index loop reads effects.size on every pass, because removals shrink the list
			// during the loop.
			for (int i = 0; i < effects.size; i++) {
				Effect effect = (Effect) effects.items[i];
				if (effect.update()) {
					// Stepping i back makes the next pass read index i again, which the removal
					// refills with the following effect, so no effect is skipped.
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
		// The effect is bound to effectLayer, the actor that later advances and draws it, before
		// it joins the list.
		effect.start(this.effectLayer, kind, x, y, timeline, null);
		// A negative index appends the effect, so it is drawn after all the others. Any other
		// index inserts it at that position.
		if (index < 0) {
			Game.getInstance().effects.add(effect);
		} else {
			Game.getInstance().effects.insert(effect, index);
		}
		return effect;
	}

	/**
	 * 触れる場所 {画面の番号, 種類, 番号, x, y, 幅, 高さ} と重ね方（Object[2]）。後から置いたものが上。
	 * 画面は描くたびに paint で置き直し、flush で片付ける（描くのも触れた操作を受けるのもゲームのスレッド）。
	 */
	private static final Animation areas = new Animation();

	/**
	 * 画面 g の (x, y, w, h) を種類 type、番号 id の触れる場所にする（今の画面の同じ種類と番号の場所は置き換える。
	 * 画面がなければ持ち主は -1）。
	 */
	public static void paint(ralrarex.android.ui.Graphics g, int type, int x, int y, int w, int h, int id, Blend blend) {
		ralrarex.android.scene.Scene scene = app.screen.GameLoop.getInstance().getActiveScene();
		// With no active scene the area is stored under owner -1, so flush with a real scene id
		// never removes it.
		int owner = (scene == null) ? -1 : scene.getSceneId();
		// A repeated paint of the same area in the same scene therefore moves it to the end of the
		// list instead of adding a duplicate.
		removeAreas(owner, type, id);
		// The translation of g is added so the rectangle is stored where it appears on screen, not
		// in the caller's local frame. For example, drawing at (10, 20) with an offset of (100,
		// 50) stores (110, 70).
		areas.add(new Object[] {new int[] {owner, type, id, x + g.getOffsetX(), y + g.getOffsetY(), w, h}, blend});
	}

	/** 画面 sceneId の触れる場所をすべて除く。 */
	public static void flush(int sceneId) {
		removeAreas(sceneId, -1, -1);
	}

	/** 画面 owner の、種類 type、番号 id（-1 はどれも）の場所を除く。 */
	private static void removeAreas(int owner, int type, int id) {
		// Walking from the end means each removal shifts only entries that have already been
		// checked. A type of -1 matches every area of the owner, whatever its id.
		for (int i = areas.size - 1; i >= 0; i--) {
			int[] area = (int[]) ((Object[]) areas.items[i])[0];
			if (area[0] == owner && (type == -1 || (area[1] == type && area[2] == id))) {
				areas.removeAt(i);
			}
		}
	}

	/** 触れ始めた場所（離れていれば null）と、触れている位置（論理画面の座標） */
	private int[] held;
	public int touchX, touchY;

	/** 種類 type の場所に触れているか */
	public boolean isHeld(int type) {
		return this.held != null && this.held[1] == type;
	}

	/**
	 * 触れた操作（action 0 触れた、2 動かした、1 離した。ほかは位置を変えない）を覚え、触れ始めた場所の入力元
	 * （種類と番号）を返す。場所の外で触れ始めたものは null。
	 */
	public InputSource track(int action, int x, int y) {
		// Only a touch-down (action 0) chooses the area. Move and release events keep reporting
		// the area where the touch began, even after the finger leaves it.
		if (action == 0) {
			this.held = areaAt(x, y);
		}
		// The source is built before a release clears held, so the release event still reports the
		// area that was touched.
		InputSource source = (this.held == null) ? null : new InputSource(this.held[1], this.held[2]);
		if (action == 0 || action == 1 || action == 2) {
			this.touchX = x;
			this.touchY = y;
		}
		if (action == 1) {
			// After a release, later moves return null until the next touch-down.
			this.held = null;
		}
		return source;
	}

	/** (x, y) を含む、いちばん上の場所（なければ null） */
	private static int[] areaAt(int x, int y) {
		// Scanning from the end makes the most recently painted area win where areas overlap. The
		// right and bottom edges are exclusive, so x = 10 with width 20 covers 10 to 29.
		for (int i = areas.size - 1; i >= 0; i--) {
			int[] area = (int[]) ((Object[]) areas.items[i])[0];
			if (x >= area[3] && x < area[3] + area[5] && y >= area[4] && y < area[4] + area[6]) {
				return area;
			}
		}
		return null;
	}

	/** 画面の左右それぞれで空けておく幅（端末の切り欠きなどで表示に使えない幅、論理画素） */
	public int sideMargin() {
		android.view.WindowInsets insets = AppView.getInstance().getRootWindowInsets();
		// The insets are null while the view is not yet attached to a window, and in that case no
		// margin is reserved.
		if (insets == null) {
			return 0;
		}
		// The wider side inset is used for both sides and is converted to logical pixels. For
		// example, a 96-pixel inset at scale 2 gives 48.
		return Math.max(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetRight()) / UiManager.getInstance().getScale();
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
		// Horizontal centring wins over right alignment when both bits are set, and vertical
		// centring wins over bottom alignment. For example, a 32×16 icon with anchor 1|32 at (100,
		// 50) is drawn from (84, 34).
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
		// The flips and the half turn pivot on the image centre, so the picture stays inside its
		// own box.
		switch (transform) {
			case 1: m.setScale(1f, -1f, w / 2f, h / 2f); break;
			case 2: m.setScale(-1f, 1f, w / 2f, h / 2f); break;
			case 3: m.setRotate(180f, w / 2f, h / 2f); break;
			default: break;
		}
		// The translation is applied after the flip, so the screen position itself is not
		// mirrored.
		m.postTranslate(x + g.getOffsetX(), y + g.getOffsetY());
		g.drawBitmap(img, m);
	}
}
