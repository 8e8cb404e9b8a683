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
}
