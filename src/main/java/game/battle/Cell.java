/*
 * Per-cell data tied to its owning BattleUnit; sprite starts null, and stage and depth start at
 * -1.
 */
package game.battle;

public final class Cell {
    public Dish sprite;
    public int row;
    public int stage;
    public int depth;
    final BattleUnit owner;

    public Cell(final BattleUnit owner) {
        this.owner = owner;
        this.sprite = null;
        this.stage = -1;
        this.depth = -1;
    }
}
