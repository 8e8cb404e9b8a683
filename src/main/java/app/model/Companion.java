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
        this.slot = id;
        String[] tokens = StringUtil.split(line, "\t");
        int cursor = 0 + 1;
        this.name = tokens[0];
        int cursor2 = cursor + 1;
        this.description = tokens[cursor];
        int cursor3 = cursor2 + 1;
        this.rank = Integer.parseInt(tokens[cursor2]);
        int cursor4 = cursor3 + 1;
        this.statsA = Game.parseInts(tokens[cursor3]);
        int cursor5 = cursor4 + 1;
        this.statsB = Game.parseInts(tokens[cursor4]);
        int cursor6 = cursor5 + 1;
        this.statsC = Game.parseInts(tokens[cursor5]);
        int cursor7 = cursor6 + 1;
        this.weightA = Integer.parseInt(tokens[cursor6]);
        int cursor8 = cursor7 + 1;
        this.weightB = Integer.parseInt(tokens[cursor7]);
        int cursor9 = cursor8 + 1;
        this.cost = Integer.parseInt(tokens[cursor8]);
        int cursor10 = cursor9 + 1;
        this.imagePath = tokens[cursor9];
        int cursor11 = cursor10 + 1;
        this.soundPath = tokens[cursor10];
        this.flags = Integer.parseInt(tokens[cursor11]);
    }

    /**
     * activated turns true only when state changes from 0 to 1. It is never cleared here, so later
     * state changes keep it set.
     */
    public final void setState(int newState) {
        if (this.state == 0 && newState == 1) {
            this.activated = true;
        }
        this.state = newState;
    }
}
