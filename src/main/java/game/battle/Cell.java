package game.battle;

public final class Cell {
    public Dish sprite;
    public int row;
    public int stage;
    public int depth;
    final BattleUnit grid;

    public Cell(final BattleUnit grid) {
        this.grid = grid;
        this.sprite = null;
        // -1 marks stage and depth as not yet set.
        this.stage = -1;
        this.depth = -1;
    }
}
