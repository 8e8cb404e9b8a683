/*
 * Immutable pair of an input area's type and id.
 */
package ralrarex.android.input;

/** 入力を受けた場所: 種類（17 は地図をなぞる場所）と番号。 */
public class InputSource {

	public final int type;
	public final int id;

	public InputSource(int type, int id) {
		this.type = type;
		this.id = id;
	}
}
