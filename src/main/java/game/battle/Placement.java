/*
 * Places a unit on the grid with a shape kind. The kind indexes Game.shapeOffsets for per-index
 * pixel offsets and Game.neighborOffsets for the cells linked forward and backward. Orders live in
 * the cursor list sorted by count, and each one points back to this placement.
 */
package game.battle;

import ralrarex.android.util.Animation;

public final class Placement
{
    /**
     * ユニット要素
     */
    public Unit tile;
    public int cellX;
    public int cellY;
    /**
     * 種類
     */
    public int kind;
    public Animation cursor;
    /**
     * getPosition overwrites and returns this same array, so callers must copy its values before
     * calling again.
     */
    private int[] positionBuffer;
    public boolean locked;

    /**
     * tile and cursor stay null here, so they must be set before any method that uses them is
     * called.
     */
    public Placement() {
        positionBuffer = new int[2];
    }

    public Placement(Unit tile) {
        positionBuffer = new int[2];
        this.tile = tile;
        this.kind = 0;
        this.cursor = new Animation(2, 1);
    }

    public Placement(Unit tile, int kind) {
        positionBuffer = new int[2];
        this.tile = tile;
        this.kind = kind;
        cursor = new Animation(2, 1);
    }

    /**
     * Gives the valid index range for getPosition.
     */
    public final int frameCount() {
        return core.Game.shapeOffsets[kind].length;
    }

    /**
     * 隣のマスにある配置を探し、その配置からもこちらを指していれば返す。
     */
    public final Placement findNeighbor(boolean forward) {
        // Backward reads its own offset pair at 2..3 and the other's at 4..5; forward swaps them,
        // so a link holds only when both sides point at each other.
        int otherOffset = 4;
        int ownOffset = 2;
        core.Game current = core.Game.getInstance();
        if (forward) {
            ownOffset = 4;
            otherOffset = 2;
        }

        Square origin = this.tile.tile;
        int col = origin.col + core.Game.neighborOffsets[this.kind][ownOffset + 0];
        int row = origin.row + core.Game.neighborOffsets[this.kind][ownOffset + 1];
        // Cells that isPassable rejects return null before tiles is indexed.
        if (!current.map.isPassable(col, row)) {
            return null;
        } else {
            Unit neighbor = current.map.tiles[row][col].getRegion();
            // Only rarity 3 units have a Placement in cargo.
            if (neighbor != null && neighbor.type.rarity == 3) {
                Placement other = neighbor.cargo;
                int backCol = core.Game.neighborOffsets[other.kind][otherOffset + 0] + col;
                int backRow = core.Game.neighborOffsets[other.kind][otherOffset + 1] + row;
                // Example: a unit at (5,5) with forward offset (1,0) reaches (6,5); if the other's
                // backward offset is (-1,0), it leads back to (5,5) and matches.
                return origin.col == backCol && origin.row == backRow ? other : null;
            } else {
                return null;
            }
        }
    }

    public final void attach(int index, Order order) {
        this.cursor.insert(order, index);
        // Sets the back-reference so the order knows its owner.
        order.source = this;
    }

    public final int[] getPosition(int index) {
        // Each coordinate is the tile's pixel origin plus the kind's offset for that index.
        this.positionBuffer[0] = this.tile.tile.pixelX + core.Game.shapeOffsets[this.kind][index][0];
        this.positionBuffer[1] = this.tile.tile.pixelY + core.Game.shapeOffsets[this.kind][index][1];
        return positionBuffer;
    }

    public final Placement findForward() {
        return findNeighbor(true);
    }

    /**
     * Keeps orders sorted by ascending count, and equal counts go after existing ones. With
     * counts [1,3,3,5], inserting 3 gives index 3.
     */
    public final void insertAt(int count, Order order) {
        int i;
        // A linear scan stops at the first larger count, so equal counts fall through.
        for(i = 0; i < this.cursor.size; ++i) {
            if (count < ((Order)this.cursor.items[i]).count) {
                break;
            }
        }

        order.count = count;
        attach(i, order);
    }

    public final Placement findBackward() {
        return findNeighbor(false);
    }
}
