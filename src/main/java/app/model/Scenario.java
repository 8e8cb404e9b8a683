/*
 * Holds one scenario row and its phase. Phase 0 keeps it busy, and a move to phase 1 marks it
 * unlocked; that move comes through canAct when the requirement groups hold, or through reset when
 * flag 1 is set. The constructor turns two text columns into marker strings placed at the front of
 * the success and fail effect lists, and records in choiceMask which of two options exist.
 * chanceFor scales maxPower by a percentage chosen per choice.
 */
package app.model;

import core.Game;
import ralrarex.android.util.Animation;
import ralrarex.android.util.StringUtil;

public final class Scenario extends Entity {
    public int attempts;
    public int lastChoice;
    public String title;
    public int rank;
    public int[] baseStats;
    public int[][] bonusTable;
    public int maxPower;
    public int[][] altTable;
    public int optionAId;
    public int optionBId;
    public int[] weights;
    public int[] weightsB;
    public int[] triggerFlags;
    public String[] labels;
    public int[] delays;
    public int[][] rewards;
    public int priority;
    public int[][] requirements;
    public int[][] successEffects;
    public int[][] failEffects;
    public boolean unlocked;
    public boolean finished;
    public String textA;
    public String textB;
    public String note;
    public int[] choiceMask;
    public int phase;

    public Scenario() {
    }

    public Scenario(int id, String line) {
        this.slot = id;
        String[] tokens = StringUtil.split(line, "\t");
        this.title = tokens[0];
        this.rank = Integer.parseInt(tokens[1]);
        this.baseStats = Game.parseInts(tokens[2]);
        this.bonusTable = Game.parseIntTable(tokens[3]);
        this.maxPower = Integer.parseInt(tokens[4]);
        this.altTable = Game.parseIntTable(tokens[5]);
        this.optionAId = Integer.parseInt(tokens[6]);
        this.optionBId = Integer.parseInt(tokens[7]);
        this.weights = Game.parseInts(tokens[8]);
        this.weightsB = Game.parseInts(tokens[9]);
        this.triggerFlags = Game.parseInts(tokens[10]);
        this.labels = StringUtil.split(tokens[11], ",");
        this.delays = Game.parseInts(tokens[12]);
        this.rewards = Game.parseIntTable(tokens[13]);
        this.priority = Integer.parseInt(tokens[14]);
        this.requirements = Requirement.parseGroups(tokens[15]);
        this.successEffects = Requirement.parseGroups(tokens[16]);
        this.failEffects = Requirement.parseGroups(tokens[17]);
        // Each text is built as "<id>\t-1" followed by its "|"-separated items.
        String[] texts = new String[2];
        // Two pairs of columns follow at 18 to 21, then note and flags, so the row needs 24
        // columns.
        int pos = 18;
        for (int t = 0; t < texts.length; t++) {
            int textId = Integer.parseInt(tokens[pos++]);
            String[] items = StringUtil.split(tokens[pos++], "|");
            // When split yields no items the text stays null; otherwise id 5 with items a|b builds
            // 5, -1, a and b joined by tabs.
            if (items.length != 0) {
                texts[t] = new StringBuffer().append(String.valueOf(textId)).append("\t-1").toString();
                for (int j = 0; j < items.length; j++) {
                    texts[t] = new StringBuffer().append(texts[t]).append("\t").append(items[j]).toString();
                }
            }
        }
        this.textA = texts[0];
        this.textB = texts[1];
        this.successEffects = Proposal.prependMarker(this.successEffects, this.textA);
        this.failEffects = Proposal.prependMarker(this.failEffects, this.textB);
        this.note = tokens[pos];
        this.flags = Integer.parseInt(tokens[pos + 1]);
        Animation mask = new Animation();
        // An option id of -1 means that option is absent; e.g. with only optionBId set, choiceMask
        // is {1}.
        if (this.optionAId != -1) {
            mask.add(new Integer(0));
        }
        if (this.optionBId != -1) {
            mask.add(new Integer(1));
        }
        this.choiceMask = Game.toIntArray(mask);
    }

    @Override
    public final boolean canAct() {
        boolean allMet = this.game.checkConditions(this.requirements);
        if (allMet) {
            // The phase is set before the success effects run.
            setPhase(1);
            this.game.applyEffects(this.successEffects, true, this.title, null, 0);
        }
        return allMet;
    }

    public final void setPhase(int newPhase) {
        this.phase = newPhase;
        if (newPhase == 1) {
            // unlocked latches on any change to phase 1, whatever the earlier phase.
            this.unlocked = true;
        }
    }

    @Override
    public final boolean isBusy() {
        return this.phase == 0;
    }

    public final int chanceFor(int choice) {
        int chance = 100;
        // Choices 0 to 3 map to 100, 80, 60 and 40 percent; any other value keeps 100.
        if (choice != 0) {
            if (choice == 1) {
                chance = 80;
            } else if (choice == 2) {
                chance = 60;
            } else if (choice == 3) {
                chance = 40;
            }
        }
        // e.g. maxPower 250 and choice 2 give 60 * 250 / 100 = 150; the trailing * 100 / 100
        // leaves that unchanged while the product fits an int.
        return ((chance * this.maxPower) / 100) * 100 / 100;
    }

    public final void reset() {
        this.unlocked = false;
        this.attempts = 0;
        this.lastChoice = -1;
        this.finished = false;
        // The phase goes to 0 first, so with flag 1 set the later setPhase(1) marks the scenario
        // unlocked again.
        setPhase(0);
        if (hasFlag(1)) {
            setPhase(1);
        }
    }
}
