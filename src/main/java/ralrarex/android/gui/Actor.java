/*
 * Base for a screen part kept by GuiManager. It holds a dirty flag that refresh clears, a screen
 * position, and a zoom percentage starting at 100. Its draw does nothing here; subclasses override
 * it to paint above the scenes.
 */
package ralrarex.android.gui;

/** GuiManager が管理する部品。変更があれば次のフレームで作り直される。 */
public class Actor {

	/** 変更があったかどうか */
	protected boolean dirty;

	public boolean isDirty() {
		return this.dirty;
	}

	public void refresh() {
		this.dirty = false;
	}

	/** 画面での位置と拡大率（百分率） */
	protected int x, y, zoom = 100;

	public int getX() {
		return this.x;
	}

	public int getY() {
		return this.y;
	}

	public int getZoom() {
		return this.zoom;
	}

	/** シーンの上に描く（GuiManager.drawForeground）。 */
	public void draw(ralrarex.android.ui.Graphics g) {
	}
}
