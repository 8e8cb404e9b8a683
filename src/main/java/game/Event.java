package game;

/** 店員の来店の予定（Game.eventQueue）。一日の秒 time を過ぎると triggered になり、入口から歩いてくる。 */
public final class Event {

	/** 来る店員（staffList の番号） */
	public final int staffIndex;

	/** 来る時刻（一日の秒） */
	public int time;

	public boolean triggered;

	public Event(int staffIndex) {
		this.staffIndex = staffIndex;
	}
}
