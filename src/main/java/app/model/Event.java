/*
 * Builds an event from one tab-separated definition row: a label, integer tables and two
 * requirement group lists parsed by Game and Requirement. The shared Game instance is fetched into
 * a static field the first time an event is built.
 */
package app.model;

import core.Game;
import ralrarex.android.util.StringUtil;

public final class Event extends Entity {

    public String label;
    public int[][][] tables;
    public int[][] modifiers;
    public int[][] extras;
    public static Game dataHolder;

    public Event() {
    }

    public Event(final int id, final String line) {
        if (dataHolder == null) {
            dataHolder = Game.getInstance();
        }

        this.slot = id;
        // Tab-separated definition record
        final String[] fields = StringUtil.split(line, "\t");

        this.label = fields[0];
        this.tables = Game.parseIntTables(fields[1]);
        this.modifiers = Requirement.parseGroups(fields[2]);
        this.extras = Requirement.parseGroups(fields[3]);
    }
}
