/*
 * Builds one tab-separated record per model class with row, hands it to that class's constructor,
 * and asserts the parsed and derived fields. Most constructors also take a slot number, and
 * Requirement reads its slot from column 0. The expected arrays show how sub-lists are split:
 * comma inside a group, ampersand between groups, and pipe between tables. Tests whose results
 * depend on the default locale call the constructor through inLocale. The staff test saves and
 * restores the static Game.specialSlot, because the constructor writes it and later tests would
 * otherwise see the changed value.
 */
package app.model;

import static org.junit.Assert.*;

import java.util.Locale;
import java.util.function.Supplier;

import org.junit.Test;

import core.Game;

/** Feeds each model's row parser one realistic tab-separated record and checks derived fields. */
public class ModelParsersTest {

    /**
     * Joins with tabs and keeps empty strings as empty columns, so blank fields still hold their
     * places and later columns keep their indexes.
     */
    private static String row(String... cols) {
        return String.join("\t", cols);
    }

    /**
     * Swaps the default locale only while body runs; finally restores the saved one even if the
     * constructor throws, so one test's locale cannot leak into another test.
     */
    private static <T> T inLocale(Locale locale, Supplier<T> body) {
        Locale saved = Locale.getDefault();
        Locale.setDefault(locale);
        try {
            return body.get();
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void event() {
        // Column 1 splits into two tables on the pipe, then groups on ampersand, then values on
        // comma; the empty last column yields a zero-length extras array.
        Event e = new Event(5, row("Festival", "1,2&3|4,5", "0,1&2,3", ""));
        assertEquals(5, e.slot);
        assertEquals("Festival", e.label);
        assertArrayEquals(new int[][][] {{{1, 2}, {3}}, {{4, 5}}}, e.tables);
        assertArrayEquals(new int[][] {{0, 1}, {2, 3}}, e.modifiers);
        assertEquals(0, e.extras.length);
        assertNotNull(Event.dataHolder);
    }

    @Test
    public void requirement() {
        Requirement r = new Requirement(row("42", "Open shop", "3", "1", "0,5&2,1000", "1,9"));
        assertEquals(42, r.slot); // slot comes from column 0
        assertEquals("Open shop", r.title);
        assertEquals(3, r.stage);
        assertEquals(1, r.flag);
        assertArrayEquals(new int[][] {{0, 5}, {2, 1000}}, r.groups);
        assertArrayEquals(new int[][] {{1, 9}}, r.excludes);
        // A null input gives an empty array rather than an exception.
        assertEquals(0, Requirement.parseGroups(null).length);
    }

    @Test
    public void scenario() {
        String[] c = {"Spring Contest", "2", "10,20,30", "1,2&3,4", "7", "5,6", "-1", "12", "1,2", "3",
            "0,1", "Taste,Look", "2,4", "1,500&2,1", "9", "0,10", "1,1000", "", "7", "Win!|Great", "8", "",
            "memo", "1"};
        Scenario s = new Scenario(3, row(c));
        // Tab-joined: column 18, then -1, then each pipe-separated item of column 19.
        assertEquals("7\t-1\tWin!\tGreat", s.textA);
        assertNull(s.textB); // empty item list leaves the text null
        // Because textA is set, a {30} group is put before the groups parsed from column 16.
        assertArrayEquals(new int[][] {{30}, {1, 1000}}, s.successEffects);
        assertEquals(0, s.failEffects.length); // no text → no marker
        assertArrayEquals(new int[] {1}, s.choiceMask); // option A id is -1
        assertArrayEquals(new String[] {"Taste", "Look"}, s.labels);
        assertArrayEquals(new int[][] {{1, 500}, {2, 1}}, s.rewards);
        assertArrayEquals(new int[][] {{0, 10}}, s.requirements);
        assertEquals(7, s.maxPower);
        assertEquals("memo", s.note);
        assertEquals(1, s.flags);

        c[6] = "3";
        c[16] = "30&1,1000"; // marker already present: not added twice
        c[21] = "Lost";
        Scenario both = new Scenario(4, row(c));
        // With column 6 no longer -1, index 0 joins the mask ahead of 1.
        assertArrayEquals(new int[] {0, 1}, both.choiceMask);
        assertArrayEquals(new int[][] {{30}, {1, 1000}}, both.successEffects);
        // A non-empty column 21 now gives textB, built like textA from column 20, and a
        // failEffects holding only the {30} group.
        assertEquals("8\t-1\tLost", both.textB);
        assertArrayEquals(new int[][] {{30}}, both.failEffects);
    }

    @Test
    public void stage() {
        Stage s = new Stage(2, row("Tuna", "2", "10", "300", "1", "50,100", "0,250", "0,1", "3,10&4,5||8,2",
            "", "1,2&3", "4", "0,2", "1,100", "", "bgm.ogg", "Fresh\\nfish", "128"));
        assertEquals("Tuna", s.name);
        assertEquals(2, s.tier);
        assertEquals(10, s.maxCount);
        assertEquals(300, s.price);
        assertArrayEquals(new int[] {0, 250}, s.bonusValues);
        // Two adjacent pipes give an empty middle table rather than being skipped, so table
        // positions still line up with heroine order.
        assertArrayEquals(new int[][][] {{{3, 10}, {4, 5}}, {}, {{8, 2}}}, s.itemsB); // per-heroine tables
        assertEquals(0, s.itemsC.length);
        assertArrayEquals(new int[][] {{1, 2}, {3}}, s.itemsD);
        assertEquals(4, s.duration);
        assertArrayEquals(new int[][] {{0, 2}}, s.requirementsA);
        assertArrayEquals(new int[][] {{1, 100}}, s.successEffects);
        assertEquals(0, s.failEffects.length);
        assertEquals("bgm.ogg", s.musicPath);
        assertEquals("Fresh\nfish", s.imagePath); // parseText turns "\n" into a newline
        assertTrue(s.hasFlag(128));
    }

    @Test
    public void staff() {
        // The Staff constructor overwrites this static field, so it is saved here and put back in
        // finally.
        int savedSpecial = Game.specialSlot;
        try {
            Staff s = new Staff(14, row("Taro", "taro", "1", "2", "3", "6", "-1,2,3", "25", "50", "1", "4", "2",
                "12", "11", "100", "1,0&2,0&3,0&4,0", "5", "0,3", "2,7&1,100", "A cook", "1,2", "", "",
                "taro.png", "160"));
            assertEquals(1, s.basePay);
            assertEquals(2, s.contract);
            // Column 6 reads -1,2,3, and the -1 becomes 6, the value in column 5.
            assertArrayEquals(new int[] {6, 2, 3}, s.stats); // -1 replaced by maxSkill
            assertEquals(100, s.baseWage);
            assertArrayEquals(new int[][] {{1, 0}, {2, 0}, {3, 0}, {4, 0}}, s.skillTable);
            assertEquals(5, s.charm);
            assertArrayEquals(new int[][] {{0, 3}}, s.requirements);
            assertArrayEquals(new int[][] {{2, 7}, {1, 100}}, s.eventScript);
            assertArrayEquals(new int[][] {{1, 2}}, s.tableX);
            assertEquals(0, s.tableZ.length);
            assertEquals("まだまだ活躍できると思います", s.greeting); // quote 14 % 12 = 2
            assertEquals("taro.png", s.imageName);
            // The last column, 160, is 32 plus 128; with those bits set, the constructor stores
            // its slot, 14, in Game.specialSlot.
            assertEquals(14, Game.specialSlot); // flags 32|128
        } finally {
            Game.specialSlot = savedSpecial;
        }
    }

    /**
     * Always uses slot 1, so two heroines that differ only in name must get the same seeded
     * schedule.
     */
    private static Heroine heroine(String name) {
        return new Heroine(1, row(name, "fruit", "Sweet", "10", "Sour", "20", "1", "0,1,2,3&2,4,5,6", "2",
            "3", "5,0&6,0&7,0&8,0", "1,2", "99", "0,50,100", "1,0,2,-1", "4", "a.png", "b\\nc", "8"));
    }

    @Test
    public void heroine() {
        Heroine h = inLocale(Locale.JAPANESE, () -> heroine("Fruit Gelatin"));
        assertArrayEquals(new String[] {"Sweet", "Sour"}, h.texts);
        assertArrayEquals(new int[] {10, 20}, h.values);
        assertEquals(1, h.typeCode);
        assertEquals(2, h.rarity);
        assertEquals(3, h.tier);
        assertEquals(99, h.maxValue);
        assertArrayEquals(new int[] {0, 50, 100}, h.levelBounds);
        // Parsed from 1,0,2,-1: positive values map to true, and 0 and -1 map to false.
        assertArrayEquals(new boolean[] {true, false, true, false}, h.inSeason);
        assertEquals("b\nc", h.pathB);
        // each row is keyed by its first value; the third stored value is scaled by 100
        assertArrayEquals(new int[] {1, 2, 300}, h.lookup[0]);
        // The group 2,4,5,6 is stored at index 2 as 4, 5 and 6 × 100 = 600. No group starts with
        // 4, so index 4 stays null.
        assertArrayEquals(new int[] {4, 5, 600}, h.lookup[2]);
        assertNull(h.lookup[4]);
        assertEquals(0, h.selected);
        // schedule: row 1 copies baseTable column 0, then each row adds 6..10 points
        assertArrayEquals(new int[] {5, 6, 7, 8}, h.schedule[1]);
        // Per column, each later row may only stay level or rise, and the four rises added
        // together must fall between 6 and 10.
        for (int i = 2; i < h.schedule.length; i++) {
            int gain = 0;
            for (int j = 0; j < 4; j++) {
                assertTrue(h.schedule[i][j] >= h.schedule[i - 1][j]);
                gain += h.schedule[i][j] - h.schedule[i - 1][j];
            }
            assertTrue(gain >= 6 && gain <= 10);
        }
        assertArrayEquals(h.schedule, heroine("Other").schedule); // seeded by slot

        // Outside Japanese, "Fruit Gelatin"'s first row moves to layer 4
        Heroine en = inLocale(Locale.ENGLISH, () -> heroine("Fruit Gelatin"));
        // In English, this name's key-0 row is stored at index 4 instead, and selected becomes 2.
        assertNull(en.lookup[0]);
        assertArrayEquals(new int[] {1, 2, 300}, en.lookup[4]);
        assertEquals(2, en.selected);
        // A different name keeps its row at index 0 in English, so the move depends on the name as
        // well as the locale.
        assertNotNull(inLocale(Locale.ENGLISH, () -> heroine("Melon")).lookup[0]);
    }

    @Test
    public void companion() {
        Companion c = new Companion(6, row("Chef", "Head cook", "3", "1,2", "3", "", "10", "20", "500",
            "chef.png", "chef.ogg", "8"));
        assertEquals(6, c.slot);
        assertEquals("Head cook", c.description);
        assertEquals(3, c.rank);
        assertArrayEquals(new int[] {1, 2}, c.statsA);
        // A single value gives a one-element array, and the empty sixth column gives an empty
        // statsC.
        assertArrayEquals(new int[] {3}, c.statsB);
        assertEquals(0, c.statsC.length);
        assertEquals(10, c.weightA);
        assertEquals(20, c.weightB);
        assertEquals(500, c.cost);
        assertEquals("chef.ogg", c.soundPath);
        assertEquals(8, c.flags);
    }

    @Test
    public void recipe() {
        String line = row("Fruit Gelatin", "2", "1,3,5", "Sweet\\ntreat");
        Recipe r = inLocale(Locale.JAPANESE, () -> new Recipe(0, line));
        assertEquals(2, r.index);
        assertArrayEquals(new int[] {1, 3, 5}, r.ingredientIds);
        // The escaped backslash-n in the record becomes a real newline.
        assertEquals("Sweet\ntreat", r.tag);
        // The same line read under an English locale gives index 4 instead of 2.
        assertEquals(4, inLocale(Locale.ENGLISH, () -> new Recipe(0, line)).index);
    }

    @Test
    public void proposal() {
        String[] c = {"Ad Campaign", "500", "2", "1", "Boost sales", "100,200", "3", "3", "1", "0", "5", "7",
            "0,5&2,1000", "1,100", "30&1,50", "0,3", "-1", "Line one|Line two", "4", "Bonus", "2", "", "2"};
        Proposal p = new Proposal(9, row(c));
        // 3 days × 86,400 seconds = 259,200.
        assertEquals(259200, p.duration); // days → seconds
        assertEquals("3\t-1\tLine one\tLine two", p.infoLineA); // level -1 falls back to 3
        assertEquals("4\t-1\tBonus", p.infoLineB);
        assertNull(p.infoLineC);
        assertArrayEquals(new int[][] {{0, 5}, {2, 1000}}, p.conditions);
        // A {30} group is put before the parsed 1,100 group.
        assertArrayEquals(new int[][] {{30}, {1, 100}}, p.effects);
        assertArrayEquals(new int[][] {{30}, {1, 50}}, p.bonusEffects); // marker not duplicated
        assertArrayEquals(new int[][] {{0, 3}, {32, 9}}, p.requirements); // {32, slot} appended
        assertEquals(3, p.category);
        assertEquals(7, p.priority);
        assertEquals(2, p.flags);
        assertEquals(1, p.getTableIndex());

        c[0] = "Fruit Gelatin";
        c[21] = "Need it";
        // Under English, this name changes the parse: the cost is 24 instead of 500, and
        // requirements gain a leading {30}.
        Proposal fg = inLocale(Locale.ENGLISH, () -> new Proposal(0, row(c)));
        assertEquals(24, fg.cost);
        assertArrayEquals(new int[][] {{30}, {0, 3}, {32, 0}}, fg.requirements);
        // The Japanese locale keeps the cost from column 1.
        assertEquals(500, inLocale(Locale.JAPANESE, () -> new Proposal(0, row(c))).cost);
    }

    @Test
    public void shopItem() {
        ShopItem s = new ShopItem(7, row("12", "Counter", "counter", "1", "300", "2005", "-1,5", "4",
            "1,0,0&2,1,1&3,2,0", "2", "3", "0,1&2", "1,1&1,1|2,2", "", "2", "3,4", "5", "1", "ic",
            "img/ic.png", "2", "3", "1", "800", "400", "30", "5", "6", "0", "5,1&0,2&7,3&4,0",
            "1,2,3,4,5,6,7,8", "0", "-1", "", "1", "-1", "9", "0,4&2,100", "4096"));
        assertEquals(7, s.id);
        assertEquals(12, s.kind);
        assertEquals(2005, s.maxLevel);
        assertEquals(1, s.defaultIndex); // last level row flagged 1 in column 2
        assertArrayEquals(new int[][] {{1, 0, 0}, {2, 1, 1}, {3, 2, 0}}, s.levelTable);
        assertArrayEquals(new int[][] {{0, 1}, {2}}, s.cellRows);
        assertArrayEquals(new int[][][] {{{1, 1}, {1, 1}}, {{2, 2}}}, s.pageLayouts);
        assertEquals(0, s.altLayouts.length);
        assertArrayEquals(new int[] {3, 4}, s.tags);
        assertEquals(3, s.displayWidth); // stored + 1
        assertEquals(24, s.displayHeight); // (stored + 1) * width * height
        assertEquals(30, s.weight);
        assertEquals(5, s.attackPower);
        assertEquals(6, s.defense);
        assertArrayEquals(new int[] {0, 2, 3}, s.selected); // stat rows with a positive first value
        assertArrayEquals(new int[] {3, 2}, s.twoSlots);
        assertArrayEquals(new boolean[] {true, false, true, true}, s.chosen);
        assertEquals(4, s.counters.length);
        assertEquals(8, s.equipSlots.length);
        assertEquals(-1, s.cooldown);
        assertEquals(9, s.duration);
        assertArrayEquals(new int[][] {{0, 4}, {2, 100}}, s.requirements);
        assertTrue(s.hasFlag(4096));
    }
}
