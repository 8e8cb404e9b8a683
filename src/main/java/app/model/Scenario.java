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

    /**
     * Reads one tab-separated row in fixed column order. A missing column throws
     * ArrayIndexOutOfBoundsException, and a non-numeric number column throws
     * NumberFormatException.
     */
    public Scenario(int id, String line) {
        this.slot = id;
        String[] tokens = StringUtil.split(line, "\t");
        int cursor = 0 + 1;
        this.title = tokens[0];
        int cursor2 = cursor + 1;
        this.rank = Integer.parseInt(tokens[cursor]);
        int cursor3 = cursor2 + 1;
        this.baseStats = Game.parseInts(tokens[cursor2]);
        int cursor4 = cursor3 + 1;
        this.bonusTable = Game.parseIntTable(tokens[cursor3]);
        int cursor5 = cursor4 + 1;
        this.maxPower = Integer.parseInt(tokens[cursor4]);
        int cursor6 = cursor5 + 1;
        this.altTable = Game.parseIntTable(tokens[cursor5]);
        int cursor7 = cursor6 + 1;
        this.optionAId = Integer.parseInt(tokens[cursor6]);
        int cursor8 = cursor7 + 1;
        this.optionBId = Integer.parseInt(tokens[cursor7]);
        int cursor9 = cursor8 + 1;
        this.weights = Game.parseInts(tokens[cursor8]);
        int cursor10 = cursor9 + 1;
        this.weightsB = Game.parseInts(tokens[cursor9]);
        int cursor11 = cursor10 + 1;
        this.triggerFlags = Game.parseInts(tokens[cursor10]);
        int cursor12 = cursor11 + 1;
        this.labels = StringUtil.split(tokens[cursor11], ",");
        int cursor13 = cursor12 + 1;
        this.delays = Game.parseInts(tokens[cursor12]);
        int cursor14 = cursor13 + 1;
        this.rewards = Game.parseIntTable(tokens[cursor13]);
        int cursor15 = cursor14 + 1;
        this.priority = Integer.parseInt(tokens[cursor14]);
        int cursor16 = cursor15 + 1;
        this.requirements = Requirement.parseGroups(tokens[cursor15]);
        int cursor17 = cursor16 + 1;
        this.successEffects = Requirement.parseGroups(tokens[cursor16]);
        int cursor18 = cursor17 + 1;
        this.failEffects = Requirement.parseGroups(tokens[cursor17]);
        // Each text is built as "<id>\t-1" followed by its "|"-separated items.
        String[] texts = new String[2];
        int pos = cursor18;
        // Each of the two texts takes two columns, an id and then its items, so pos advances by 2
        // on every pass. With id 7 and items "a|b" the text is "7\t-1\ta\tb". If the split yields
        // no items, the text stays null.
        for (int t = 0; t < texts.length; t++) {
            int cursor19 = pos + 1;
            int textId = Integer.parseInt(tokens[pos]);
            pos = cursor19 + 1;
            String[] items = StringUtil.split(tokens[cursor19], "|");
            if (items.length != 0) {
                texts[t] = new StringBuffer().append(String.valueOf(textId)).append("\t-1").toString();
                for (int j = 0; j < items.length; j++) {
                    texts[t] = new StringBuffer().append(texts[t]).append("\t").append(items[j]).toString();
                }
            }
        }
        this.textA = texts[0];
        this.textB = texts[1];
        // Must come after the text loop, because textA and textB are passed in here.
        this.successEffects = Proposal.prependMarker(this.successEffects, this.textA);
        this.failEffects = Proposal.prependMarker(this.failEffects, this.textB);
        // note and flags are the last two columns, after the two text pairs.
        int cursor20 = pos + 1;
        this.note = tokens[pos];
        this.flags = Integer.parseInt(tokens[cursor20]);
        // An option id of -1 means the option is absent. The mask lists 0 for A and 1 for B, and
        // it is empty when both ids are -1.
        Animation mask = new Animation();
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
        // Effects run on every call that finds the requirements met. The current phase is not
        // checked first.
        boolean allMet = this.game.checkConditions(this.requirements);
        if (allMet) {
            setPhase(1);
            this.game.applyEffects(this.successEffects, true, this.title, null, 0);
        }
        return allMet;
    }

    /**
     * Only phase 1 sets unlocked, and only reset clears it.
     */
    public final void setPhase(int newPhase) {
        this.phase = newPhase;
        if (newPhase == 1) {
            this.unlocked = true;
        }
    }

    @Override
    public final boolean isBusy() {
        return this.phase == 0;
    }

    /**
     * Choice 0, and any value outside 1–3, gives 100%. Integer division truncates, so maxPower 7
     * with choice 1 gives 560 / 100 = 5.
     */
    public final int chanceFor(int choice) {
        int chance = 100;
        if (choice != 0) {
            if (choice == 1) {
                chance = 80;
            } else if (choice == 2) {
                chance = 60;
            } else if (choice == 3) {
                chance = 40;
            }
        }
        return ((chance * this.maxPower) / 100) * 100 / 100;
    }

    /**
     * unlocked is cleared before setPhase runs, so only entries with flag 1 come back unlocked,
     * starting directly in phase 1.
     */
    public final void reset() {
        this.unlocked = false;
        this.attempts = 0;
        this.lastChoice = -1;
        this.finished = false;
        setPhase(0);
        if (hasFlag(1)) {
            setPhase(1);
        }
    }
}
