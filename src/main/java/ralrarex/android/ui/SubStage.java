package ralrarex.android.ui;

/** 向きごとの部品の行と、基準のずれを持つ絵。 */
public class SubStage {

	/** [向き][行][値] */
	public int[][][] rows = new int[0][][];

	/** 基準のずれ {x, y} */
	public int[] offset = {0, 0};

	/** [向き] 絵の範囲 {x, y, 幅, 高さ}（マスの左上から） */
	public short[][] bounds = new short[0][];

	public int size() {
		return this.rows.length;
	}

	public int[][] getRows(int i) {
		return this.rows[i];
	}

	public int[] getOffset() {
		return this.offset;
	}

	/** 向き i の絵の範囲。表にない向きはマス一つ分 {0, 0, 60, 30}。 */
	public short[] getBounds(int i) {
		if (i >= 0 && i < this.bounds.length && this.bounds[i] != null) {
			return this.bounds[i];
		}
		return new short[] {0, 0, 60, 30};
	}
}
