/*
 * Holds one heroine's fixed data, parsed from a tab-separated row, together with her per-game
 * progress, and scores how a stage would change her stats. The constructor builds the layer lookup
 * and a 31-row random schedule from the row. reset sets up the progress arrays; readState reads
 * into unlockedFlags without creating it, so that array must already exist when typeCode is 0.
 * readState and writeState share one fixed field order, and evaluateStage compares statValues with
 * the stage's requirement list through static scratch pairs.
 */
package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import core.Game;
import ralrarex.android.util.Language;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

public final class Heroine extends Entity {
    public String name;
    public String kind;
    public String[] texts;
    public int[] values;
    public int typeCode;
    public int tier;
    public int rarity;
    public int maxValue;
    public int[][] baseTable;
    public int[] defaults;
    public String pathA;
    public String pathB;
    public int group;
    public int stage;
    public boolean firstSelected;
    public boolean[] inSeason;
    public int mode;
    public int selected;
    public int[] gaugeValues;
    public int[] statValues;
    public int[] counters;
    /**
     * Five layers indexed by the key in each parsed row; an entry is null where the row gave none.
     */
    public int[][] lookup;
    public int turn;
    public boolean[] unlockedFlags;
    public boolean[] seenFlags;
    public int[] levelBounds;
    /**
     * 31 rows of 4 values; row 0 stays zero and row 1 copies the first baseTable column.
     */
    public int[][] schedule;

    public static final int[] rateSteps = new int[]{10, 50, 100, 115, 125, 135, 150};

    /**
     * Each entry is its index's distance from 2; rateSteps, stepDistances and stepIcons all have
     * seven entries.
     */
    public static final int[] stepDistances = new int[]{2, 1, 0, 1, 2, 3, 4};

    public static final int[] stepIcons = new int[]{48, 48, 47, 47, 47, 47, 47};

    private static final int[] thresholds = new int[]{0, 50, 100, 160, 240, 310, 380, 450, 520};

    private static int[] thresholdWork = new int[thresholds.length];

    protected static final int[] timeLimits = new int[]{0, 15, 50, 200, 400};

    /**
     * Each row has six values; the first two give a range, and across the six rows these ranges
     * join from -200 up to 200.
     */
    private static final int[][] rangeTable = new int[][]{new int[]{-200, -100, 20, 40, 30, 50}, new int[]{-100, 0, 70, 100, 90, 105}, new int[]{0, 50, 100, 103, 105, 105}, new int[]{50, 100, 105, 108, 110, 110}, new int[]{100, 150, 110, 115, 120, 120}, new int[]{150, 200, 120, 125, 130, 130}};

    public static String[] qualityNames = {"旨味", "食感", "香り", "彩り"};

    /**
     * Parallel to offsetMarks and indexed through offsetIndex, so steps -2 to 2 map to entries 0
     * to 4.
     */
    public static final int[] offsets = {-40, -20, 0, 20, 40};

    public static final String[] offsetMarks = {"×", "△", "‐", "○", "◎"};

    public static final String[] gradeMarks = {"△", "○", "◎"};

    public static final String[] audienceNames = {"男性", "女性", "子供", "若者", "中年", "年配"};

    public static final String[] resultMarks = {"×", "‐", "○", "◎"};

    /**
     * Static scratch shared by every instance: [0] holds the value before a stage and [1] after
     * it; each evaluateStage call overwrites both tables.
     */
    private static int[][] statPairs = new int[4][2];

    private static int[][] gaugePairs = new int[8][2];

    private int[] buffer = new int[3];

    public Heroine() {
    }

    /**
     * Columns are read strictly in order through cursor++. Adding or moving a column shifts every
     * later field.
     */
    public Heroine(int id, String line) {
        this.slot = id;
        String[] tokens = StringUtil.split(line, "\t");
        this.name = tokens[0];
        int cursor = 2;
        this.kind = tokens[1];
        this.texts = new String[2];
        this.values = new int[2];
        this.texts[0] = tokens[cursor++];
        this.values[0] = Integer.parseInt(tokens[cursor++]);
        this.texts[1] = tokens[cursor++];
        this.values[1] = Integer.parseInt(tokens[cursor++]);
        this.typeCode = Integer.parseInt(tokens[cursor++]);
        // Kept as a local, because each of its rows is folded into lookup below.
        int[][] rowData = Game.parseIntTable(tokens[cursor++]);
        this.rarity = Integer.parseInt(tokens[cursor++]);
        this.tier = Integer.parseInt(tokens[cursor++]);
        this.baseTable = Game.parseIntTable(tokens[cursor++]);
        this.defaults = Game.parseInts(tokens[cursor++]);
        this.maxValue = Integer.parseInt(tokens[cursor++]);
        this.levelBounds = Game.parseInts(tokens[cursor++]);
        // Any positive value marks that index as in season; zero or negative does not.
        int[] raw = Game.parseInts(tokens[cursor++]);
        this.inSeason = new boolean[raw.length];
        for (int i = 0; i < this.inSeason.length; i++) {
            this.inSeason[i] = raw[i] > 0;
        }
        this.group = Integer.parseInt(tokens[cursor++]);
        this.pathA = tokens[cursor++];
        this.pathB = Game.parseText(tokens[cursor++]);
        this.flags = Integer.parseInt(tokens[cursor++]);
        if (!Language.isJapanese() && this.name.equals("Fruit Gelatin")) {
            // For this named row outside Japanese, the first table row's key becomes 4, so its
            // values land in layer 4.
            rowData[0][0] = 4;
        }
        // Each row starts with its layer index; the remaining values are stored under that index.
        this.lookup = new int[5][];
        for (int[] row : rowData) {
            // The key must be 0 to 4, and each row needs at least four values because layer[2] is
            // read; a repeated key replaces the earlier layer.
            int key = row[0];
            this.lookup[key] = new int[row.length - 1];
            System.arraycopy(row, 1, this.lookup[key], 0, this.lookup[key].length);
            int[] layer = this.lookup[key];
            // The third value is stored times 100, so 3 becomes 300.
            layer[2] = layer[2] * 100;
        }
        // selected becomes the lowest layer present, e.g. 2 when only layers 2 and 4 exist; with
        // none it keeps its default 0.
        for (int layer = 0; layer < 5; layer++) {
            if (hasLayer(layer)) {
                this.selected = layer;
                break;
            }
        }
        Game.setSeed(this.slot);
        // Each row starts from the previous one and gains a few random points.
        this.schedule = new int[31][4];
        for (int j = 0; j < this.schedule[1].length; j++) {
            // Needs at least four baseTable rows, one per schedule column.
            this.schedule[1][j] = this.baseTable[j][0];
        }
        for (int row = 2; row < this.schedule.length; row++) {
            int[] src = this.schedule[row - 1];
            int[] dst = this.schedule[row];
            System.arraycopy(src, 0, dst, 0, src.length);
            // Each row adds 6 plus Game.random(5) single increments, each to a column chosen by
            // Game.random(4), so two draws may hit the same column.
            int count = 6 + Game.random(5);
            for (int k = 0; k < count; k++) {
                dst[Game.random(dst.length)]++;
            }
        }
    }

    /**
     * The order must match writeState field for field, and game.heroines must be set for the
     * typeCode check.
     */
    public final void readState(InputStream stream) throws IOException {
        this.mode = StreamUtil.readByte(stream);
        this.firstSelected = StreamUtil.readBoolean(stream);
        this.stage = StreamUtil.readByte(stream);
        this.turn = StreamUtil.readShort(stream);
        this.counters = new int[StreamUtil.readByte(stream)];
        for (int i = 0; i < this.counters.length; i++) {
            this.counters[i] = StreamUtil.readByte(stream);
        }
        this.statValues = new int[4];
        for (int i = 0; i < this.statValues.length; i++) {
            this.statValues[i] = StreamUtil.readShort(stream);
        }
        this.gaugeValues = new int[8];
        for (int i = 0; i < this.gaugeValues.length; i++) {
            this.gaugeValues[i] = StreamUtil.readByte(stream);
        }
        // Only type 0 stores flags, and only for heroines whose typeCode is 1, so reader and
        // writer must see the same heroine list.
        if (this.typeCode == 0) {
            for (int i = 0; i < this.unlockedFlags.length; i++) {
                if (this.game.heroines[i].typeCode == 1) {
                    this.unlockedFlags[i] = StreamUtil.readBoolean(stream);
                }
            }
        }
    }

    /**
     * The casts keep only the low 8 or 16 bits, so mode, stage, counters and gauges must fit a
     * byte, and turn and stats a short, to come back unchanged.
     */
    public final void writeState(OutputStream stream) throws IOException {
        StreamUtil.writeByte(stream, (byte) this.mode);
        StreamUtil.writeBoolean(stream, this.firstSelected);
        StreamUtil.writeByte(stream, (byte) this.stage);
        StreamUtil.writeShort(stream, (short) this.turn);
        StreamUtil.writeByte(stream, (byte) this.counters.length);
        for (int i = 0; i < this.counters.length; i++) {
            StreamUtil.writeByte(stream, (byte) this.counters[i]);
        }
        for (int i = 0; i < this.statValues.length; i++) {
            StreamUtil.writeShort(stream, (short) this.statValues[i]);
        }
        for (int i = 0; i < this.gaugeValues.length; i++) {
            StreamUtil.writeByte(stream, (byte) this.gaugeValues[i]);
        }
        if (this.typeCode == 0) {
            for (int i = 0; i < this.unlockedFlags.length; i++) {
                if (this.game.heroines[i].typeCode == 1) {
                    StreamUtil.writeBoolean(stream, this.unlockedFlags[i]);
                }
            }
        }
    }

    /**
     * step must be in -2 to 2; offsetOf(-1) is -20.
     */
    public static int offsetOf(int step) {
        return offsets[step + 2];
    }

    /**
     * Maps steps -2 to 2 onto array indices 0 to 4, the same shift offsetOf uses.
     */
    public static int offsetIndex(int step) {
        return step + 2;
    }

    public final int evaluateStage(Stage stage) {
        // Each requirement row is a code followed by an optional value that defaults to 0; a null
        // list leaves every pair unchanged.
        int[][] requirements = stage.itemsB[this.slot];
        for (int i = 0; i < statPairs.length; i++) {
            statPairs[i][0] = this.statValues[i];
            statPairs[i][1] = this.statValues[i];
        }
        for (int i = 0; i < gaugePairs.length; i++) {
            gaugePairs[i][0] = this.gaugeValues[i];
            gaugePairs[i][1] = this.gaugeValues[i];
        }
        // visits comes from counters at the stage's slot and drives both the decay below and the
        // first-visit gauge rule.
        int visits = this.counters[stage.slot];
        for (int i = 0; requirements != null && i < requirements.length; i++) {
            int code = requirements[i][0];
            int value = requirements[i].length > 1 ? requirements[i][1] : 0;
            switch (code) {
                case 3:
                case 4:
                case 5:
                case 6:
                    // Repeated visits weaken the stat gain unless the stage ignores it.
                    if (!stage.hasFlag(8)) {
                        for (int visit = 0; visit < visits; visit++) {
                            // Each visit keeps 75 percent with integer division, so 40 after two
                            // visits becomes 30, then 22; a negative value shrinks the same way.
                            value = (value * 75) / 100;
                        }
                    }
                    int[] statPair = statPairs[code - 3];
                    statPair[1] = Game.max(statPair[1] + value, 0);
                    break;
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                    // Gauge changes apply only when visits is 0 or less, and each gauge stays
                    // within 0 to 6.
                    if (visits <= 0) {
                        int[] gaugePair = gaugePairs[code - 8];
                        gaugePair[1] = Game.clamp(gaugePair[1] + value, 0, 6);
                    }
                    break;
            }
        }
        // Growth beyond the cap (base maximum + 30) only counts half.
        for (int i = 0; i < statPairs.length; i++) {
            if (statPairs[i][0] < statPairs[i][1]) {
                int stat = this.statValues[i];
                // Example: stat 100, cap 110 and growth 20 give fullPart 10, so the result is 100
                // + 10 + 10 / 2 = 115.
                int cap = this.baseTable[i][1] + 30;
                int growth = statPairs[i][1] - statPairs[i][0];
                if (stat + growth > cap) {
                    int fullPart = Game.max(cap - stat, 0);
                    statPairs[i][1] = (statPairs[i][0] + fullPart) + ((growth - fullPart) / 2);
                }
            }
        }
        // cur starts at 1, so diff is the net stat change plus 1.
        int cur = 1;
        int prev = 0;
        boolean allSame = true;
        for (int i = 0; i < statPairs.length; i++) {
            if (statPairs[i][0] != statPairs[i][1]) {
                allSame = false;
            }
            prev += statPairs[i][0];
            cur += statPairs[i][1];
        }
        int diff = cur - prev;
        // Only stats decide allSame, so a change to gauges alone still returns 1.
        if (allSame) {
            return 1;
        }
        // When any stat changed, a net change of -2 or lower gives 0, -1 to 3 gives 2, and 4 or
        // more gives 3; e.g. +5 gives diff 6 and result 3.
        return diff < 0 ? 0 : diff <= 4 ? 2 : 3;
    }

    public final void setMode(int newMode) {
        // firstSelected is only set here, never cleared; reset clears it.
        if (this.mode == 0 && newMode == 1) {
            this.firstSelected = true;
        }
        this.mode = newMode;
        // Every call refreshes the game, even when the mode is unchanged.
        this.game.refresh();
    }

    /**
     * Needs game.stages, game.heroines, at least four baseTable rows and eight defaults. mode is
     * zeroed first so that the flag 1 path goes through the 0 to 1 change and sets firstSelected.
     */
    public final void reset() {
        this.mode = 0;
        this.firstSelected = false;
        this.stage = 1;
        this.counters = new int[this.game.stages.length];
        this.seenFlags = new boolean[this.game.stages.length];
        this.statValues = new int[4];
        this.gaugeValues = new int[8];
        this.unlockedFlags = new boolean[this.game.heroines.length];
        this.turn = 0;
        for (int i = 0; i < this.statValues.length; i++) {
            this.statValues[i] = this.baseTable[i][0];
        }
        for (int i = 0; i < this.gaugeValues.length; i++) {
            this.gaugeValues[i] = this.defaults[i];
        }
        // With flag 1 set, setMode runs twice, so game.refresh is called twice.
        setMode(0);
        if (hasFlag(1)) {
            setMode(1);
        }
    }

    public final boolean hasLayer(int layer) {
        return this.lookup[layer] != null;
    }

    public final int getMaxValue() {
        return this.maxValue;
    }

    public final int rankOf(int stat) {
        // Half the stat sets the rank: stat 59 gives 29 and rank 1, stat 60 gives 30 and rank 2,
        // and 180 or more gives rank 4.
        int value = (this.statValues[stat] * 50) / 100;
        return value < 10 ? 0 : value < 30 ? 1 : value < 60 ? 2 : value < 90 ? 3 : 4;
    }

    public final int getTimeLimit() {
        // Stages 0 to 4 index timeLimits; stage 5 or higher gives -1.
        return (this.stage >= timeLimits.length) ? -1 : timeLimits[this.stage];
    }

    public final boolean isInSeason() {
        // inSeason must cover every index Game.toIndex can return for status.values[2].
        return this.inSeason[Game.toIndex(Game.getInstance().status.values[2])];
    }

    public final int getNextThreshold() {
        // e.g. stage 1 gives 20 and stage 29 gives 300; from stage 30 on it returns -1.
        return this.stage >= 30 ? -1 : (this.stage * 10) + 10;
    }
}
