package app.screen;

import game.Event;
import game.Game;

import java.io.IOException;
import ralrarex.android.core.LoadOption;
import ralrarex.android.ui.ImagePack;
import ralrarex.android.util.GroupedList;
import model.Cell;
import app.model.Stage;
import app.model.Staff;
import game.battle.BattleUnit;
import world.CommandFlow;
import world.Creature;
import world.Guest;
import world.Marker;
import game.battle.Square;
import world.Tile;
import game.battle.Unit;

/**
 * Board screen. The clock code below treats values[4] as seconds within a day of 86400, values[3]
 * as day steps that wrap at 4 into values[2], and values[2] as months that wrap at 12 into
 * values[1].
 */
public final class BoardView extends ScreenBase {
    /**
     * Visible area in pixels. The balloon test in advanceClock checks against it, shifted down by
     * a 24 pixel top band.
     */
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    public boolean optionFlag;
    public boolean dayRolledOver;
    private int scrollX;
    private int scrollY;
    private int debugStep;
    public BattleUnit currentUnit;
    public Square selectedSquare;
    public int coinCount;
    public int itemCount;
    public long timestamp;
    public int modeIndex;
    public int dateAnimFrame;
    private float scale = 1.0F;
    public GroupedList animations = new GroupedList();
    int frameCounter = 0;

    // Advances the game clock and runs everything that is due in the elapsed time.
    // debugStep records how far the update got.
    private void advanceClock(int seconds) throws IOException {
        // Everything that follows compares these snapshots with the values after the addition, so
        // they must be read before values[4] changes.
        int prevSeconds = data.gameData.values[4];
        // A day splits into four slots of 21600 seconds, 0 to 3. For example, 30000 seconds falls
        // in slot 1.
        int prevSlot = data.gameData.values[4] / 21600;
        int prevYear = data.gameData.values[1];
        int prevMonth = data.gameData.values[2];
        int prevWeek = data.gameData.values[3];
        int prevTimeOfDay = data.getTimeOfDay();
        int prevTotal = data.getTotalSeconds();
        int prevTotalHour = prevTotal / 3600;
        debugStep = 10000;
        data.gameData.values[4] += seconds;
        debugStep = 10001;
        // carry whole days into weeks, months and years
        while (data.gameData.values[4] >= 86400) {
            data.gameData.values[3]++;
            data.gameData.values[4] -= 86400;
            if (data.gameData.values[3] >= 4) {
                data.gameData.values[3] = 0;
                data.gameData.values[2]++;
                if (data.gameData.values[2] >= 12) {
                    data.gameData.values[2] = 0;
                    data.gameData.values[1]++;
                }
            }
        }
        // If the hour of day has gone down, the time of day wrapped during this call. The flag is
        // only ever set here, never cleared.
        int prevHour = Game.dayIndex(prevWeek, prevSeconds) / 3600;
        if (data.getTimeOfDay() / 3600 < prevHour) {
            dayRolledOver = true;
        }
        debugStep = 10002;
        int nowTimeOfDay = data.getTimeOfDay();
        int nowTotal = data.getTotalSeconds();
        int nowTotalHour = nowTotal / 3600;
        int nowSeconds = data.gameData.values[4];
        if (prevSlot != data.gameData.values[4] / 21600) {
            // Timer lengths are 40 for a slot change, 80 for a day step, 120 for a month, and 160
            // for every third month.
            data.gameData.values[17] = 40;
        }
        if (prevWeek != data.gameData.values[3]) {
            data.gameData.values[18] = 80;
        }
        if (prevMonth != data.gameData.values[2]) {
            data.gameData.values[19] = 120;
            // After the wrap, months 0, 3, 6 and 9 also start the longest timer.
            if (data.gameData.values[2] % 3 == 0) {
                data.gameData.values[20] = 160;
            }
        }
        // count down the period timers and clear their flags when they run out
        if (data.gameData.values[17] > 0 && --data.gameData.values[17] <= 0) {
            data.periodFlags[2] = 0;
        }
        if (data.gameData.values[18] > 0 && --data.gameData.values[18] <= 0) {
            data.periodFlags[3] = 0;
        }
        if (data.gameData.values[19] > 0 && --data.gameData.values[19] <= 0) {
            data.periodFlags[4] = 0;
        }
        if (data.gameData.values[20] > 0 && --data.gameData.values[20] <= 0) {
            data.periodFlags[5] = 0;
        }
        debugStep = 10003;
        if (prevMonth != data.gameData.values[2]) {
            int season = data.area;
            // data.area holds the area whose images are loaded, so months within the same area
            // skip the reload.
            if (season != Game.areaFor(data.gameData.values[2])) {
                if (data.widgets[1] != null) {
                    data.widgets[1].dispose();
                }
                // The slot is nulled before loading, so a failing constructor leaves null behind
                // rather than the disposed pack.
                data.widgets[1] = null;
                data.area = Game.areaFor(data.gameData.values[2]);
                data.widgets[1] = new ImagePack("img" + data.area + ".inf", null, null, null, null, null, null);
                data.widgets[1].apply(LoadOption.of(1, 7));
                Game.reloadAssets();
                resetCursor();
            }
        }
        // The grant of 100000 is offered only while flag 105 is clear and counters[0] is below
        // 30000.
        if (!data.hasFlag(105) && data.gameData.counters[0] < 30000L) {
            data.addEvent(105, null, new int[]{100000});
            data.postMessage(0, format("\u81e8\u6642\u53ce\u5165 <co=000080><0></co>\u3092\u5165\u624b\u3057\u307e\u3057\u305f",
                    formatMoney(100000L)));
        }
        debugStep = 10004;
        // Only while values[26] is 1. Each trait rises by one per call that crosses an hour
        // boundary, even if several hours passed.
        if (data.gameData.values[26] == 1 && prevTimeOfDay / 3600 != nowTimeOfDay / 3600) {
            for (int i = 0; i < data.staff.length; i++) {
                data.staff[i].trait++;
            }
        }
        debugStep = 10005;
        boolean open = data.isOpen();
        if (open != data.isOpenAt(Game.dayIndex(prevWeek, prevSeconds))) {
            dateAnimFrame = 0;
        }
        int nowTint = data.map.timeColor(data.getTimeOfDay());
        int prevTint = data.map.timeColor(Game.dayIndex(prevWeek, prevSeconds));
        // Tile tints are rebuilt only when the tint moves into or out of 128, not on every tint
        // change.
        if (nowTint != prevTint && (nowTint == 128 || prevTint == 128)) {
            resetCursor();
            data.map.updateTileTints();
        }
        debugStep = 10006;
        if (prevMonth != data.gameData.values[2]) {
            Unit[] segments = data.map.segmentsFor(32768);
            for (int i = 0; i < segments.length; i++) {
                segments[i].refresh();
                data.map.updateActiveSegment(segments[i]);
            }
        }
        // The prev < T <= now tests fire at most once per call. When the time of day ends below
        // its previous value, because the day wrapped, none of them fire.
        if (prevTimeOfDay < 2700 && 2700 <= nowTimeOfDay) {
            // When one call spans both 2700 and 3600, prepare runs before activate.
            for (int i = 0; i < data.map.byType[48].count; i++) {
                ((Unit) data.map.byType[48].items[i]).prepare();
            }
        }
        if (prevTimeOfDay < 3600 && 3600 <= nowTimeOfDay) {
            for (int i = 0; i < data.map.byType[48].count; i++) {
                ((Unit) data.map.byType[48].items[i]).activate();
            }
        }
        // This test uses total hours, not the hour of day.
        if (prevTotalHour < 70 && 70 <= nowTotalHour) {
            // show a balloon over some units, preferring those visible on screen
            GroupedList candidates = new GroupedList();
            GroupedList onScreen = new GroupedList();
            int offsetX = 0 - scrollX;
            int offsetY = 24 - scrollY;
            for (int i = 0; i < data.unitGroups[0].count; i++) {
                BattleUnit unit = (BattleUnit) data.unitGroups[0].items[i];
                if (unit.groupId == -1) {
                    int kind = unit.kind;
                    if (unit.state == 0 && (kind == 0 || kind == 2 || kind == 7 || kind == 3) && unit.isVisible()) {
                        candidates.add(unit);
                        // The balloon box is 20 by 20, placed from x - 10 and y - 40. It counts as
                        // on screen if it overlaps columns 0..viewWidth and rows 24..viewHeight +
                        // 24. A unit at screen x 5 gives left -5, and -5 + 20 >= 0, so it counts.
                        int left = (int) unit.x + offsetX - 10;
                        int top = (int) unit.y + offsetY - 40;
                        if (left + 20 >= 0 && 24 <= top + 20 && viewWidth + 0 >= left && viewHeight + 24 >= top) {
                            onScreen.add(unit);
                        }
                    }
                }
            }
            // Only one on-screen unit is picked. Otherwise about a tenth of the candidates get a
            // balloon: 25 candidates give 25 * 10 / 100 = 2 picks.
            if (onScreen.count > 0) {
                ((BattleUnit) onScreen.items[Game.randomInt(onScreen.count)]).showBalloon(57, 40);
            } else if (candidates.count > 0) {
                int picks = Game.clampMin(candidates.count * 10 / 100, 1);
                for (int i = 0; i < picks; i++) {
                    int pick = Game.randomInt(candidates.count);
                    ((BattleUnit) candidates.items[pick]).showBalloon(57, 40);
                    // Removing each pick keeps a unit from being chosen twice. The pick count
                    // never exceeds the candidate count, so the list does not run out.
                    candidates.remove(pick);
                }
            }
        }
        if (prevTimeOfDay < 39600 && 39600 <= nowTimeOfDay) {
            onLateMorning();
        }
        // A value of -1 stops this counter. It rises on each 57600 crossing with at least one
        // ready entry. Once it exceeds 3, event 253 fires and the counter is parked at -1.
        if (data.gameData.values[82] != -1 && prevTimeOfDay < 57600 && 57600 <= nowTimeOfDay) {
            int ready = 0;
            for (int i = 0; i < data.entries.length; i++) {
                if (data.entries[i].status == 1) {
                    ready++;
                }
            }
            if (ready > 0) {
                data.gameData.values[82]++;
                if (data.gameData.values[82] > 3) {
                    data.trigger(253);
                    data.gameData.values[82] = -1;
                }
            }
        }
        debugStep = 10007;
        // reset the monthly, seasonal and yearly records
        if (prevMonth != data.gameData.values[2]) {
            for (int i = 0; i < data.records[0].length; i++) {
                for (int j = 0; j < data.records[0][i].length; j++) {
                    data.records[0][i][j] = 0L;
                }
            }
            // values[15] goes up once per month change.
            data.gameData.values[15]++;
        }
        int prevSeason = Game.areaFor(prevMonth);
        if (prevSeason != Game.areaFor(data.gameData.values[2])) {
            for (int i = 0; i < data.records[1].length; i++) {
                for (int j = 0; j < data.records[1][i].length; j++) {
                    data.records[1][i][j] = 0L;
                }
            }
        }
        debugStep = 10008;
        if (prevYear != data.gameData.values[1]) {
            for (int i = 0; i < data.records[2].length; i++) {
                for (int j = 0; j < data.records[2][i].length; j++) {
                    data.records[2][i][j] = 0L;
                }
            }
        }
        debugStep = 10009;
        if (prevMonth != data.gameData.values[2]) {
            if (data.gameData.values[40] != -1) {
                data.gameData.values[38] = Game.clampMin(data.gameData.values[38] - 1, 0);
            } else if (data.gameData.values[39] > 0) {
                data.gameData.values[39] = Game.clampMin(data.gameData.values[39] - 1, 0);
                int ready = 0;
                for (int i = 0; i < data.entries.length; i++) {
                    if (data.entries[i].status == 1) {
                        ready++;
                    }
                }
                if (data.gameData.values[39] == 0 && ready > 0) {
                    data.addMessage(null, 0, "\u30b3\u30f3\u30af\u30fc\u30eb\u306b\u5fdc\u52df\u51fa\u6765\u307e\u3059");
                }
            }
        }
        debugStep = 10010;
        // The check waits for a call in the window where no unit in group 1 has a target. The
        // tally in values[74] and values[73] is cleared only once that happens.
        if (data.gameData.values[74] > 0 && (71 <= nowTotalHour || nowTotalHour < 11)) {
            boolean allIdle = true;
            for (int i = 0; i < data.unitGroups[1].count; i++) {
                if (((BattleUnit) data.unitGroups[1].items[i]).target != null) {
                    allIdle = false;
                }
            }
            if (allIdle) {
                // The first tally only stores the best value, with no message.
                if (data.gameData.values[75] == 0) {
                    data.gameData.values[75] = data.gameData.values[73];
                } else {
                    boolean newRecord;
                    // Only a strictly higher value counts as a new record; a tie does not.
                    if (data.gameData.values[75] < data.gameData.values[73]) {
                        newRecord = true;
                    } else {
                        newRecord = false;
                    }
                    // Message fields are record flag, count and amount, separated by tabs.
                    String line = new StringBuilder().append(newRecord ? "1" : "0").append("\t").append(data.gameData.values[74])
                            .append("\t").append(formatMoney((long) data.gameData.values[73])).toString();
                    data.addMessage(null, 6, line);
                    if (newRecord) {
                        data.gameData.values[75] = data.gameData.values[73];
                    }
                }
                data.gameData.values[74] = 0;
                data.gameData.values[73] = 0;
            }
        }
        for (int i = 0; i < data.events.count; i++) {
            Event event = (Event) data.events.items[i];
            // A triggered mark persists. An event that cannot spawn this call stays marked and is
            // retried on a later call.
            if (!event.triggered && prevTimeOfDay < event.time && event.time <= nowTimeOfDay) {
                event.triggered = true;
            }
        }
        debugStep = 10011;
        // spawn the staff member of the first triggered event at an entrance
        int eventIndex = 0;
        // At most one event spawns per call. If no gate is found, nothing is removed and the loop
        // stops.
        while (eventIndex < data.events.count) {
            Event event = (Event) data.events.items[eventIndex];
            if (!event.triggered) {
                eventIndex++;
                continue;
            }
            CommandFlow gate = findCommand(1);
            if (gate != null) {
                // Cooldown becomes 20 to 29.
                gate.cooldown = Game.randomInt(10) + 20;
                Staff member = data.staff[event.staffIndex];
                BattleUnit unit = data.spawnUnit(1, member.id);
                unit.mode = 1;
                int[] start = data.toPixel(gate.origin[0], gate.origin[1]);
                // spread is -3..3, given that randomInt(n) stays below n, as its use as a list
                // index here requires. The same spread is applied at start and end, so the unit
                // keeps its lane.
                int spread = Game.randomInt(7) - 3;
                // The lane runs across the gate's facing, from DIRS one step round. x moves 2
                // pixels per step and y moves 1.
                int[] side = Game.DIRS[(gate.origin[2] + 1) % 4];
                start[0] += side[0] * spread * 2;
                int startY = start[1];
                start[1] = side[1] * spread * 1 + startY;
                unit.setPosition(start, gate.origin[2]);
                int pick = Game.randomIndex(gate.destinationCount);
                int[] goal = gate.destinations[pick];
                int[] end = data.toPixel(goal[0], goal[1]);
                int[] endSide = Game.DIRS[(goal[2] + 1) % 4];
                end[0] += endSide[0] * spread * 2;
                int endY = end[1];
                end[1] = spread * endSide[1] * 1 + endY;
                // A goal that differs in both column and row needs a turn. The flag says whether
                // the gate lies in the lower half of the rows.
                if (gate.origin[0] != goal[0] && gate.origin[1] != goal[1]) {
                    unit.walkVia(end, gate.origin[1] > data.map.rowCount() / 2);
                } else {
                    unit.walkTo(end);
                }
                unit.start();
                data.events.remove(eventIndex);
            }
            break;
        }
        debugStep = 10012;
        // monthly restocking of the shop items
        if (prevMonth != data.gameData.values[2] && checkInterval(data.gameData.values[7], 1)) {
            GroupedList regular = new GroupedList();
            GroupedList special = new GroupedList();
            debugStep = 10013;
            for (int i = 0; i < data.stages.length; i++) {
                Stage stage = data.stages[i];
                if (stage.hasAttribute(16) && stage.status != 0 && stage.options[2] != 0) {
                    stage.waitMonths++;
                    // This matches only the exact month waitMonths equals params[2]. A stage
                    // cleared here joins neither list this month.
                    if (stage.params[2] > 0 && stage.waitMonths == stage.params[2] && stage.stock > 0 && !stage.hasAttribute(64)) {
                        stage.stock = 0;
                    } else if (stage.hasAttribute(128)) {
                        special.add(new Integer(i));
                    } else {
                        regular.add(new Integer(i));
                    }
                }
            }
            debugStep = 10014;
            for (int i = 0; i < regular.count; i++) {
                try {
                    Stage stage = data.stages[((Integer) regular.items[i]).intValue()];
                    // values[32] widens the roll. When it is 2, base becomes 2 and range drops by
                    // one. With params[0] = 3, stock is 1..3 when values[32] is 0, and 2..5 when
                    // it is 2.
                    int range = stage.params[0] + data.gameData.values[32];
                    boolean canRestock = true;
                    // params[4] > 0 caps sold plus stock.
                    if (stage.params[4] > 0 && stage.soldCount + stage.stock >= stage.params[4]) {
                        canRestock = false;
                    }
                    if (canRestock) {
                        int wait = stage.params[1];
                        if (stage.hasAttribute(512)) {
                            wait += stage.soldCount;
                        }
                        // The wait must be strictly exceeded, and only empty stages roll.
                        if (stage.waitMonths > wait && stage.stock == 0) {
                            if (stage.hasAttribute(64)) {
                                stage.stock = stage.params[0];
                            } else {
                                int rarity = stage.params[3];
                                // Rarities other than 0, 1 and 2 keep chance 0 and never restock
                                // here.
                                int chance = 0;
                                if (rarity == 0) {
                                    chance = 100;
                                } else if (rarity == 1) {
                                    chance = 30;
                                } else if (rarity == 2) {
                                    chance = 10;
                                }
                                if (Game.randomInt(100) < chance) {
                                    int base = 1;
                                    if (data.gameData.values[32] == 2) {
                                        base = 2;
                                        range--;
                                    }
                                    stage.stock = Game.randomInt(range) + base;
                                }
                            }
                            if (stage.stock > 0) {
                                // A failed roll leaves waitMonths running, so the next month tries
                                // again.
                                stage.waitMonths = 0;
                                if (stage.hasAttribute(2)) {
                                    data.addMessage(null, 7, format("<co=000080><0></co>\u3092\u5165\u8377", stage.name));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // an item that fails is skipped
                }
            }
            GroupedList longEmpty = new GroupedList();
            for (int i = 0; i < data.stages.length; i++) {
                Stage stage = data.stages[i];
                if (stage.stock <= 0 && stage.params[5] > 0) {
                    // Every 30 and 60 sold shortens the limit by one. params[5] = 4 with 65 sold
                    // gives 2. emptyMonths is from last month, since it is updated only at the end
                    // of this block.
                    int limit = stage.params[5];
                    if (stage.soldCount >= 30) {
                        limit--;
                    }
                    if (stage.soldCount >= 60) {
                        limit--;
                    }
                    if (stage.status == 1 && stage.hasAttribute(16) && !stage.hasAttribute(64) && stage.emptyMonths >= limit) {
                        longEmpty.add(stage);
                    }
                }
            }
            if (longEmpty.count > 0) {
                Stage stage = (Stage) longEmpty.items[Game.randomInt(longEmpty.count)];
                int baseStock = stage.params[0];
                int range = data.gameData.values[32] + baseStock;
                int base = 1;
                if (data.gameData.values[32] == 2) {
                    base = 2;
                    range--;
                }
                stage.stock = base + Game.randomInt(range);
            }
            debugStep = 10015;
            GroupedList overdue = new GroupedList();
            for (int i = 0; i < regular.count; i++) {
                Stage stage = data.stages[((Integer) regular.items[i]).intValue()];
                // This runs after the rolls above, so only stages still empty count. The chosen
                // ones get exactly 2.
                if (stage.stock <= 0 && stage.category == 2 && !stage.hasAttribute(64) && stage.waitMonths >= stage.params[1] + 1) {
                    overdue.add(regular.items[i]);
                }
            }
            debugStep = 10016;
            if (overdue.count > 0) {
                int[] order = Game.toIntArray(overdue);
                // shuffle, then sort by waiting time, longest first
                for (int i = 0; i < order.length; i++) {
                    int swapWith = Game.randomInt(order.length);
                    if (i != swapWith) {
                        int tmp = order[swapWith];
                        order[swapWith] = order[i];
                        order[i] = tmp;
                    }
                }
                for (int i = 0; i < order.length - 1; i++) {
                    for (int j = order.length - 1; j > i; j--) {
                        if (data.stages[order[j - 1]].waitMonths < data.stages[order[j]].waitMonths) {
                            int tmp = order[j];
                            order[j] = order[j - 1];
                            order[j - 1] = tmp;
                        }
                    }
                }
                for (int i = 0; i < 2 && i < order.length; i++) {
                    data.stages[order[i]].stock = 2;
                    data.stages[order[i]].waitMonths = 0;
                }
            }
            debugStep = 10017;
            GroupedList restocks = null;
            if (special.count > 0) {
                // Up to 100 rounds. Entries build up across rounds, and one stage can be added
                // more than once because stock is not set until later. The loop stops at two
                // entries, or when the first entry has an amount of at least 2.
                for (int attempt = 0; attempt < 100; attempt++) {
                    for (int i = 0; i < special.count; i++) {
                        Stage stage = data.stages[((Integer) special.items[i]).intValue()];
                        int baseStock = stage.params[0];
                        int range = data.gameData.values[32] + baseStock;
                        if (stage.waitMonths > stage.params[1] && stage.stock == 0) {
                            int rarity = stage.params[3];
                            int chance = 0;
                            if (rarity == 0) {
                                chance = 100;
                            } else if (rarity == 1) {
                                chance = 30;
                            } else if (rarity == 2) {
                                chance = 10;
                            }
                            if (Game.randomInt(100) < chance) {
                                int base;
                                if (data.gameData.values[32] == 2) {
                                    range--;
                                    base = 2;
                                } else {
                                    base = 1;
                                }
                                int amount = base + Game.randomInt(range);
                                if (restocks == null) {
                                    restocks = new GroupedList();
                                }
                                restocks.add(new int[]{stage.id, amount});
                            }
                        }
                    }
                    // items[0] exists here because a non-null list has had at least one add.
                    if (restocks != null && (restocks.count >= 2 || ((int[]) restocks.items[0])[1] >= 2)) {
                        break;
                    }
                }
            }
            debugStep = 10018;
            if (restocks != null) {
                // Kept entries are 2 by default, 3 from 4 entries, and 4 from 7, with the rest
                // removed at random. Of 5 entries, 2 are dropped.
                int keep = 2;
                if (restocks.count >= 7) {
                    keep = 4;
                } else if (restocks.count >= 4) {
                    keep = 3;
                }
                int limit = Game.clampMax(keep, restocks.count);
                while (limit < restocks.count) {
                    restocks.remove(Game.randomInt(restocks.count));
                }
                for (int i = 0; i < restocks.count; i++) {
                    int[] entry = (int[]) restocks.items[i];
                    Stage stage = data.stages[entry[0]];
                    // When one stage has several entries, the later one's amount is the one left.
                    stage.stock = entry[1];
                    if (stage.stock > 0) {
                        stage.waitMonths = 0;
                    }
                }
            }
            // This message is posted every restock month, whether or not anything arrived.
            data.addMessage(null, 7, "\u5546\u54c1\u3092\u5165\u8377\u3057\u307e\u3057\u305f");
            for (int i = 0; i < data.stages.length; i++) {
                Stage stage = data.stages[i];
                if (stage.status == 1 && stage.hasAttribute(16) && !stage.hasAttribute(64)) {
                    if (stage.stock == 0) {
                        stage.emptyMonths++;
                    } else {
                        stage.emptyMonths = 0;
                    }
                }
            }
            debugStep = 10019;
        }
        debugStep = 10020;
        if (prevTimeOfDay < 43800 && 43800 <= nowTimeOfDay) {
            // prevMonth is used, so a call that also changed the month tests the old month,
            // counted from 1.
            int month = prevMonth + 1;
            if (month == 8 || month == 2) {
                data.trigger(172);
                addCommand(new Command(58));
            }
        }
        debugStep = 10021;
        if (prevTimeOfDay < 40200 && 40200 <= nowTimeOfDay && prevMonth + 1 == 8) {
            data.trigger(199);
        }
        debugStep = 10022;
        if (data.hasAnyFlag(64)) {
            for (int i = 0; i < data.projects.length; i++) {
                Cell cell = data.projects[i];
                if (cell.state == 3 && cell.repeatDays != -1 && (cell.maxRuns == -1 || cell.runs < cell.maxRuns)) {
                    cell.elapsed += seconds;
                    // The *4/4 cancels out, so the limit is repeatDays * 86400; 2 days gives
                    // 172800. elapsed is not reset here.
                    if (cell.elapsed >= cell.repeatDays * 24 * 60 * 60 * 4 / 4) {
                        cell.state = 0;
                        data.addMessage(new int[]{16, cell.id}, 2, null);
                        cell.runs++;
                    }
                }
            }
            debugStep = 10023;
            for (int i = 0; i < data.projects.length; i++) {
                Cell cell = data.projects[i];
                if (cell.state == 2) {
                    cell.progress = Game.clampMax(cell.progress + seconds, cell.duration);
                    if (cell.progress >= cell.duration) {
                        // hold back completion while the shop is open or the queue is busy
                        if (cell.linkId == -1 && (data.isOpen() || data.queue.count > 0)) {
                            cell.progress = cell.duration - 1;
                        }
                        // Tested again because the hold above may have lowered progress.
                        if (cell.progress >= cell.duration) {
                            cell.changeStatus(5);
                            data.postMessage(2, format("\u300e<co=008000><0></co>\u300f\u304c\u5b8c\u4e86", cell.name));
                            int[] record = Game.findRecord(cell.recordId, 18);
                            String label;
                            if (record != null) {
                                // This changes the shared record in place, by 0 or 1.
                                record[2] += Game.randomInt(2);
                                label = String.valueOf(Game.lookup(record[1], record[2]).title);
                            } else {
                                label = null;
                            }
                            if (cell.type == 1) {
                                // For type 1, the first hired staff member with jobType 2 replaces
                                // the label. If there is none, the record label stays.
                                for (int j = 0; j < data.hiredStaff.count; j++) {
                                    Staff member = (Staff) data.hiredStaff.items[j];
                                    if (member.jobType == 2) {
                                        label = member.name;
                                        break;
                                    }
                                }
                            }
                            if (cell.linkId == -1) {
                                data.gameData.values[9] = 3;
                                Creature creature = new Creature(data.lookupEntry(cell.recordId), 0, 50, -1, data.gameData.values[9], label, null);
                                data.spawnQueue.add(creature);
                            } else {
                                data.gameData.values[9] = 3;
                                data.startEvent(cell.recordId, true, label, null, 0);
                            }
                        }
                    }
                }
            }
            debugStep = 10024;
        }
        debugStep = 10025;
        // weekly upkeep for buildings and staff
        if (data.gameData.values[3] == 0 && prevSeconds < 25200 && 25200 <= nowSeconds) {
            int buildingCost = 0;
            for (int i = 0; i < data.buildingTypes.length; i++) {
                if (data.buildingTypes[i] != null && data.buildingTypes[i].upkeep != 0) {
                    // Index i must match between buildingTypes and map.byType.
                    buildingCost += data.buildingTypes[i].upkeep * data.map.byType[i].count;
                }
            }
            int salaries = 0;
            for (int i = 0; i < data.hiredStaff.count; i++) {
                salaries += ((Staff) data.hiredStaff.items[i]).salary;
            }
            int total = buildingCost + salaries;
            if (total > 0) {
                data.addMessage(new int[]{35, -buildingCost, 3, -salaries, 4}, 0,
                        format("\u7dad\u6301\u8cbb\u304c <0> \u3072\u304b\u308c\u307e\u3057\u305f", formatMoney((long) total)));
            }
        }
        debugStep = 10026;
        debugStep = 10027;
        debugStep = 10028;
        debugStep = 10029;
        // opening state: 0 before opening, 1 open, 2 closing, 3 closed
        switch (data.gameData.values[26]) {
            case 0:
                debugStep = 10030;
                // This is a threshold, not a crossing, so the first call at or past 39600 opens.
                if (39600 <= nowTotal) {
                    data.gameData.values[26] = 1;
                    data.gameData.values[44] = 0;
                    data.gameData.values[50] = 0;
                    data.gameData.values[51] = 0;
                    int season = Game.areaFor(data.gameData.values[2]);
                    // The previous month wraps, so 0 becomes 11.
                    if (season != Game.areaFor((data.gameData.values[2] - 1 + 12) % 12)) {
                        data.gameData.values[64] = data.gameData.values[48];
                        data.gameData.values[65] = data.gameData.values[49];
                        data.gameData.values[48] = 0;
                        data.gameData.values[49] = 0;
                    }
                    for (int i = 0; i < data.guestGroups.length; i++) {
                        for (int j = 0; j < data.guestGroups[i].count; j++) {
                            Guest guest = (Guest) data.guestGroups[i].items[j];
                            guest.dailyCounts[1] = 0;
                            guest.dailyCounts[0] = 0;
                        }
                    }
                    data.gameData.values[54] = 0;
                    data.gameData.values[55] = 0;
                    data.fireEvent(8);
                }
                debugStep = 10031;
                break;
            case 1:
                debugStep = 10032;
                if (data.isClosingTime()) {
                    data.gameData.values[26] = 2;
                    data.gameData.values[28] = 0;
                    if (!data.hasFlag(214)) {
                        data.addEvent(214, data.gameData.values[49] + "\t" + formatMoney((long) data.gameData.values[48]), null);
                    }
                    for (int i = 0; i < data.unitGroups[0].count; i++) {
                        BattleUnit unit = (BattleUnit) data.unitGroups[0].items[i];
                        if (unit.state == 0) {
                            if (unit.kind != 1 && unit.kind != 3) {
                                unit.stopRoute();
                                unit.setAction(0);
                                Unit facility = unit.facility;
                                if (facility != null) {
                                    int[] spot = facility.entrance(1, 1);
                                    Square square = facility.square;
                                    int direction = facility.direction();
                                    // Directions 1 and 3 place the unit mirrored.
                                    boolean mirrored = direction == 1 || direction == 3;
                                    unit.place(square.col + spot[2], square.row + spot[3], 0, mirrored);
                                    unit.face(spot[0]);
                                    unit.setBehavior(10);
                                    unit.sit();
                                }
                                unit.leave();
                            } else if (unit.currentTask() == null) {
                                unit.setBehavior(10);
                                unit.leave();
                            }
                        }
                    }
                }
                debugStep = 10033;
                break;
            case 2:
                {
                    debugStep = 10034;
                    data.gameData.values[28]++;
                    boolean busy = false;
                    for (int i = 0; i < data.unitGroups[0].count; i++) {
                        BattleUnit unit = (BattleUnit) data.unitGroups[0].items[i];
                        if (unit.state != 0 && !unit.checkStatus(2)) {
                            busy = true;
                        }
                    }
                    // Remaining units are forced out only when nothing is busy per busyCount.
                    if (busy && data.busyCount() == 0) {
                        for (int i = 0; i < data.unitGroups[0].count; i++) {
                            BattleUnit unit = (BattleUnit) data.unitGroups[0].items[i];
                            if (!unit.checkStatus(2)) {
                                unit.exit();
                            }
                        }
                    }
                    debugStep = 10035;
                    boolean allLeft = true;
                    for (int i = 0; i < data.unitGroups[0].count; i++) {
                        // An empty group also counts as all left.
                        if (((BattleUnit) data.unitGroups[0].items[i]).kind != 1) {
                            allLeft = false;
                        }
                    }
                    debugStep = 10036;
                    if (allLeft) {
                        data.gameData.values[28] = 0;
                        data.gameData.values[26] = 3;
                        data.gameData.values[43] = 0;
                        for (int i = 0; i < data.map.tiles.length; i++) {
                            for (int j = 0; j < data.map.tiles[i].length; j++) {
                                Tile tile = data.map.tiles[i][j];
                                for (int m = 0; m < tile.objects.count; m++) {
                                    ((Marker) tile.objects.items[m]).detach();
                                }
                                tile.objects.clear();
                            }
                        }
                        debugStep = 10037;
                        // pick the highest scoring guests as regulars
                        data.regulars.clear();
                        int slots = data.regularSlots();
                        if (slots > 0) {
                            int[] scores = new int[data.candidates.count];
                            for (int i = 0; i < scores.length; i++) {
                                // Each score is computed once. The sort swaps scores and
                                // candidates together to keep their indexes aligned.
                                scores[i] = ((Guest) data.candidates.items[i]).score();
                            }
                            for (int i = 0; i < scores.length - 1; i++) {
                                for (int j = scores.length - 1; j > i; j--) {
                                    if (scores[j - 1] < scores[j]) {
                                        Game.swap(scores, j - 1, j);
                                        Game.swapItems(data.candidates, j - 1, j);
                                    }
                                }
                            }
                            for (int i = 0; i < slots && i < data.candidates.count; i++) {
                                Guest guest = (Guest) data.candidates.items[i];
                                data.regulars.add(guest);
                            }
                        }
                        data.candidates.clear();
                        debugStep = 10038;
                        data.map.updateTileTints();
                        resetCursor();
                        data.fireEvent(9);
                    }
                    debugStep = 10039;
                    break;
                }
            case 3:
                debugStep = 10040;
                // This is a crossing test. State 0 then waits for 39600 before opening.
                if (prevTotal < 37800 && 37800 <= nowTotal) {
                    data.gameData.values[26] = 0;
                    data.map.updateTileTints();
                    resetCursor();
                }
                debugStep = 10041;
                break;
            default:
                break;
        }
        debugStep = 10042;
        // && binds first, so the update runs on a day step or on crossing 43200 within the day.
        if (prevWeek != data.gameData.values[3] || prevSeconds < 43200 && 43200 <= data.gameData.values[4]) {
            updateDailyState();
        }
        if (data.isCrowded()) {
            // Moves by one per call, within the bounds 0 and 40 passed to Game.clamp.
            data.gameData.values[35] = Game.clamp(data.gameData.values[35] + 1, 0, 40);
        } else {
            data.gameData.values[35] = Game.clamp(data.gameData.values[35] - 1, 0, 40);
        }
        debugStep = 10043;
    }
}
