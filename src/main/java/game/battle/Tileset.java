/*
 * Tile dimensions, per-tile sizes, frame tables and offsets, bound to their owning MapGrid.
 */
package game.battle;

public final class Tileset {
    public int width;
    public int height;
    public int[] sizes;
    public int[][] frames;
    public int[] offsets;
    final MapGrid owner;

    public Tileset(final MapGrid owner) {
        this.owner = owner;
    }
}
