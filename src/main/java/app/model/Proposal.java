/*
 * Models a proposal parsed from one tab-separated row of at least 23 fields: 16 fixed fields,
 * three level and list pairs, then flags. Parsing turns the pairs into tab-joined info lines, puts
 * a {30} group in front of each effect list whose line has text, and appends a {32, slot}
 * requirement. At run time canAct tests the conditions, and notifyProposal calls setState(1),
 * which derives value from valueTable plus a bonus for active proposals of the same category.
 * readState and writeState must keep the same field order for saves, and reset returns everything
 * to the fresh state.
 */
package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import core.Game;
import ralrarex.android.util.Language;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;
import app.screen.BaseScreen;

public final class Proposal extends Entity {

    public int type;
    public String title;
    public int cost;
    public int level;
    public int rank;
    public String description;
    private int[] valueTable;
    public int category;
    public int duration;
    public int minLevel;
    public int maxCount;
    public int priority;
    public int value;
    public int state;
    public boolean notified;
    public int timeLeft;
    public int score;
    public int progress;
    public int phase;
    public int daysLeft;
    public int[][] conditions;
    public int[][] effects;
    public int[][] bonusEffects;
    public int[][] requirements;
    public String infoLineA;
    public String infoLineB;
    public String infoLineC;
    public static final String[] categoryLabels = new String[]{"\u4eba\u4e8b", "\u7d4c\u55b6", "\u5546\u54c1", "\u5e83\u5831", "\u7279\u6b8a"};

    public Proposal() {
    }

    public Proposal(int id, String row) {
        this.slot = id;
        // Tab-separated definition record
        String[] fields = StringUtil.split(row, "\t");

        this.title = fields[0];
        this.cost = Integer.parseInt(fields[1]);
        this.level = Integer.parseInt(fields[2]);
        this.rank = Integer.parseInt(fields[3]);
        this.description = fields[4];
        this.valueTable = Game.parseInts(fields[5]);
        this.category = Integer.parseInt(fields[6]);
        // The row gives days and the field holds seconds: 2 becomes 172800.
        this.duration = Integer.parseInt(fields[7]) * 86400;
        this.minLevel = Integer.parseInt(fields[8]);
        this.type = Integer.parseInt(fields[9]);
        this.maxCount = Integer.parseInt(fields[10]);
        this.priority = Integer.parseInt(fields[11]);
        this.conditions = Requirement.parseGroups(fields[12]);
        this.effects = Requirement.parseGroups(fields[13]);
        this.bonusEffects = Requirement.parseGroups(fields[14]);
        this.requirements = Requirement.parseGroups(fields[15]);

        // Three (number, "a|b|..") pairs become tab-joined info lines
        int index = 16;
        // A slot whose pair is skipped stays null, and prependMarker then adds no marker for it.
        final String[] infoLines = new String[3];
        for (int line = 0; line < infoLines.length; ++line) {
            // Each pair uses two fields, so after the three pairs index is 22, the field read as
            // flags below.
            int lineLevel = Integer.parseInt(fields[index++]);
            final String[] parts = StringUtil.split(fields[index++], "|");
            // An empty part list skips the pair and leaves that info line null.
            if (parts.length == 0) {
                continue;
            }
            // -1 falls back to 3
            lineLevel = ((lineLevel == -1) ? 3 : lineLevel);
            // Level 2 with parts "a|b" gives the line "2\t-1\ta\tb".
            infoLines[line] = String.valueOf(lineLevel) + "\t" + -1;
            for (int i = 0; i < parts.length; ++i) {
                infoLines[line] = infoLines[line] + "\t" + parts[i];
            }
        }

        this.infoLineA = infoLines[0];
        this.infoLineB = infoLines[1];
        this.infoLineC = infoLines[2];

        // Each list gets at most one {30} group, because prependMarker returns a list that already
        // holds one unchanged.
        effects = prependMarker(effects, this.infoLineA);
        bonusEffects = prependMarker(bonusEffects, this.infoLineB);
        requirements = prependMarker(requirements, this.infoLineC);

        this.flags = Integer.parseInt(fields[index]);

        // Starts at zero, the same value reset() gives it.
        this.score = 0;

        // Non-Japanese build uses a fixed cost for this item
        if (!Language.isJapanese() && this.title.equals("Fruit Gelatin")) {
            this.cost = 24;
        }

        // Append the entry {32, slot} to the requirements
        final int[][] extended = new int[requirements.length + 1][];
        System.arraycopy(requirements, 0, extended, 0, requirements.length);
        // The appended group is a new last row, so requirements always has at least one group and
        // its last one carries this proposal's slot.
        extended[extended.length - 1] = new int[]{32, this.slot};
        requirements = extended;
    }

    // Puts a {30} entry first when text is given and the groups hold none yet
    public static int[][] prependMarker(int[][] groups, final String text) {
        // Null or empty text returns groups as given. Each group's first element is read, so every
        // group must have at least one element.
        if (text != null && text.length() != 0) {
            for (int i = 0; i < groups.length; ++i) {
                if (groups[i][0] == 30) {
                    return groups;
                }
            }
            // A new array is built and the input is left as it was: {{5,1}} with text becomes
            // {{30},{5,1}}.
            final int[][] withMarker = new int[groups.length + 1][];
            withMarker[0] = new int[]{30};
            System.arraycopy(groups, 0, withMarker, 1, groups.length);
            groups = withMarker;
        }
        return groups;
    }


    /**
     * Reads in exactly the order and widths writeState writes: an int, a byte, a boolean, then
     * five ints.
     */
    public final void readState(InputStream inputStream) throws IOException {
        this.value = StreamUtil.readInt(inputStream);
        this.state = StreamUtil.readByte(inputStream);
        this.notified = StreamUtil.readBoolean(inputStream);
        this.timeLeft = StreamUtil.readInt(inputStream);
        this.score = StreamUtil.readInt(inputStream);
        this.progress = StreamUtil.readInt(inputStream);
        this.phase = StreamUtil.readInt(inputStream);
        this.daysLeft = StreamUtil.readInt(inputStream);
    }

    public final void writeState(OutputStream outputStream) throws IOException {
        StreamUtil.writeInt(outputStream, this.value);
        // state is narrowed to one byte here and read back with readByte.
        StreamUtil.writeByte(outputStream, (byte) this.state);
        StreamUtil.writeBoolean(outputStream, this.notified);
        StreamUtil.writeInt(outputStream, this.timeLeft);
        StreamUtil.writeInt(outputStream, this.score);
        StreamUtil.writeInt(outputStream, this.progress);
        StreamUtil.writeInt(outputStream, this.phase);
        StreamUtil.writeInt(outputStream, this.daysLeft);
    }

    // Activates the proposal; with flag 64 set, applies its effects and optionally announces it
    public final void notifyProposal(final boolean announce) {
        // Runs before the event check, so the proposal is activated and its value derived even
        // when event 64 is not done.
        this.setState(1);

        if (game.isEventDone(64)) {
            game.status.values[9] = 3;

            // The effect groups passed here start with the {30} group when info line A had text.
            game.applyEffects(effects, true, title, null, 0);

            if (announce) {
                game.addMessage(2, BaseScreen.formatPair("\u63d0\u6848\u66f8\u300e<co=008000><0></co>\u300f\u304c\u8ffd\u52a0", title));
            }
        }
    }

    @Override
    public final boolean canAct() {
        boolean result = false;
        // Type 1 is held back while game.status.count is positive; otherwise flag 64 on me or this
        // proposal's flag 2 is needed before conditions are tested.
        if ((this.type != 1 || game.status.count <= 0) && (game.isEventDone(64) || this.hasFlag(2))) {
            // Conditions are tested only when the gate passes; a true result also activates and
            // announces the proposal, so callers that see true need not call notifyProposal.
            result = game.checkConditions(conditions);
            if (result) {
                this.notifyProposal(true);
            }
        }
        return result;
    }

    public final void setState(final int newState) {
        // notified is set only on the first activation from state 0 while phase is 0; only reset
        // and readState clear it.
        if (this.state == 0 && newState == 1 && this.phase == 0) {
            this.notified = true;
        }
        if (newState == 1) {
            final Game game = Game.getInstance();
            // Starts from the valueTable entry getTableIndex picks: entry 1 unless it is 0.
            final int tableIndex = this.getTableIndex();
            this.value = this.valueTable[tableIndex];
            int sameCategory = 0;
            if (this.category != -1) {
                // The count includes this proposal when its state is already nonzero; category -1
                // skips the count, and no bonus branch matches it.
                for (int i = 0; i < game.proposals.length; ++i) {
                    if (game.proposals[i].state != 0 && game.proposals[i].category == this.category) {
                        ++sameCategory;
                    }
                }
            }

            // Bonus for active proposals of the same category
            if (this.category == 0) {
                if (tableIndex == 1) {
                    // Each active proposal adds 12000 and each full group of four adds 6000 more:
                    // 5 active give 60000 + 6000 = 66000.
                    this.value += sameCategory * 12000 + sameCategory / 4 * 6000;
                } else {
                    this.value += sameCategory * 5 + sameCategory / 4 * 5;
                }
            } else if (this.category == 1) {
                this.value += sameCategory * 7000 + sameCategory / 4 * 4000;
                // Category 1 is rounded down to a multiple of 100 before the final rounding below.
                this.value = this.value / 100 * 100;
            } else if (this.category == 2) {
                this.value += sameCategory * 30 + sameCategory / 4 * 5;
            } else if (this.category == 3) {
                this.value += sameCategory * 20 + sameCategory / 4 * 5;
            } else if (this.category == 4) {
                this.value += sameCategory * 7 + sameCategory / 4 * 5;
                if (this.value > 80) {
                    // Above 80 only half the excess counts, so 100 becomes 90; the result is then
                    // capped at 999.
                    this.value = (this.value - 80) / 2 + 80;
                }
                this.value = Game.min(this.value, 999);
            }
            // Final rounding goes down to a multiple of 100 when entry 1 was used, otherwise to a
            // multiple of 5: 1237 becomes 1235.
            if (tableIndex == 1) {
                this.value = this.value / 100 * 100;
            } else {
                this.value = this.value / 5 * 5;
            }
        }
        // Stored last, so the same-category count above still saw this proposal's old state.
        this.state = newState;
    }

    @Override
    public final boolean isBusy() {
        boolean busy = false;
        // Only state 0, not yet activated, counts as busy.
        if (this.state == 0) {
            busy = true;
        }
        return busy;
    }

    public final void reset() {
        this.state = 0;
        this.notified = false;
        // timeLeft restarts from duration, which is in seconds.
        this.timeLeft = this.duration;
        this.score = 0;
        this.progress = 0;
        this.phase = 0;
        this.daysLeft = 0;
        // This base value has no category bonus; setState(1) adds it on activation. With flag 1,
        // notifyProposal(false) activates at once without a message.
        this.value = this.valueTable[this.getTableIndex()];
        if (this.hasFlag(1)) {
            this.notifyProposal(false);
        }
    }

    public final int getValue() {
        return this.value;
    }

    public final int getTableIndex() {
        int index = 1;
        // valueTable needs at least two entries: {50, 0} picks index 0 and value 50, {50, 3000}
        // picks index 1 and 3000.
        if (this.valueTable[1] == 0) {
            index = 0;
        }
        return index;
    }
}
