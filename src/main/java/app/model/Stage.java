/*
 * Holds one stage row plus its phase, restock counters and a running scoreB. canAct checks the
 * requirement groups and, when they hold, trigger moves to phase 1 and applies the success effects
 * under the stage name; the first change from phase 0 also marks rewarded. applyWeightBonus adds
 * bonusValues[1] to scoreB, scaled down by level when flag 128 is set, then capped and rounded
 * down to hundreds.
 */
package app.model;

import core.Game;
import ralrarex.android.util.StringUtil;

public final class Stage extends Entity {
    public String name;
    public int tier;
    public int level;
    public int price;
    public int unit;
    public int[] rates;
    public int[] bonusValues;
    public int[][] itemsA;
    /**
     * One requirement table per heroine slot; Heroine.evaluateStage reads the table at its own
     * slot as code, value rows.
     */
    public int[][][] itemsB;
    public int[][][] itemsC;
    public int[][] itemsD;
    public int[][] requirementsA;
    public int[][] successEffects;
    public int[][] failEffects;
    public boolean rewarded;
    public int maxCount;
    public int duration;
    public int scoreA;
    public int scoreB;
    public int phase;
    public int stepA;
    public int stepB;
    public int stepC;
    public int stepD;
    public int scoreC;
    public String musicPath;
    public String imagePath;
    /**
     * Monthly restock (BoardView): params [0] stock rolled, [1] months to wait, [2] months until the
     * stock is dropped, [3] rarity 0..2, [4] cap on sold plus stock, [5] months empty before a forced
     * restock; options[2] != 0 counts the months; category 2 may be topped up to 2 when overdue.
     */
    public int[] params = new int[6];
    public int[] options = new int[3];
    public int category;
    /** In stock, sold so far, months since the last restock, months spent empty */
    public int stock, soldCount, waitMonths, emptyMonths;

    public Stage() {
    }

    public Stage(int id, String line) {
        this.slot = id;
        String[] tokens = StringUtil.split(line, "\t");
        this.name = tokens[0];
        this.tier = Integer.parseInt(tokens[1]);
        // maxCount is read from column 2, before price and unit.
        this.maxCount = Integer.parseInt(tokens[2]);
        this.price = Integer.parseInt(tokens[3]);
        this.unit = Integer.parseInt(tokens[4]);
        this.rates = Game.parseInts(tokens[5]);
        this.bonusValues = Game.parseInts(tokens[6]);
        this.itemsA = Requirement.parseGroups(tokens[7]);
        this.itemsB = Game.parseIntTables(tokens[8]);
        this.itemsC = Game.parseIntTables(tokens[9]);
        this.itemsD = Game.parseIntTable(tokens[10]);
        this.duration = Integer.parseInt(tokens[11]);
        this.requirementsA = Requirement.parseGroups(tokens[12]);
        this.successEffects = Requirement.parseGroups(tokens[13]);
        this.failEffects = Requirement.parseGroups(tokens[14]);
        this.musicPath = tokens[15];
        this.imagePath = Game.parseText(tokens[16]);
        // The row needs at least 18 columns; params, options, category and the restock counters
        // are not read from it.
        this.flags = Integer.parseInt(tokens[17]);
    }

    @Override
    public final boolean canAct() {
        boolean met = this.game.checkConditions(this.requirementsA);
        if (met) {
            trigger();
        }
        return met;
    }

    public final void setPhase(int newPhase) {
        if (this.phase == 0 && newPhase == 1) {
            // rewarded is set only on the change from 0 to 1 and is never cleared here.
            this.rewarded = true;
        }
        this.phase = newPhase;
    }

    @Override
    public final boolean isBusy() {
        return this.phase == 0;
    }

    public final void trigger() {
        setPhase(1);
        // The phase is set to 1 before the success effects run.
        this.game.applyEffects(this.successEffects, true, this.name, null, 0);
    }

    public final void applyWeightBonus() {
        Stage[] stages = this.game.stages;
        for (int i = 0; i < stages.length; i++) {
            if (this.game.stages[i].level > 0) {
                int level = this.game.stages[i].level;
            }
        }
        // bonusValues needs at least two entries; a zero or negative bonus adds nothing.
        if (this.bonusValues[1] > 0) {
            int bonus = this.bonusValues[1];
            // Higher levels reduce the bonus when flag 128 is set.
            if (hasFlag(128)) {
                // Every five levels take 10 percent more off, starting from 80 percent and
                // reaching 10 percent above level 35; e.g. bonus 1000 at level 12 becomes 600.
                if (this.level <= 5) {
                    bonus = (bonus * 80) / 100;
                } else if (this.level <= 10) {
                    bonus = (bonus * 70) / 100;
                } else if (this.level <= 15) {
                    bonus = (bonus * 60) / 100;
                } else if (this.level <= 20) {
                    bonus = (bonus * 50) / 100;
                } else if (this.level <= 25) {
                    bonus = (bonus * 40) / 100;
                } else if (this.level <= 30) {
                    bonus = (bonus * 30) / 100;
                } else if (this.level <= 35) {
                    bonus = (bonus * 20) / 100;
                } else {
                    bonus = (bonus * 10) / 100;
                }
            }
            // scoreB is capped at 10,000,000 and then rounded down to a multiple of 100, e.g.
            // 12,345 plus 600 gives 12,945, stored as 12,900.
            this.scoreB = Game.min(this.scoreB + bonus, 10000000);
            this.scoreB = (this.scoreB / 100) * 100;
        }
    }
}
