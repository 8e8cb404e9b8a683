/*
 * Builds a staff member from one tab-separated data line, then tracks their mutable game state on
 * top of those fixed base values. reset copies the base values into the live fields, and readState
 * and writeState save and load that live state in a fixed binary order. canAct and setStatus tie
 * the member into the shared Game: they check requirements, apply effects, count other active
 * staff and mark the member in the game record. The derived getters compute tier, costs, salary
 * and level threshold from the live fields.
 */
package app.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import core.Game;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.StringUtil;

/**
 * A staff member in the game.
 */
public final class Staff extends Entity {
    public static final String[] skillNames    = { "気力", "調理", "目利き", "接客" };
    public static final int[]    indexes       = { 0, 1, 2, 3 };
    public static final int[]    levels        = { 1, 2, 3 };
    public static final int[]    codes         = { 1, 2 };
    public static final String[] sexNames      = { "男性", "女性" };
    public static final String[] ageNames      = { "子供", "若者", "中年", "年配" };
    public static final String[] typeNames     = { "男の子", "女の子", "若い男性", "若い女性", "中年の男性", "中年の女性", "年配の男性", "年配の女性" };
    public static final int[][]  pairs         = { { 0, 0 }, { 0, 3 }, { 2, 3 } };

    public String               name;
    public String               reading;
    public int                  basePay;
    public int                  contract;
    public int                  capacity;
    public int                  maxSkill;
    public int[]                stats;
    public int                  age;
    public int                  startEnergy;
    public int                  startLevel;
    public int                  power;
    public int                  baseRating;
    public int                  baseAbility;
    public int                  baseVitality;
    public int                  baseWage;
    public int[][]              skillTable;
    public int                  charm;
    public int[][]              requirements;
    public int[][]              eventScript;
    public String               description;
    public int[][]              tableX;
    public String               greeting;
    public int[][]              tableZ;
    public String               imageName;

    public int                  level;
    public int                  score;
    public int                  wage;
    public int                  mode;
    public int                  fatigue;
    public int                  stress;
    public int                  ability;
    public int                  trait;
    public int                  status;
    public boolean              recruited;
    public int[]                skillLevels;
    public int                  energy;
    public int                  rating;
    public int                  vitality;

    /**
     * Cumulative threshold for each level index 0 to 9, read by getThreshold, so level must stay
     * within that range.
     */
    protected final int[]       levelThresholds = { 0, 15, 40, 80, 120, 150, 200, 250, 300, 400 };

    public Staff() {
    }

    /**
     * Expects at least 25 tab-separated columns (0 to 24); a missing column or a non-numeric value
     * where a number is parsed throws, and the slot is set first because the default greeting
     * depends on it.
     */
    public Staff(int id, String line) {
        slot = id;

        // read basic information (column 0-5)
        String[] fields = StringUtil.split(line, "\t");
        name        = fields[0];
        reading     = fields[1];
        basePay     = Integer.parseInt(fields[2]);
        contract    = Integer.parseInt(fields[3]);
        capacity    = Integer.parseInt(fields[4]);
        maxSkill    = Integer.parseInt(fields[5]);

        // read personal information (column 6-7)
        stats    = Game.parseInts(fields[6]);
        age      = Integer.parseInt(fields[7]);

        // read stats information (column 8-15)
        startEnergy = Integer.parseInt(fields[8]);
        startLevel  = Integer.parseInt(fields[9]);
        power       = Integer.parseInt(fields[10]);
        baseRating  = Integer.parseInt(fields[11]);
        baseAbility = Integer.parseInt(fields[12]);
        baseVitality = Integer.parseInt(fields[13]);
        baseWage    = Integer.parseInt(fields[14]);
        skillTable  = Game.parseIntTable(fields[15]);

        // read other information (column 16-24)
        charm        = Integer.parseInt(fields[16]);
        requirements = Requirement.parseGroups(fields[17]);
        eventScript  = Requirement.parseGroups(fields[18]);
        description  = fields[19];
        tableX       = Requirement.parseGroups(fields[20]);
        greeting     = fields[21];
        tableZ       = Requirement.parseGroups(fields[22]);
        imageName    = fields[23];
        flags        = Integer.parseInt(fields[24]);

        // assign default values
        if (stats[0] == -1 && maxSkill != -1) {
            stats[0] = maxSkill;
        }

        if (greeting.length() == 0) {
            String[] quotes = {
                "家のローンがあと30年あります", "ふふふ、わたしを切れるかな…", "まだまだ活躍できると思います", "ちょうど引退を考えてました",
                "私はこれから伸びると思います", "考え直すと良いでしょう…", "わたしの貯金は3000円ですよ？", "再就職が楽しみです",
                "まだ輝けると思うんです", "いやいや、他の人こそ…", "明日からもっと頑張りますよ…", "わたしはこれから伸び盛りです",
            };
            // The fallback greeting is chosen by slot modulo the 12 quotes, so slot 14 picks index
            // 2.
            greeting = quotes[slot % quotes.length];
        }

        // remember the slot of this staff member
        if (hasFlag(32) && hasFlag(128)) {
            Game.specialSlot = slot;
        }
    }

    /**
     * reset runs first so that a member with flag 256 keeps its defaults, since nothing is stored
     * for it.
     */
    public final void readState(InputStream stream) throws IOException {
        reset();
        if (!hasFlag(256)) {
            status   = StreamUtil.readShort(stream);
            recruited = StreamUtil.readBoolean(stream);
            // The number of skill values comes from the current skillTable, so it must match the
            // table used when the state was written.
            skillLevels = new int[skillTable.length];
            for (int i = 0; i < skillLevels.length; i++) {
                skillLevels[i] = StreamUtil.readShort(stream);
            }
            energy     = StreamUtil.readInt(stream);
            level       = StreamUtil.readInt(stream);
            rating      = StreamUtil.readInt(stream);
            vitality     = StreamUtil.readInt(stream);
            wage        = StreamUtil.readInt(stream);
            mode        = StreamUtil.readInt(stream);
            fatigue     = StreamUtil.readInt(stream);
            stress     = StreamUtil.readInt(stream);
            ability      = StreamUtil.readInt(stream);
            trait    = StreamUtil.readInt(stream);
            score     = StreamUtil.readInt(stream);
        }
    }

    /**
     * Writes the same fields in the same order that readState reads them: status and each skill
     * level as shorts, recruited as a boolean, then eleven ints; values outside the short range
     * will not read back unchanged.
     */
    public final void writeState(OutputStream stream) throws IOException {
        if (!hasFlag(256)) {
            StreamUtil.writeShort(stream, (short) status);
            StreamUtil.writeBoolean(stream, recruited);
            for (int i = 0; i < skillLevels.length; i++) {
                StreamUtil.writeShort(stream, (short) skillLevels[i]);
            }
            StreamUtil.writeInt(stream, energy);
            StreamUtil.writeInt(stream, level);
            StreamUtil.writeInt(stream, rating);
            StreamUtil.writeInt(stream, vitality);
            StreamUtil.writeInt(stream, wage);
            StreamUtil.writeInt(stream, mode);
            StreamUtil.writeInt(stream, fatigue);
            StreamUtil.writeInt(stream, stress);
            StreamUtil.writeInt(stream, ability);
            StreamUtil.writeInt(stream, trait);
            StreamUtil.writeInt(stream, score);
        }
    }

    @Override
    public final boolean canAct() {
        // Effects run only when the requirements hold, and only after the status has become 1.
        boolean canAct = game.checkConditions(requirements);
        if (canAct) {
            setStatus(1);
            game.applyEffects(eventScript, true, name, null, 0);
        }
        return canAct;
    }

    public final void setStatus(int newStatus) {
        // The rating is recomputed only on a change into status 1, so calling this again while
        // already at 1 leaves it unchanged.
        if (newStatus == 1 && status != 1 && hasFlag(64)) {
            int matching = 0;
            // This member is not yet at status 1, so only other active staff with flags 8 and 64
            // are counted.
            for (int i = 0; i < game.staffList.length; i++) {
                Staff staff = game.staffList[i];
                if (staff.status == 1 && staff.hasFlag(8) && staff.hasFlag(64)) {
                    matching++;
                }
            }
            rating = baseRating;
            // Every four matching staff add one point, so 9 matches give baseRating + 2.
            rating += matching / 4;
        }

        status = newStatus;
        if (newStatus == 1) {
            recruited = true;
        }

        // Any move to status 1 marks this slot in the game record, which needs slot to be a valid
        // index there.
        if (status == 1) {
            game.record.flags[0][slot] = 1;
        }
    }

    @Override
    public final boolean isBusy() {
        return status == 0;
    }

    /**
     * Restores every live field except trait to its base or starting value, with each skill taking
     * column 0 of its skillTable row.
     */
    public final void reset() {
        skillLevels = new int[skillTable.length];
        for (int i = 0; i < skillLevels.length; i++) {
            skillLevels[i] = skillTable[i][0];
        }
        energy     = startEnergy;
        level       = startLevel;
        rating      = baseRating;
        ability     = baseAbility;
        vitality     = baseVitality;
        mode         = 1;
        fatigue     = 0;
        stress     = 0;
        wage       = baseWage;
        score        = 0;
        recruited  = false;
        // Going to status 0 first ensures that setStatus(1) sees a change, so a member with flag 1
        // gets the rating recount and is marked recruited again.
        setStatus(0);
        if (hasFlag(1)) {
            setStatus(1);
        }
    }

    /**
     * Maps rating to tiers 1 to 6; for example, rating 7 falls in the 6 to 8 band and gives tier
     * 4, while zero or a negative rating gives tier 1.
     */
    public final int getTier() {
        if (rating <= 0) {
            return 1;
        } else if (rating <= 2) {
            return 2;
        } else if (rating <= 5) {
            return 3;
        } else if (rating <= 8) {
            return 4;
        } else if (rating <= 10) {
            return 5;
        } else {
            return 6;
        }
    }

    public final boolean isRetired() {
        // The cutoff is read from the shared game status values at each call, not stored on the
        // member.
        return level >= game.status.values[53];
    }

    public final int getWage() {
        return wage;
    }

    public final int getTrainCost() {
        int excess = Game.max(ability - 10, 0);
        // Ability 20 gives excess=10, so 100*10/100+30 = 40. Ability 10 or less costs 30. excess above 14654
        // overflows int.
        return excess * excess * 10 / 100 + 30;
    }

    public final int getMaintenance() {
        // Same curve as getTrainCost but based on vitality; vitality 15 gives excess 5, so 25 * 10
        // / 100 = 2 under integer division, for a total of 32.
        int excess = Game.max(vitality - 10, 0);
        return excess * excess * 10 / 100 + 30;
    }

    public final int getSalary() {
        // A contract value other than 0 to 3 falls through to the flat default of 2, regardless of
        // basePay.
        int salary = 2;
        if (contract == 0) {
            salary = basePay + 0;
        } else if (contract == 1) {
            salary = basePay + 2;
        } else if (contract == 2) {
            salary = basePay + 4;
        } else if (contract == 3) {
            salary = basePay + 6;
        }
        return salary;
    }

    /**
     * Returns -1 for a retired member; otherwise it returns the table entry for the current level,
     * so level 3 gives 80.
     */
    public final int getThreshold() {
        if (isRetired()) {
            return -1;
        }
        return levelThresholds[level];
    }
}
