/*
 * Grid cell record holding byte coordinates, two distances that start at Integer.MAX_VALUE, parent
 * coordinates that start at -1, and a state byte that starts at 0.
 */
package game.battle;

public final class Cell2 {
	public int bestDistance;
	public int distance;
	public byte cellX;
	public byte cellY;
	public byte parentX;
	public byte parentY;
	public byte state;

	public Cell2(int x, int y) {
		this.distance = Integer.MAX_VALUE;
		this.bestDistance = Integer.MAX_VALUE;
		// The casts keep only the low eight bits, so coordinates outside -128..127 wrap.
		this.cellX = (byte) x;
		this.cellY = (byte) y;
		this.parentX = -1;
		this.parentY = -1;
		this.state = 0;
	}
}
