/*
 * Holds a fixed duration in milliseconds.
 */
package ralrarex.android.gui;

/** 時間の流れ（長さはミリ秒）。 */
public class Timeline {

	private final long duration;

	public Timeline(long duration) {
		this.duration = duration;
	}

	public long getDuration() {
		return this.duration;
	}
}
