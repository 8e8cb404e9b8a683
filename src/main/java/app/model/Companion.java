/*
 * Holds one companion record parsed from a tab-separated row, plus a state value whose first
 * change from 0 to 1 is remembered in activated.
 */
package app.model;

import core.Game;
import ralrarex.android.util.StringUtil;

public final class Companion extends Entity {
    public int state;
    public boolean activated;
    public String name;
    public String description;
    public int rank;
    public int[] statsA;
    public int[] statsB;
    public int[] statsC;
    public int weightA;
    public int weightB;
    public int cost;
    public int slotCountA;
    public String imagePath;
    public String soundPath;
    public int slotCountB;

    public Companion() {
    }

    /**
     * Fields come from one tab-separated row in fixed order, and flags is the last column. state,
     * slotCountA and slotCountB are not read from the row.
     */
    public Companion(int id, String line) {
        // slot is taken from the id argument, not from a column.
        this.slot = id;
        // The row needs at least 12 columns; a shorter row throws ArrayIndexOutOfBoundsException
        // and a non-numeric number column throws NumberFormatException.
        String[] tokens = StringUtil.split(line, "\t");
        this.name = tokens[0];
        this.description = tokens[1];
        this.rank = Integer.parseInt(tokens[2]);
        this.statsA = Game.parseInts(tokens[3]);
        this.statsB = Game.parseInts(tokens[4]);
        this.statsC = Game.parseInts(tokens[5]);
        this.weightA = Integer.parseInt(tokens[6]);
        this.weightB = Integer.parseInt(tokens[7]);
        this.cost = Integer.parseInt(tokens[8]);
        this.imagePath = tokens[9];
        this.soundPath = tokens[10];
        this.flags = Integer.parseInt(tokens[11]);
    }

    public final void setState(int newState) {
        // activated is only set, never cleared, so it stays true after later changes back to 0.
        if (this.state == 0 && newState == 1) {
            this.activated = true;
        }
        this.state = newState;
    }
}
