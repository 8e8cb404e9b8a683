package model;

/**
 * 開発の仕事（Game.projects）: state 2 のあいだ progress（秒）が duration まで進み、終わると changeStatus。
 * 終わって 3 のものは repeatDays 日ごとに 0（もう一度）に戻る（maxRuns 回まで、-1 は限りなし）。
 */
public final class Cell {

	public int id;
	public String name;
	public int type;
	public int state;
	public int progress;
	public int duration;
	public int repeatDays = -1;
	public int maxRuns = -1;
	public int runs;
	public int elapsed;

	/** 終わったときの効果（-1 は recordId の出来事を時刻の効果に積む） */
	public int linkId = -1;
	public int recordId;

	public void changeStatus(int status) {
		this.state = status;
	}
}
