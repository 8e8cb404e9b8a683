package ralrarex.android.ui;

/** 向きごとの部品の行と、基準のずれを持つ絵。 */
public class SubStage {

	/** [向き][行][値] */
	public int[][][] rows = new int[0][][];

	/** 基準のずれ {x, y} */
	public int[] offset = {0, 0};

	public int size() {
		return this.rows.length;
	}

	public int[][] getRows(int i) {
		return this.rows[i];
	}

	public int[] getOffset() {
		return this.offset;
	}
}
