package world;

/** マスに付けた印（Square.objects）。閉店のとき detach で外す。 */
public class Marker {

	/** 付いている物（外すと null） */
	public Object owner;

	public void detach() {
		this.owner = null;
	}
}
