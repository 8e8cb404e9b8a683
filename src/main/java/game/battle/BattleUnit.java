/*
 * Controls one battle actor's movement and action scheduling on the map held by the static game.
 * moveWithPath routes toward a target square, records that square's id in budget along with its
 * tile, and queues walking commands. executeAction later checks that the id still matches, picks a
 * free block slot, steps to that slot's screen point and queues the actions for the item.
 * endAction and moveToBestSpot drop the current job and send the unit elsewhere. Static tables and
 * scratch arrays are shared by every instance and reused between calls. Helpers score targets,
 * roll experience, derive maximum hp and run a streak-limited luck roll stored in the game record.
 */
package game.battle;

import app.model.ShopItem;
import app.model.Staff;
import core.Game;
import ralrarex.android.ui.Screen;
import ralrarex.android.util.Animation;
import ralrarex.android.util.Bits;

/**
 * Plain unit state; most fields are public and read or written directly by other game code, while
 * the static members serve as shared pools and lookup tables.
 */
public final class BattleUnit {
    /**
     * Count of rows handed out from pathPool by allocPathRow; the pool only grows, so rows below
     * this index are reused until the count is lowered.
     */
    protected static int pathSteps;
    private static Game game;
    private static Screen screen;
    private static int pendingCount;
    /**
     * Starts at zero for every instance because it is static.
     */
    private static int lastChoice = 0;
    private static Dish[] pathNodes;
    private static int[][] moveTable;
    public static final float sizeScale = ralrarex.android.display.metrics.Scaler.scaled(1125.0f) / 2.23f;
    protected static final int[] hitChances = new int[]{70, 75, 80, 90, 94, 98, 100};
    protected static boolean[] checkedFlags = new boolean[0];
    protected static Animation scratchList = new Animation();
    protected static int[] scratchIndices = new int[0];
    /**
     * Template copied into each new counters row by nextCounterRow; it has nine entries, so a
     * ten-wide row keeps whatever its last entry already held.
     */
    private static int[] defaultRow = new int[]{-1, -1, 0, -1, 0, 0, 0, 0, -1};
    protected static Animation effectList = new Animation();
    protected static Animation nodeList = new Animation();
    /**
     * Pool of two-int rows; allocPathRow extends it five rows at a time instead of allocating per
     * call.
     */
    protected static int[][] pathPool = new int[10][2];
    public static int[][] gridMap = null;
    public static Cell2[][] gridCells = null;
    private static Cell2[] cellPool = new Cell2[32];
    protected static Animation emptyList = new Animation();
    protected static Square[] cellPair = new Square[2];
    protected static Animation blockedList = new Animation();
    /**
     * Scratch flags for executeAction, indexed by slot number; they are cleared on each use and
     * hold ten slots.
     */
    protected static boolean[] effectTotals = new boolean[10];
    /**
     * Scratch list of unclaimed slot indices filled by executeAction; only its first freeCount
     * entries are valid on a given call.
     */
    protected static int[] freeSlots = new int[10];
    private static final int[][] emptyRows = new int[0][];
    protected static final int[] stepTable = new int[]{0, 5, 14, 20, 24, 28, 32};
    protected static final int[] percentTable = new int[]{30, 40, 50, 60, 70, 80, 90};
    /**
     * Experience thresholds indexed by staff rank and capped at the last entry; rollExperience
     * gives nothing below the threshold and also derives its step size from it.
     */
    private static final int[] damageTable = new int[]{10, 22, 34, 38, 42, 47, 52, 57, 62, 69, 74, 79, 84, 89, 94, 99,
            104, 109, 114, 119, 124, 129, 134, 139, 144, 149};
    protected static int[][] routeTable;
    public boolean active;
    public int attack;
    public int attackCooldown;
    public int baseRange;
    public int action;
    public int frame;
    public int actionLimit;
    public int hitCount;
    public int cooldownTick;
    public int expGained;
    public int kills;
    public int lastAction;
    public Animation commands;
    public int budget;
    public int actionType;
    public int tileX;
    public int tileY;
    public int approachSide;
    public int crit;
    public int slot;
    public int attackSlotAlt;
    public int historyCount;
    public int hitCount2;
    public int rangeBonus;
    public int labelX;
    public int actionId;
    public Animation actionQueue;
    public int attackPhase;
    public int rageLevel;
    public boolean blocked;
    public boolean[] flagsArray;
    public int stance;
    protected int[] markerPos;
    public int baseY;
    public Animation actionHistory;
    public Order target;
    public int delay;
    public Dish actorSprite;
    public Dish activeUnit;
    public Dish attackTarget;
    public int ammo;
    public Dish armorItem;
    public int animSpeed;
    public int agility;
    public int hitCount3;
    public int lastGain;
    public int buffTicks;
    public int morale;
    public int fatigue;
    public int poisonTurns;
    public int burnTurns;
    public int prevCounterValue;
    public int hasteTurns;
    public int energy;
    public int bonusExp;
    public int castCount;
    public int bonus;
    public int aura;
    public int level;
    private int forcedFrame;
    private int prevTileY;
    private int baseAtk;
    private int baseDef;
    private int baseSpd;
    private int baseLuck;
    private int[] adRef;
    public int kind;
    public float posX;
    public float posY;
    public int frameCount;
    public float offsetX;
    public float offsetY;
    public int facing;
    public int frame2;
    public int flags;
    public int energyPool;
    public int hp;
    public int attackPower;
    public int hpValue;
    public int bonus2;
    public int group;
    public int armor;
    public int rank;
    public int baseAttack;
    public int baseY2;
    public Unit target2;
    public Unit mainTarget;
    public Unit attacker;
    public int animIndex;
    public Unit captor;
    private int historyIndex = 0;
    private int stepIndex = 0;
    private float[][] motionCurve = null;
    /**
     * Rows of per-action counters; historyCount is the number in use, and nextCounterRow grows
     * this array one row at a time beyond the first three.
     */
    public int[][] counters = new int[3][10];
    public int lastIndex = -1;
    private byte moveFlag = 0;
    private float lastDeltaX = 0.0f;
    private float lastDeltaY = 0.0f;
    private float slideDx = 0.0f;
    private float slideDy = 0.0f;
    private int[] pathBuffer;
    protected int[][] slots;

    static {
        routeTable = new int[0][];
    }

    /**
     * Default construction allocates the per-instance buffers and then runs initState.
     */
    public BattleUnit() {
        int[] buffer = new int[2];
        this.pathBuffer = buffer;
        this.slots = new int[0][];
        this.initState();
    }

    /**
     * Same buffer setup as the default constructor, but starts the unit in battle at the given
     * coordinates instead of calling initState.
     */
    public BattleUnit(int x, int y) {
        int[] buffer = new int[2];
        this.pathBuffer = buffer;
        this.slots = new int[0][];
        this.startBattle(x, y);
    }

    /**
     * Allocates only the buffers and runs neither initState nor startBattle; the flag is not read.
     */
    public BattleUnit(boolean s) {
        int[] buffer = new int[2];
        this.pathBuffer = buffer;
        this.slots = new int[0][];
    }

    /**
     * Returns a fresh counters row reset from defaultRow. When every row is in use, it copies the
     * array into one exactly one row longer and adds a new ten-wide row. Example: with
     * historyCount 3 and three rows, a fourth row is made, filled and returned, and historyCount
     * becomes 4.
     */
    private int[] nextCounterRow() {
        if (this.historyCount >= this.counters.length) {
            int[][] old = this.counters;
            this.counters = new int[this.historyCount + 1][];
            System.arraycopy(old, 0, this.counters, 0, this.historyCount);
            this.counters[this.historyCount] = new int[10];
        }
        System.arraycopy(defaultRow, 0, this.counters[this.historyCount], 0, defaultRow.length);
        this.historyCount++;
        return this.counters[this.historyCount - 1];
    }

    private void queueIdle() {
        this.enqueue(new int[]{13});
    }

    private void queueGuard() {
        this.enqueue(new int[]{32, 0});
    }

    private void resetMove() {
        this.queueToggle(false);
    }

    private void queueRetreat() {
        this.enqueue(new int[]{41});
    }

    private void queueSearch() {
        this.enqueue(new int[]{45, 0});
    }

    /**
     * Hands out the next pooled row and advances pathSteps. At ten rows used, the pool becomes
     * fifteen, and the earlier rows keep their identity, so references held by callers stay valid.
     */
    private static int[] allocPathRow() {
        if (pathSteps >= pathPool.length) {
            int[][] rows = new int[pathPool.length + 5][];
            System.arraycopy(pathPool, 0, rows, 0, pathPool.length);
            for (int i = pathPool.length; i < rows.length; ++i) {
                rows[i] = new int[2];
            }
            pathPool = rows;
        }
        return pathPool[pathSteps++];
    }

    /**
     * Drops the current job: pending commands are cleared before the tile is released, the phase
     * is reset and the attacker link is dropped, and only then does moveToNearest pick a new place
     * from that cleaned state.
     */
    private void endAction() {
        this.clearCommands();
        this.releaseTile();
        this.setPhase(0);
        this.attacker = null;
        this.moveToNearest();
    }

    /**
     * Runs once the unit has reached the tile recorded by moveWithPath. If the square there is
     * gone or now carries a different id than budget, the job is abandoned through endAction. The
     * method returns true on both paths.
     */
    private boolean executeAction() {
        Square[][] squares = BattleUnit.game.map.tiles;
        if (squares[this.tileY][this.tileX] == null || this.budget != squares[this.tileY][this.tileX].getId()) {
            this.endAction();
        } else {
            Square square = squares[this.tileY][this.tileX];
            Unit unit = square.getUnit();
            ShopItem item = BattleUnit.game.items[this.budget];
            if (unit != null) {
                // When a unit stands on the square, positions are measured from that unit's own
                // square.
                square = unit.square;
            }
            // Multi-slot items for kind 1 get a random slot not claimed by another active
            // unitLists[1] member on the same unit or the same tile. If every slot is claimed,
            // crit keeps its earlier value.
            if (this.kind == 1 && item.blockCount > 1) {
                boolean[] taken = effectTotals;
                Game.fill(taken, false);
                for (int i = 0; i < BattleUnit.game.unitLists[1].size; ++i) {
                    BattleUnit other = (BattleUnit) BattleUnit.game.unitLists[1].items[i];
                    if (other == this || other.actionType == -1 || other.slot == -1) continue;
                    Unit otherUnit = squares[other.tileY][other.tileX].getUnit();
                    if (!(unit != null && unit == otherUnit) && (other.tileX != this.tileX || other.tileY != this.tileY)) continue;
                    taken[other.slot] = true;
                }
                int freeCount = 0;
                for (int i = 0; i < item.blockCount; ++i) {
                    if (taken[i]) continue;
                    freeSlots[freeCount] = i;
                    ++freeCount;
                }
                if (freeCount > 0) {
                    int pick = Game.random(freeCount);
                    this.crit = freeSlots[pick];
                }
            }
            // crit only carries the chosen slot into this point and is reset to zero once it has
            // been copied.
            this.slot = this.crit;
            this.attackSlotAlt = this.crit;
            this.crit = 0;
            // Action type 2 always uses slot 2, overriding any slot chosen above.
            if (this.actionType == 2) {
                this.slot = 2;
                this.attackSlotAlt = 2;
            }
            // Entries 2 and 3 of the block row are the screen offset of the slot from the square,
            // and entry 4 is a facing, with -1 meaning keep the current one.
            int[] row = item.getBlockRow(square.getRotation(), this.slot);
            int screenX = square.screenX;
            int destX = row[2] + screenX;
            int destY = square.screenY + row[3];
            // Rarity-3 items place the unit beside the occupying unit, two direction steps out in
            // x and one in y, instead of at the block offset.
            if (item.rarity == 3) {
                int[] offset = unit.getOffset();
                int direction = unit.getDirection();
                destX = square.screenX + offset[0] + Game.dirOffsets[direction][0] * 2;
                int screenY = square.screenY;
                destY = offset[1] + screenY + Game.dirOffsets[direction][1] * 1;
            }
            int pose = row[4];
            // The x gap is halved before the squared-distance test, so horizontal gaps count half.
            // Example: an x gap of 3 and a y gap of 1 give 1 + 1 = 2, below 4, so no move is
            // queued. An x gap of 10 gives 25, so a move is queued.
            int dx = (destX - (int) this.posX) / 2;
            int dy = destY - (int) this.posY;
            if (dx * dx + dy * dy >= 4) {
                this.enqueue(new int[]{2, destX, destY, 0, 0});
            }
            if (pose != -1) {
                this.turnTo(pose);
            }
            // For type 0 the attacker's item, when there is one, chooses the follow-up in place of
            // the square's item.
            if (this.actionType == 0) {
                if (this.attacker != null) {
                    item = this.attacker.item;
                }
                if (item.kind == 13) {
                    // Kind-13 items scale the charge level with the number of units around the
                    // tile: fewer than 2 gives level 0, 2 or 3 gives level 1, and 4 or more gives
                    // level 2.
                    int around = BattleUnit.game.countAround(this.tileX, this.tileY, 1, 0);
                    if (around < 2) {
                        this.queueCharge(0);
                    } else if (around < 4) {
                        this.queueCharge(1);
                    } else {
                        this.queueCharge(2);
                    }
                } else if (item.rarity == 3) {
                    this.turnTo(this.attacker.getDirection());
                    this.queueDefend(5);
                    this.queueWait(Game.random(20) + 10);
                } else {
                    this.queueWait(2);
                    this.queueDelay(this.slot);
                    this.queueDefend(4);
                }
            } else if (this.actionType == 1) {
                // Type 1 queues its delay and defend steps before releasing the tile.
                this.queueDelay(this.slot);
                this.queueDefend(2);
                this.releaseTile();
            } else if (this.actionType == 2) {
                this.enqueue(new int[]{39, 0, 0});
            }
        }
        return true;
    }

    /**
     * Abandons the current job and walks to the least crowded nearby square of map group 13. Flag
     * bits in mask 48 are cleared and bit 64 is set before searching. Each reachable square scores
     * twice its nearby count plus its path distance divided by ten, and the lowest wins. Example:
     * one neighbour at distance 50 gives 7, which beats no neighbours at distance 100, which gives
     * 10.
     */
    private void moveToBestSpot() {
        this.releaseTile();
        this.clearCommands();
        this.attacker = null;
        this.captor = null;
        this.setPhase(0);
        this.flags = Bits.clear(this.flags, 48);
        this.flags |= 64;
        int[] tile = BattleUnit.game.map.toTile((int) this.posX, (int) this.posY);
        Cell2[][] cells = BattleUnit.game.map.searchFrom(tile[0], tile[1]);
        Square[] squares = BattleUnit.game.filterReachable(Game.toArray(BattleUnit.game.map.groups[13]), cells, false);
        int[] scores = new int[squares.length];
        for (int i = 0; i < squares.length; ++i) {
            Square square = squares[i];
            int distance = BattleUnit.game.cellAt(cells, square.col, square.row, 0).distance / 10;
            scores[i] = BattleUnit.game.countNearby(square.col, square.row, 1) * 2 + distance;
        }
        int best = Game.indexOfMin(scores);
        // An index of -1 means no square was scored, so the unit falls back to moveToNearest.
        if (best == -1) {
            this.moveToNearest();
        } else {
            this.queueCast(0, squares[best].col, squares[best].row);
        }
        this.target = null;
    }

    private void autoMove() {
        this.moveToBestSpot();
    }

    /**
     * Returns a weighted coin flip that never gives the same answer three times in a row while
     * mode 2 is on, and false without touching the streak otherwise. Negative streak values count
     * successive trues and positive ones successive falses. At -2 the result is forced false and
     * the streak set to 1; at 2 it is forced true and set to -1. The chance of true is 90, 70, 60
     * or 50 percent as record value 45 passes 10, 30 and 60.
     */
    private static boolean rollLuckEvent() {
        boolean bl = false;
        // values[76] tracks the streak so that no result comes more than twice in a row
        if (!BattleUnit.game.hasMode(2)) {
            bl = false;
        } else if (BattleUnit.game.record.values[76] <= -2) {
            BattleUnit.game.record.values[76] = 1;
        } else if (BattleUnit.game.record.values[76] >= 2) {
            BattleUnit.game.record.values[76] = -1;
            bl = true;
        } else {
            Game.refreshRandom();
            int chance = 50;
            if (BattleUnit.game.record.values[45] < 10) {
                chance = 90;
            } else if (BattleUnit.game.record.values[45] < 30) {
                chance = 70;
            } else if (BattleUnit.game.record.values[45] < 60) {
                chance = 60;
            }
            if (Game.random(100) < chance) {
                if (BattleUnit.game.record.values[76] > 0) {
                    BattleUnit.game.record.values[76] = 0;
                }
                BattleUnit.game.record.values[76]--;
                bl = true;
            } else {
                if (BattleUnit.game.record.values[76] < 0) {
                    BattleUnit.game.record.values[76] = 0;
                }
                BattleUnit.game.record.values[76]++;
            }
        }
        return bl;
    }

    /**
     * Defaults to 60. With an entity and record value 26 set, times from 69 on or below 11 narrow
     * it: to 0 when the entity has no placements and nothing is pending, to 15 for up to four
     * placements, and to 30 above that.
     */
    private int getThreatRange() {
        int range = 60;
        Placement placement = this.getEntity();
        if (placement != null && BattleUnit.game.record.values[26] != 0) {
            int time = BattleUnit.game.currentTime();
            int count = Game.placementCount(placement, false);
            if (time >= 69 || time < 11) {
                range = count == 0 && BattleUnit.game.pending.size == 0 ? 0 : (count <= 4 ? 15 : 30);
            }
        }
        return range;
    }

    /**
     * Staff power above 50 counts at half rate, so power 80 gives 65. A captor adds ten per level
     * up to level 1, then five per level beyond, so level 3 adds 20. Fifteen is added to the base,
     * then bonusExp, and the total is multiplied by 20. Example: power 80, captor level 3 and
     * bonusExp 0 give (65 + 15 + 20) * 20 = 2000.
     */
    private int computeMaxHp() {
        Staff staff = this.getStaff();
        int base;
        if (staff.power < 50) {
            base = staff.power;
        } else {
            base = (staff.power - 50) / 2 + 50;
        }
        int captorBonus = this.captor != null
                ? (this.captor.level <= 1 ? this.captor.level * 10 : (this.captor.level - 1) * 5 + 10)
                : 0;
        base += 15;
        return (base + captorBonus + this.bonusExp) * 20;
    }

    private int calcDamage(int x, int y, int mode, int value) {
        return BattleUnit.game.computeValue(x, y, mode, this, value);
    }

    /**
     * Converts an amount into experience above a rank threshold, in steps of a tenth of that
     * threshold, with a minimum step of 1, and flattens large gains. Example at rank 0 (threshold
     * 10, step 1): amount 50 gives 40, which is halved past 15 to 27, then halved past 20 to 23,
     * and the loop stops because 23 does not exceed 25.
     */
    private int rollExperience(int amount, boolean boosted) {
        Staff staff = this.getStaff();
        int threshold = damageTable[Game.min(staff.rank, damageTable.length - 1)];
        int gain = amount < threshold ? 0 : (amount - threshold) / Game.max(threshold * 10 / 100, 1);
        if (gain > 15) {
            gain -= 15;
            gain = 15 + gain / 2;
        }
        int step = 20;
        while (gain > step) {
            gain = step + (gain - step) / 2;
            step += 5;
        }
        if (gain < 0) {
            gain = 0;
        }
        // A boost multiplies by 1.5 and adds a small random amount, so 23 becomes 34 plus the
        // random bonus.
        if (boosted) {
            gain = gain * 150 / 100 + Game.random(3) + 1;
        }
        if (gain > 0) {
            this.startCooldown(gain);
        }
        // aura is cleared on every call, even when the gain is zero.
        this.aura = 0;
        return gain;
    }

    /**
     * Maps an item kind to an action code, choosing at random for some kinds. n starts at 26 and
     * stays there for the rolls that break without assigning, such as roll 0 for kinds 28, 29 and
     * 30. Each roll chain covers every value from zero to the bound minus one, so no case reaches
     * the next label. Unlisted kinds get 42.
     */
    private static int actionForKind(ShopItem item) {
        int n = 26;
        switch (item.kind) {
            case 12:
            case 34:
            case 35: {
                int roll = Game.random(3);
                if (roll == 0) {
                    n = 15;
                    break;
                }
                if (roll == 1) {
                    n = 56;
                    break;
                }
                if (roll == 2) {
                    n = 36;
                    break;
                }
            }
            case 30: {
                int roll = Game.random(2);
                if (roll == 0) {
                    break;
                }
                if (roll == 1) {
                    n = 13;
                    break;
                }
            }
            case 29: {
                int roll = Game.random(3);
                if (roll == 0) {
                    break;
                }
                if (roll == 1) {
                    n = 42;
                    break;
                }
                if (roll == 2) {
                    n = 19;
                    break;
                }
            }
            case 28: {
                int roll = Game.random(3);
                if (roll == 0) {
                    break;
                }
                if (roll == 1) {
                    n = 56;
                    break;
                }
                if (roll == 2) {
                    n = 36;
                    break;
                }
            }
            case 59: {
                int roll = Game.random(3);
                if (roll == 0) {
                    n = 42;
                    break;
                }
                if (roll == 1) {
                    n = 44;
                    break;
                }
                if (roll == 2) {
                    n = 46;
                    break;
                }
            }
            case 60: {
                int roll = Game.random(3);
                if (roll == 0) {
                    n = 43;
                    break;
                }
                if (roll == 1) {
                    break;
                }
                if (roll == 2) {
                    n = 13;
                    break;
                }
            }
            case 61: {
                int roll = Game.random(3);
                if (roll == 0) {
                    n = 42;
                    break;
                }
                if (roll == 1) {
                    n = 18;
                    break;
                }
                if (roll == 2) {
                    n = 25;
                    break;
                }
            }
            case 63:
                n = 42;
                break;
            case 64: {
                int roll = Game.random(2);
                if (roll == 0) {
                    n = 49;
                    break;
                }
                if (roll == 1) {
                    n = 18;
                    break;
                }
            }
            case 66: {
                int roll = Game.random(2);
                if (roll == 0) {
                    n = 25;
                    break;
                }
                if (roll == 1) {
                    n = 46;
                    break;
                }
            }
            case 67: {
                int roll = Game.random(3);
                n = roll == 0 ? 44 : (roll == 1 ? 42 : 37);
                break;
            }
            case 68:
                n = 6;
                break;
            case 69: {
                int roll = Game.random(3);
                n = roll == 0 ? 48 : (roll == 1 ? 42 : 45);
                break;
            }
            case 70:
                n = Game.random(2) == 0 ? 43 : 44;
                break;
            case 71:
                n = Game.random(2) == 0 ? 48 : 45;
                break;
            case 72:
                n = 50;
                break;
            case 73:
                n = 47;
                break;
            default:
                n = 42;
                break;
        }
        return n;
    }

    /**
     * Picks a target from map layer 3 that has a direction and is not already held as captor by a
     * unitLists[1] member lacking flag 2. Reachable candidates are scored, and one is chosen at
     * random among those within 3 of the best score. Returns null when no candidate is left, none
     * is reachable, or every one is occupied. The route cells are searched from the unit's own
     * tile only when the caller passes null.
     */
    private Unit findTargetUnit(Cell2[][] cells) {
        Unit unit;
        Animation candidates = BattleUnit.game.map.layers[3];
        Animation free = new Animation();
        for (int i = 0; i < candidates.size; ++i) {
            unit = (Unit) candidates.items[i];
            if (unit.getDirection() != -1) {
                for (int j = 0; j < BattleUnit.game.unitLists[1].size; ++j) {
                    BattleUnit other = (BattleUnit) BattleUnit.game.unitLists[1].items[j];
                    if (other.captor != unit || other.hasFlag(2)) continue;
                    unit = null;
                    break;
                }
                if (unit == null) continue;
                free.add(candidates.items[i]);
            }
        }
        if (free.size == 0) {
            unit = null;
        } else {
            if (cells == null) {
                int[] tile = BattleUnit.game.map.toTile((int) this.posX, (int) this.posY);
                cells = BattleUnit.game.map.searchAround(tile[0], tile[1]);
            }
            Square[] squares = BattleUnit.game.filterReachable(Game.toArray(free), cells, false);
            if (squares.length == 0) {
                unit = null;
            } else {
                int[] scores = new int[squares.length];
                for (int i = 0; i < squares.length; ++i) {
                    Square square = squares[i];
                    Unit candidate = square.getUnit();
                    if (BattleUnit.game.occupantOf(candidate) != null) {
                        scores[i] = Integer.MAX_VALUE;
                        continue;
                    }
                    int distance = BattleUnit.game.cellAt(cells, square.col, square.row, 0).distance / 10;
                    int cost = candidate.cost;
                    int affinity = candidate.affinityFor(this.getStaff());
                    int qualityBonus = candidate.quality * 3 * affinity / 100;
                    // Lower is better. Example: a path distance of 400 becomes 40 and then 10,
                    // plus cost 5, minus quality 10 times 3 times affinity 50 over 100 (15), gives
                    // 0.
                    scores[i] = distance / 4 + cost - qualityBonus;
                }
                // A bubble sort keeps squares aligned with their scores, so squares[0] ends up
                // holding the lowest score.
                for (int i = 0; i < scores.length - 1; ++i) {
                    for (int j = scores.length - 1; j > i; --j) {
                        if (scores[j - 1] <= scores[j]) continue;
                        int score = scores[j];
                        scores[j] = scores[j - 1];
                        scores[j - 1] = score;
                        Square square = squares[j];
                        squares[j] = squares[j - 1];
                        squares[j - 1] = square;
                    }
                }
                // The lowest score being MAX_VALUE means every reachable candidate is occupied.
                if (scores[0] == Integer.MAX_VALUE) {
                    unit = null;
                } else {
                    Animation best = new Animation();
                    best.add(squares[0]);
                    int bestScore = scores[0];
                    for (int j = 1; j < squares.length; ++j) {
                        if (scores[j] - bestScore > 3) continue;
                        best.add(squares[j]);
                    }
                    int pick = Game.random(best.size);
                    unit = ((Square) best.items[pick]).getUnit();
                }
            }
        }
        return unit;
    }

    /**
     * Also resets both path cursors, so any motion in progress restarts from the new spot before
     * the frame is refreshed.
     */
    private void setPosition(float x, float y, int direction) {
        this.posX = x;
        this.posY = y;
        this.facing = direction;
        this.historyIndex = 0;
        this.stepIndex = 0;
        this.updateFrame();
    }

    /**
     * Starts a job of the given type on square (x, y). Zero duration becomes -1 for the final
     * command. The route is searched with its last flag off when the start is the target.
     * targetSquare may redirect the goal. Later side checks override earlier ones, so an x
     * neighbour decides approachSide over a y neighbour.
     */
    private void moveWithPath(int type, int x, int y, int speed, int duration, int fromX, int fromY) {
        Cell2 cell;
        Square[][] squares = BattleUnit.game.map.tiles;
        duration = duration == 0 ? -1 : duration;
        this.releaseTile();
        Cell2[][] cells = fromX == x && fromY == y
                ? BattleUnit.game.map.findRoute(fromX, fromY, x, y, this.facing, false)
                : BattleUnit.game.map.findRoute(fromX, fromY, x, y, this.facing, true);
        ShopItem item = squares[y][x].getItem();
        Square targetSquare = BattleUnit.game.targetSquare(cells, x, y);
        if (targetSquare != null) {
            x = targetSquare.col;
            y = targetSquare.row;
        }
        this.approachSide = 0;
        Cell2 nearest = BattleUnit.game.cellAt(cells, x, y, -1);
        // For kind-13 items the route ends at the cell on the target's facing side, if that side
        // has a link and the cell was reached; otherwise the nearest reached cell is used.
        if (item.kind == 13) {
            int side = targetSquare.getFacing();
            if (targetSquare.links[0][side] < 0
                    || (cell = cells[y + Game.sideOffsets[side][1]][x + Game.sideOffsets[side][0]]).parentX == -1) {
                cell = nearest;
            }
        } else {
            cell = nearest;
        }
        if (cell != null) {
            if (cell.cellY == y - 1) {
                this.approachSide = 0;
            }
            if (cell.cellY == y + 1) {
                this.approachSide = 2;
            }
            if (cell.cellX == x - 1) {
                this.approachSide = 3;
            }
            if (cell.cellX == x + 1) {
                this.approachSide = 1;
            }
        }
        Square destination = squares[y][x];
        if (destination != null) {
            this.actionType = type;
            this.budget = destination.getId();
            this.tileX = x;
            this.tileY = y;
            this.crit = -1;
            this.slot = -1;
            this.attackSlotAlt = -1;
            // Already on the target tile with a negative slot state: the job runs at once in slot
            // 0, without walking.
            if (fromX == x && fromY == y && BattleUnit.game.slotState(x, y, this.kind, type) < 0) {
                this.clearCommands();
                this.crit = 0;
                this.setPhase(0);
                this.executeAction();
            } else {
                this.queueDefend(0);
                // parentX of -1 means the cell was not reached by the route search, so no walking
                // path is built and only the final command is queued.
                if (cell != null && cell.parentX != -1) {
                    Square from = squares[cell.cellY][cell.cellX];
                    int[] anchor = from.getAnchor();
                    // Type-3 squares move the anchor 10 px in x and 5 px in y toward a corner
                    // chosen by the target's rotation.
                    if (from.getType() == 3) {
                        int rotation = squares[y][x].getRotation();
                        if (rotation == 1) {
                            anchor[0] = anchor[0] + 10;
                            anchor[1] = anchor[1] + 5;
                        } else if (rotation == 0) {
                            anchor[0] = anchor[0] - 10;
                            anchor[1] = anchor[1] + 5;
                        } else if (rotation == 2) {
                            anchor[0] = anchor[0] - 10;
                            anchor[1] = anchor[1] - 5;
                        } else if (rotation == 3) {
                            anchor[0] = anchor[0] + 10;
                            anchor[1] = anchor[1] - 5;
                        }
                    }
                    int[][] mask = from.getMask();
                    if (mask != null) {
                        int[] origin = from.getOrigin();
                        int maskX = origin[0] * 3;
                        int maskY = origin[1] * 3;
                        int localX = anchor[0] - from.screenX;
                        int localY = anchor[1] - from.screenY;
                        // screen offset inside the square to a 3x3 sub-cell
                        int subX = Game.clamp((localY * 30 / 15 + localX - 30) * 3 / 60, 0, 2);
                        int subY = Game.clamp((localY - localX * 15 / 30 + 15) * 3 / 30, 0, 2);
                        // A zero mask entry makes the anchor snap to a sub-cell centre, shifted
                        // one cell toward the target and clamped to the square. Sub-cell (1, 1)
                        // maps back to offset (30, 15), so the two formulas agree.
                        if (mask[maskY + subY][maskX + subX] == 0) {
                            int stepX = x - from.col;
                            int stepY = y - from.row;
                            int cellX = Game.clamp(stepX + subX, 0, 2);
                            int cellY = Game.clamp(stepY + subY, 0, 2);
                            anchor[0] = from.screenX + 30 + cellX * 10 - cellY * 10;
                            anchor[1] = from.screenY + 5 + cellX * 5 + cellY * 5;
                        }
                    }
                    // For non-rarity-3 items the anchor becomes the first point on the line toward
                    // the slot-0 block position that lies on the approach cell's tile.
                    if (item.rarity != 3) {
                        Square goal = squares[y][x];
                        int[] row = item.getBlockRow(goal.getRotation(), 0);
                        int[][] points = BattleUnit.game.linePoints(anchor[0], anchor[1], goal.screenX + row[2], goal.screenY + row[3]);
                        for (int i = 0; i < points.length; ++i) {
                            int[] tile = BattleUnit.game.map.toTile(points[i][0], points[i][1]);
                            if (tile[0] != cell.cellX || tile[1] != cell.cellY) continue;
                            anchor = points[i];
                            break;
                        }
                    }
                    this.findPath(anchor[0], anchor[1], 0, speed, cells, null);
                }
                // The final command is queued after any walking path, so it runs on arrival with
                // the chosen duration.
                this.enqueue(new int[]{12, duration, 0});
            }
        }
    }
}
