/*
 * Holds one condition-driven event row whose slot comes from column 0 of the row itself. canAct
 * asks the game whether the groups conditions hold and, when they do, runs the event with this
 * slot. isBusy stays true until the game reports that event done.
 */
package app.model;

import ralrarex.android.util.StringUtil;

public final class Requirement extends Entity {
    public static String[] names;
    public String title;
    public int stage;
    public int flag;
    public int[][] groups;
    public int[][] excludes;

    public Requirement() {
    }

    public Requirement(String line) {
        String[] fields = StringUtil.split(line, "\t");
        // Unlike the other row types, the id is read from the row, not passed in.
        this.slot = Integer.parseInt(fields[0]);
        this.title = fields[1];
        this.stage = Integer.parseInt(fields[2]);
        this.flag = Integer.parseInt(fields[3]);
        this.groups = parseGroups(fields[4]);
        this.excludes = parseGroups(fields[5]);
    }

    // Parses "a,b&c,d" into {{a, b}, {c, d}}; null or empty gives an empty table.
    public static int[][] parseGroups(String text) {
        int[][] result;
        if (text == null || text.length() == 0) {
            result = new int[0][];
        } else {
            String[] items = StringUtil.split(text, "&");
            result = new int[items.length][];
            for (int i = 0; i < items.length; i++) {
                String[] values = StringUtil.split(items[i], ",");
                result[i] = new int[values.length];
                for (int j = 0; j < values.length; j++) {
                    // A non-numeric item throws NumberFormatException.
                    result[i][j] = Integer.parseInt(values[j]);
                }
            }
        }
        return result;
    }

    @Override
    public final boolean canAct() {
        boolean met = this.game.checkConditions(this.groups);
        if (met) {
            // The event starts on every canAct call that finds the conditions met; nothing here
            // stops a repeat.
            this.game.runEvent(this.slot, null, null);
        }
        return met;
    }

    @Override
    public final boolean isBusy() {
        return !this.game.isEventDone(this.slot);
    }
}
