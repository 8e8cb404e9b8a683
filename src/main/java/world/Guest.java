package world;

/** 客（Game.guestGroups）。その日の数 dailyCounts（開店で 0 に戻る）の合計が score で、閉店のとき高い順に常連になる。 */
public class Guest {

	public final int[] dailyCounts = new int[2];

	public int score() {
		return this.dailyCounts[0] + this.dailyCounts[1];
	}
}
