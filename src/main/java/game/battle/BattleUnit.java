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
import ralrarex.android.util.BitUtil;
import app.model.Companion;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import ralrarex.android.anim.Easing;
import ralrarex.android.geom.Geometry;
import ralrarex.android.math.real.FloatMath;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.StreamUtil;
import ralrarex.android.util.WorkArea;

/**
 * Plain unit state; most fields are public and read or written directly by other game code, while
 * the static members serve as shared pools and lookup tables.
 */
public final class BattleUnit {
    /**
     * Count of rows handed out from pathPool by allocPathRow; the pool only grows, so rows below
     * this index are reused until the count is lowered.
     */
    protected static int pathRowsUsed;
    /**
     * Shared by every instance and reassigned from Game.getInstance() each time initState runs.
     */
    private static Game game;
    private static Screen screen;
    private static int pendingCount;
    /**
     * Starts at zero for every instance because it is static.
     */
    private static int lastChoice = 0;
    /**
     * Scratch list of candidate creatures, filled in act and shared by all units. An entry's index
     * matches its row in candidateRows and the value stored in that creature's reserved field.
     */
    private static Dish[] candidateCreatures;
    /**
     * Scratch rows of [candidate index, selection weight, times already seen in the area]. It has
     * 100 rows, the same capacity as candidateCreatures.
     */
    private static int[][] candidateRows;
    public static final float sizeScale = ralrarex.android.graphics.screen.Density.scale(1125.0f) / 2.23f;
    /**
     * Base hit percentages indexed by dish rank, clamped to the last entry, so any rank of 6 or
     * more uses 100.
     */
    protected static final int[] hitChances = new int[]{70, 75, 80, 90, 94, 98, 100};
    protected static boolean[] checkedFlags = new boolean[0];
    /**
     * Shared scratch list reused by every instance; decideAction sets its size to 0 before filling
     * it, so contents never carry over between calls.
     */
    protected static Animation scratchList = new Animation();
    /**
     * Grown only when too small, so it can be longer than the current list; fill zeroes the
     * whole array before scoring.
     */
    protected static int[] scratchIndices = new int[0];
    /**
     * Template copied into each new counters row by nextCounterRow; it has nine entries, so a
     * ten-wide row keeps whatever its last entry already held.
     */
    private static int[] defaultRow = new int[]{-1, -1, 0, -1, 0, 0, 0, 0, -1};
    protected static Animation nodeList = new Animation();
    /**
     * Pool of two-int rows; allocPathRow extends it five rows at a time instead of allocating per
     * call.
     */
    protected static int[][] pathPool = new int[10][2];
    /**
     * 5x5 passability grid built lazily: the current tile's 3x3 sub-cells sit at 1..3 and one row
     * or column of the edge-sharing neighbour fills the border; -1 means outside both tiles and 2
     * marks a goal.
     */
    public static int[][] gridMap = null;
    /**
     * One Cell2 per gridMap cell, created on first use with the same dimensions and reset
     * before each search.
     */
    public static Cell2[][] gridCells = null;
    /**
     * Ring buffer of open nodes; it must be non-null and hold every node that can be queued at
     * once (up to 25 for the 5x5 grid) before a sub-grid search runs.
     */
    private static Cell2[] cellPool = new Cell2[32];
    protected static Animation reversedList = new Animation();
    /**
     * Two slots: index 0 is the tile of the current point, index 1 the next different tile along
     * the route.
     */
    protected static Square[] cellPair = new Square[2];
    protected static Animation subPathList = new Animation();
    /**
     * Scratch flags for executeAction, indexed by slot number; they are cleared on each use and
     * hold ten slots.
     */
    protected static boolean[] takenSlots = new boolean[10];
    /**
     * Scratch list of unclaimed slot indices filled by executeAction; only its first freeCount
     * entries are valid on a given call.
     */
    protected static int[] freeSlots = new int[10];
    private static final int[][] emptyRows = new int[0][];
    /**
     * Critical-chance table indexed by the dish level (clamped); percentTable replaces it when the
     * partner has equipment and is indexed unclamped, so the level must lie within its length.
     */
    protected static final int[] critChances = new int[]{0, 5, 14, 20, 24, 28, 32};
    protected static final int[] percentTable = new int[]{30, 40, 50, 60, 70, 80, 90};
    /**
     * Experience thresholds indexed by staff rank and capped at the last entry; rollExperience
     * gives nothing below the threshold and also derives its step size from it.
     */
    private static final int[] expThresholds = new int[]{10, 22, 34, 38, 42, 47, 52, 57, 62, 69, 74, 79, 84, 89, 94, 99,
            104, 109, 114, 119, 124, 129, 134, 139, 144, 149};
    /**
     * Scratch array reused by canReachSafely. It is replaced only when the planner holds more
     * routes than it has slots, so it never shrinks and may hold stale rows past the current route
     * count.
     */
    protected static int[][] routeTable;
    public boolean active;
    public int attack;
    public int attackCooldown;
    public int baseRange;
    /**
     * Selects the pose branch in draw; 0 keeps the walking sprite, and 4 together with a set
     * facility sends draw to the facility poses.
     */
    public int action;
    public int frame;
    public int actionLimit;
    public int hitCount;
    public int cooldownTick;
    public int expGained;
    public int kills;
    public int lastAction;
    /** Queue of script commands; each entry is an int[] whose first value is the opcode. */
    public Animation commands;
    /**
     * Together with actionType, tileX, tileY, pendingSlot, crit, slot and attackSlotAlt, this is
     * set to -1 by releaseTile, and -1 means nothing is reserved.
     */
    public int budget;
    public int actionType;
    /**
     * Map column of the reserved tile. releaseTile only inspects the tile when both tileX and
     * tileY are not -1.
     */
    public int tileX;
    public int tileY;
    public int approachSide;
    public int crit;
    /**
     * -1 while the unit is not seated; any other unit with a non-negative value counts as holding
     * a seat in its target region or tile.
     */
    public int slot;
    public int attackSlotAlt;
    public int historyCount;
    public int hitCount2;
    public int rangeBonus;
    /** Label point (world px, no scroll): draw writes the middle of the first body part, 6 px up. */
    public int labelX;
    public int actionId;
    /**
     * The last entry receives the damage actually dealt by applyHit.
     */
    public Animation actionQueue;
    public int attackPhase;
    public int rageLevel;
    /**
     * Set by rollCrit; drainEnergy then scales the drain base by 150%.
     */
    public boolean blocked;
    /**
     * One flag per game.shopItems entry, sized in initState; pickTarget skips every item kind whose
     * flag is true.
     */
    public boolean[] excludedKinds;
    public int stance;
    protected int[] markerPos;
    public int baseY;
    public Animation actionHistory;
    /**
     * Item the unit is carrying or waiting for; the lane commands set it, clear it and check its
     * state (0 on a lane, 1 taken off, 2 used up, 3 stored, 4 being made).
     */
    public Order target;
    public int delay;
    public Dish actorSprite;
    public Dish activeUnit;
    public Dish dishToMake;
    /**
     * Number of items left to make; case 36 lowers it once per cycle and stops when it reaches
     * zero.
     */
    public int makeCount;
    public Dish orderedDish;
    /**
     * Frame unit for one cooking cycle in case 36; a full cycle lasts twelve times this value.
     */
    public int animSpeed;
    public int agility;
    public int gainTotal;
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
    /**
     * Insertion cursor for enqueue: -1 means append to commands, otherwise each new command is
     * inserted here and the cursor advances, so several enqueues in a row keep their relative
     * order. updateScript sets it to 1 while a command runs, so what the command queues comes
     * right after it, and -1 after it; the finally block at the end of the loop resets it
     * on every way out.
     */
    private int insertCursor;
    /**
     * Index into game.map.segments from which restoreRefs rebuilds attacker. -1 means none, and the
     * same holds for captorIndex (captor), stationIndex (station) and mainTargetIndex (mainTarget).
     */
    private int attackerIndex;
    private int captorIndex;
    private int stationIndex;
    private int mainTargetIndex;
    /**
     * Set only by load when the saved target state is 2: column, row and cursor index of the
     * target; it is null in every other case.
     */
    private int[] targetRef;
    public int kind;
    public float posX;
    public float posY;
    public int frameCount;
    /**
     * Per-step movement vector written by steerTowards, with length equal to the effective speed.
     */
    public float offsetX;
    public float offsetY;
    public int facing;
    public int motionTicks;
    /**
     * Bit set read by hasFlag through Bits.has. moveToNearest clears bit 32 and ORs in 0x2.
     */
    public int flags;
    public int energyPool;
    public int hp;
    public int attackPower;
    public int hpValue;
    public int hpTicks;
    public int group;
    public int servedCount;
    public int rank;
    public int smoothX;
    public int smoothY;
    /**
     * Region the unit is assigned to. In group 0, a null value makes the unit give up its attacker
     * and leave, or be removed outright when action is 1.
     */
    public Unit station;
    public Unit mainTarget;
    public Unit attacker;
    public int animIndex;
    public Unit captor;
    /**
     * Ring-buffer write slot in recentPositions; always kept in 0..length-1 by the modulo in
     * smoothPosition.
     */
    private int historyIndex = 0;
    /**
     * Number of samples stored so far, capped at recentPositions.length, so the average uses fewer
     * samples until the buffer fills.
     */
    private int sampleCount = 0;
    /**
     * Allocated as a 4 by 2 array by initSmoothing; stays null until then.
     */
    private float[][] recentPositions = null;
    /**
     * Rows of per-action counters; historyCount is the number in use, and nextCounterRow grows
     * this array one row at a time beyond the first three.
     */
    public int[][] counters = new int[3][10];
    public int lastIndex = -1;
    /**
     * Countdown used by action 7. It is reloaded with Game.random(20) each time it drops below
     * zero, so the leave check runs at irregular intervals.
     */
    private byte moveFlag = 0;
    private float lastDeltaX = 0.0f;
    private float lastDeltaY = 0.0f;
    private float slideDx = 0.0f;
    private float slideDy = 0.0f;
    /**
     * Holds the last waypoint queued by the route builder and is returned to callers; it needs at
     * least two slots.
     */
    private int[] pathBuffer;
    /**
     * Candidate rows for pickTarget, five ints each: tileX, tileY, path cost, crowd and weight. It
     * is grown by ten rows whenever it fills and then reused across calls.
     */
    protected int[][] slots;
    /**
     * Start slot and entry count of the cost-sorted ring buffer kept in cellPool during a sub-grid
     * search.
     */
    private static int queueHead;
    private static int queueSize;
    protected static Animation pointList = new Animation();
    public Unit partner;
    public int subState;
    public int animTick;
    public int counter;
    public int phase;
    public int targetX;
    public int targetY;
    public int targetIndex;
    public int phaseTimer;
    public int animFrame;
    public int maxHp;
    public int guardValue;
    public int speed;
    public int turnCount;
    public int skillIndex;
    public Dish heldDish;
    public float velocityX;
    public float velocityY;
    public int frameTimer;
    public int priority;
    public Unit lastTarget;
    public int[][] pathTable;
    /**
     * Scratch buffer shared by every unit, marking which seats of a region are taken. Case 12
     * makes it larger when a region has more seats than it can hold and clears it before each use,
     * so its length only grows and entries past the seat count are left over from earlier use.
     */
    protected static boolean[] seatFlags = new boolean[0];
    protected static Animation tempList = new Animation();
    protected static Animation spareList;
    protected static boolean[] flagBuffer;
    public int stayTime;
    public int serveLevel;
    public int queuedMotion;
    public int stepCount;
    public int attackCount;
    public int retryCount;
    public int lineId;
    /**
     * Place in a waiting line: -1 means not yet given (case 12 then works it out), 0 or below
     * means at the front, and each step forward lowers it by one.
     */
    public int queueOrder;
    /**
     * Index of the line inside attacker that cases 27 and 28 queue in.
     */
    public int lineIndex;
    public int settingInfo;
    /**
     * Timer the facility poses use when the current action is not id 23; under action 23 they use
     * the action's own elapsed value instead.
     */
    public int actionTimer;
    /**
     * Chooses the durations of commands 33 to 35; only 0, 1 and 2 have a duration, and any other
     * value leaves the duration at 0.
     */
    public int skillLevel;
    /**
     * Three-int buffer of lane x, lane y and position, created on first use by case 37 and reused
     * for every marker shown after that.
     */
    protected int[] markerBuffer;
    public int effectTimer;
    public Dish servedProduct;
    public Dish lastProduct;
    public int unitId;
    private int animationType;
    public int scriptMode;
    public int eventCount;
    /**
     * Counts finished runs of command 32; only the first run lasts longer and calls the service
     * steps.
     */
    public int repeatCount;
    /**
     * Read by draw when rideState is 1, by action 36 when a held item is shown, and for the type
     * check in action 37.
     */
    public Unit homeRegion;
    public int actionCount;
    public int[][] imagePos;
    public int attackId;
    protected static WorkArea		workArea	= new WorkArea();
    public boolean					enabled;
    /**
     * When 1, draw shifts the unit by the ride's first offset row and, in state 2, swaps to the
     * directional sprite 6 animation.
     */
    public int						rideState;
    /**
     * Reset to 0 at the start of every draw.
     */
    public int						drawState;
    /**
     * originX and originY keep the screen offset last passed to draw.
     */
    public int						originX;
    public int						originY;
    public int						id;
    public boolean					hidden;
    public int						score;
    /**
     * Length of one phase of the action 36 animation in ticks; draw divides by it, so it must be
     * positive while that action runs.
     */
    /** @brief Sprite used instead of the computed one, -1 for none. */
    private int						spriteOverride;
    public int						variant;
    /**
     * Raises the drawn position by this many pixels and lowers the depth by 100 per pixel.
     */
    public int						lift;
    public float					moveX;
    public float					moveY;
    public int						mood;
    public int						count;
    public int						order;
    public boolean visible;
    public int pendingSlot;
    public int sortOrder;

    static {
        routeTable = new int[0][];
    }

    /**
     * Default construction allocates the per-instance buffers and then runs initState.
     */
    public BattleUnit() {
        this.pathBuffer = new int[2];
        this.slots = new int[0][];
        this.initState();
    }

    /**
     * Same buffer setup as the default constructor, but starts the unit in battle with the given
     * kind and staff index instead of calling initState.
     */
    public BattleUnit(int kind, int staffIndex) {
        this.pathBuffer = new int[2];
        this.slots = new int[0][];
        this.startBattle(kind, staffIndex);
    }

    /**
     * Allocates only the buffers and runs neither initState nor startBattle; the flag is not read.
     */
    public BattleUnit(boolean s) {
        this.pathBuffer = new int[2];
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

    public final void queueIdle() {
        this.enqueue(new int[]{13});
    }

    private void queueServe() {
        this.enqueue(new int[]{32, 0});
    }

    private void resetMove() {
        this.queueCooking(false);
    }

    private void queueDropAttacker() {
        this.enqueue(new int[]{41});
    }

    public final void queueSearch() {
        this.enqueue(new int[]{45, 0});
    }

    /**
     * Hands out the next pooled row and advances pathRowsUsed. At ten rows used, the pool becomes
     * fifteen, and the earlier rows keep their identity, so references held by callers stay valid.
     */
    private static int[] allocPathRow() {
        if (pathRowsUsed >= pathPool.length) {
            int[][] rows = new int[pathPool.length + 5][];
            System.arraycopy(pathPool, 0, rows, 0, pathPool.length);
            for (int i = pathPool.length; i < rows.length; ++i) {
                rows[i] = new int[2];
            }
            pathPool = rows;
        }
        return pathPool[pathRowsUsed++];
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
        if (squares[this.tileY][this.tileX] == null || this.budget != squares[this.tileY][this.tileX].getTileId()) {
            this.endAction();
        } else {
            Square square = squares[this.tileY][this.tileX];
            Unit unit = square.getRegion();
            ShopItem item = BattleUnit.game.shopItems[this.budget];
            if (unit != null) {
                // When a unit stands on the square, positions are measured from that unit's own
                // square.
                square = unit.tile;
            }
            // Multi-slot items for kind 1 get a random slot not claimed by another active
            // unitLists[1] member on the same unit or the same tile. If every slot is claimed,
            // crit keeps its earlier value.
            if (this.kind == 1 && item.blockCount > 1) {
                boolean[] taken = takenSlots;
                Game.fill(taken, false);
                for (int i = 0; i < BattleUnit.game.unitLists[1].size; ++i) {
                    BattleUnit other = (BattleUnit) BattleUnit.game.unitLists[1].items[i];
                    if (other == this || other.actionType == -1 || other.slot == -1) continue;
                    Unit otherUnit = squares[other.tileY][other.tileX].getRegion();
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
            int[] row = item.getBlockRow(square.getVariant(), this.slot);
            int screenX = square.pixelX;
            int destX = row[2] + screenX;
            int destY = square.pixelY + row[3];
            // Rarity-3 items place the unit beside the occupying unit, two direction steps out in
            // x and one in y, instead of at the block offset.
            if (item.rarity == 3) {
                int[] offset = unit.getAnchor();
                int direction = unit.getSlotType();
                destX = square.pixelX + offset[0] + Game.directionOffsets[direction][0] * 2;
                int screenY = square.pixelY;
                destY = offset[1] + screenY + Game.directionOffsets[direction][1] * 1;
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
                this.queueTurn(pose);
            }
            // For type 0 the attacker's item, when there is one, chooses the follow-up in place of
            // the square's item.
            if (this.actionType == 0) {
                if (this.attacker != null) {
                    item = this.attacker.type;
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
                    this.queueTurn(this.attacker.getSlotType());
                    this.queuePhase(5);
                    this.queueWait(Game.random(20) + 10);
                } else {
                    this.queueWait(2);
                    this.queueFacing(this.slot);
                    this.queuePhase(4);
                }
            } else if (this.actionType == 1) {
                // Type 1 queues its facing and phase steps before releasing the tile.
                this.queueFacing(this.slot);
                this.queuePhase(2);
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
        this.flags = BitUtil.clear(this.flags, 48);
        this.flags |= 64;
        int[] tile = BattleUnit.game.map.pixelToGrid((int) this.posX, (int) this.posY);
        Cell2[][] cells = BattleUnit.game.map.searchFrom(tile[0], tile[1]);
        Square[] squares = BattleUnit.game.filterReachable(Game.toArray(BattleUnit.game.map.byType[13]), cells, false);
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
        boolean lucky = false;
        // values[76] tracks the streak so that no result comes more than twice in a row
        if (!BattleUnit.game.hasMode(2)) {
            lucky = false;
        } else if (BattleUnit.game.status.values[76] <= -2) {
            BattleUnit.game.status.values[76] = 1;
        } else if (BattleUnit.game.status.values[76] >= 2) {
            BattleUnit.game.status.values[76] = -1;
            lucky = true;
        } else {
            Game.refreshRandom();
            int chance = 50;
            if (BattleUnit.game.status.values[45] < 10) {
                chance = 90;
            } else if (BattleUnit.game.status.values[45] < 30) {
                chance = 70;
            } else if (BattleUnit.game.status.values[45] < 60) {
                chance = 60;
            }
            if (Game.random(100) < chance) {
                if (BattleUnit.game.status.values[76] > 0) {
                    BattleUnit.game.status.values[76] = 0;
                }
                BattleUnit.game.status.values[76]--;
                lucky = true;
            } else {
                if (BattleUnit.game.status.values[76] < 0) {
                    BattleUnit.game.status.values[76] = 0;
                }
                BattleUnit.game.status.values[76]++;
            }
        }
        return lucky;
    }

    /**
     * Defaults to 60. With an entity and record value 26 set, times from 69 on or below 11 narrow
     * it: to 0 when the entity has no placements and nothing is pending, to 15 for up to four
     * placements, and to 30 above that.
     */
    private int getThreatRange() {
        int range = 60;
        Placement placement = this.getEntity();
        if (placement != null && BattleUnit.game.status.values[26] != 0) {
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
                ? (this.captor.morale <= 1 ? this.captor.morale * 10 : (this.captor.morale - 1) * 5 + 10)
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
        int threshold = expThresholds[Game.min(staff.rating, expThresholds.length - 1)];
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
     * Maps an item kind to a balloon code, choosing at random for some kinds. balloon starts at 26 and
     * stays there for the rolls that break without assigning, such as roll 0 for kinds 28, 29 and
     * 30. Each roll chain covers every value from zero to the bound minus one, so no case reaches
     * the next label. Unlisted kinds get 42.
     */
    private static int balloonForKind(ShopItem item) {
        int balloon = 26;
        switch (item.kind) {
            case 12:
            case 34:
            case 35: {
                int roll = Game.random(3);
                if (roll == 0) {
                    balloon = 15;
                    break;
                }
                if (roll == 1) {
                    balloon = 56;
                    break;
                }
                if (roll == 2) {
                    balloon = 36;
                    break;
                }
            }
            case 30: {
                int roll = Game.random(2);
                if (roll == 0) {
                    break;
                }
                if (roll == 1) {
                    balloon = 13;
                    break;
                }
            }
            case 29: {
                int roll = Game.random(3);
                if (roll == 0) {
                    break;
                }
                if (roll == 1) {
                    balloon = 42;
                    break;
                }
                if (roll == 2) {
                    balloon = 19;
                    break;
                }
            }
            case 28: {
                int roll = Game.random(3);
                if (roll == 0) {
                    break;
                }
                if (roll == 1) {
                    balloon = 56;
                    break;
                }
                if (roll == 2) {
                    balloon = 36;
                    break;
                }
            }
            case 59: {
                int roll = Game.random(3);
                if (roll == 0) {
                    balloon = 42;
                    break;
                }
                if (roll == 1) {
                    balloon = 44;
                    break;
                }
                if (roll == 2) {
                    balloon = 46;
                    break;
                }
            }
            case 60: {
                int roll = Game.random(3);
                if (roll == 0) {
                    balloon = 43;
                    break;
                }
                if (roll == 1) {
                    break;
                }
                if (roll == 2) {
                    balloon = 13;
                    break;
                }
            }
            case 61: {
                int roll = Game.random(3);
                if (roll == 0) {
                    balloon = 42;
                    break;
                }
                if (roll == 1) {
                    balloon = 18;
                    break;
                }
                if (roll == 2) {
                    balloon = 25;
                    break;
                }
            }
            case 63:
                balloon = 42;
                break;
            case 64: {
                int roll = Game.random(2);
                if (roll == 0) {
                    balloon = 49;
                    break;
                }
                if (roll == 1) {
                    balloon = 18;
                    break;
                }
            }
            case 66: {
                int roll = Game.random(2);
                if (roll == 0) {
                    balloon = 25;
                    break;
                }
                if (roll == 1) {
                    balloon = 46;
                    break;
                }
            }
            case 67: {
                int roll = Game.random(3);
                balloon = roll == 0 ? 44 : (roll == 1 ? 42 : 37);
                break;
            }
            case 68:
                balloon = 6;
                break;
            case 69: {
                int roll = Game.random(3);
                balloon = roll == 0 ? 48 : (roll == 1 ? 42 : 45);
                break;
            }
            case 70:
                balloon = Game.random(2) == 0 ? 43 : 44;
                break;
            case 71:
                balloon = Game.random(2) == 0 ? 48 : 45;
                break;
            case 72:
                balloon = 50;
                break;
            case 73:
                balloon = 47;
                break;
            default:
                balloon = 42;
                break;
        }
        return balloon;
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
        Animation candidates = BattleUnit.game.map.byGroup[3];
        Animation free = new Animation();
        for (int i = 0; i < candidates.size; ++i) {
            unit = (Unit) candidates.items[i];
            if (unit.getSlotType() != -1) {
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
                int[] tile = BattleUnit.game.map.pixelToGrid((int) this.posX, (int) this.posY);
                cells = BattleUnit.game.map.search(tile[0], tile[1]);
            }
            Square[] squares = BattleUnit.game.filterReachable(Game.toArray(free), cells, false);
            if (squares.length == 0) {
                unit = null;
            } else {
                int[] scores = new int[squares.length];
                for (int i = 0; i < squares.length; ++i) {
                    Square square = squares[i];
                    Unit candidate = square.getRegion();
                    if (BattleUnit.game.occupantOf(candidate) != null) {
                        scores[i] = Integer.MAX_VALUE;
                        continue;
                    }
                    int distance = BattleUnit.game.cellAt(cells, square.col, square.row, 0).distance / 10;
                    int cost = candidate.getAttackScale(this.getStaff());
                    int affinity = candidate.getBonusFor(this.getStaff());
                    int qualityBonus = candidate.morale * 3 * affinity / 100;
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
                        if ((long) scores[j] - bestScore > 3) continue;
                        best.add(squares[j]);
                    }
                    int pick = Game.random(best.size);
                    unit = ((Square) best.items[pick]).getRegion();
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
        this.sampleCount = 0;
        this.smoothPosition();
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
                ? BattleUnit.game.map.searchRoute(fromX, fromY, x, y, this.facing, false)
                : BattleUnit.game.map.searchRoute(fromX, fromY, x, y, this.facing, true);
        ShopItem item = squares[y][x].getTile();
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
            int side = targetSquare.getVariant();
            if (targetSquare.moveCosts[0][side] < 0
                    || (cell = cells[y + Game.directionOffsets[side][1]][x + Game.directionOffsets[side][0]]).parentX == -1) {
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
            this.budget = destination.getTileId();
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
                this.queuePhase(0);
                // parentX of -1 means the cell was not reached by the route search, so no walking
                // path is built and only the final command is queued.
                if (cell != null && cell.parentX != -1) {
                    Square from = squares[cell.cellY][cell.cellX];
                    int[] anchor = from.getScreenPosition();
                    // Type-3 squares move the anchor 10 px in x and 5 px in y toward a corner
                    // chosen by the target's rotation.
                    if (from.getTileType() == 3) {
                        int rotation = squares[y][x].getVariant();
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
                    int[][] mask = from.getTileAllowMap();
                    if (mask != null) {
                        int[] origin = from.getCenterOffset();
                        int maskX = origin[0] * 3;
                        int maskY = origin[1] * 3;
                        int localX = anchor[0] - from.pixelX;
                        int localY = anchor[1] - from.pixelY;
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
                            anchor[0] = from.pixelX + 30 + cellX * 10 - cellY * 10;
                            anchor[1] = from.pixelY + 5 + cellX * 5 + cellY * 5;
                        }
                    }
                    // For non-rarity-3 items the anchor becomes the first point on the line toward
                    // the slot-0 block position that lies on the approach cell's tile.
                    if (item.rarity != 3) {
                        Square goal = squares[y][x];
                        int[] row = item.getBlockRow(goal.getVariant(), 0);
                        int[][] points = BattleUnit.game.linePoints(anchor[0], anchor[1], goal.pixelX + row[2], goal.pixelY + row[3]);
                        for (int i = 0; i < points.length; ++i) {
                            int[] tile = BattleUnit.game.map.pixelToGrid(points[i][0], points[i][1]);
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

    /*
     * Moves a battle unit across a diamond-shaped tile map and resolves its hits, critical rolls and
     * energy drain. All movement is expressed as small int-array commands handed to enqueue; the route
     * builder turns a grid route into pixel waypoints, refines each crossing between edge-sharing
     * tiles with a search over a 5x5 sub-grid, then smooths the points and queues them. The static
     * lists, grids, tile pair and ring-buffer counters are scratch space shared by every unit, so a
     * route build is not reentrant and its point list is overwritten by the next call. Combat helpers
     * read the unit's staff type and the dish, and write back into critical, energyPool and the latest
     * hit effect.
     */

    /**
     * Queues zero, one or two point commands: the intermediate point from stepToward when it
     * differs from the start, then the destination unless that point already is it.
     */
    private void moveAlongPath(final int x0, final int y0, final int dstX, final int dstY, final int frame, final boolean moveTo) {
        final int[] pt = game.stepToward(x0, y0, dstX, dstY, moveTo);
        if (pt[0] != x0 || pt[1] != y0) {
            sendPoint(pt[0], pt[1], frame);
        }
        if (pt[0] != dstX || pt[1] != dstY) {
            sendPoint(dstX, dstY, frame);
        }
    }

    /**
     * Expiry is checked before selection so isHigherPriority sees hitCount as -1 once frame has reached
     * actionLimit; a granted selection restarts frame and cooldownTick at zero.
     */
    private void setBalloon(final int balloon, final int duration, final boolean isEnemy) {
        if (expGained >= kills) {
            lastAction = -1;
        }
        if (frame >= actionLimit) {
            hitCount = -1;
        }
        if (game.isHigherPriority(balloon, hitCount)) {
            hitCount = balloon;
            actionLimit = duration;
            frame = 0;
            cooldownTick = 0;
        }
    }

    /**
     * Snaps the unit to the attacker's tile pixel plus the row offsets, turns facing 3 into 1 and
     * 0 into 2 for a rarity-4 attacker while attackCooldown is zero, then ends in state 3 when the
     * attacker is mainTarget and in state 2 otherwise.
     */
    public void beginAction(final Unit region) {
        flags = BitUtil.set(flags, 2);
        clearCommands();
        this.attacker = region;
        final int[] spot = region.getTileRow(1, 0);
        final int[] pos = game.gridToScreen(region.tile.col, region.tile.row);

        setPosition(pos[0] + spot[2], pos[1] + spot[3], spot[4]);

        if (this.attackCooldown == 0 && region.type.rarity == 4) {
            if (facing == 3) {
                facing = 1;
            } else if (facing == 0) {
                facing = 2;
            }
        }
        setPhase(0);

        enqueue(new int[] { 44, 0 });

        if (region.type.rarity == 4 && attackCooldown == 0 && game.status.values[26] == 0) {
            showBalloon(10, 20);
        }

        if (region == mainTarget) {
            setPhase(3);
        } else {
            setPhase(2);
        }
    }

    private void updateAnimSpeed(final Dish dish) {
        final int speed;
        {
            final int skill = getStaff().skillLevels[1];
            // Java division truncates toward zero, so 120 becomes 100 and -70 becomes -50 on the
            // next line.
            final int prog = dish.progressPercent(skill);

            // rounded down to steps of 50
            final int prog50Step = prog / 50 * 50;
            if (prog50Step >= 0) {
                // Non-negative progress eases the speed from 15 toward 5; negative progress uses
                // its absolute value and eases from 15 toward 40.
                speed = Easing.interpolate(15, 5, 200, prog50Step, 0);
            } else {
                speed = Easing.interpolate(15, 40, 200, Math.abs(prog50Step), 0);
            }
        }
        this.animSpeed = speed;
        this.animTick = 0;
    }

    private void applyHit(final Dish dish, final boolean useTactics) {
        if (dish != null) {
            int damage;
            if (dish == null) {
                damage = 0;
            } else {
                final Staff staff = getStaff();
                // Power grows with the dish level: level 3 gives 20, and with rateFor 150 the
                // power is 20*150/100 = 30.
                final int power = (dish.tier * 5 + 5) * dish.rateFor(getStaff()) / 100;
                final int rank = dish.levelFor(staff);
                // Example: rank 2 gives 80, a roll of 10 makes 90, and 90*30/100 = 27 damage
                // before rollExperience adjusts it.
                damage = (hitChances[Game.min(rank, hitChances.length - 1)] + Game.random(20)) * power / 100;
            }
            final int dealt = rollExperience(damage, useTactics);
            // The dealt amount goes into the newest effect; message 230 is shown only while flag
            // 230 is not set and the dish is valid.
            if (actionQueue.size > 0) {
                ((Cell) actionQueue.items[actionQueue.size - 1]).stage = dealt;

                if (!game.isEventDone(230) && dish.isValid()) {
                    game.showNotice(230, dish.name + "\t" + getStaff().name, null);
                }
            }
        }
    }

    private void queueCooking(final boolean forReservation) {
        enqueue(new int[] { 36, 0, forReservation ? 1 : 0 });
    }

    /**
     * Queues a type-2 command carrying the two coordinates of pos followed by two zero fields.
     */
    private void queueMove(final int[] pos, final int tb, final int frame) {
        enqueue(new int[] { 2, pos[0], pos[1], 0, 0 });
    }

    /**
     * Update current position to move to given destination using given speed
     * 
     * @return "true" if destination reached
     */
    private boolean steerTowards(final float destX, final float destY, float speed) {
        boolean reached = true;
        // Speeds in [0, 0.1) fall back to a default of 2.23; negative speeds keep their meaning as
        // an instant jump.
        if (0.0f <= speed && speed < 0.1f) {
            speed = 2.23f;
        }
        final float dx = destX - posX;
        final float dy = destY - posY;
        if (speed < 0.0f) {
            // a negative speed jumps straight to the destination
            this.posX = destX;
            this.posY = destY;
            this.sampleCount = 0;
            smoothPosition();
            lastDeltaX = lastDeltaY = 0.0f;
            slideDx = slideDy = 0.0f;
        } else {
            final float distSq = dx * dx + dy * dy;
            // Within half a pixel the destination counts as reached and all stored motion is
            // cleared.
            if (distSq < 0.5f * 0.5f) {
                lastDeltaX = lastDeltaY = 0.0f;
                slideDx = slideDy = 0.0f;
            } else {
                final float dist = FloatMath.sqrt(distSq);
                // Clamping to the remaining distance prevents overshoot: with dist 1.5 and speed
                // 2.23 the step vector has length 1.5.
                if (dist < speed && FloatMath.sign(distSq) >= 0) {
                    speed = dist;
                }
                // Position is not changed on this branch; only the step vector and the raw delta
                // are stored.
                this.offsetX = dx * speed / dist;
                this.offsetY = dy * speed / dist;
                slideDx = this.offsetX;
                slideDy = this.offsetY;
                this.lastDeltaX = dx;
                this.lastDeltaY = dy;
                reached = false;
            }
        }
        return reached;
    }

    private int[] findPath(int mx, int my, final int interp, final int step, Cell2[][] cells,
            final int[] sq) {

        pathRowsUsed = 0;

        final MapGrid map = game.map;

        final Animation cellPath = nodeList;

        cellPath.size = 0;

        final int[] fromCell = map.pixelToGrid((int) this.posX, (int) this.posY);

        // Clamping keeps off-map positions indexable as edge cells.
        final int fromCellX = Game.clamp(fromCell[0], 0, map.columnCount() - 1);
        final int fromCellY = Game.clamp(fromCell[1], 0, map.rowCount() - 1);

        final int[] toCell = map.pixelToGrid(mx, my);
        final int toCellX = Game.clamp(toCell[0], 0, map.columnCount() - 1);
        final int toCellY = Game.clamp(toCell[1], 0, map.rowCount() - 1);

        if (cells == null) {
            cells = map.searchRoute(fromCellX, fromCellY, toCellX, toCellY, this.facing, true);
        }

        // Flag bit 1 on a node marks a cell the route search reached.
        Cell2 best = cells[toCellY][toCellX];

        // the search did not reach the target cell: head for the nearest reached one
        final boolean snapCenter = (best.state & 1) == 0;

        if (snapCenter) {
            best = game.cellAt(cells, toCellX, toCellY, -1);
        }
        // The grid gap between target and reached cell becomes a pixel shift: one column is
        // (2*step, step) and one row is (-2*step, step), so dx 1, dy 0 with step 8 adds (16, 8).
        if (best != null) {
            final int dx = toCellX - best.cellX;
            final int dy = toCellY - best.cellY;

            mx += (dx - dy) * 2 * step;
            my += (dx + dy) * 1 * step;
        }
        if (best == null) {
            final Square free = game.targetSquare(cells, toCellX, toCellY);
            if (free != null) {
                best = cells[free.row][free.col];
                if ((best.state & 1) == 0) {
                    best = game.cellAt(cells, free.col, free.row, -1);
                }
            }
        }
        // Walks parent links back to the start node (parentX -1), inserting at the front so
        // cellPath runs start to end.
        for (; best != null; best = cells[best.parentY][best.parentX]) {
            cellPath.insert(best, 0);
            if (best.parentX == -1) {
                break;
            }
        }
        // An unreached target cell is still appended so the route ends at the destination.
        if (snapCenter) {
            cellPath.add(cells[toCellY][toCellX]);
        }

        /*
         * Collect the pixel points of the route
         */
        final Animation points = pointList;

        points.size = 0;
        for (int i = 0; i < cellPath.size; i++) {
            final Cell2 pc = (Cell2) cellPath.items[i];
            final int[] pixel = game.gridToScreen(pc.cellX, pc.cellY);
            final int[] point = allocPathRow();
            point[0] = pixel[0];
            point[1] = pixel[1];
            // The first point becomes the exact current position and the last the shifted
            // destination; for a single node the destination wins.
            if (i == 0) {
                point[0] = (int) this.posX;
                point[1] = (int) this.posY;
            }
            if (i == cellPath.size - 1) {
                point[0] = mx;
                point[1] = my;
            }
            points.add(point);
        }

        // An empty cellPath leaves pointList as just the destination point.
        final boolean isBlockedMove = points.size > 0 && (((int[]) points.items[points.size - 1]))[0] == mx
                && (((int[]) points.items[points.size - 1]))[1] == my;
        if (!isBlockedMove) {
            points.add(newPoint(mx, my));
        }

        {
            final int sx = (int) posX;
            final int sy = (int) posY;

            // route from the destination back to the current position
            final Animation reversed = reversedList;

            reversed.size = 0;

            // Reversing gives destination-to-start order; the extra start point appended below is
            // a sentinel that guarantees every real point has a successor and is dropped again
            // when pointList is rebuilt.
            for (int i = points.size - 1; i >= 0; i--) {
                reversed.add(points.items[i]);
            }
            reversed.add(newPoint(sx, sy));

            int i = 0;
            while (i + 1 < reversed.size) {
                final int[] p = (int[]) reversed.items[i];
                i++;
                final int cx = p[0];
                final int cy = p[1];

                if (gridMap == null) {
                    gridMap = new int[5][5];
                }

                final int[][] subGrid = gridMap;

                final Square[] quads = cellPair;

                quads[1] = null;
                quads[0] = null;

                final int[] curCell = map.pixelToGrid(cx, cy);
                quads[0] = map.tiles[Game.clamp(curCell[1], 0, map.rowCount() - 1)][Game.clamp(curCell[0], 0, map.columnCount() - 1)];

                // index of the first following point on another tile
                int offs = -1;
                // offs is the index where the route first enters another tile; the refined
                // sub-path will replace that point.
                for (int j = i; j < reversed.size; j++) {
                    final int[] later = (int[]) reversed.items[j];
                    final int[] laterCell = map.pixelToGrid(later[0], later[1]);
                    final Square laterTile = map.tiles[Game.clamp(laterCell[1], 0, map.rowCount() - 1)][Game.clamp(laterCell[0], 0, map.columnCount() - 1)];

                    if (laterTile != quads[0]) {
                        quads[1] = laterTile;
                        offs = j;
                        break;
                    }
                }
                // Refinement runs only when the next tile shares a row or column with the current
                // one and at least one of the two has an allow map.
                if (quads[1] != null && (quads[1].col == quads[0].col || quads[1].row == quads[0].row)
                        && (quads[0].getTileAllowMap() != null || quads[1].getTileAllowMap() != null)) {

                    Game.fill(subGrid, -1);

                    // passable cells on the next tile, marked as goals (2)
                    int goalCells = 0;
                    for (int j = 0; j < quads.length; j++) {

                        final Square solid = quads[j];
                        // Offsetting by three per tile puts the current tile at 1..3; a neighbour
                        // one column away lands at 4..6 or -2..0, and the bounds check keeps only
                        // its shared edge.
                        final int lx = (solid.col - quads[0].col) * 3 + 1;
                        final int ly = (solid.row - quads[0].row) * 3 + 1;

                        final int[][] sa = solid.getTileAllowMap();
                        final int[] ox = solid.getCenterOffset();
                        final int oxa = ox[0] * 3;
                        final int oya = ox[1] * 3;

                        for (int y = 0; y < 3; y++) {
                            for (int x = 0; x < 3; x++) {
                                final int gx = lx + x;
                                final int gy = ly + y;
                                if (gy >= 0 && subGrid.length > gy && gx >= 0 && subGrid[gy].length > gx) {
                                    // Tiles without an allow map count as fully passable; passable
                                    // cells of the next tile become goals.
                                    int value = sa != null ? sa[oya + y][oxa + x] : 1;
                                    if (j == 1 && value == 1) {
                                        goalCells++;
                                        value = 2;
                                    }
                                    subGrid[gy][gx] = value;
                                }
                            }
                        }
                    }
                    // no goal on the next tile: the free border cells become goals
                    if (goalCells == 0) {
                        // Only cells still 0 on the outer ring are promoted; -1 cells outside both
                        // tiles stay unusable.
                        for (int y = 0; y < subGrid.length; y++) {
                            if (subGrid[y][0] == 0) {
                                subGrid[y][0] = 2;
                            }
                            if (subGrid[y][subGrid[y].length - 1] == 0) {
                                subGrid[y][subGrid[y].length - 1] = 2;
                            }
                        }
                        for (int x = 0; x < subGrid[0].length; x++) {
                            if (subGrid[0][x] == 0) {
                                subGrid[0][x] = 2;
                            }
                            if (subGrid[subGrid.length - 1][x] == 0) {
                                subGrid[subGrid.length - 1][x] = 2;
                            }
                        }
                    }
                    if (gridCells == null) {
                        gridCells = new Cell2[subGrid.length][subGrid[0].length];
                        for (int y = 0; y < subGrid.length; y++) {
                            for (int x = 0; x < subGrid[y].length; x++) {
                                gridCells[y][x] = new Cell2(x, y);
                            }
                        }
                    }

                    // Flag bit 4 marks a goal, bit 2 a queued node and bit 1 a closed node.
                    for (int y = 0; y < gridCells.length; y++) {
                        for (int x = 0; x < gridCells[y].length; x++) {
                            final Cell2 cell = gridCells[y][x];
                            cell.parentX = -1;
                            cell.distance = Integer.MAX_VALUE;
                            cell.state = 0;
                            if (subGrid[y][x] == 2) {
                                cell.state |= 4;
                            }
                        }
                    }

                    final int rx = cx - quads[0].pixelX;
                    final int ry = cy - quads[0].pixelY;

                    // sub-cell of the start point inside the first tile
                    final int dx = Game.clamp((ry * 30 / 15 + rx - 30) * 3 / 60, 0, 2) + 1;
                    // Example: an offset of (30, 15) gives dx = (30+30-30)*3/60 + 1 = 2 and dy =
                    // (15-15+15)*3/30 + 1 = 2, the centre sub-cell.
                    final int dy = Game.clamp((ry - rx * 15 / 30 + 15) * 3 / 30, 0, 2) + 1;
                    gridCells[dy][dx].distance = 0;
                    gridCells[dy][dx].bestDistance = 0;

                    queueHead = 0;
                    cellPool[queueHead] = gridCells[dy][dx];
                    queueSize = 1;

                    // cheapest-first search over the sub-grid, cellPool is a ring buffer sorted by cost
                    Cell2 found = null;
                    while (queueSize > 0) {
                        final Cell2 open = cellPool[queueHead];
                        queueHead = (queueHead + 1) % cellPool.length;
                        queueSize--;
                        open.state &= ~2;
                        open.state |= 1;
                        // An unreached node at the head means nothing cheaper remains, so the
                        // search stops without a goal.
                        if (open.distance == Integer.MAX_VALUE) {
                            break;
                        }
                        if ((open.state & 4) != 0) {
                            found = open;
                            break;
                        }

                        for (int rad = 0; rad < Game.directionOffsets.length; rad++) {
                            final int xs = Game.directionOffsets[rad][0] + open.cellX;
                            final int ys = Game.directionOffsets[rad][1] + open.cellY;
                            if (xs >= 0 && gridCells[0].length > xs && ys >= 0 && gridCells.length > ys) {
                                int bp = open.distance + 10;
                                // Blocked or outside cells are not forbidden but cost 1000 more,
                                // so a route through them is taken only when no clear route
                                // exists.
                                if (subGrid[ys][xs] <= 0) {
                                    bp += 1000;
                                }
                                // turning costs a little more
                                if (open.parentX != -1 && open.parentY != -1
                                        && (xs - open.cellX != open.cellX - open.parentX
                                                || ys - open.cellY != open.cellY - open.parentY)) {
                                    bp++;
                                }
                                if (bp != Integer.MAX_VALUE) {
                                    final Cell2 neighbour = gridCells[ys][xs];
                                    // Equal cost also re-parents, so a later equally cheap route
                                    // replaces the earlier one.
                                    if (bp <= neighbour.distance) {
                                        neighbour.parentX = open.cellX;
                                        neighbour.parentY = open.cellY;
                                        neighbour.distance = bp;
                                        if ((neighbour.state & 2) == 0) {
                                            int go;
                                            // Insertion sort from the tail: entries costlier than
                                            // the neighbour shift one slot up and the neighbour
                                            // lands after the last cheaper or equal entry.
                                            for (go = queueSize - 1; go >= 0; go--) {
                                                final Cell2 bd = cellPool[(queueHead + go) % cellPool.length];
                                                if (neighbour.distance >= bd.distance) {
                                                    break;
                                                }
                                                cellPool[(queueHead + go + 1) % cellPool.length] = bd;
                                            }
                                            cellPool[(go + queueHead + 1) % cellPool.length] = neighbour;
                                            queueSize++;
                                            neighbour.state |= 2;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    final Animation subPath = subPathList;
                    subPath.size = 0;
                    // Builds the sub-path goal-first, skipping the start node; cell (2,2) of a
                    // tile at (0,0) maps to (30, 15), matching the start example above.
                    for (; found != null && found.parentX != -1; found = gridCells[found.parentY][found.parentX]) {
                        final int[] aa = allocPathRow();
                        aa[0] = found.cellX * 10 + 30 - found.cellY * 10;
                        aa[1] = found.cellY * 5 + 0 + found.cellX * 5 + 5;

                        aa[0] += quads[0].pixelX - 10 + 10;
                        aa[1] += quads[0].pixelY - 5 - 5;
                        subPath.insert(aa, 0);
                    }

                    // replace the point after the tile change with the sub-path
                    if (subPath.size != 0) {
                        // Example: with offs 3 and two sub-points they take indexes 3 and 4, the
                        // replaced point moves to 5 and is removed, and i becomes 4 so scanning
                        // resumes at the last inserted point.
                        for (int j = 0; j < subPath.size; j++) {
                            reversed.insert(subPath.items[j], offs + j);
                        }
                        reversed.removeAt(subPath.size + offs);
                        i = subPath.size + offs - 1;
                    }
                }
            }
            points.size = 0;
            // Starts at size-2 to drop the sentinel and restores start-to-destination order.
            for (int j = reversed.size - 2; j >= 0; j--) {
                points.add(reversed.items[j]);
            }
        }

        /*
         * Smooth and optimize the points
         */
        boolean adjusted = false;
        // Runs at most three cleanup passes; it exits early only if no pass so far has moved or
        // removed a point.
        for (int j = 0; j < 3; j++) {

            // Each odd point is the middle of a triple and snaps to whichever tilesAround
            // candidate lies on the same side of the line from its predecessor to its successor.
            for (int i = 0; i + 2 < points.size; i += 2) {
                final int[] lnP = (int[]) points.items[i + 0];
                final int[] mid = (int[]) points.items[i + 1];
                final int[] lnN = (int[]) points.items[i + 2];

                final int[][] corners = game.tilesAround(lnP[0], lnP[1], lnN[0], lnN[1]);

                final int side = Geometry.side(mid[0], mid[1], lnP[0], lnP[1],
                        lnN[0], lnN[1]);
                if (side == Geometry.side(corners[0][0], corners[0][1], lnP[0], lnP[1],
                        lnN[0], lnN[1])) {
                    if (mid[0] != corners[0][0] || mid[1] != corners[0][1]) {
                        adjusted = true;
                    }
                    mid[0] = corners[0][0];
                    mid[1] = corners[0][1];
                } else if (side == Geometry.side(corners[1][0], corners[1][1], lnP[0], lnP[1],
                        lnN[0], lnN[1])) {
                    if (mid[0] != corners[1][0] || mid[1] != corners[1][1]) {
                        adjusted = true;
                    }
                    mid[0] = corners[1][0];
                    mid[1] = corners[1][1];
                } else {
                    // When neither candidate shares the middle point's side, the one in the same
                    // grid cell as the point is chosen, else the second.
                    final int[] midCell = map.pixelToGrid(mid[0], mid[1]);
                    final int midCellX = midCell[0];
                    final int midCellY = midCell[1];
                    final int[] cornerCell = map.pixelToGrid(corners[0][0], corners[0][1]);
                    if (midCellX == cornerCell[0] && midCellY == cornerCell[1]) {
                        if (mid[0] != corners[0][0] || mid[1] != corners[0][1]) {
                            adjusted = true;
                        }
                        mid[0] = corners[0][0];
                        mid[1] = corners[0][1];
                    } else {
                        if (mid[0] != corners[1][0] || mid[1] != corners[1][1]) {
                            adjusted = true;
                        }
                        mid[0] = corners[1][0];
                        mid[1] = corners[1][1];
                    }
                }
            }

            /*
             * Remove repeated points
             */
            for (int k = 0; k < points.size - 1; k++) {
                final int[] cur = (int[]) points.items[k + 0];
                final int[] nx = (int[]) points.items[k + 1];

                if (cur[0] == nx[0] && cur[1] == nx[1]) {
                    points.removeAt(k);
                    k--;
                    adjusted = true;
                }
            }

            /*
             * Remove middle points of straight runs
             */
            int[] prPoint = null;
            int[] crPoint = null;
            for (int k = 0; k < points.size; k++) {
                final int[] cr = (int[]) points.items[k];
                // Equal step vectors mean three collinear, evenly spaced points, so the middle one
                // is removed and the check continues from the kept point.
                if (prPoint != null && crPoint != null && crPoint[0] - prPoint[0] == cr[0] - crPoint[0]
                        && crPoint[1] - prPoint[1] == cr[1] - crPoint[1]) {
                    points.removeAt(k - 1);
                    k--;
                    adjusted = true;
                    crPoint = prPoint;
                }
                prPoint = crPoint;
                crPoint = cr;
            }

            /*
             * Remove points too close to their predecessor
             */
            for (int k = 0; k < points.size - 1; k++) {
                final int[] la = (int[]) points.items[k];
                final int[] lb = (int[]) points.items[k + 1];

                final int dx = lb[0] - la[0];
                final int dy = lb[1] - la[1];

                // A squared distance of 2 or less removes the later point: (1,1) is dropped, (2,0)
                // is kept.
                if (dy * dy + dx * dx <= 2) {
                    points.removeAt(k + 1);
                    k--;
                    adjusted = true;
                }
            }

            /*
             * Remove points that turn back inside the tile they start from
             */
            int ppx = (int) this.posX;
            int ppy = (int) this.posY;
            for (int i = 0; i < points.size; i++) {
                final int[] point = (int[]) points.items[i];

                final int[] mn = map.pixelToGrid(ppx, ppy);

                // On a tile without an allow map, a point that turns back (negative side) and
                // still lies on the previous point's tile is removed; the previous point stays as
                // the reference.
                if (i + 1 < points.size && map.tiles[Game.clamp(mn[1], 0, map.rowCount() - 1)][Game.clamp(mn[0], 0, map.columnCount() - 1)].getTileAllowMap() == null) {

                    final int[] next = (int[]) points.items[i + 1];
                    if (Geometry.side(ppx, ppy, point[0], point[1], next[0], next[1]) < 0) {
                        final int tcx = mn[0];
                        final int tcy = mn[1];
                        final int[] mn2 = map.pixelToGrid(point[0], point[1]);
                        if (tcx == mn2[0] && tcy == mn2[1]) {
                            points.removeAt(i);
                            i--;
                            adjusted = true;
                            continue;
                        }
                    }
                }

                ppx = point[0];
                ppy = point[1];
            }

            if (!adjusted) {
                break;
            }
        }

        /*
         * Drop the first point if it is the current position
         */
        if (points.size > 0) {
            final int[] dr = (int[]) points.items[0];
            // The first point equal to the current position would queue a zero-length move.
            if (dr[0] == (int) this.posX && dr[1] == (int) this.posY) {
                points.removeAt(0);
            }
        }

        /*
         * Queue the moves, diagonal steps as point moves
         */
        int fromX = (int) this.posX;
        int fromY = (int) this.posY;
        for (int i = 0; i < points.size; i++) {
            final int[] to = (int[]) points.items[i];
            final int dx = to[0] - fromX;
            final int dy = to[1] - fromY;
            // Steps close to the 2:1 diamond slope go out as point moves and others as type-1
            // commands: dx 40, dy 18 gives |20-18| = 2, but dx 40, dy 0 gives 20.
            if (Math.abs(Math.abs(dx / 2) - Math.abs(dy)) <= 4) {
                sendPoint(to[0], to[1], interp);
            } else {
                enqueue(new int[] { 1, to[0], to[1], interp, -1 });
            }

            fromX = to[0];
            pathBuffer[0] = fromX;
            fromY = to[1];
            pathBuffer[1] = fromY;
        }
        // With no points queued the buffer keeps its previous contents.
        return pathBuffer;
    }

    private int[] findPathNear(final int mx, final int my, final int interp, final boolean partialPush,
            final int step) {

        // Always starts a fresh route search, with step as the pixel step for the destination
        // shift.
        return findPath(mx, my, interp, step, null, null);
    }

    private int drainEnergy(final Unit targetUnit) {
        int amount;
        // Drains only when the target's type has choice 2 set.
        if (targetUnit != null && targetUnit.type.chosen[2]) {
            if (targetUnit == null) {
                amount = 0;
            } else {
                final ShopItem targetType = targetUnit.type;
                final int stat = targetUnit.getTotalValue(2);
                final Staff staff = getStaff();
                final int base = stat * 100 / 100;
                // Example without a critical: stat 200 with capacity 100 gives 200, compressed
                // below to 120 and then 100; capacity must be non-zero.
                int percent = (blocked ? base * 150 / 100 : base) * 100 / staff.capacity;
                // halve the share above 40 and again above 80
                if (percent > 40) {
                    percent -= 40;
                    percent = percent / 2 + 40;
                }
                if (percent > 80) {
                    percent -= 80;
                    percent = percent / 2 + 80;
                }
                // The amount is rounded down to tens, raised to at least the targetType limit, then
                // capped by the non-negative energyPool, so the pool cap wins over the limit.
                amount = Game.min(Game.max(percent * staff.capacity / 100 / 10 * 10, targetType.getFirstStat(2)),
                        Game.max(this.energyPool, 0));
            }
            if (amount > 0) {
                showDamage(amount, 1);
                energyPool = Game.max(energyPool - amount, 0);
            }
        } else {
            amount = 0;
        }
        return amount;
    }

    private void sendPoint(final int pushX, final int pushY, final int interp) {
        enqueue(new int[] { 0, pushX, pushY, interp });
    }

    public final void moveToward(final int type, final int x, final int y, final int speed, final int duration) {
        final int[] cell = game.map.pixelToGrid((int) this.posX, (int) this.posY);
        // The current grid cell is passed as the starting cell of the path move.
        moveWithPath(type, x, y, speed, duration, cell[0], cell[1]);
    }

    private void rollCrit(final Dish dish) {
        if (dish != null) {
            blocked = false;
            final int[] chances = critChances;
            final Staff staff = getStaff();

            final int level = dish.levelFor(staff);
            // The base chance comes from critChances at the clamped level and gains 4 when the dish
            // has its flag.
            int block = chances[Game.min(level, chances.length - 1)];

            if (dish.hasFlag()) {
                block += 4;
            }
            if (block > 0) {
                // Difficulty cuts a positive chance by 10% per step: 20 at difficulty 2 becomes
                // 16; zero or negative chances are left unchanged.
                block = Game.max(block - Game.penaltyLevel() * 10 * block / 100, 0);
            }
            final int blockTactic = partner != null && partner.target != null ? percentTable[level] : block;

            // A roll below the chance queues a balloon and marks the unit critical; critical was
            // cleared above, so a failed roll leaves it false.
            if (Game.random(100) < blockTactic) {
                showBalloon(6, 20);
                blocked = true;
            }
        }
    }

    /*
     * Holds one unit's battle state and builds its turn as a queue of small int-array commands, each
     * led by an opcode, which enqueue either appends to commands or inserts at a moving cursor.
     * Per-tick effect handling (tickEffect) advances a counter in an effect-state array and, at set
     * ticks, drains energy, rolls a proc and computes damage. computeDamage then sends the amount, by
     * the target item's targetType, to experience, gold or a turn-based charge. pickTarget ranks
     * reachable squares by path cost and picks one at random by weight. The static game and screen are
     * set in initState, which startBattle calls first, so startBattle must run before anything else
     * that touches game.
     */

    /**
     * Turns the current order's score into an amount and credits it to the order's dish, the
     * unit's attackPower and three running totals, while three counters each go up by one. The
     * amount is also written into the last cell of actionQueue, so at least one cell must be
     * queued (see addEffect) or index size - 1 is out of range.
     */
    private void resolveHit(Dish dish, boolean counter) {
        Dish orderDish = target.dish;
        // Integer division leaves a multiple of 10: score 250 with a factor of 37 gives 9250 / 100
        // = 92, then 92 / 10 * 10 = 90.
        int exp = target.dish.currentScore() * orderDish.rateFor(getStaff()) / 100 / 10 * 10;
        orderDish.palette[1] += exp;
        orderDish.palette[3] += exp;
        // The pool is floored at zero, so an amount larger than the pool empties it rather than
        // going negative.
        energyPool = Game.max(energyPool - exp, 0);
        int labelY = this.baseY;
        if ((hitCount == -1 || cooldownTick > 0) && lastAction == -1 && buffTicks <= 0) {
            int burn = this.burnTurns;
        }
        attackPower += exp;
        game.status.values[50] += exp;
        game.status.values[48] += exp;
        game.status.values[73] += exp;
        game.status.values[51]++;
        game.status.values[49]++;
        game.status.values[74]++;
        bonus = exp;
        aura = 1;
        ((Cell) actionQueue.items[actionQueue.size - 1]).stage = exp;
        this.activeUnit = dish;
    }

    /**
     * Builds one turn's command list in a fixed order: an optional attack block aimed at station,
     * an optional emote, a wait, then search, phase and release, plus an idle command when the
     * unit has no target at all. Passing true first empties the existing commands.
     */
    private void beginTurn(boolean resetOrder) {
        flags = BitUtil.clear(flags, 2);
        if (resetOrder) {
            clearCommands();
        }
        // In action 3 the unit needs a main target; without one the phase is reset to 0.
        if (action == 3 && mainTarget == null) {
            setPhase(0);
        }
        // The attack block runs only off cooldown and outside actions 1 and 3. The target's tile
        // row supplies the pixel offset (args[2], args[3]), the facing (args[0]) and the turn type
        // (args[4]).
        if ((attackCooldown == 0) && (action != 1) && (action != 3)) {
            if (station != null) {
                Unit current = station;
                int[] args = current.getTileRow(1, 0);

                Square toTile = current.tile;
                setPhase(0);
                queueClearItems();
                int moves = current.type.getMaxCount();
                // Only a max count of 1 or 3 makes the queued attack critical.
                boolean critical = (moves == 1) || (moves == 3);
                queueAttack(toTile.pixelX + args[2], toTile.pixelY + args[3], 0, critical);
                queueFacing(args[0]);
                // args[4] of 3 queues turn 1 and 0 queues turn 2; any other value queues no
                // turn.
                if (args[4] == 3) {
                    queueTurn(1);
                } else {
                    if (args[4] == 0) {
                        queueTurn(2);
                    }
                }
            }
        }
        getStaff();
        int battleMode;
        battleMode = game.status.values[26];
        // Stat 26 holds the battle mode. In modes 2 and 3, off cooldown, a three-way roll gives
        // emote 40, emote 9 or nothing, and a five-tick wait follows in every case.
        if ((attackCooldown == 0) && ((battleMode == 2) || (battleMode == 3))) {
            int decision;
            decision = Game.random(3);
            if (decision == 0) {
                showBalloon(40, 20);
            } else {
                if (decision == 1) {
                    showBalloon(9, 20);
                }
            }
            queueWait(5);
        } else {
            queueWait(5);
        }
        queueSearch();
        queuePhase(1);
        queueDropAttacker();
        if (station == null && mainTarget == null) {
            queueIdle2();
        }
    }

    /**
     * Advances one tick of an effect. effectState[1] is the tick counter, [2] the end tick (-1 for
     * none), [3] and [4] the ticks for phases A and B, and [5] a variant used by kind 64. The
     * method returns true once the counter passes the end tick.
     */
    private boolean tickEffect(int[] effectState) {
        effectState[1]++;
        int phaseA = effectState[3];
        int phaseB = effectState[4];
        // At phase B in range mode 2 there is a special check: threshold = level * 10 + 10. With
        // level 3 that is 40. If the target scores 45, the threshold rises to 50, which is above
        // 45, so the chance is 25. Stat 60 at zero forces the chance to 100. On success the unit
        // is marked blocked and the end tick moves 30 ticks later.
        if (baseRange == 2 && effectState[1] == phaseB) {
            int roll = Game.currentLevel();
            int targetScore = attacker.getTotalValue(1);
            int thresholdA = roll * 10 + 10;
            if (game.status.values[59] >= 6 && thresholdA <= targetScore && game.currentTime() < 66) {
                thresholdA += 10;
                int chance = thresholdA <= targetScore ? 50 : 25;
                int gateValue = game.status.values[60] == 0 ? 100 : chance;
                if (Game.random(100) < gateValue) {
                    blocked = true;
                    showBalloon(balloonForKind(attacker.type), 20);
                    effectState[2] += 30;
                }
            }
            // Clearing phaseB here means the normal proc and damage steps below never run for this
            // tick in range mode 2.
            phaseB = -1;
        }
        if (phaseA != -1 && effectState[1] == phaseA) {
            drainEnergy(attacker);
        }
        // rollBlock must run before computeDamage: it resets and may set blocked, which
        // computeDamage reads to choose its branch.
        if (phaseB != -1 && effectState[1] == phaseB) {
            rollBlock(attacker);
        }
        if (phaseB != -1 && effectState[1] == phaseB) {
            computeDamage(attacker);
        }
        boolean effectEnded = false;
        if (effectState[2] != -1 && effectState[1] > effectState[2]) {
            effectEnded = true;
        }
        // Kind 65 grants energy at phase A instead of the usual reactions. The gain is a quarter
        // of the selection's energy but never under 1000: energy 8000 gives 2000, while energy
        // 2000 gives 500, which is raised to 1000.
        if (attacker.type.kind == 65) {
            if (phaseA != -1 && effectState[1] == phaseA) {
                int gain = Game.max(getStaff().energy * 25 / 100, 1000);
                energyPool += gain;
                int y = baseY - 6;
                if (hitCount != -1 && cooldownTick <= 0 || lastAction != -1) {
                    y -= 10;
                }
                int[] args = game.map.pixelToGrid((int) posX, (int) posY);
                game.showValuePopup(args[0], args[1], labelX, y, gain);
            }
        } else {

            // Relocation needs range mode 2, a successful block and at least one unit of type 13
            // on the map. An emote fires 25 ticks before the end tick.
            if (baseRange == 2 && (blocked) && (game.map.byType[13].size > 0)) {
                if (effectState[1] == effectState[2] - 25) {
                    showBalloon(33, 20);
                }

                // When the effect ends, relocate to the best-ranked reachable square
                if ((effectEnded)) {
                    int[] args = game.map.toGridPoint(posX, posY);
                    Cell2[][] matrix = game.map.search(args[0], args[1]);
                    Square[] items = game.filterReachable(Game.toArray(game.map.byType[13]), matrix, false);
                    int[] distances = new int[items.length];
                    for (int index = 0; index < items.length; index++) {
                        Square square = items[index];
                        Cell2 cell = game.cellAt(matrix, square.col, square.row, 0);
                        // Lower scores are better. Each unit of crowd counts twice as much as ten
                        // units of path cost, so crowd 1 with cost 80 scores 2 + 8 = 10.
                        distances[index] = game.countAround(square.col, square.row, 1, 2) * 2 + cell.distance / 10;
                    }
                    int nearestTile = Game.indexOfMin(distances);
                    if (nearestTile != -1) {
                        // Counting relocations in stat 60 also ends the forced 100 percent chance
                        // in the phase B check above.
                        game.status.values[60]++;
                        // Event 212 is triggered only the first time; stat 9 is filled with the
                        // level before the event starts.
                        if (!game.isEventDone(212)) {
                            game.status.values[9] = level;
                            game.runEvent(212, attacker.type.name, null);
                        }
                        Square chosen = items[nearestTile];
                        attacker = chosen.getRegion();
                        // Dropping baseRange to 1 stops both range-mode-2 branches from running
                        // again for this unit.
                        baseRange = 1;
                        moveToward(2, chosen.col, chosen.row, 0, 200);
                    }
                }
            }

            // Kind 64 moves the sprite 2 px left and 1 px up on ticks 45 and 46, a total shift of
            // (-4, -2).
            if (attacker.type.kind == 64) {
                int tick = effectState[1];
                if ((tick == 45) || (tick == 46)) {
                    posX -= 2.0F;
                    posY -= 1.0F;
                }
            }

            // Idle reactions play only for an effect with an end tick while hitCount and
            // lastAction are both -1. Most kinds react 5 ticks before the end when their roll
            // comes up 0.
            if (effectState[2] != -1 && hitCount == -1 && lastAction == -1) {
                int total;
                switch (attacker.type.kind) {
                    case 66:
                        if (effectState[1] == effectState[2] - 5) {
                            total = Game.random(8);
                            if (total == 0) {
                                setBalloonAfter(51, 20, 10);
                            }
                        }
                        break;
                    case 70:
                        if (effectState[1] == effectState[2] - 5) {
                            total = Game.random(8);
                            if (total == 0) {
                                setBalloonAfter(51, 20, 10);
                            }
                        }
                        break;
                    case 59:
                        if (effectState[1] == effectState[2] - 5) {
                            total = Game.random(8);
                            if (total == 0) {
                                setBalloonAfter(51, 20, 10);
                            }
                        }
                        break;
                    case 69:
                        if (effectState[1] == effectState[2] - 5) {
                            total = Game.random(5);
                            if (total == 0) {
                                setBalloonAfter(51, 20, 10);
                            }
                        }
                        break;
                    case 64:
                        // Kind 64 reacts 30 ticks before the end. Variant 0 emotes only when its
                        // roll is 0, while variant 1 always emotes 19.
                        if (effectState[1] == effectState[2] - 30) {
                            if (effectState[5] == 0) {
                                total = Game.random(3);
                                if (total == 0) {
                                    showBalloon(32, 20);
                                }
                            } else {
                                if (effectState[5] == 1) {
                                    showBalloon(19, 20);
                                }
                            }
                        }
                        break;
                    case 61:
                        // Kind 61 needs two rolls: Game.random(8) must be 0, then Game.random(10)
                        // picks balloon 13 on 0, balloon 36 on 1 and nothing otherwise.
                        if (effectState[1] == effectState[2] - 5 && Game.random(8) == 0) {
                            total = Game.random(10);
                            if (total == 0) {
                                setBalloonAfter(13, 20, 15);
                            }
                            if (total == 1) {
                                setBalloonAfter(36, 20, 15);
                            }
                        }
                        break;
                    case 71:
                        if (effectState[1] == effectState[2] - 5) {
                            total = Game.random(6);
                            if (total == 0) {
                                setBalloonAfter(13, 20, 15);
                            }
                            if (total == 1) {
                                setBalloonAfter(36, 20, 15);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return effectEnded;
    }

    /**
     * Returns 0 for a null target, a disabled item or an item whose chosen[1] is false. Otherwise
     * base = total stat 1 times the attack scale over 100, and damage is (hit chance + random
     * bonus) percent of base. With base 200 and stat 2 that is (80 + 0..19) * 200 / 100, so 160 to
     * 198. The raw value is what gets returned, except in the targetType 1 branch, which rescales
     * it.
     */
    private int computeDamage(Unit target) {
        int damage;
        if (target == null) {
            damage = 0;
        } else {
            ShopItem item = target.type;
            if (!item.isEnabled()) {
                damage = 0;
            } else if (!item.chosen[1]) {
                damage = 0;
            } else {
                Staff staff = getStaff();
                int base = target.getTotalValue(1) * target.getAttackScale(staff) / 100;
                int stat = target.getStatFor(staff);
                damage = (hitChances[Game.min(stat, hitChances.length - 1)] + Game.random(20)) * base / 100;
                if (item.targetType == 2) {
                    // targetType 2 hands the damage to rollExperience unchanged.
                    rollExperience(damage, blocked);
                } else if (item.targetType == 1) {
                    // targetType 1 converts damage into gold only on a block or a luck event;
                    // otherwise the damage is returned unscaled and no gold is given.
                    if ((blocked) || (rollLuckEvent())) {
                        // Divides by 10 and rounds the remainder at random: 47 becomes 4, raised
                        // to 5 when Game.random(10) is below 7. A block adds one more, and other
                        // cases add Game.random(2).
                        int remainder = damage % 10;
                        damage = Game.max(damage / 10, 1);
                        if (Game.random(10) < remainder) {
                            damage++;
                        }
                        if (blocked) {
                            damage++;
                        } else {
                            damage += Game.random(2);
                        }
                        // Soften the amount above each doubling step
                        int step = Game.max(getStaff().rating, 1) * 10;
                        // With rating 2 the step is 20. Damage 100 becomes (100 - 20) / 2 + 20 =
                        // 60, then (60 - 40) / 2 + 40 = 50. 50 is below the third step of 80, so
                        // the result is 50.
                        if (step < damage) {
                            damage = (damage - step) / 2 + step;
                        }
                        int step2 = step * 2;
                        if (step2 < damage) {
                            damage = (damage - step2) / 2 + step2;
                        }
                        int step3 = step2 * 2;
                        if (step3 < damage) {
                            damage = (damage - step3) / 2 + step3;
                        }
                        accumulateGold(damage);
                    }
                } else if (item.targetType == 0) {
                    boolean critical = blocked;
                    Staff owner = getStaff();
                    // Turns count how many tenths of the threshold the damage exceeds: threshold
                    // 100 with damage 180 gives 80 / 10 = 8. The divisor is at least 1, so a small
                    // threshold cannot divide by zero.
                    int threshold = expThresholds[Game.min(owner.rating, expThresholds.length - 1)];
                    int turns;
                    if (damage < threshold) {
                        turns = 0;
                    } else {
                        turns = (damage - threshold) / Game.max(threshold * 10 / 100, 1);
                    }
                    // Both reductions compress large counts. 45 turns become 15 / 2 + 15 = 30. The
                    // loop then turns 30 into 20 + 10 / 2 = 25 with the limit raised to 25, and
                    // stops there.
                    if (turns > 15) {
                        turns -= 15;
                        turns = turns / 2 + 15;
                    }
                    int limit = 20;
                    while (turns > limit) {
                        turns = limit + (turns - limit) / 2;
                        limit += 5;
                    }
                    if (turns < 0) {
                        turns = 0;
                    }
                    if (critical) {
                        // A block multiplies turns by 1.5 and adds 1 to 3, so 8 turns become 12 +
                        // 1..3.
                        turns = turns * 150 / 100 + (Game.random(3) + 1);
                    }
                    if (turns > 0) {
                        Staff current = getStaff();
                        poisonTurns = turns;
                        burnTurns = 1;
                        // The previous charge and the maintenance are saved before the charge
                        // moves. The charge is floored at 0 and drops back to 0 once it reaches
                        // the maintenance value.
                        prevCounterValue = current.fatigue;
                        hasteTurns = current.getMaintenance();
                        current.fatigue = Game.max(turns + current.fatigue, 0);
                        if (current.fatigue >= current.getMaintenance()) {
                            current.fatigue = 0;
                        }
                    }
                    aura = 0;
                    int rate;
                    int floor;
                    if (item.getKind() >= 2) {
                        rate = 60;
                        floor = 40;
                    } else {
                        rate = 30;
                        floor = 20;
                    }
                    // The energy loss shrinks with each cast because the rate is divided by
                    // castCount + 1, and it is capped at a share of max HP. With rate 60, no casts
                    // yet, energy 1000 and max HP 500, that is min(600, 200) = 200. Later casts
                    // use 30, 20, 15 and so on.
                    int loss = Game.min(rate / (castCount + 1) * energy / 100, floor * computeMaxHp() / 100);
                    energy = Game.max(energy - loss, 0);
                    castCount++;
                }
            }
        }
        return damage;
    }

    /**
     * Queues an effect cell for the given dish, with stage and depth set to -1 as "not yet set"
     * markers; resolveHit later fills the stage of the last such cell.
     */
    private Cell addEffect(Dish dish) {
        Cell cell = new Cell(this);
        cell.sprite = dish;
        cell.stage = -1;
        cell.depth = -1;
        cell.row = dish.grade;
        actionQueue.add(cell);
        return cell;
    }

    /**
     * Gathers every reachable unit of each allowed item kind as a candidate square. Candidates are
     * sorted by path cost, trimmed to those near the cheapest, weighted by health and crowding,
     * and one is drawn by weighted random. Returns null when there are no candidates.
     */
    private Square pickTarget(boolean forElement) {
        int[] origin = game.map.toGridPoint(posX, posY);
        Cell2[][] search = game.map.search(origin[0], origin[1]);
        Staff staff = getStaff();
        int pointer = 0;

        for (int kindIndex = 0; kindIndex < excludedKinds.length; ++kindIndex) {
            if (!excludedKinds[kindIndex]) {
                ShopItem item = game.shopItems[kindIndex];
                // A kind qualifies only if it has units on the map and the energy pool is strictly
                // above its stat 2. When staff capacity is nonzero, kinds 66, 69, 71 and 64 are
                // also left out.
                if (game.map.byType[item.kind].size != 0 && energyPool > item.getFirstStat(2)
                        && (staff.capacity == 0 || item.kind != 66 && item.kind != 69 && item.kind != 71 && item.kind != 64)) {
                    Unit[] units = Game.toArray(game.map.byType[item.kind]);

                    for (int unitIndex = 0; unitIndex < units.length; ++unitIndex) {
                        Unit unit = units[unitIndex];
                        // If the search holds no square for the unit, its own tile is used; only
                        // tiles with a search cell become candidates.
                        Square square = game.targetSquare(search, unit.tile.col, unit.tile.row);
                        if (square == null) {
                            square = unit.tile;
                        }
                        Cell2 cell = game.cellAt(search, square.col, square.row, 0);
                        if (cell != null) {
                            if (slots.length <= pointer) {
                                int[] dims = {slots.length + 10, 5};
                                // Growing copies the existing row references and adds ten fresh
                                // rows, so rows written earlier in this call survive.
                                int[][] grown = (int[][]) Array.newInstance(int.class, dims);
                                System.arraycopy(slots, 0, grown, 0, slots.length);
                                slots = grown;
                            }
                            int cost = cell.distance / 10;
                            // How far the tile's occupancy exceeds the item's block count, floored
                            // at 0; it is stored as the crowd value read by the weighting step.
                            int useDistance = Game.max(game.countNearby(square.col, square.row, 1) - item.blockCount, 0);

                            slots[pointer][0] = square.col;
                            slots[pointer][1] = square.row;
                            slots[pointer][2] = cost;
                            slots[pointer][3] = useDistance;
                            ++pointer;
                        }
                    }
                }
            }
        }

        if (pointer != 0) {
            int[][] ranked = slots;
            // Bubble sort over only the rows filled in this call, ascending by path cost, so
            // ranked[0] is the cheapest.
            for (int i = 0; i < pointer - 1; ++i) {
                for (int j = pointer - 1; j > i; --j) {
                    if (ranked[j - 1][2] > ranked[j][2]) {
                        Game.swapRows(ranked, j - 1, j);
                    }
                }
            }

            for (int k = 0; k < pointer; ++k) {
                // Dividing by 3 coarsens the costs so that paths of nearly equal length compare as
                // equal or adjacent.
                ranked[k][2] /= 3;
            }

            // Keep only the candidates whose cost is close to the cheapest one
            int best = ranked[0][2];
            for (int k = 1; k < pointer; ++k) {
                int diff = ranked[k][2] - best;
                // The list is cut at the first row more than 2 above the best, or exactly 2 above
                // from the fourth row on. Coarse costs 4, 4, 5, 6, 7 keep three rows: the row with
                // 6 is 2 above the best, but it sits at index 3, so the list stops there.
                if (diff != 0 && diff != 1 && (diff != 2 || k >= 3)) {
                    pointer = k;
                    break;
                }
            }

            for (int k = 0; k < pointer; ++k) {
                Square tile = game.map.tiles[ranked[k][1]][ranked[k][0]];
                int crowd = ranked[k][3];
                Unit regionUnit = tile.getRegion();
                // A stat 0 value of 4 scales the health bonus by 1.2. Crowd 1 cuts the weight to
                // 80 percent and crowd 2 or more to 30 percent. Kind 64, and kind 28 when
                // forElement is set, double it. The floor of 1 keeps the total positive for the
                // random draw.
                int weight = regionUnit.getBonusFor(staff) * (regionUnit.getTotalValue(0) * 5 + 100) / 100;
                if (crowd == 1) {
                    weight = weight * 80 / 100;
                } else if (crowd >= 2) {
                    weight = weight * 30 / 100;
                }
                if (regionUnit.type.kind == 64) {
                    weight *= 2;
                }
                if (forElement && regionUnit.type.kind == 28) {
                    weight *= 2;
                }
                ranked[k][4] = Game.max(weight, 1);
            }

            int total = 0;
            for (int k = 0; k < pointer; ++k) {
                total += ranked[k][4];
            }

            // Weighted random pick among the remaining candidates
            int roll = Game.random(total);
            // Cumulative sums map the roll to a row: weights 3 and 1 give a total of 4, so rolls 0
            // to 2 pick the first row and 3 picks the second.
            int sum = 0;
            int picked = -1;
            for (int k = 0; k < pointer; ++k) {
                sum += ranked[k][4];
                if (roll < sum) {
                    picked = k;
                    break;
                }
            }
            return picked == -1 ? null : game.map.tiles[ranked[picked][1]][ranked[picked][0]];
        }
        return null;
    }

    /**
     * Resets the unit and binds it to staff entry staffIndex. initState must come first because it
     * assigns the static game that every later line reads.
     */
    private void startBattle(int unitKind, int staffIndex) {
        this.initState();

        // Reserve the current id and advance the counter to an id no unit uses
        actionId = game.status.values[13];
        while (true) {
            // Taking the value modulo Integer.MAX_VALUE wraps the counter to 0 instead of
            // overflowing to a negative number: MAX_VALUE - 1 plus 1 becomes 0. The counter keeps
            // advancing until no battle unit holds the new value.
            game.status.values[13] = (game.status.values[13] + 1) % Integer.MAX_VALUE;
            boolean unique = true;

            for (int index = 0; index < game.units.size && unique; index++) {
                if (((BattleUnit) game.units.items[index]).actionId == game.status.values[13]) {
                    unique = false;
                }
            }

            if (unique) {
                break;
            }
        }
        Staff staff = game.staffList[staffIndex];
        level = staffIndex;
        this.kind = unitKind;
        this.facing = 2;
        this.commands = new Animation();
        this.orderedDish = null;
        // hp and attackPower start at -1, a marker distinct from any real value.
        hp = -1;
        gainTotal = 0;
        this.energyPool = staff.energy;
        attackPower = -1;
        this.stance = 0;
        this.hpValue = game.staffList[level].stats[0];
        this.releaseTile();
        setPhase(0);
        this.initSmoothing();
    }

    private void queueSpecialMove(int phaseA, int phaseB, int endTick) {
        // Opcode 23 carries the endTick, phaseA and phaseB.
        enqueue(new int[]{23, 0, endTick, phaseA, phaseB});
    }

    private void queueMove(int[] pos) {
        // Opcode 1 moves to pos with a trailing -1; queueWalk below uses opcode 2 with a trailing
        // 0.
        enqueue(new int[]{1, pos[0], pos[1], 0, -1});
    }

    /**
     * Walks one tile at a time from (x, y) toward the grid's row and column range. The walk
     * returns the region of the first tile with id 18, and returns null when it meets a type-2
     * tile or leaves the bounds or the far edge in the direction of travel. A point left of minCol
     * inside the row range moves right, and a point above minRow moves down.
     */
    private static Unit findTarget(int x, int y) {
        int stepX = 1;
        int stepY = 0;
        MapGrid grid = game.map;
        if (grid.minRow <= y && y <= grid.maxRow) {
            if (x >= grid.minCol) {
                if (grid.maxCol < x) {
                    stepX = -1;
                } else {
                    stepX = 0;
                }
            }
        } else if (y < grid.minRow) {
            stepX = 0;
            stepY = 1;
        } else if (grid.maxRow < y) {
            stepX = 0;
            stepY = -1;
        } else {
            stepX = 0;
        }

        while (true) {
            x += stepX;
            y += stepY;
            if (!grid.inBounds(x, y) || stepX < 0 && x < grid.minCol || stepX > 0 && x > grid.maxCol
                    || stepY < 0 && y < grid.minRow || stepY > 0 && y > grid.maxRow) {
                return null;
            }
            Square square = grid.tiles[y][x];
            if (square.getTileType() == 2) {
                break;
            }
            if (square.getTileId() == 18) {
                return square.getRegion();
            }
        }
        return null;
    }

    private void queueCast(int unused, int col, int row) {
        moveToward(0, col, row, 0, -1);
    }

    private void queueWalk(int[] pos) {
        enqueue(new int[]{2, pos[0], pos[1], 0, 0});
    }

    /**
     * Resets blocked, then rolls a block from a per-stat table capped at stat 6. Each penalty
     * level removes 10 percent of the chance: stat 3 with penalty 2 gives 20 - 4 = 16. From
     * penalty 10 on, the chance is floored at 0.
     */
    private boolean rollBlock(Unit target) {
        Staff staff = getStaff();
        ShopItem item = target.type;
        blocked = false;
        int stat = target.getStatFor(staff);
        int[] chances = new int[]{0, 5, 14, 20, 24, 28, 32};
        int chance = chances[Game.min(stat, chances.length - 1)];
        if (chance > 0) {
            chance = Game.max(chance - Game.penaltyLevel() * 10 * chance / 100, 0);
        }

        if (Game.random(100) < chance) {
            showBalloon(balloonForKind(item), 20);
            blocked = true;
        }

        return blocked;
    }

    private void queueEffect(int id, int frames) {
        enqueue(new int[]{9, id, frames, 0});
    }

    private void setBalloonAfter(int balloon, int duration, int delay) {
        // A delayed balloon is a setBalloon call followed by a cooldown of delay ticks.
        setBalloon(balloon, duration, false);
        cooldownTick = delay;
    }

    private void enqueue(int[] command) {
        if (insertCursor == -1) {
            commands.add(command);
        } else {
            commands.insert(command, insertCursor);
            ++insertCursor;
        }
    }

    /**
     * Estimates whether a section's schedule leaves a slack of at least 5. The walk starts at
     * placement start and goes around the section: the start placement adds its frame count minus
     * limit + 5, and later placements add their frame count until one with a matching planner
     * route adds route cost + 5 and ends the walk. Each order counted against the bound costs 5.
     */
    private static boolean canReachSafely(int sectionIndex, int start, int limit) {
        int margin = limit + 5;
        if (routeTable.length < game.planner.routes.size) {
            routeTable = new int[game.planner.routes.size][];
        }
        int routeCount = game.planner.routes.size;
        int[][] routes = routeTable;
        for (int n = 0; n < routeCount; n++) {
            // Each planner route is an int array of from, to and cost; they are copied into the
            // shared scratch table before lookup.
            routes[n] = (int[]) game.planner.routes.items[n];
        }

        Placement[] placements = game.map.sections[sectionIndex];
        int penalty = 0;
        int total = 0;
        for (int step = 0; step <= placements.length; step++) {
            int index = (start + step) % placements.length;
            Placement placement = placements[index];
            if (step == 0) {
                total += placement.frameCount() - margin;
                for (int n = 0; n < placement.cursor.size; n++) {
                    if (limit < ((Order) placement.cursor.items[n]).count) {
                        penalty += 5;
                    }
                }
            } else {
                if (step != placements.length) {
                    int[] route = null;
                    for (int n = 0; n < routeCount; n++) {
                        if (routes[n][0] == sectionIndex && routes[n][1] == index) {
                            route = routes[n];
                            break;
                        }
                    }
                    // Without a route the whole placement is counted, every one of its orders
                    // costs 5, and the walk moves on.
                    if (route == null) {
                        total += placement.frameCount();
                        penalty = placement.cursor.size * 5 + penalty;
                        continue;
                    }
                    total += route[2] + 5;
                    for (int n = 0; n < placement.cursor.size; n++) {
                        penalty = ((Order) placement.cursor.items[n]).count <= route[2] ? penalty + 5 : penalty;
                    }
                    break;
                }
                // Reached only when the walk wraps back to start without finding a route; it adds
                // the margin back and penalises orders at or under the limit.
                total += margin;
                for (int n = 0; n < placement.cursor.size; n++) {
                    if (((Order) placement.cursor.items[n]).count <= limit) {
                        penalty += 5;
                    }
                }
            }
        }
        return total - penalty >= 5;
    }

    private static int[] newPoint(int x, int y) {
        // Row storage comes from allocPathRow; only the first two slots are filled here.
        int[] point = allocPathRow();
        point[0] = x;
        point[1] = y;
        return point;
    }

    private void queuePhase(int phase) {
        // Opcode 5 with the phase and a trailing 1; queueTurn uses opcode 4 with a trailing 0.
        enqueue(new int[]{5, phase, 1});
    }

    /**
     * Records the hit and shows the amount above the unit. The popup is raised 10 px during an
     * attack state or with lastAction set, else 3 px while a buff or burn is active.
     */
    private void showDamage(int amount, int source) {
        game.recordHit(amount, source);
        int y = baseY - 6;
        if (hitCount != -1 && cooldownTick <= 0 || lastAction != -1) {
            y -= 10;
        } else if (buffTicks > 0 || burnTurns > 0) {
            y -= 3;
        }
        int[] grid = game.map.pixelToGrid((int) posX, (int) posY);
        game.showValuePopup(grid[0], grid[1], labelX, y, amount);
    }

    private void queueTurn(int direction) {
        enqueue(new int[]{4, direction, 0});
    }

    private void queueCharge(int speed) {
        // Opcode 40 with speed in the third slot; queueLineUp uses opcode 28 with a single value.
        enqueue(new int[]{40, 0, speed});
    }

    private void queueLineUp(int line) {
        enqueue(new int[]{28, line});
    }

    /**
     * Saves the prior stress and train cost, then adds gain to stress, floored at 0 and reset to 0
     * on reaching the train cost. With cost 100, stress 90 and gain 15 the total is 105, which
     * resets to 0.
     */
    private void startCooldown(int gain) {
        Staff staff = getStaff();
        lastGain = gain;
        buffTicks = 1;
        morale = staff.stress;
        fatigue = staff.getTrainCost();
        staff.stress += gain;
        staff.stress = Game.max(staff.stress, 0);
        if (staff.stress >= staff.getTrainCost()) {
            staff.stress = 0;
        }
    }

    /**
     * Zero or negative amounts do nothing. The total in stat 45 is clamped to 0..999, the popup is
     * raised 20 px in an attack state, and hint 2 is shown the first time gold is gained.
     */
    private void accumulateGold(int amount) {
        if (amount > 0) {
            game.status.values[45] = Game.clamp(game.status.values[45] + amount, 0, 999);
            int y = baseY - 6;
            int labelY = hitCount != -1 && cooldownTick <= 0 || lastAction != -1 ? y - 20 : y;
            int[] grid = game.map.pixelToGrid((int) posX, (int) posY);
            game.showGoldPopup(grid[0], grid[1], labelX, labelY, amount);
            if (!game.isHintShown(2)) {
                game.showHint(2);
            }
        }
    }

    /**
     * The -1 values act as "none" markers: an insertCursor of -1 makes enqueue append, and hitCount
     * and lastAction at -1 allow idle reactions in tickEffect.
     */
    private void initState() {
        game = Game.getInstance();
        screen = Screen.getInstance();
        forcedFrame = -1;
        hitCount = -1;
        lastAction = -1;
        insertCursor = -1;
        queueOrder = -1;
        spriteOverride = -1;
        actionHistory = new Animation();
        dishToMake = null;
        actionQueue = new Animation();
        gainTotal = 0;
        prevCounterValue = 0;
        attackPhase = 0;
        rageLevel = 0;
        excludedKinds = new boolean[game.shopItems.length];
        // Shown on the floor until opcode 47 takes the unit off it.
        active = true;
    }

    /**
     * Allocates the 4 by 2 position history and resets both indexes before smoothPosition runs, so the
     * history exists when it is called.
     */
    private void initSmoothing() {
        int[] dims = new int[]{4, 2};
        recentPositions = (float[][]) Array.newInstance(float.class, dims);
        historyIndex = 0;
        this.sampleCount = 0;
        smoothPosition();
    }

    /*
     * Drives one unit frame by frame from a queue of int[] commands, each headed by an opcode.
     * updateScript runs commands from the head of the queue until one needs more frames, then stops
     * for the frame. Commands that finish at once are removed, so several can run in one frame.
     * Commands that take time keep their counters in their own array slots, which are changed in
     * place, so the next frame resumes where the last one stopped. Units work together through
     * game.unitLists[1], game.registrations, region slots and lanes, and they change each other's
     * public fields, such as queueOrder, slot and actionHistory.
     */

    /**
     * Most fields are public because other units and game code read and change them directly;
     * updateScript, for example, lowers other units' queueOrder when a place in a line frees up.
     */

    /**
     * Runs the queued script commands of this unit.
     * Returns false when the unit should stop processing for this frame.
     */
    private boolean updateScript() {
        // Tiles are indexed [y][x] throughout this method.
        Square[][] tiles = game.map.tiles;
        // Each pass handles the head command. A plain break leaves the switch and goes round
        // again, so finished commands are removed and the next one runs in the same frame. "break
        // loop" ends the frame with the head still queued. Returning false tells the caller to
        // stop processing this unit for the frame.
        loop: while (commands.size > 0) {
            insertCursor = 1;
            try {
                // The returned array is the same object as the queue entry, so writes such as
                // command[2]-- keep the progress for the next frame.
                int[] command = getCommand();
                int op = command[0];
                switch (op) {
                    case 0:
                        // Opcode 0 moves toward (command[1], command[2]) using command[3], and
                        // stays at the head until steerTowards reports arrival.
                        if (steerTowards(command[1], command[2], command[3])) {
                            commands.removeAt(0);
                            break;
                        }
                        break loop;
                    case 1:
                        {
                            // command[4] chooses the axis: 1 forces horizontal, any other value
                            // except -1 means vertical, and -1 takes it from the facing, where
                            // directions 1 and 3 count as horizontal; facing 3 with -1 therefore
                            // walks horizontally.
                            boolean horizontal = command[4] == 1;
                            if (command[4] == -1) {
                                horizontal = facing == 3 || facing == 1;
                            }
                            moveAlongPath((int) posX, (int) posY, command[1], command[2], command[3], horizontal);
                            commands.removeAt(0);
                            break;
                        }
                    case 2:
                        {
                            // Opcode 2 plans a route to the given spot; the array route returns is
                            // not used here, unlike in case 12.
                            findPathNear(command[1], command[2], command[3], false, command[4]);
                            commands.removeAt(0);
                            break;
                        }
                    case 4:
                        // Turn command: command[1] is the wanted direction and command[2] a delay
                        // in frames. Facing 0 and asked for 2, the first frame turns to side
                        // direction 1 and sets the delay to 1, the second frame uses up the delay,
                        // and the third frame sees a difference of 1 and faces 2.
                        if (command[2] > 0) {
                            command[2]--;
                            break loop;
                        }
                        // Directions run from 0 to 3, and opposite ones differ by exactly 2, so
                        // only a full reversal passes through a side direction.
                        if (Math.abs(facing - command[1]) == 2) {
                            // turning around goes through a side direction first
                            if (facing != 0 && facing != 2) {
                                facing = 2;
                            } else {
                                facing = 1;
                            }
                            command[2] = 1;
                            break loop;
                        }
                        facing = command[1];
                        commands.removeAt(0);
                        break;
                    case 5:
                        // command[2] == 1 applies the motion now; any other value only records it
                        // in queuedMotion.
                        if (command[2] == 1) {
                            setPhase(command[1]);
                        } else {
                            queuedMotion = command[1];
                        }
                        if (commands.size > 0) {
                            commands.removeAt(0);
                        }
                        break;
                    case 6:
                        // Opcode 6 is never removed here, so the unit stops at this point on every
                        // frame until something else changes its queue.
                        return false;
                    case 7:
                        // Waits command[1] frames: a value of 3 is removed on the third frame, and
                        // any value of 1 or less is removed on the first. command[2] == 1 also
                        // holds the animation at frame 0 while waiting.
                        if (command[2] == 1) {
                            frame = 0;
                        }
                        command[1]--;
                        if (command[1] <= 0) {
                            commands.removeAt(0);
                            break;
                        }
                        break loop;
                    case 8:
                        // Plays animation command[1] by hand: command[2] holds the last frame, is
                        // increased and copied into frame each pass, and command[3] counts the
                        // remaining passes. Returning false while it runs keeps the rest of this
                        // unit's work from running in those frames.
                        animationType = command[1];
                        command[2] = frame = command[2] + 1;
                        command[3]--;
                        if (command[3] <= 0) {
                            commands.removeAt(0);
                            break;
                        }
                        return false;
                    case 9:
                        showEffect(command[1], command[2], command[3]);
                        commands.removeAt(0);
                        break;
                    case 10:
                        // Opcodes 10 and 11 do nothing but leave the queue.
                        commands.removeAt(0);
                        break;
                    case 11:
                        commands.removeAt(0);
                        break;
                    case 12:
                        {
                            // Queue at the target tile. The tile must still have budget,
                            // or the unit abandons. The first pass works out queueOrder and may
                            // send the unit to another free tile or walk it to its spot. Later
                            // passes walk on, face the front and, after a random wait, either take
                            // a seat or move up in the line.
                            Square tile = tiles[tileY][tileX];
                            if (tile != null && tile.getTileId() == budget) {
                                // For tile type 65, or tiles with attribute 512, a game time below
                                // 11 or at 71 and above abandons at once, and at 70 there is a
                                // 1-in-50 chance each frame.
                                if (tile.getTileId() == 65 || tile.hasTileFlag(512)) {
                                    int time = game.currentTime();
                                    if (time < 11 || 71 <= time) {
                                        endAction();
                                        return true;
                                    }
                                    if (70 <= time && Game.random(50) == 0) {
                                        endAction();
                                        return true;
                                    }
                                }
                                boolean alreadyThere;
                                if (queueOrder == -1) {
                                    // The unit's place is one more than the count of matching
                                    // units queued ahead, so with two ahead it becomes 3.
                                    queueOrder = countQueuedAhead(tileX, tileY, kind, actionType) + 1;
                                    if (tile.getTileId() == 65) {
                                        tile.refreshNeighbors();
                                        Unit region = tiles[tileY][tileX].getRegion();
                                        boolean occupied = false;
                                        // Another unit blocks this spot when it has a group, is
                                        // seated, and targets either the same region or the same
                                        // tile.
                                        for (int index = 0; index < game.unitLists[1].size; index++) {
                                            BattleUnit other = (BattleUnit) game.unitLists[1].items[index];
                                            if (other != this && other.actionType != -1) {
                                                Unit otherRegion = tiles[other.tileY][other.tileX].getRegion();
                                                if ((region != null && region == otherRegion
                                                        || other.tileX == tileX && other.tileY == tileY)
                                                        && other.slot != -1) {
                                                    occupied = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (occupied) {
                                            // look for the nearest other free tile of the same kind
                                            int[] start = game.map.pixelToGrid((int) posX, (int) posY);
                                            Cell2[][] paths = null;
                                            Square nearest = null;
                                            int nearestCost = Integer.MAX_VALUE;
                                            // Only entrances of type-65 regions where countAround
                                            // reports no units of this group count as candidates.
                                            for (int index = 0; index < game.map.byType[65].size; index++) {
                                                Square entrance = ((Unit) game.map.byType[65].items[index]).tile;
                                                if (game.countAround(entrance.col, entrance.row, 1, actionType) <= 0) {
                                                    // The path search from the unit's tile runs only
                                                    // when the first candidate is found and is reused
                                                    // for every later one.
                                                    if (paths == null) {
                                                        paths = game.map.expandSearch(start[0], start[1], 8, null);
                                                    }
                                                    Square reachable = game.targetSquare(paths, entrance.col, entrance.row);
                                                    if (reachable != null && reachable != tile) {
                                                        Cell2 node = game.cellAt(paths, reachable.col, reachable.row, 0);
                                                        if (node != null) {
                                                            // The path cost is divided by 10 with integer
                                                            // division, so 57 and 52 both become 5; a strict
                                                            // less-than keeps the first candidate when costs
                                                            // tie.
                                                            int cost = node.distance / 10;
                                                            if (cost < nearestCost) {
                                                                nearestCost = cost;
                                                                nearest = reachable;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            // The unit switches to the nearer free tile and
                                            // returns with this command still at the head;
                                            // queueOrder has been set, so the first-pass block is
                                            // skipped from then on.
                                            if (nearest != null) {
                                                stopMoving();
                                                clearCommands();
                                                attacker = nearest.getRegion();
                                                moveToward(0, nearest.col, nearest.row, 0, -1);
                                                return true;
                                            }
                                        }
                                    }
                                    // spot holds the pixel x, y and a facing for this place in the
                                    // line, where -1 means no fixed facing.
                                    int[] spot = game.getQueuePosition(tileX, tileY, approachSide, queueOrder, this, actionType);
                                    int dx = spot[0] - (int) posX;
                                    int dy = spot[1] - (int) posY;
                                    // A unit behind the front always walks; the front unit walks
                                    // only when it is more than 10 pixels away. With dx = 6 and dy
                                    // = 8 the squared distance is exactly 100, so it counts as
                                    // already there.
                                    if (queueOrder != 0 || queueOrder == 0 && 100 < dx * dx + dy * dy) {
                                        int[] route = findPathNear(spot[0], spot[1], 0, false, 0);
                                        // A waypoint is pushed only when the planned route ends
                                        // somewhere other than the queue spot.
                                        if (route[0] != spot[0] || route[1] != spot[1]) {
                                            queueHeal(spot);
                                        }
                                        // The same array, with queueOrder now set, moves from the
                                        // head to the tail, so it runs again after the commands
                                        // queued ahead of it.
                                        commands.add(command);
                                        commands.removeAt(0);
                                        break;
                                    }
                                    alreadyThere = true;
                                } else {
                                    alreadyThere = false;
                                }
                                // On later passes alreadyThere is false, so the unit keeps walking
                                // to its spot and ends the frame until steerTowards reports
                                // arrival.
                                int[] spot = game.getQueuePosition(tileX, tileY, approachSide, queueOrder, this, actionType);
                                boolean reached = false;
                                if (!alreadyThere) {
                                    reached = steerTowards(spot[0], spot[1], 0.0F);
                                }
                                if (!reached && !alreadyThere) {
                                    break loop;
                                }
                                // By default the unit faces against the line direction, so
                                // approachSide 1 gives 3; a spot facing other than -1 replaces
                                // this.
                                facing = (approachSide + 2) % 4;
                                if (spot[2] != -1) {
                                    facing = spot[2];
                                }
                                frame = 0;
                                // command[2] is a wait counter. Once it runs out it is reset to a
                                // random 5 to 24 frames, and only then does the code below try for
                                // a seat or a place ahead.
                                if (2 < command.length) {
                                    command[2]--;
                                    if (command[2] > 0) {
                                        break loop;
                                    }
                                    command[2] = Game.random(20) + 5;
                                } else {
                                    // extend the command with a wait counter
                                    int[] extended = new int[command.length + 1];
                                    System.arraycopy(command, 0, extended, 0, command.length);
                                    commands.items[0] = extended;
                                    command = extended;
                                }
                                // At the front of the line the unit tries for a seat; behind the
                                // front it tries to move up instead.
                                if (queueOrder <= 0) {
                                    Unit region = tiles[tileY][tileX].getRegion();
                                    // At a type-13 tile the single place is free only when no
                                    // unseated... rather, only when no other seated unit of the
                                    // same group targets this region or tile; if it is taken the
                                    // unit waits at the front.
                                    if (tile.getTileId() == 13) {
                                        boolean free = true;
                                        for (int index = 0; index < game.unitLists[1].size; index++) {
                                            BattleUnit other = (BattleUnit) game.unitLists[1].items[index];
                                            if (other != this && other.actionType == actionType && tiles[other.tileY][other.tileX] != null) {
                                                Unit otherRegion = tiles[other.tileY][other.tileX].getRegion();
                                                if ((region != null && region == otherRegion
                                                        || other.tileX == tileX && other.tileY == tileY)
                                                        && other.slot != -1) {
                                                    free = false;
                                                    break;
                                                }
                                            }
                                        }
                                        if (free) {
                                            takeSeat();
                                            if (commands.size > 0) {
                                                commands.removeAt(0);
                                            }
                                            // continue starts the next command in this same frame,
                                            // right after the unit is seated.
                                            continue loop;
                                        }
                                        break loop;
                                    }
                                    // With no region there is no seat list, so one free seat is
                                    // assumed.
                                    int freeSeats = 1;
                                    if (region != null) {
                                        int[][] seats = region.getTileRows(0);
                                        if (seatFlags.length < seats.length) {
                                            seatFlags = new boolean[seats.length];
                                        }
                                        boolean[] taken = seatFlags;
                                        Game.fill(taken, false);
                                        for (int index = 0; index < game.unitLists[1].size; index++) {
                                            BattleUnit other = (BattleUnit) game.unitLists[1].items[index];
                                            if (other != this && other.actionType != -1 && tiles[other.tileY][other.tileX] != null) {
                                                Unit otherRegion = tiles[other.tileY][other.tileX].getRegion();
                                                if ((region != null && region == otherRegion
                                                        || other.tileX == tileX && other.tileY == tileY)
                                                        && other.slot != -1) {
                                                    // Marks the seat another unit holds; its slot
                                                    // has to be below this region's seat count.
                                                    taken[other.slot] = true;
                                                }
                                            }
                                        }
                                        freeSeats = 0;
                                        for (int seat = 0; seat < seats.length; seat++) {
                                            if (!taken[seat]) {
                                                freeSeats++;
                                            }
                                        }
                                    }
                                    // Sitting needs at least one unmarked seat; otherwise the unit
                                    // keeps its place at the front and tries again after the next
                                    // wait.
                                    if (freeSeats > 0) {
                                        takeSeat();
                                        if (commands.size > 0) {
                                            commands.removeAt(0);
                                        }
                                        break;
                                    }
                                    break loop;
                                }
                                // move up in the queue when the place ahead is empty
                                Unit region = tiles[tileY][tileX].getRegion();
                                // For whole numbers, the check below is the same as
                                // other.queueOrder == queueOrder - 1: with queueOrder 3, only an
                                // unseated unit at place 2 blocks the step forward.
                                int newOrder = queueOrder - 1;
                                for (int index = 0; index < game.unitLists[1].size; index++) {
                                    BattleUnit other = (BattleUnit) game.unitLists[1].items[index];
                                    // In kind-13 regions only units of the same group share a
                                    // line; elsewhere every grouped unit counts.
                                    if (other != this && other.actionType != -1 && other.slot == -1
                                            && (region.type.kind != 13 || actionType == other.actionType)) {
                                        Unit otherRegion = tiles[other.tileY][other.tileX].getRegion();
                                        if ((region != null && region == otherRegion
                                                || other.tileX == tileX && other.tileY == tileY)
                                                && other.queueOrder <= queueOrder - 1 && queueOrder - 1 < other.queueOrder + 1) {
                                            newOrder = -1;
                                            break;
                                        }
                                    }
                                }
                                if (newOrder != -1) {
                                    // Moving up closes the gap behind as well: if this unit goes
                                    // from 3 to 2, a unit at 4 goes to 3, so places stay in a row
                                    // with no holes.
                                    for (int index = 0; index < game.unitLists[1].size; index++) {
                                        BattleUnit other = (BattleUnit) game.unitLists[1].items[index];
                                        if (other != this && other.actionType != -1 && other.slot == -1
                                                && (region.type.kind != 13 || actionType == other.actionType)) {
                                            Unit otherRegion = tiles[other.tileY][other.tileX].getRegion();
                                            if ((region != null && region == otherRegion
                                                    || other.tileX == tileX && other.tileY == tileY)
                                                    && other.queueOrder > queueOrder) {
                                                other.queueOrder--;
                                            }
                                        }
                                    }
                                    queueOrder = newOrder;
                                    break loop;
                                }
                                // When the place ahead is blocked, command[1] works as patience,
                                // counted once per finished wait; -1 never runs out, and 3
                                // abandons on the third blocked wait.
                                if (command[1] != -1 && --command[1] <= 0) {
                                    endAction();
                                }
                                break loop;
                            }
                            // The target tile is gone or has changed type, so the unit gives up on
                            // the line.
                            endAction();
                            return true;
                        }
                    case 13:
                        // depart() runs and the head is not removed here.
                        moveToNearest();
                        break;
                    case 14:
                        {
                            // Sets the character's state and reports it to the script side as
                            // "SCR_CHARA_STATE:" followed by the data id, a comma and the new
                            // state.
                            Staff data = getStaff();
                            data.setStatus(command[1]);
                            game.notifyScript("SCR_CHARA_STATE:" + data.slot + "," + command[1]);
                            commands.removeAt(0);
                            break;
                        }
                    case 15:
                        {
                            // The message text passes state name 0 and the character id, separated
                            // by a tab.
                            game.showNotice(command[1], game.status.texts[0] + "\t" + getStaff().slot, null);
                            commands.removeAt(0);
                            break;
                        }
                    case 16:
                        // Opcodes 16 to 18 replace the flag word, set one bit of it, or clear one
                        // bit of it.
                        flags = command[1];
                        commands.removeAt(0);
                        break;
                    case 17:
                        flags = BitUtil.set(flags, command[1]);
                        commands.removeAt(0);
                        break;
                    case 18:
                        flags = BitUtil.clear(flags, command[1]);
                        commands.removeAt(0);
                        break;
                    case 19:
                        stopMoving();
                        commands.removeAt(0);
                        break;
                    case 20:
                        stopMoving();
                        setPhase(0);
                        commands.removeAt(0);
                        break;
                    case 21:
                        {
                            // The unit id is written to state value 9 before the script runs, so
                            // the script can tell which unit started it; the script is the command
                            // without its opcode.
                            game.status.values[9] = unitId;
                            int[] script = new int[command.length - 1];
                            System.arraycopy(command, 1, script, 0, script.length);
                            game.applyEffects(script, false, null, null);
                            commands.removeAt(0);
                            break;
                        }
                    case 22:
                        // depart() may change the queue, so the head is removed only if it is
                        // still an opcode-22 command.
                        if (!canStay()) {
                            moveToNearest();
                        }
                        if (commands.size > 0 && ((int[]) commands.items[0])[0] == op) {
                            commands.removeAt(0);
                        }
                        break;
                    case 23:
                        if (tickEffect(command)) {
                            // On arrival, a region of grade 0 shows effect 36 one time in five.
                            if (attacker != null && attacker.type.rarity == 0 && Game.random(5) == 0) {
                                showEffect(36, 20, 20);
                            }
                            commands.removeAt(0);
                            break;
                        }
                        break loop;
                    case 24:
                        setFacing(command[1]);
                        commands.removeAt(0);
                        break;
                    case 25:
                        // Waiting for an order. command[1] counts frames, command[2] records that
                        // the reservation entry [this, null, null] was added, and command[3]
                        // tracks the item: -1 searching, 0 holding an item that is still on a
                        // lane, 1 and above eating. With no captor, the command is dropped
                        // on its first frame.
                        if (command[2] == 0) {
                            if (this.captor == null) {
                                commands.removeAt(0);
                                break;
                            }
                            Object[] reservation = new Object[3];
                            reservation[0] = this;
                            game.registrations.add(reservation);
                            command[2] = 1;
                        }
                        command[1]++;
                        // Checks happen only while a product is ordered, on frames that are at
                        // least 300 and a multiple of 200, so the first is at 400. At 1200 or
                        // later any reservation is dropped, which makes the customer give up at
                        // that check.
                        if (orderedDish != null && command[1] >= 300 && command[1] % 200 == 0) {
                            Object[] reservation = null;
                            for (int index = 0; index < game.registrations.size; index++) {
                                Object[] entry = (Object[]) game.registrations.items[index];
                                if (entry[0] == this) {
                                    reservation = entry;
                                    break;
                                }
                            }
                            Order item = reservation != null ? (Order) reservation[2] : null;
                            int time = game.currentTime();
                            if (reservation != null && time < 11 || 71 <= time) {
                                game.registrations.remove(reservation);
                                reservation = null;
                            }
                            if (reservation != null && command[1] >= 1200) {
                                game.registrations.remove(reservation);
                                reservation = null;
                            }
                            // Giving up when no reservation is left, or when neither of its two
                            // item slots was ever filled. State value 83 counts such customers and
                            // sets flag 106 from the third one on; the unit loses 10 mood, frees
                            // any item kept for it, shows balloon 21, and goes on to the next
                            // command in the same frame.
                            if (reservation == null || reservation[2] == null && reservation[1] == null) {
                                // waited too long for the order
                                game.status.values[83]++;
                                if (game.status.values[83] >= 3 && !game.isEventDone(106)) {
                                    game.markEventDone(106);
                                }
                                getStaff();
                                changeMood(-10);
                                if (item != null) {
                                    item.registration = null;
                                }
                                showBalloon(21, 20);
                                queueWait(30);
                                commands.removeAt(0);
                                continue loop;
                            }
                        }
                        // Searches the current lane and then the two lanes before it for an item
                        // in state 0 that is reserved for this unit, stopping at the first one
                        // found.
                        if (command[3] == -1) {
                            Placement lane = attacker.cargo;
                            for (int pass = 0; pass < 3; pass++) {
                                for (int index = 0; index < lane.cursor.size && this.target == null; index++) {
                                    Order item = (Order) lane.cursor.items[index];
                                    if (item.state == 0 && item.registration == this) {
                                        this.target = item;
                                        command[3] = 0;
                                        break;
                                    }
                                }
                                lane = lane.findNeighbor(false);
                            }
                        }
                        if (command[3] == 0) {
                            // If another unit now holds the reservation on the item, it is let go
                            // and the search starts again.
                            if (this.target.registration != this) {
                                this.target = null;
                                command[3] = -1;
                            }
                            if (this.target != null && this.target.source == attacker.cargo) {
                                // The item is taken once it reaches the middle of the customer's
                                // lane or goes past it; on a lane of length 9 that is position 4
                                // or beyond.
                                int middle = attacker.cargo.frameCount() / 2;
                                if (this.target.count >= middle) {
                                    this.target.state = 1;
                                    this.target.source = null;
                                    attacker.cargo.cursor.remove(this.target);
                                    command[3] = 1;
                                    orderedDish = null;
                                    // Runs backwards because removeAt moves the later entries
                                    // down, which a forward loop would skip over.
                                    for (int index = game.registrations.size - 1; index >= 0; index--) {
                                        if (((Object[]) game.registrations.items[index])[0] == this) {
                                            game.registrations.removeAt(index);
                                        }
                                    }
                                }
                            }
                        }
                        if (command[3] > 0) {
                            // Taking the item sets the counter to 1, so counting to 6 takes five
                            // frames; at 6 the product's counters 0 and 2 go up, it is registered
                            // and consumed, and the item is marked used up.
                            command[3]++;
                            if (command[3] == 6) {
                                Dish product = this.target.dish;
                                product.palette[0]++;
                                product.palette[2]++;
                                addEffect(product);
                                consume(product, false);
                            }
                            if (command[3] >= 6) {
                                this.target.state = 2;
                                commands.removeAt(0);
                                break;
                            }
                        }
                        break loop;
                    case 26:
                        if (attacker != null) {
                            // Writes command[3] into row command[1] and column command[2] of the
                            // region's settings; with no current region the command is only
                            // dropped.
                            attacker.formation[command[1]][command[2]] = command[3];
                        }
                        commands.removeAt(0);
                        break;
                    case 27:
                        if (attacker == null) {
                            endAction();
                            return true;
                        }
                        lineIndex = command[1];
                        // Joining a line puts the unit one place behind the index that
                        // getQueueIndex returns, and walks it to that queue point.
                        queueOrder = game.getQueueIndex(attacker, lineIndex, this, actionType) + 1;
                        queueMove(game.getQueuePoint(attacker, lineIndex, queueOrder, this), 0, 0);
                        queueLineUp(lineIndex);
                        commands.removeAt(0);
                        break;
                    case 28:
                        {
                            if (attacker == null) {
                                endAction();
                                return true;
                            }
                            // Walks to the unit's point in the line. On arrival it faces against
                            // lineInfo[9]; at the front it turns to lineInfo[4] and finishes.
                            // Behind the front it moves up when nobody holds the place ahead, and
                            // it always ends the frame until it has reached the front.
                            int[] lineInfo = game.getLineInfo(attacker, lineIndex);
                            int[] spot = game.getQueuePoint(attacker, lineIndex, queueOrder, this);
                            if (steerTowards(spot[0], spot[1], 0.0F)) {
                                facing = (lineInfo[9] + 2) % 4;
                                frame = 0;
                                if (queueOrder <= 0) {
                                    facing = lineInfo[4];
                                    if (commands.size > 0) {
                                        commands.removeAt(0);
                                    }
                                    break;
                                }
                                int newOrder = queueOrder - 1;
                                for (int index = 0; index < game.unitLists[1].size; index++) {
                                    BattleUnit other = (BattleUnit) game.unitLists[1].items[index];
                                    if (other != this && other.attacker == attacker && other.lineIndex == lineIndex) {
                                        tiles[other.tileY][other.tileX].getRegion();
                                        // A line here is defined by the same attacker and
                                        // lineIndex, and the place ahead is blocked only by an
                                        // exact match on order.
                                        if (other.queueOrder == queueOrder - 1) {
                                            newOrder = -1;
                                            break;
                                        }
                                    }
                                }
                                if (newOrder != -1) {
                                    for (int index = 0; index < game.unitLists[1].size; index++) {
                                        BattleUnit other = (BattleUnit) game.unitLists[1].items[index];
                                        if (other != this && other.attacker == attacker && other.lineIndex == lineIndex
                                                && other.queueOrder > queueOrder) {
                                            other.queueOrder--;
                                        }
                                    }
                                    queueOrder = newOrder;
                                }
                            }
                            break loop;
                        }
                    case 29:
                        scriptMode = command[1];
                        commands.removeAt(0);
                        break;
                    case 30:
                        // command[6] == -1 chooses the single animation; any other value passes
                        // command[6] and command[7] to the linked version.
                        if (command[6] == -1) {
                            startAnimation(command[1], command[2], command[3], command[4], command[5]);
                        } else {
                            startLinkedAnimation(command[1], command[2], command[3], command[4], command[5], command[6], command[7]);
                        }
                        commands.removeAt(0);
                        break;
                    case 31:
                        // Taking an item off a lane with no reservation. command[1] is 0 while
                        // looking and then counts 1 to 6 while eating, the same way as opcode 25.
                        if (this.target != null) {
                            if (command[1] == 0) {
                                // If the item in hand was already taken off its lane, the two
                                // lanes before this one are searched for another item of the same
                                // product. If there is none, continue runs this command again with
                                // no item, which then ends it with a cooldown.
                                if (attacker != null && attacker.cargo != null && this.target.state == 1) {
                                    // look for the same product on the two lanes before this one
                                    Placement lane = attacker.cargo;
                                    Order found = null;
                                    search: for (int pass = 0; pass < 2; pass++) {
                                        lane = lane.findNeighbor(false);
                                        for (int index = 0; index < lane.cursor.size; index++) {
                                            Order item = (Order) lane.cursor.items[index];
                                            if (item.state == 0 && item.dish == this.target.dish) {
                                                found = item;
                                                break search;
                                            }
                                        }
                                    }
                                    this.target = found;
                                    if (this.target == null) {
                                        continue loop;
                                    }
                                }
                                if (attacker == null || attacker.cargo == null || this.target.state != 0) {
                                    this.target = null;
                                }
                                if (this.target != null) {
                                    Placement itemLane = this.target.source;
                                    Placement lane = attacker.cargo;
                                    // The item only counts if it is on this lane, or one or two
                                    // lanes before it, following next() links.
                                    if (itemLane != lane && itemLane.findNeighbor(true) != lane && itemLane.findNeighbor(true).findNeighbor(true) != lane) {
                                        this.target = null;
                                    }
                                }
                                if (this.target != null && this.target.source == attacker.cargo) {
                                    int middle = attacker.cargo.frameCount() / 2;
                                    // With a lane of length 10 the middle is 5: at position 5 the
                                    // item is taken, past 5 it is let go, and before 5 the unit
                                    // keeps waiting.
                                    if (this.target.count > middle) {
                                        this.target = null;
                                    } else if (this.target.count == middle) {
                                        this.target.state = 1;
                                        this.target.source = null;
                                        attacker.cargo.cursor.remove(this.target);
                                        command[1] = 1;
                                    }
                                }
                            } else {
                                command[1]++;
                                if (command[1] == 6) {
                                    Dish product = this.target.dish;
                                    product.palette[0]++;
                                    product.palette[2]++;
                                    addEffect(product);
                                    consume(product, false);
                                }
                                if (command[1] >= 6) {
                                    this.target.state = 2;
                                    commands.removeAt(0);
                                    break;
                                }
                            }
                        }
                        // With nothing to take, the unit gets a cooldown of 20 and the command
                        // ends.
                        if (this.target == null) {
                            queueWait(20);
                            commands.removeAt(0);
                            break;
                        }
                        break loop;
                    case 32:
                        {
                            // Serving. On the first frame the product comes from
                            // game.selectedProduct. The first run lasts 75 frames and calls start,
                            // continue and finish at frames 10, 35 and 60; later runs last 50
                            // frames and call none of them.
                            if (command[1] == 0) {
                                servedProduct = game.selectedProduct;
                            }
                            int duration;
                            if (repeatCount == 0) {
                                duration = 75;
                            } else {
                                duration = 50;
                            }
                            command[1]++;
                            if (repeatCount == 0) {
                                if (command[1] == duration - 65) {
                                    startService(attacker);
                                }
                                if (command[1] == duration - 40) {
                                    continueService(attacker);
                                }
                                if (command[1] == duration - 15) {
                                    finishService(attacker);
                                }
                            }
                            if (command[1] >= duration) {
                                actionTimer = 0;
                                repeatCount++;
                                commands.removeAt(0);
                                break;
                            }
                            break loop;
                        }
                    case 33:
                        {
                            // Serves a held item. The duration is 40, 50 or 60 by skill level; the
                            // product is served 25 frames before the end, and it is judged and the
                            // effect timer started 10 frames before the end. At skill 1, for
                            // example, serving is at 25, judging at 40 and the end at 50.
                            if (command[1] == 0 && this.target != null) {
                                servedProduct = this.target.dish;
                                lastProduct = this.target.dish;
                                this.target.setAnimation(2);
                            }
                            int duration = 0;
                            if (skillLevel == 0) {
                                duration = 40;
                            } else if (skillLevel == 1) {
                                duration = 50;
                            } else if (skillLevel == 2) {
                                duration = 60;
                            }
                            command[1]++;
                            if (command[1] == duration - 10) {
                                effectTimer = 20;
                            }
                            if (command[1] == duration - 25) {
                                rollCrit(servedProduct);
                            }
                            if (command[1] == duration - 10) {
                                applyHit(servedProduct, blocked);
                            }
                            if (command[1] >= duration) {
                                actionTimer = 0;
                                commands.removeAt(0);
                                break;
                            }
                            break loop;
                        }
                    case 34:
                        {
                            // Longer serve with durations of 84, 136 or 170. Serving is 55 frames
                            // before the end, judging 30 before and the effect 10 before; at skill
                            // 0 that is frames 29, 54 and 74, and the end is at 84.
                            if (command[1] == 0 && this.target != null) {
                                servedProduct = this.target.dish;
                                lastProduct = this.target.dish;
                                this.target.setAnimation(2);
                            }
                            int duration = 0;
                            if (skillLevel == 0) {
                                duration = 84;
                            } else if (skillLevel == 1) {
                                duration = 136;
                            } else if (skillLevel == 2) {
                                duration = 170;
                            }
                            command[1]++;
                            if (command[1] == duration - 10) {
                                effectTimer = 20;
                            }
                            if (command[1] == duration - 55) {
                                rollCrit(servedProduct);
                            }
                            if (command[1] == duration - 30) {
                                applyHit(servedProduct, blocked);
                            }
                            if (command[1] >= duration) {
                                actionTimer = 0;
                                commands.removeAt(0);
                                break;
                            }
                            break loop;
                        }
                    case 35:
                        {
                            // The counter goes up before the duration is chosen. The effect timer
                            // is set again on every frame from 10 before the end onward, not just
                            // once. Durations are 108, 150 or 198; at skill 2, serving is at 143,
                            // judging at 168 and the effect from 188 onward.
                            command[1]++;
                            int duration = 0;
                            if (skillLevel == 0) {
                                duration = 108;
                            } else if (skillLevel == 1) {
                                duration = 150;
                            } else if (skillLevel == 2) {
                                duration = 198;
                            }
                            if (command[1] >= duration - 10) {
                                effectTimer = 20;
                            }
                            if (command[1] == duration - 55 && this.target != null) {
                                rollCrit(this.target.dish);
                            }
                            if (command[1] == duration - 30 && this.target != null) {
                                applyHit(this.target.dish, blocked);
                            }
                            if (command[1] >= duration) {
                                actionTimer = 0;
                                if (this.target != null) {
                                    this.target.setAnimation(2);
                                }
                                commands.removeAt(0);
                                break;
                            }
                            break loop;
                        }
                    case 36:
                        {
                            // Cooking cycle of animSpeed * 12 frames. command[1] is the frame
                            // counter and command[2] == 1 means the item is made for a
                            // reservation. updateAnimSpeed runs once, when the first cycle starts.
                            if (command[1] == 0) {
                                updateAnimSpeed(dishToMake);
                            }
                            command[1]++;
                            int unitTime = this.animSpeed;
                            // On the first frame of a cycle and at its end, a reservation is kept
                            // only while its owner is still running opcode 25 with a product
                            // ordered; otherwise command[2] drops to 0.
                            if (command[2] == 1 && (command[1] == 1 || command[1] == unitTime * 12)) {
                                // keep the reservation only while its owner is still waiting for the order
                                Object[] reservation = findListEntry();
                                if (reservation != null && reservation[0] != null) {
                                    BattleUnit customer = (BattleUnit) reservation[0];
                                    int[] customerCommand = customer.getCommand();
                                    if (customerCommand == null || customerCommand[0] != 25 || customer.orderedDish == null) {
                                        command[2] = 0;
                                    }
                                } else {
                                    command[2] = 0;
                                }
                            }
                            if (command[1] == 1) {
                                // With animSpeed 5, the item is made in state 4 on frame 1, its
                                // animation steps on at 40 and 50, it goes into the first empty
                                // slot in state 3 at 50, and the cycle ends at 60.
                                this.target = new Order(null, dishToMake);
                                this.target.state = 4;
                                if (command[2] == 1) {
                                    Object[] reservation = findListEntry();
                                    // For a reserved batch the new item points back to the waiting
                                    // customer, and the reservation's third entry points to the
                                    // item, so opcode 25 can find it.
                                    this.target.registration = (BattleUnit) reservation[0];
                                    reservation[2] = this.target;
                                }
                                this.target.setAnimation(2);
                                makeCount--;
                            }
                            if (command[1] == unitTime * 8) {
                                this.target.advanceAnimation(2);
                            }
                            if (command[1] == unitTime * 10) {
                                this.target.advanceAnimation(2);
                                int slot = 0;
                                while (true) {
                                    if (slot >= attacker.slots.length) {
                                        slot = -1;
                                        break;
                                    }
                                    if (attacker.slots[slot] == null) {
                                        break;
                                    }
                                    slot++;
                                }
                                this.target.state = 3;
                                attacker.slots[slot] = this.target;
                                this.target = null;
                            }
                            // At the end of a cycle without a reservation, every stored item loses
                            // its registration. The command ends when makeCount or stock
                            // reaches zero; otherwise the counter is reset to 0 and counts from 1
                            // again next frame.
                            if (command[1] >= unitTime * 12) {
                                if (command[2] == 0) {
                                    for (int slot = 0; slot < attacker.slots.length; slot++) {
                                        if (attacker.slots[slot] != null && attacker.slots[slot].registration != null) {
                                            attacker.slots[slot].registration = null;
                                        }
                                    }
                                }
                                if (makeCount <= 0 || hpValue <= 0) {
                                    commands.removeAt(0);
                                    break;
                                }
                                command[1] = 0;
                            }
                            break loop;
                        }
                    case 37:
                        {
                            // Puts stored items onto the lane. command[1] is the phase: -1 or 0
                            // while waiting for room, 1 to take an item from a slot, placeStep to
                            // put it on the lane, endStep to check for more. command[2] counts
                            // every frame. With no lane, balloon 4 shows on frames 20, 100, 180
                            // and so on.
                            command[2]++;
                            Placement lane = getEntity();
                            if (lane == null) {
                                if (command[2] % 80 == 20) {
                                    showBalloon(4, 20);
                                }
                                break loop;
                            }
                            int laneX = lane.cellX;
                            int laneY = lane.cellY;
                            // The marker sits 6 before the middle, never below 0, and items go in
                            // 5 places further on; length 20 gives 4 and 9, length 8 gives 0 and
                            // 5.
                            int position = Game.max(lane.frameCount() / 2 - 6, 0);
                            int insertAt = position + 5;
                            if (command[1] == -1 || command[1] == 0) {
                                if (game.map.isSpaceFree(laneX, laneY, position)) {
                                    command[1] = 0;
                                } else {
                                    boolean cleared = false;
                                    // After 100 frames, and only if this unit is part of a
                                    // reservation, an item with no reservation sitting at the
                                    // insert position is taken off to make room.
                                    if (command[2] >= 100 && findListEntry() != null) {
                                        // make room by taking an unreserved item off the lane
                                        for (int index = 0; index < lane.cursor.size; index++) {
                                            Order item = (Order) lane.cursor.items[index];
                                            if (item.registration == null && item.count == insertAt) {
                                                item.release();
                                                lane.cursor.remove(item);
                                                command[1] = 0;
                                                cleared = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!cleared) {
                                        command[1] = -1;
                                        break loop;
                                    }
                                }
                            }
                            if (laneX != -1) {
                                if (markerBuffer == null) {
                                    markerBuffer = new int[3];
                                }
                                markerBuffer[0] = laneX;
                                markerBuffer[1] = laneY;
                                markerBuffer[2] = position;
                                game.showMarker(markerBuffer);
                            }
                            if (command[1] > 0) {
                                command[1]++;
                            }
                            if (command[1] == 0 && game.map.isSpaceFree(laneX, laneY, insertAt)) {
                                command[1] = 1;
                            }
                            // A home region of kind 17 works three times slower, putting the item
                            // down at phase 6 and finishing at 12 instead of 2 and 4.
                            int placeStep = 2;
                            int endStep = 4;
                            if (homeRegion != null && homeRegion.type.kind == 17) {
                                placeStep = 6;
                                endStep = 12;
                            }
                            // Phase 1 takes the first stored item and ends the frame. A reserved
                            // item shows balloon 23; an item still cooling down, with units
                            // waiting at the lane, shows balloon 28 and has 600 taken off its
                            // cooldown, never going below 0.
                            if (command[1] == 1) {
                                int slot;
                                for (slot = 0; slot < attacker.slots.length && attacker.slots[slot] == null; slot++) {}
                                this.target = attacker.slots[slot];
                                attacker.slots[slot] = null;
                                if (this.target.registration != null) {
                                    showBalloon(23, 20);
                                    break loop;
                                }
                                if (this.target.dish.cooldown > 0 && game.countWaiting(lane) > 0) {
                                    showBalloon(28, 20);
                                    this.target.dish.cooldown = Game.max(this.target.dish.cooldown - 600, 0);
                                }
                                break loop;
                            }
                            if (command[1] == placeStep) {
                                // If the spot is still free the item goes onto the lane in state 0
                                // and product counter 4 goes up; otherwise it goes back into the
                                // first empty slot and the phase starts again at 0.
                                if (game.map.isSpaceFree(laneX, laneY, insertAt)) {
                                    this.target.state = 0;
                                    lane.insertAt(insertAt, this.target);
                                    this.target.dish.palette[4]++;
                                } else {
                                    // put the item back into the first empty slot
                                    int slot;
                                    for (slot = 0; slot < attacker.slots.length && attacker.slots[slot] != null; slot++) {}
                                    attacker.slots[slot] = this.target;
                                    command[1] = 0;
                                }
                                this.target = null;
                                break loop;
                            }
                            // At endStep, more stored items send the phase back to 0. Otherwise
                            // the phase goes on to endStep + 1 on the next frame and the command
                            // ends there.
                            if (command[1] == endStep) {
                                if (attacker.countOrders() > 0) {
                                    command[1] = 0;
                                }
                                break loop;
                            }
                            if (command[1] > endStep) {
                                commands.removeAt(0);
                                break;
                            }
                            break loop;
                        }
                    case 38:
                        // Stores the held item. Frame 1 steps its animation, frame 4 moves it into
                        // the first empty slot in state 3, and frame 14 ends the command, resuming
                        // work only if some slot is still empty.
                        command[1]++;
                        if (command[1] == 1) {
                            this.target.advanceAnimation(2);
                        }
                        if (command[1] == 4) {
                            int slot = 0;
                            while (true) {
                                if (slot >= attacker.slots.length) {
                                    slot = -1;
                                    break;
                                }
                                if (attacker.slots[slot] == null) {
                                    break;
                                }
                                slot++;
                            }
                            this.target.state = 3;
                            attacker.slots[slot] = this.target;
                            this.target = null;
                        }
                        if (command[1] >= 14) {
                            if (attacker.countOrders() < attacker.slots.length) {
                                queueCooking(false);
                            }
                            commands.removeAt(0);
                            break;
                        }
                        break loop;
                    case 39:
                        {
                            // Looking for a seat, only while the target tile belongs to a kind-13
                            // region; otherwise the unit departs. command[1] counts frames and
                            // command[2] counts search steps once the first 50 frames have passed.
                            Unit region = game.map.tiles[tileY][tileX].getRegion();
                            if (region != null && region.type != null && region.type.kind == 13) {
                                // Only on the first frame, a game time below 11 or at 69 and above
                                // sends the unit away.
                                if (command[1] == 0 && (game.currentTime() < 11 || 69 <= game.currentTime())) {
                                    moveToNearest();
                                    return true;
                                }
                                if (command[1] < 50) {
                                    command[1]++;
                                } else if (command[1] == 50 && this.captor == null) {
                                    // A search runs every 20 steps. A free region is looked for
                                    // only when no units are waiting. Failing that, the first
                                    // reachable type-14 region with fewer occupants than its
                                    // capacity is chosen.
                                    if (command[2] % 20 == 0) {
                                        Cell2[][] paths = null;
                                        if (game.waitingUnits.size == 0) {
                                            int[] start = game.map.pixelToGrid((int) posX, (int) posY);
                                            paths = game.map.search(start[0], start[1]);
                                            this.captor = findTargetUnit(paths);
                                        }
                                        if (this.captor == null) {
                                            if (paths == null) {
                                                int[] start = game.map.pixelToGrid((int) posX, (int) posY);
                                                paths = game.map.search(start[0], start[1]);
                                            }
                                            Animation seats = game.map.byType[14];
                                            Animation available = new Animation();
                                            for (int index = 0; index < seats.size; index++) {
                                                Unit seat = (Unit) seats.items[index];
                                                if (game.countNearby(seat.tile.col, seat.tile.row, 1) < seat.type.blockCount) {
                                                    available.add(seat);
                                                }
                                            }
                                            Square[] reachable = game.filterReachable(Game.toArray(available), paths, false);
                                            if (reachable.length > 0) {
                                                this.captor = reachable[0].getRegion();
                                            }
                                        }
                                    }
                                    if (this.captor == null) {
                                        // With still no target, step 100 shows balloon 7 and, once
                                        // ever (marked in state value 44) and only if window 1 is
                                        // closed, a notice; step 200 shows balloon 8 and sends the
                                        // unit home.
                                        if (command[2] == 200) {
                                            showBalloon(8, 20);
                                            clearCommands();
                                            queueWait(10);
                                            moveToNearest();
                                            return true;
                                        }
                                        if (command[2] == 100) {
                                            showBalloon(7, 20);
                                        }
                                        if (command[2] == 100 && game.status.values[44] == 0 && game.getWindow(1) == null) {
                                            game.addMessage(0,
                                                    "<co=c80000>\u5ea7\u5e2d\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059</co>",
                                                    1, 0, 44, 0, false);
                                            game.status.values[44] = 1;
                                        }
                                    }
                                    command[2]++;
                                }
                                // Once a target is found, the frame counter goes on from 50 to 70,
                                // and then the target is checked again: it has to still be in the
                                // map's regions and reachable from the unit's tile.
                                if (this.captor != null && ++command[1] >= 70) {
                                    if (game.map.segments.indexOf(this.captor) == -1) {
                                        this.captor = null;
                                    }
                                    if (this.captor != null) {
                                        int[] start = game.map.pixelToGrid((int) posX, (int) posY);
                                        Cell2[][] paths = game.map.search(start[0], start[1]);
                                        if (game.cellAt(paths, this.captor.tile.col, this.captor.tile.row, 0) == null) {
                                            this.captor = null;
                                        }
                                    }
                                    if (this.captor == null) {
                                        // Both counters go back to 0, and the plain break runs
                                        // this same command again at once, so the search starts
                                        // over.
                                        command[1] = 0;
                                        command[2] = 0;
                                        break;
                                    }
                                    // A kind-14 target makes the unit join game.waitingUnits; any
                                    // other target is taken directly, with money set to 0 and the
                                    // unit recorded as the region's occupant.
                                    if (this.captor.type.kind == 14) {
                                        moveToward(0, this.captor.tile.col, this.captor.tile.row, 0, -1);
                                        attacker = this.captor;
                                        this.captor = null;
                                        game.waitingUnits.add(this);
                                    } else {
                                        moveToward(0, this.captor.tile.col, this.captor.tile.row, 0, -1);
                                        attacker = this.captor;
                                        attackPower = 0;
                                        this.captor.target = this;
                                    }
                                    commands.removeAt(0);
                                    break;
                                }
                                break loop;
                            }
                            moveToNearest();
                            return true;
                        }
                    case 40:
                        {
                            // For kind 0 this is just a wait of 84, 69 or 45 frames,
                            // chosen by the speed in command[2].
                            if (kind == 0) {
                                int duration = 84;
                                if (command[2] == 1) {
                                    duration = 69;
                                } else if (command[2] == 2) {
                                    duration = 45;
                                }
                                if (++command[1] >= duration) {
                                    commands.removeAt(0);
                                    break;
                                }
                                break loop;
                            }
                            Unit region = game.map.tiles[tileY][tileX].getRegion();
                            if (region != null && region.type != null && region.type.kind == 13) {
                                if (command[1] != 0) {
                                    command[1]++;
                                }
                                // Checkout steps by speed command[2]: speed 0 hands over at 8,
                                // rates at 30, pays at 61 and ends at 74; speed 1 uses 8, 23, 46
                                // and 59; speed 2 skips the hand-over (-1 is never reached) and
                                // uses 5, 22 and 35.
                                int handStep = 8;
                                int handDelay = 15;
                                int rateStep = 30;
                                int payStep = 61;
                                int endStep = 74;
                                if (command[2] == 1) {
                                    handStep = 8;
                                    handDelay = 10;
                                    rateStep = 23;
                                    payStep = 46;
                                    endStep = 59;
                                } else if (command[2] == 2) {
                                    handStep = -1;
                                    rateStep = 5;
                                    payStep = 22;
                                    endStep = 35;
                                }
                                // The counter stays at 0 until the region has an occupant with no
                                // current command, which is then told to begin service. With no
                                // occupant the unit waits there and tries again next frame (false
                                // would make tick() drop the unit with its bill unpaid).
                                if (command[1] == 0) {
                                    if (region.target == null) {
                                        break loop;
                                    }
                                    BattleUnit occupant = region.target;
                                    if (occupant.getCommand() == null) {
                                        command[1] = 1;
                                        occupant.queueCharge(command[2]);
                                    }
                                    break loop;
                                }
                                if (command[1] == handStep) {
                                    BattleUnit occupant = region.target;
                                    if (occupant != null && actionHistory.size > 0) {
                                        // The occupant gets this unit's own actionHistory list
                                        // object, not a copy.
                                        occupant.actionHistory = actionHistory;
                                        occupant.showBalloon(38, handDelay);
                                    }
                                    break loop;
                                }
                                if (command[1] == rateStep) {
                                    if (actionHistory.size > 0) {
                                        Staff data = getStaff();
                                        // Stamina as a percent of the maximum. Without feature 2
                                        // the unit always shows balloon 17 and adds 10 rating.
                                        // With it, one time in five mood goes up by half of
                                        // min(stamina, limit); otherwise a successful rollLuckEvent
                                        // adds min(percent + 5, 100) * (rank * 3 + 1) / 100, so 60
                                        // percent at rank 2 gives 65 * 7 / 100 = 4.
                                        int percent = energy * 100 / computeMaxHp();
                                        if (!game.hasFeature(2)) {
                                            showBalloon(17, 20);
                                            addRating(10);
                                        } else {
                                            int balloon;
                                            if (percent < 70) {
                                                balloon = 16;
                                            } else {
                                                balloon = 17;
                                            }
                                            if (Game.random(5) == 0) {
                                                showBalloon(balloon, 20);
                                                int amount = Game.min(energy, data.capacity) / 2;
                                                if (amount > 0) {
                                                    changeMood(amount);
                                                }
                                            } else if (rollLuckEvent()) {
                                                showBalloon(balloon, 20);
                                                int amount = Game.min(percent + 5, 100) * (data.rating * 3 + 1) / 100;
                                                if (amount > 0) {
                                                    addRating(amount);
                                                }
                                            }
                                        }
                                    }
                                    break loop;
                                }
                                if (command[1] == payStep) {
                                    // Payment happens only when money is positive; losing the
                                    // occupant at that moment stops the frame before paying, and
                                    // flag 194 is set on the first payment.
                                    if (attackPower > 0) {
                                        if (region.target == null) {
                                            return false;
                                        }
                                        pay(attackPower, 0);
                                        if (!game.isEventDone(194)) {
                                            game.markEventDone(194);
                                        }
                                    }
                                    break loop;
                                }
                                if (command[1] >= endStep) {
                                    moveToNearest();
                                    return true;
                                }
                                break loop;
                            }
                            // The target tile is no longer part of a kind-13 region, so the unit
                            // abandons.
                            endAction();
                            return true;
                        }
                    case 41:
                        attacker = null;
                        commands.removeAt(0);
                        break;
                    case 42:
                        skillLevel = command[1];
                        commands.removeAt(0);
                        break;
                    case 43:
                        this.captor = null;
                        commands.removeAt(0);
                        break;
                    case 44:
                        // Opcodes 44, 45 and 49 wait 20 frames counted in command[1]; opcode 45
                        // then refills stock from the character's first parameter.
                        if (++command[1] >= 20) {
                            commands.removeAt(0);
                            break;
                        }
                        break loop;
                    case 45:
                        if (++command[1] >= 20) {
                            hpValue = getStaff().stats[0];
                            commands.removeAt(0);
                            break;
                        }
                        break loop;
                    case 46:
                        {
                            // clear away one held, stored or lane item per step
                            command[1]++;
                            // Each frame removes exactly one thing, in this order: the held item,
                            // then the first filled home slot, then a lane item.
                            if (this.target != null) {
                                this.target.discard();
                                this.target = null;
                                break loop;
                            }
                            if (homeRegion.slots != null) {
                                boolean disposed = false;
                                for (int slot = 0; slot < homeRegion.slots.length; slot++) {
                                    if (homeRegion.slots[slot] != null) {
                                        homeRegion.slots[slot].discard();
                                        homeRegion.slots[slot] = null;
                                        disposed = true;
                                        break;
                                    }
                                }
                                if (disposed) {
                                    break loop;
                                }
                            }
                            Placement start = getEntity();
                            if (start == null) {
                                commands.removeAt(0);
                                break;
                            }
                            // Two searches start at the unit's lane: forward through next()
                            // removes a lane's first item, and backward through previous() removes
                            // its last. Each search stops when it comes back to the starting lane,
                            // and the whole pass stops after one removal.
                            Placement forward = start;
                            Placement backward = start;
                            while (forward != null || backward != null) {
                                if (forward != null && forward.cursor.size > 0) {
                                    ((Order) forward.cursor.items[0]).discard();
                                    forward.cursor.removeAt(0);
                                    break;
                                }
                                if (forward != null) {
                                    forward = forward.findNeighbor(true);
                                    if (forward == start) {
                                        forward = null;
                                    }
                                }
                                if (backward != null && backward.cursor.size > 0) {
                                    ((Order) backward.cursor.items[backward.cursor.size - 1]).discard();
                                    backward.cursor.removeAt(backward.cursor.size - 1);
                                    break;
                                }
                                if (backward != null) {
                                    backward = backward.findNeighbor(false);
                                    if (backward == start) {
                                        backward = null;
                                    }
                                }
                            }
                            // When both searches have gone all the way round without finding
                            // anything, the clean-up is done and the next command runs in the same
                            // frame.
                            if (forward == null && backward == null) {
                                commands.removeAt(0);
                                continue loop;
                            }
                            break loop;
                        }
                    case 47:
                        active = false;
                        commands.removeAt(0);
                        break;
                    case 48:
                        // command[1] == -1 waits until the animation frame is in an even block of
                        // 8 (0 to 7, 16 to 23, and so on). After that, frame 8 shows a popup over
                        // the unit's tile and frame 13 adds command[3] points to stat command[2] of
                        // the development panel; both happen only while the panel shows a product.
                        if (command[1] == -1) {
                            if (frame / 8 % 2 == 0) {
                                command[1] = 0;
                            }
                            break loop;
                        }
                        command[1]++;
                        if (command[1] == 8 && game.selected != null) {
                            int[] pos = game.map.pixelToGrid((int) posX, (int) posY);
                            Square tile = game.map.tiles[pos[1]][pos[0]];
                            // The popup sits 38 pixels right of and 9 pixels above the tile's
                            // screen position.
                            game.showPopup(pos[0], pos[1], tile.pixelX + 40 - 2, tile.pixelY + 20 + 1 - 30, command[2], command[3]);
                        }
                        if (command[1] >= 13 && game.selected != null) {
                            game.dropCounters[command[2]] += command[3];
                            game.dropTimers[command[2]] = 1;
                            commands.removeAt(0);
                            break;
                        }
                        break loop;
                    case 49:
                        if (++command[1] >= 20) {
                            commands.removeAt(0);
                            break;
                        }
                        break loop;
                    case 50:
                        // The x and y come from command[1] and command[2]; the tile's region
                        // becomes current only if the tile type matches command[3], otherwise it
                        // is cleared.
                        if (game.map.tiles[command[2]][command[1]].getTileId() == command[3]) {
                            attacker = game.map.tiles[command[2]][command[1]].getRegion();
                        } else {
                            attacker = null;
                        }
                        commands.removeAt(0);
                        break;
                    case 51:
                        setPhase(0);
                        commands.removeAt(0);
                        break;
                    default:
                        // An unknown opcode is never removed, so the unit stops at it on every
                        // frame.
                        break loop;
                }
            } finally {
                // Runs on every way out of a command, including returns and exceptions, so
                // insertCursor is only 1 while a command is running.
                insertCursor = -1;
            }
        }
        // Reached when the queue is empty, or after a command asked to go on from this frame.
        return true;
    }

    /**
     * Other customers already in the line at tile (x, y) with the same kind and actionType: they
     * hold a place in it (queueOrder set) but no seat yet.
     */
    private int countQueuedAhead(int x, int y, int kind, int group) {
        int count = 0;
        for (int index = 0; index < game.unitLists[1].size; index++) {
            BattleUnit other = (BattleUnit) game.unitLists[1].items[index];
            if (other != this && other.tileX == x && other.tileY == y && other.kind == kind && other.actionType == group
                    && other.slot == -1 && other.queueOrder != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Opcode 12 at the front of the line: executeAction picks a free slot only where the item has
     * several; a single place is slot 0.
     */
    private void takeSeat() {
        if (this.crit < 0) {
            this.crit = 0;
        }
        executeAction();
    }

    /**
     * Drops the step that steerTowards set for this frame.
     */
    private void stopMoving() {
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
    }

    /**
     * Opcode 9: label id (a frame of sprite set 9) above the unit for the given number of frames;
     * the board counts expGained up to kills. The last value is not used.
     */
    private void showEffect(int id, int frames, int unused) {
        this.lastAction = id;
        this.expGained = 0;
        this.kills = frames;
    }

    /**
     * Opcode 22: a unit may stay while the shop is open.
     */
    private boolean canStay() {
        return game.isOpen();
    }

    private void changeMood(int amount) {
        this.mood += amount;
    }

    private void addRating(int amount) {
        this.score += amount;
    }

    /**
     * The plate in hand is eaten: resolveHit credits its price, and tick files the empty plate
     * in actionHistory on the next frame, so decideAction sees it eaten exactly once.
     */
    private void consume(Dish dish, boolean counter) {
        resolveHit(dish, counter);
        this.delay = 1;
    }

    /**
     * Opcode 30: only the animation type is kept; the frame restarts.
     */
    private void startAnimation(int type, int fromX, int fromY, int toX, int speed) {
        this.animationType = type;
        this.frame = 0;
    }

    private void startLinkedAnimation(int type, int fromX, int fromY, int toX, int speed, int link, int linkFrame) {
        startAnimation(type, fromX, fromY, toX, speed);
    }

    /**
     * Steps of the first service at a seat (opcode 32): the start and the middle put label 20 over
     * the unit, and the end counts the unit as served (servedCount), which lets decideAction go on.
     */
    private void startService(Unit seat) {
        showEffect(20, 20, 0);
    }

    private void continueService(Unit seat) {
        showEffect(20, 20, 0);
    }

    private void finishService(Unit seat) {
        this.servedCount++;
    }

    /**
     * Checkout: the bill goes into the funds and shows above the unit.
     */
    private void pay(int amount, int source) {
        game.status.funds[0] += amount;
        showDamage(amount, source);
    }

    /*
     * Decides what a battle unit does next, and smooths its drawn position. decideAction looks at the
     * game round, the unit's flags, stance, energy and current target, then queues a short script
     * through queueWait, enqueue, queueEffect, moveToward or queueCast and returns true; it returns false
     * only when nothing earlier applies and the unit is not in action mode 5. setPhase changes action,
     * and when leaving mode 5 it resets target and attackPhase so the next decideAction starts fresh.
     * smoothPosition keeps recent posX/posY in the recentPositions ring buffer and writes a rounded
     * average to smoothX and smoothY. It throws if recentPositions is still null when called.
     */

    private boolean decideAction() {
        Staff staff = getStaff();
        if (kind == 0) {
            return true;
        }
        int round = game.currentTime();
        // Flag 16, or a round before 11 or from 71 on, skips all other logic and only moves the
        // unit to the best spot.
        if (hasFlag(16) || round < 11 || 71 <= round) {
            moveToBestSpot();
            return true;
        }
        // Flag 32 marks a unit already heading for a chosen tile; later calls keep steering it
        // there until setPhase(5) clears the flag.
        if (hasFlag(32)) {
            if (captor == null) {
                moveToNearest();
            } else {
                attacker = captor;
                queueCast(0, captor.tile.col, captor.tile.row);
            }
            return true;
        }
        if (action != 5) { // type 5 = command mode
            return false;
        }
        // Picks a follow-up command from the target's companion definition; group still rises by
        // 100 when none of the three cases matches.
        if (target != null && target.state == 2 && target.hasFlags(2)) {
            Companion secretCharDef = game.companions[target.dish.categoryId];
            if (secretCharDef.hasFlag(2)) {
                queueWait(10);
                enqueue(new int[]{34, 0});
            } else if (secretCharDef.rank == 4) {
                queueWait(10);
                enqueue(new int[]{35, 0});
            } else if (secretCharDef.rank == 3) {
                queueWait(10);
                enqueue(new int[]{33, 0});
            }
            group += 100;
            return true;
        }
        // group grows by 100 per served target, so this check fires after six of them, e.g. 0→600,
        // and then resets to 0 before trying pickTarget.
        if (group >= 600) {
            group = 0;
            Square bestTile = pickTarget(false);
            if (bestTile != null) {
                // Sets flag 32 so the following calls take the branch at the top instead of
                // re-deciding.
                flags |= 32;
                queueWait(5);
                int col = bestTile.col;
                int row = bestTile.row;
                enqueue(new int[]{50, col, row, game.map.tiles[row][col].getTileId()});
                queueWait(10);
                moveToward(0, bestTile.col, bestTile.row, 0, -1);
                ShopItem item = bestTile.getTile();
                // Marks only the first slot in game.shopItems that holds the tile's item.
                for (int kindIndex = 0; kindIndex < game.shopItems.length; kindIndex++) {
                    if (item == game.shopItems[kindIndex]) {
                        excludedKinds[kindIndex] = true;
                        break;
                    }
                }
                return true;
            }
        }
        if (target == null) {
            // Counts calls spent without a target; the item chance, the leaving checks and the
            // per-dish wait thresholds below all read it.
            attackPhase++;
            if (servedCount == 0) {
                stance = 0;
                queueServe();
                return true;
            }
            // Stance follows health: e.g. 45% gives stance 1. A change enqueues command 42 and
            // returns, so the remaining checks wait for the next call.
            int hpPercent = getHealthPercent();
            int newStance;
            if (hpPercent < 30) {
                newStance = 0;
            } else if (hpPercent < 70) {
                newStance = 1;
            } else {
                newStance = 2;
            }
            if (newStance != stance) {
                enqueue(new int[]{42, newStance});
                if (newStance > stance) {
                    queueServe();
                }
                return true;
            }
            // Energy as a percentage of max HP; max(...,1) avoids division by zero. E.g.
            // energy 40, max 50 gives 80.
            int percentage = (energy * 100) / Game.max(computeMaxHp(), 1);
            boolean itemsAllowed = !(game.status.values[1] == 0 && game.status.values[2] == 3);
            // Item attempts happen on attackPhase 1, then 80, 140, 200 and so on, only through
            // round 65.
            if (65 >= game.currentTime() && itemsAllowed
                    && (attackPhase == 1 || (attackPhase >= 80 && (attackPhase - 80) % 60 == 0))) {
                // E.g. base level 10 and population 1 give (10-4-1)*2 = 10, clamped to 1..20; at
                // attackPhase 200 it becomes 15, a 15% chance.
                int thresh = Game.clamp((Game.currentLevel() - game.population.count * 4 - 1) * 2, 1, 20);
                if (attackPhase >= 300) {
                    thresh += 10;
                } else if (attackPhase >= 200) {
                    thresh += 5;
                } else if (attackPhase >= 100) {
                    thresh += 2;
                }
                if (Game.random(100) < thresh) {
                    Animation candidates = new Animation();
                    for (int n = 0; n < game.dishLists.length; n++) {
                        Animation group = game.dishLists[n];
                        for (int j = 0; j < group.size; j++) {
                            Dish dish = (Dish) group.items[j];
                            // Only dishes whose current score fits the unit's energyPool are
                            // candidates.
                            if (dish.currentScore() <= energyPool) {
                                candidates.add(dish);
                            }
                        }
                    }
                    int[] scores = new int[candidates.size];
                    for (int j = 0; j < scores.length; j++) {
                        Dish candidate = (Dish) candidates.items[j];
                        scores[j] = candidate.primaryCount * 100;
                        if (percentage >= 80 && candidate.categoryId == 4) {
                            scores[j] *= 2;
                        }
                        scores[j] += candidate.rateFor(staff) / 100;
                    }
                    // sort candidates by descending score
                    for (int i = 0; i < scores.length - 1; i++) {
                        for (int j = scores.length - 1; j > i; j--) {
                            if (scores[j - 1] < scores[j]) {
                                int tmp = scores[j];
                                scores[j] = scores[j - 1];
                                scores[j - 1] = tmp;
                                Object tmpDish = candidates.items[j];
                                candidates.items[j] = candidates.items[j - 1];
                                candidates.items[j - 1] = tmpDish;
                            }
                        }
                    }
                    if (candidates.size > 0) {
                        // Picks a random index counted from the front of the sorted list, then
                        // queues item 20 and command 25.
                        int idx = Game.random(Game.min(3, candidates.size));
                        queueEffect(20, 20);
                        queueWait(30);
                        orderedDish = (Dish) candidates.items[idx];
                        enqueue(new int[]{25, 0, 0, -1});
                        return true;
                    }
                }
            }
            // The unit leaves when energy has reached max HP or its pool has dropped below
            // lowEnergyLine.
            boolean leaving = percentage >= 100;
            boolean lowEnergy = false;
            if (energyPool < game.lowEnergyLine) {
                leaving = true;
                lowEnergy = true;
            }
            if (!leaving) {
                int ticks = game.getTurnTicks();
                // In stance 2 the departure time shrinks as energy grows: at 50% the limit is
                // (4260-120)*60 = 248400 ticks. Leaving adds a random 10–49 tick wait.
                if (stance == 2 && (4260 - percentage * 240 / 100) * 60 <= ticks) {
                    leaving = true;
                }
                if (leaving) {
                    queueWait(Game.random(40) + 10);
                }
            }
            if (!leaving && energyPool < game.highEnergyLine) {
                // Shop search runs on attackPhase 0, 1 or multiples of 10, only if shops exist in
                // byType[65] and energy is under 80%.
                if ((attackPhase <= 1 || attackPhase % 10 == 0) && game.map.byType[65].size > 0 && percentage < 80) {
                    int[] pos = game.map.pixelToGrid((int) posX, (int) posY);
                    Cell2[][] gCost = game.map.search(pos[0], pos[1]);
                    Animation shopPoints = new Animation();
                    for (int j = 0; j < game.map.byType[65].size; j++) {
                        Unit shop = (Unit) game.map.byType[65].items[j];
                        Square shopTile = shop.tile;
                        Square bestSub = game.targetSquare(gCost, shopTile.col, shopTile.row);
                        if (bestSub == null) {
                            bestSub = shop.tile;
                        }
                        int dist = 0;
                        int weight = game.countNearby(bestSub.col, bestSub.row, 1);
                        Cell2 bc = game.cellAt(gCost, bestSub.col, bestSub.row, 0);
                        if (bc != null) {
                            // Distance comes from the distance map built from the unit's current
                            // tile, scaled down by 10; it stays 0 when the tile has no cell there.
                            dist = bc.distance / 10;
                        }
                        int s = Game.max(weight, 0);
                        // Tile weight is scaled by 1000, so as long as the distance term stays
                        // below 1000 a lower-weight tile always sorts first, with distance
                        // breaking ties.
                        int score = Game.min(dist, 30) * 30 / 30 + s * 1000;
                        shopPoints.add(new Object[]{new Integer(score), bestSub});
                    }
                    if (shopPoints.size > 0) {
                        // sort candidates by ascending score
                        for (int i = 0; i < shopPoints.size - 1; i++) {
                            for (int j = shopPoints.size - 1; j > i; j--) {
                                if (((Integer) ((Object[]) shopPoints.items[j - 1])[0]).intValue()
                                        > ((Integer) ((Object[]) shopPoints.items[j])[0]).intValue()) {
                                    Object tmpPoint = shopPoints.items[j];
                                    shopPoints.items[j] = shopPoints.items[j - 1];
                                    shopPoints.items[j - 1] = tmpPoint;
                                }
                            }
                        }
                        Square bestShopTile = (Square) ((Object[]) shopPoints.items[0])[1];
                        flags |= 32;
                        // Releases the current tile and clears queued commands before heading to
                        // the shop, so stale commands don't run after the cast.
                        releaseTile();
                        clearCommands();
                        attacker = bestShopTile.getRegion();
                        queueCast(0, bestShopTile.col, bestShopTile.row);
                        return true;
                    }
                }
                // Counts affordable orders over three placements: the captor's cargo and the next
                // two found by findNeighbor(false).
                Placement pl = captor.cargo;
                int buyCount = 0;
                for (int p = 0; p < 3; p++) {
                    for (int bi = 0; bi < pl.cursor.size; bi++) {
                        if (((Order) pl.cursor.items[bi]).dish.currentScore() <= energyPool) {
                            buyCount++;
                        }
                    }
                    pl = pl.findNeighbor(false);
                }
                // With nothing affordable after 60 ticks without a target, the unit is forced to
                // leave.
                if (buyCount == 0 && attackPhase > 60) {
                    leaving = true;
                    lowEnergy = true;
                }
            }
            // Departure script: after 350 target-less ticks or once leaving is set. Low energy
            // picks item 24 or 55; otherwise item 2 or 53, and 54 is possible only in stance 2.
            if (attackPhase > 350 || leaving) {
                queueWait(20);
                if (lowEnergy) {
                    if (Game.random(2) == 0) {
                        queueEffect(24, 20);
                    } else {
                        queueEffect(55, 20);
                    }
                } else {
                    int num = Game.random(stance == 2 ? 3 : 2);
                    if (num == 0) {
                        queueEffect(2, 20);
                    } else if (num == 1) {
                        queueEffect(53, 20);
                    } else {
                        queueEffect(54, 20);
                    }
                }
                queueWait(25);
                queueDropAttacker();
                queuePhase(0);
                queueWait(10);
                enqueue(new int[]{17, 18});
                enqueue(new int[]{43});
                enqueue(new int[]{51});
                // Counts low-energy departures in variable 56; at 8, with unlock 64, game flag 193
                // is set, and counting stops after that.
                if (lowEnergy && !game.isEventDone(193)) {
                    game.status.values[56] = game.status.values[56] + 1;
                    if (game.status.values[56] >= 8 && game.isUnlocked(64)) {
                        game.markEventDone(193);
                    }
                }
                return true;
            }
            // Orders on the attacker's own placement qualify only below half its frame count; the
            // two neighbouring placements accept any unregistered order in state 0.
            int fifty = attacker.cargo.frameCount() / 2;
            Animation list = scratchList;
            list.size = 0;
            Placement placement = attacker.cargo;
            for (int i = 0; i < placement.cursor.size; i++) {
                Order order = (Order) placement.cursor.items[i];
                if (order.registration == null && order.count < fifty && order.state == 0) {
                    list.add(order);
                }
            }
            for (int i = 0; i < 2; i++) {
                placement = placement.findNeighbor(false);
                for (int k = 0; k < placement.cursor.size; k++) {
                    Order order = (Order) placement.cursor.items[k];
                    if (order.registration == null && order.state == 0) {
                        list.add(order);
                    }
                }
            }
            if (list.size > 0) {
                // The scratch array is reused across calls and only reallocated when the list
                // outgrows it.
                if (scratchIndices.length < list.size) {
                    scratchIndices = new int[list.size];
                }
                int[] scoreList = scratchIndices;
                Game.fill(scoreList, 0);
                for (int i = 0; i < list.size; i++) {
                    Order order = (Order) list.items[i];
                    Dish dish = order.dish;
                    if (energyPool >= dish.currentScore()) {
                        int suitability = order.dish.levelFor(staff);
                        if (suitability != 0) {
                            int rawScore = order.dish.rateFor(staff);
                            int waitTicks = 0;
                            // Suitability 1..6 maps to 10, 5, 3, 2, 1, 0 wait units; any other
                            // value gives 0.
                            if (suitability == 1) {
                                waitTicks = 10;
                            } else if (suitability == 2) {
                                waitTicks = 5;
                            } else if (suitability == 3) {
                                waitTicks = 3;
                            } else if (suitability == 4) {
                                waitTicks = 2;
                            } else if (suitability == 5) {
                                waitTicks = 1;
                            } else if (suitability == 6) {
                                waitTicks = 0;
                            }
                            // The threshold is scaled by stance to 50%, 100% or 150%. E.g.
                            // suitability 2 in stance 2: 5*20 = 100, *150/100 = 150, so
                            // attackPhase must reach 150.
                            int threshold = waitTicks * 20;
                            if (stance == 0) {
                                threshold = threshold * 50 / 100;
                            } else if (stance == 1) {
                                threshold = threshold * 100 / 100;
                            } else if (stance == 2) {
                                threshold = threshold * 150 / 100;
                            }
                            if (attackPhase >= threshold) {
                                scoreList[i] = rawScore;
                                // Adds list.size - i so earlier orders weigh more, and
                                // max(...,1) keeps every eligible entry positive so ineligible
                                // ones stay at 0.
                                scoreList[i] = Game.max(scoreList[i] + (list.size - i), 1);
                            }
                        }
                    }
                }
                // The scores act as weights for a random pick; -1 or a zero score means nothing
                // was chosen and no target is set.
                int picked = Game.weightedIndex(scoreList);
                if (picked != -1 && scoreList[picked] > 0) {
                    this.target = (Order) list.items[picked];
                    // prefer an earlier order for the same dish
                    for (int i = 0; i < picked; i++) {
                        Order earlier = (Order) list.items[i];
                        if (this.target.dish == earlier.dish && scoreList[i] > 0) {
                            this.target = earlier;
                            break;
                        }
                    }
                    // Command 31 is queued only when a target was set.
                    enqueue(new int[]{31, 0});
                }
            }
        }
        return true;
    }

    public final void smoothPosition() {
        // Stores the newest sample before advancing, so the averaging loop starts from the slot
        // just written.
        this.recentPositions[this.historyIndex][0] = this.posX;
        this.recentPositions[this.historyIndex][1] = this.posY;
        this.sampleCount++;
        if (this.sampleCount > this.recentPositions.length) {
            this.sampleCount = this.recentPositions.length;
        }
        this.historyIndex = (this.historyIndex + 1) % this.recentPositions.length;
        float sumX = 0.0f;
        float sumY = 0.0f;
        for (int n = 0; n < this.sampleCount; n++) {
            // (historyIndex + length - n - 1) % length walks back from the newest sample. E.g.
            // length 4 and historyIndex 2 visit slots 1, 0, 3, 2.
            sumX += this.recentPositions[(this.historyIndex + this.recentPositions.length - n - 1) % this.recentPositions.length][0];
            sumY += this.recentPositions[(this.historyIndex + this.recentPositions.length - n - 1) % this.recentPositions.length][1];
        }
        if (this.sampleCount > 0) {
            sumX /= (float) this.sampleCount;
            sumY /= (float) this.sampleCount;
        }
        // If the average is more than 6 away in x or 3 away in y, the raw position is used, so
        // large jumps are not smoothed.
        if (sumX - this.posX < -6.0f || 6.0f < sumX - this.posX) {
            sumX = this.posX;
        }
        if (sumY - this.posY < -3.0f || 3.0f < sumY - this.posY) {
            sumY = this.posY;
        }
        // (int) truncates toward zero, so these steps round half away from zero: 2.6 becomes 3.6
        // then 3, and -2.6 becomes -3.6 then -3.
        float fracX = sumX - ((int) sumX);
        if (0.5f <= fracX) {
            sumX += 1.0f;
        }
        if (fracX <= -0.5f) {
            sumX -= 1.0f;
        }
        float fracY = sumY - ((int) sumY);
        if (0.5f <= fracY) {
            sumY += 1.0f;
        }
        if (fracY <= -0.5f) {
            sumY -= 1.0f;
        }
        this.smoothX = (int) sumX;
        this.smoothY = (int) sumY;
    }

    public final void setPhase(int newPhase) {
        this.motionTicks = 0;
        // Every phase change resets motionTicks and sets hp to -1.
        this.hp = -1;
        if (newPhase == 4) {
            this.attack = 0;
        }
        // Checks the old action before it is overwritten, so any change out of mode 5, including 5
        // to 5, clears the target and the no-target counter.
        if (this.action == 5) {
            this.target = null;
            this.attackPhase = 0;
        }
        if (newPhase == 5 && !hasFlag(1)) {
            flags |= 1;
        }
        if (newPhase == 5 && hasFlag(32)) {
            flags = BitUtil.clear(flags, 32);
        }
        // The first entry into mode 5 copies level into variable 9 and sets game flag 170. Any
        // exception from markEventDone is caught, so the phase still changes.
        if (newPhase == 5 && !game.isEventDone(170)) {
            game.status.values[9] = this.level;
            try {
                game.markEventDone(170);
            } catch (Exception e) {
            }
        }
        this.action = newPhase;
    }

    /*
     * Builds the draw entries for one battle unit each frame. draw fills a main integer entry with the
     * walking pose, a depth proportional to its ground height and an on-screen position, then adjusts
     * that entry for the tile under the unit's map cell. Sprite and frame are then refined in order:
     * an override, or else state poses or facility poses, followed by action timings that can
     * overwrite either. Extra entries are added for effects, a sprite copy and a held item, and the
     * unit's center comes from the first body part of the final frame. The static game supplies map
     * and sprite data, and besides entries draw writes only originX, originY, drawState and the center
     * fields.
     */

    /**
     * @brief Fills the draw entries for this unit.
     * Entry layout: [0] kind, [2] depth, [3] sprite, [4] frame, [5] x, [6] y.
     */
    public final void draw( int offsetX, int offsetY )
    {
        // The appearance is loaded first because its variant picks the final sprite set and nudges
        // the computed center at the end.
        Staff appearance = getStaff();
        originX = offsetX;
        originY = offsetY;
        drawState = 0;
        // The rows are built afresh each frame.
        historyCount = 0;
        // baseX and baseY are the unit's screen point before the offset; baseY is reused for the
        // held item of the default kind, so that item ignores lift and tile nudges.
        int baseX = smoothX;
        int baseY = this.smoothY;
        // groundY raises the screen point by the unit's height offset; lift is subtracted
        // separately below.
        int groundY = baseY - getDefenseBonus();
        // The map is indexed by the cell's second element first, then its first; the tile may be
        // null, and every tile check below guards for it.
        int[] cell = game.map.toGridPoint(posX, posY);
        Square tile = game.map.tiles[cell[1]][cell[0]];
        // The main entry starts as the walking pose: kind 1, directional sprite 2 and that
        // sprite's frame at motionTicks; later steps only overwrite it.
        int[] entry = nextCounterRow();
        entry[1] = -1;
        entry[5] = baseX + offsetX;
        entry[6] = groundY + offsetY - lift;
        entry[0] = 1;
        // Depth grows 100 per screen pixel, leaving room for small offsets such as +2, ±10 or +500
        // between pixels. For groundY 200 and lift 5 the depth is 19500.
        entry[2] = (groundY - lift) * 100;
        entry[3] = Game.directionalSprite(2, facing);
        entry[4] = game.frameFor(entry[3], motionTicks);
        // On a kind 14 tile in state 1 or 2, a unit whose depth is below the tile's depth is
        // pulled toward it: the gap is cut to a tenth, truncated toward zero. Depth 1000 against
        // 1500 becomes 1500 + (-500)/10 = 1450, still below the tile.
        if (tile != null && tile.getTileId() == 14 && (tile.getVariant() == 1 || tile.getVariant() == 2)) {
            int tileDepth = tile.rowToPixel(14);
            if (entry[2] < tileDepth) {
                entry[2] = tileDepth + (entry[2] - tileDepth) / 10;
            }
        }
        // On a kind 71 tile the unit is raised 16 pixels only while its own sort key lies strictly
        // between the keys of two points 14 across and 7 down either side of the tile point
        // shifted by (30, 15).
        if (tile != null && tile.getTileId() == 71) {
            int depthLow = Game.sortKey(tile.pixelX + 30 - 14, tile.pixelY + 15 - 7);
            int depthHigh = Game.sortKey(tile.pixelX + 30 + 14, tile.pixelY + 15 + 7);
            int depthSelf = Game.sortKey((int) posX, (int) posY);
            if (depthLow < depthSelf && depthSelf < depthHigh) {
                entry[6] -= 16;
            }
        }
        // Kind 64 tiles always raise the unit by 12 pixels.
        if (tile != null && tile.getTileId() == 64) {
            entry[6] -= 12;
        }
        // An override replaces the sprite and skips every pose and action rule below, but the
        // frame chosen so far is still wrapped and used for the center and the held item.
        if (spriteOverride != -1) {
            entry[3] = spriteOverride;
        } else {
            // slotOffset is a row of the facility's slot table; draw reads its columns 5 to 8 as
            // x, y, depth and sprite base.
            int[] slotOffset = null;
            if (attacker != null) {
                int[][] slots = attacker.getTileRows(0);
                if (slot != -1 && slot < slots.length) {
                    slotOffset = slots[slot];
                }
            }
            // A riding unit takes the ride's first offset row instead and is moved by it at once;
            // since slotOffset now points at that row, the facility branch below, if taken, reads
            // its columns as well.
            if (rideState == 1) {
                slotOffset = homeRegion.getTileRows(1)[0];
                entry[5] += slotOffset[5];
                entry[6] += slotOffset[6];
                entry[2] += slotOffset[7];
            }
            // With no action the id stays -1 and the time 0, which matches no case in either
            // switch; a one-element action has time 0.
            int[] action = getCommand();
            int actionId = -1;
            int actionTime = 0;
            if (action != null) {
                actionId = action[0];
                if (1 < action.length) {
                    actionTime = action[1];
                }
            }
            // By Java precedence this reads (state != 4 && actionId != 23) || facility == null, so
            // the facility poses run only when a facility is set and either state is 4 or action
            // 23 is running.
            if (this.action != 4 && actionId != 23 || attacker == null) {
                // State 0 keeps the walking pose from the start of draw.
                if (this.action != 0) {
                    // State 5 shows frame 0 of directional sprite 10 six pixels higher; directions
                    // 1 and 2 also move it 500 depth units later.
                    if (this.action == 5) {
                        entry[3] = Game.directionalSprite(10, facing);
                        entry[5] += 0;
                        entry[6] -= 6;
                        entry[2] += 0;
                        entry[4] = 0;
                        if (facing == 2 || facing == 1) {
                            entry[2] += 500;
                        }
                        if (facing == 3 || facing == 0) {
                            entry[2] += 0;
                        }
                    } else if (this.action == 2) {
                        if (rideState == 1) {
                            entry[3] = Game.directionalSprite(6, facing);
                            entry[4] = game.frameFor(entry[3], motionTicks);
                        }
                    } else if (this.action == 6) {
                        entry[3] = Game.directionalSprite(78, facing);
                        entry[4] = 0;
                        // State 6 holds frame 0 for 20 ticks, then loops a 28-tick cycle: frame 1
                        // for 12 ticks, 2 for 4, 3 for 8 and 2 for 4. At motionTicks 40 the phase
                        // is 20, giving frame 3.
                        if (motionTicks >= 20) {
                            int phase = (motionTicks - 20) % 28;
                            if (phase < 12) {
                                entry[4] = 1;
                            } else if (phase >= 16 && phase < 24) {
                                entry[4] = 3;
                            } else {
                                entry[4] = 2;
                            }
                        }
                    } else if (this.action == 7) {
                        // State 7 holds frame 0 of the same sprite as state 6.
                        entry[3] = Game.directionalSprite(78, facing);
                        entry[4] = 0;
                    } else if (this.action == 3) {
                        // State 3 shows frame 1 of sprite 59 for the first 8 ticks of action 48,
                        // otherwise sprite 51 alternating frames 2 and 3 every 8 ticks;
                        // motionTicks 20 gives 20/8%2+2 = 2.
                        if (actionId == 48 && actionTime >= 0 && actionTime < 8) {
                            entry[3] = Game.directionalSprite(59, facing);
                            entry[4] = 1;
                        } else {
                            entry[3] = Game.directionalSprite(51, facing);
                            entry[4] = motionTicks / 8 % 2 + 2;
                        }
                        // With a target and an overlay, an extra entry is placed relative to the
                        // target's tile. It stays kind 9 only while action 48 has time 0 through
                        // 8; at any other time it becomes a kind 3 entry with sprite 9, frame 0.
                        if (attacker != null && game.effectList != null) {
                            int[] effect = nextCounterRow();
                            Square targetTile = attacker.tile;
                            effect[0] = 9;
                            effect[2] = attacker.tile.rowToPixel(22);
                            effect[5] = targetTile.pixelX + offsetX + 40 - 2;
                            effect[6] = targetTile.pixelY + offsetY + 20 + 1 - 11 - 7;
                            if (actionId != 48 || actionTime == -1 || actionTime > 8) {
                                effect[0] = 3;
                                effect[3] = 9;
                                effect[4] = 0;
                            }
                        }
                    }
                }
            } else {
                // Facility poses time themselves from actionTimer, except under action 23 where
                // the action's elapsed value drives them.
                int timer = actionTimer;
                if (actionId == 23) {
                    timer = actionTime;
                }
                // Without a slot row nothing changes here; with one, the sprite comes from column
                // 8, the row's x, y and depth offsets are added and the frame resets to 0 before
                // the per-type rules.
                if (slotOffset != null) {
                    entry[3] = Game.directionalSprite(slotOffset[8], facing);
                    entry[5] += slotOffset[5];
                    entry[6] += slotOffset[6];
                    int prevDepth = entry[2];
                    entry[2] = slotOffset[7] + prevDepth;
                    entry[4] = 0;
                    // Each facility type maps elapsed ticks to a frame or sprite; ticks past the
                    // last listed window keep frame 0 or the sprite set just above, unless a case
                    // sets its own default first.
                    switch (attacker.type.kind) {
                        case 14:
                            {
                                entry[4] = 3;
                                // Type 14 runs a 220-tick loop: 100 ticks of frame 3, then frames
                                // 4, 5, 6, 5 cycling, frame 7 for 16 ticks, and frame 3 to the end
                                // of the loop. Timer 330 gives 330%220-100 = 10, so frame 5.
                                int t = timer % 220 - 100;
                                if (t >= 0) {
                                    if (t < 4) {
                                        entry[4] = 4;
                                    } else if (t < 8) {
                                        entry[4] = 5;
                                    } else if (t < 16) {
                                        entry[4] = 6;
                                    } else if (t < 20) {
                                        entry[4] = 5;
                                    } else if (t < 32) {
                                        entry[4] = 4;
                                    } else if (t < 36) {
                                        entry[4] = 5;
                                    } else if (t < 44) {
                                        entry[4] = 6;
                                    } else if (t < 48) {
                                        entry[4] = 5;
                                    } else if (t < 60) {
                                        entry[4] = 4;
                                    } else if (t < 64) {
                                        entry[4] = 5;
                                    } else if (t < 72) {
                                        entry[4] = 6;
                                    } else if (t < 76) {
                                        entry[4] = 5;
                                    } else if (t < 88) {
                                        entry[4] = 4;
                                    } else if (t < 92) {
                                        entry[4] = 5;
                                    } else if (t < 100) {
                                        entry[4] = 6;
                                    } else if (t < 116) {
                                        entry[4] = 7;
                                    }
                                }
                                break;
                            }
                        // Types 28, 29 and 30 show frame 0 of directional sprite 14 in a window
                        // set by action[4]: from 4 before to 6 after it for type 28, from it to 10
                        // after it for 29 and 30. With action[4] 30, type 28 shows it for elapsed
                        // 26 to 36 inclusive.
                        case 28:
                            if (actionId == 23) {
                                int t = action[1];
                                int limit = action[4];
                                if (limit - 4 <= t) {
                                    limit += 6;
                                    if (t <= limit) {
                                        entry[3] = Game.directionalSprite(14, facing);
                                        entry[4] = 0;
                                    }
                                }
                            }
                            break;
                        case 29:
                        case 30:
                            if (actionId == 23) {
                                int t = action[1];
                                int limit = action[4];
                                if (limit <= t) {
                                    limit += 10;
                                    if (t <= limit) {
                                        entry[3] = Game.directionalSprite(14, facing);
                                        entry[4] = 0;
                                    }
                                }
                            }
                            break;
                        // Types 59, 63 and 65 start 5 ticks in and alternate sprites 14 and 2
                        // every 6 ticks; t/6 < 8 bounds the run to t 0 to 47, and to 0 to 83 for
                        // type 65. Type 59 uses frame 0 of sprite 2, the other two frame 1.
                        case 59:
                            if (actionId == 23) {
                                entry[4] = 0;
                                int t = action[1] - 5;
                                if (t >= 0 && t / 6 < 8) {
                                    if (t % 12 < 6) {
                                        entry[3] = Game.directionalSprite(14, facing);
                                        entry[4] = 0;
                                    } else {
                                        entry[3] = Game.directionalSprite(2, facing);
                                        entry[4] = 0;
                                    }
                                }
                            }
                            break;
                        // Type 60 shows the fixed sprite 79, not a directional one, from elapsed 5
                        // through action[3] + 5.
                        case 60:
                            if (actionId == 23) {
                                int t = action[1];
                                int limit = action[3];
                                entry[4] = 0;
                                if (5 <= t) {
                                    limit += 5;
                                    if (t <= limit) {
                                        entry[3] = 79;
                                        entry[4] = 0;
                                    }
                                }
                            }
                            break;
                        case 61:
                            if (actionId == 23) {
                                int elapsed = action[1];
                                entry[4] = 0;
                                // Type 61 counts from 5 ticks in; elapsed below 15, negative t
                                // included, shows frame 1, then frames 1 and 8 alternate with
                                // shrinking gaps, followed by frames 0, 2 and 9, and frame 0 from
                                // t 94 on.
                                int t = elapsed - 5;
                                if (t < 10) {
                                    entry[4] = 1;
                                } else if (t < 13) {
                                    entry[4] = 8;
                                } else if (t < 16) {
                                    entry[4] = 1;
                                } else if (t < 19) {
                                    entry[4] = 8;
                                } else if (t < 22) {
                                    entry[4] = 1;
                                } else if (t < 24) {
                                    entry[4] = 8;
                                } else if (t < 26) {
                                    entry[4] = 1;
                                } else if (t < 28) {
                                    entry[4] = 8;
                                } else if (t < 30) {
                                    entry[4] = 1;
                                } else if (t < 32) {
                                    entry[4] = 8;
                                } else if (t < 34) {
                                    entry[4] = 1;
                                } else if (t < 36) {
                                    entry[4] = 8;
                                } else if (t < 38) {
                                    entry[4] = 1;
                                } else if (t < 40) {
                                    entry[4] = 8;
                                } else if (t < 42) {
                                    entry[4] = 1;
                                } else if (t < 44) {
                                    entry[4] = 8;
                                } else if (t < 46) {
                                    entry[4] = 1;
                                } else if (t < 50) {
                                    entry[4] = 8;
                                } else if (t < 52) {
                                    entry[4] = 1;
                                } else if (t < 56) {
                                    entry[4] = 8;
                                } else if (t < 58) {
                                    entry[4] = 1;
                                } else if (t < 66) {
                                    entry[4] = 8;
                                } else if (t < 70) {
                                    entry[4] = 0;
                                } else if (t < 74) {
                                    entry[4] = 2;
                                } else if (t < 94) {
                                    entry[4] = 9;
                                }
                            }
                            break;
                        case 63:
                            if (actionId == 23) {
                                entry[4] = 0;
                                int t = action[1] - 5;
                                if (t >= 0 && t / 6 < 8) {
                                    if (t % 12 < 6) {
                                        entry[3] = Game.directionalSprite(14, facing);
                                        entry[4] = 0;
                                    } else {
                                        entry[3] = Game.directionalSprite(2, facing);
                                        entry[4] = 1;
                                    }
                                }
                            }
                            break;
                        // Type 64 steps through frames 0, 1, then 2 and 3 alternating every 4
                        // ticks until 105; between 105 and 160, action[5] equal to 1 picks frames
                        // 0, 0, 6 and any other value picks 4, 5, 7. Timer 60 gives 60/4%2+2 = 3.
                        case 64:
                            if (actionId == 23) {
                                if (timer < 5) {
                                    entry[4] = 0;
                                } else if (timer < 45) {
                                    entry[4] = 1;
                                } else if (timer < 105) {
                                    entry[4] = timer / 4 % 2 + 2;
                                } else if (timer < 110) {
                                    if (action[5] == 1) {
                                        entry[4] = 0;
                                    } else {
                                        entry[4] = 4;
                                    }
                                } else if (timer < 135) {
                                    if (action[5] == 1) {
                                        entry[4] = 0;
                                    } else {
                                        entry[4] = 5;
                                    }
                                } else if (timer < 160) {
                                    if (action[5] != 1) {
                                        entry[4] = 7;
                                        break;
                                    }
                                    entry[4] = 6;
                                }
                            }
                            break;
                        case 65:
                            if (actionId == 23) {
                                entry[4] = 0;
                                int t = action[1] - 5;
                                if (t >= 0 && t / 6 < 14) {
                                    if (t % 12 < 6) {
                                        entry[3] = Game.directionalSprite(14, facing);
                                        entry[4] = 0;
                                    } else {
                                        entry[3] = Game.directionalSprite(2, facing);
                                        entry[4] = 1;
                                    }
                                }
                            }
                            break;
                        // Type 66 holds frame 0 to 20, frame 1 to 40 and frame 2 briefly, then
                        // alternates 3 and 4 about every 5 ticks and ends on frame 5 until 120.
                        case 66:
                            if (actionId == 23) {
                                entry[4] = 0;
                                int t = action[1];
                                if (t < 21) {
                                    entry[4] = 0;
                                } else if (t < 41) {
                                    entry[4] = 1;
                                } else if (t < 43) {
                                    entry[4] = 2;
                                } else if (t < 48) {
                                    entry[4] = 3;
                                } else if (t < 53) {
                                    entry[4] = 4;
                                } else if (t < 58) {
                                    entry[4] = 3;
                                } else if (t < 63) {
                                    entry[4] = 4;
                                } else if (t < 68) {
                                    entry[4] = 3;
                                } else if (t < 73) {
                                    entry[4] = 4;
                                } else if (t < 78) {
                                    entry[4] = 3;
                                } else if (t < 83) {
                                    entry[4] = 4;
                                } else if (t < 88) {
                                    entry[4] = 3;
                                } else if (t < 93) {
                                    entry[4] = 4;
                                } else if (t < 99) {
                                    entry[4] = 3;
                                } else if (t < 101) {
                                    entry[4] = 4;
                                } else if (t < 121) {
                                    entry[4] = 5;
                                }
                            }
                            break;
                        // Type 67 plays frames 0, 2, 1, 8, 9 twice, the second pass 50 ticks after
                        // the first; type 70 below plays 0, 8, 9 three times with a 50-tick
                        // period.
                        case 67:
                            if (actionId == 23) {
                                entry[4] = 0;
                                int t = action[1];
                                if (t < 10) {
                                    entry[4] = 0;
                                } else if (t < 20) {
                                    entry[4] = 2;
                                } else if (t < 25) {
                                    entry[4] = 1;
                                } else if (t < 30) {
                                    entry[4] = 8;
                                } else if (t < 40) {
                                    entry[4] = 9;
                                } else if (t < 60) {
                                    entry[4] = 0;
                                } else if (t < 70) {
                                    entry[4] = 2;
                                } else if (t < 75) {
                                    entry[4] = 1;
                                } else if (t < 80) {
                                    entry[4] = 8;
                                } else if (t < 90) {
                                    entry[4] = 9;
                                }
                            }
                            break;
                        // Type 68 shows frames 0 to 3 for 10 ticks each, then alternates 4 and 5
                        // every 10 ticks with no end; elapsed 55 gives 15/10%2+4 = 5.
                        case 68:
                            if (actionId == 23) {
                                int t = action[1];
                                if (t < 10) {
                                    entry[4] = 0;
                                } else if (t < 20) {
                                    entry[4] = 1;
                                } else if (t < 30) {
                                    entry[4] = 2;
                                } else if (t < 40) {
                                    entry[4] = 3;
                                } else {
                                    t -= 40;
                                    entry[4] = t / 10 % 2 + 4;
                                }
                            }
                            break;
                        // Type 69 swaps between sprites 8 and 88 by elapsed time; sprite 88
                        // animates only up to action[2] - 20 rounded down to a multiple of 3, so
                        // action[2] 50 gives 30. The frame advances every 3 ticks and wraps at set
                        // 88's frame count.
                        case 69:
                            if (actionId == 23) {
                                if (action[1] < 5) {
                                    entry[3] = 8;
                                } else if (action[1] < 10) {
                                    entry[3] = 88;
                                } else if (action[1] < (action[2] - 20) / 3 * 3) {
                                    entry[3] = 88;
                                    entry[4] = action[1] / 3 % game.sprites.sprites[88].getFrameCount();
                                } else {
                                    entry[3] = 8;
                                }
                            }
                            break;
                        case 70:
                            if (actionId == 23) {
                                int t = action[1];
                                if (t < 20) {
                                    entry[4] = 0;
                                } else if (t < 25) {
                                    entry[4] = 8;
                                } else if (t < 40) {
                                    entry[4] = 9;
                                } else if (t < 70) {
                                    entry[4] = 0;
                                } else if (t < 75) {
                                    entry[4] = 8;
                                } else if (t < 90) {
                                    entry[4] = 9;
                                } else if (t < 120) {
                                    entry[4] = 0;
                                } else if (t < 125) {
                                    entry[4] = 8;
                                } else if (t < 140) {
                                    entry[4] = 9;
                                }
                            }
                            break;
                        // Type 71 keeps the slot sprite and animates with set 89's frame count
                        // under the same limit as type 69.
                        case 71:
                            if (actionId == 23 && action[1] < (action[2] - 20) / 3 * 3) {
                                entry[4] = action[1] / 3 % game.sprites.sprites[89].getFrameCount();
                            }
                            break;
                        // Type 72 switches to the fixed sprite 14 for elapsed 40 to 49.
                        case 72:
                            if (actionId == 23) {
                                entry[4] = 0;
                                int t = action[1];
                                if (t >= 40 && t < 50) {
                                    entry[3] = 14;
                                }
                            }
                            break;
                        // Type 73 uses fixed sprites 6 and 10: sprite 6 for the first 5 ticks and
                        // from 85 on, sprite 10 otherwise, whose frames 1 and 8 alternate every 7
                        // ticks from 10 to 80.
                        case 73:
                            if (actionId == 23) {
                                entry[3] = 10;
                                entry[4] = 0;
                                if (timer < 5) {
                                    entry[3] = 6;
                                } else if (timer < 10) {
                                    entry[3] = 10;
                                } else if (timer < 17) {
                                    entry[4] = 1;
                                } else if (timer < 24) {
                                    entry[4] = 8;
                                } else if (timer < 31) {
                                    entry[4] = 1;
                                } else if (timer < 38) {
                                    entry[4] = 8;
                                } else if (timer < 45) {
                                    entry[4] = 1;
                                } else if (timer < 52) {
                                    entry[4] = 8;
                                } else if (timer < 59) {
                                    entry[4] = 1;
                                } else if (timer < 66) {
                                    entry[4] = 8;
                                } else if (timer < 73) {
                                    entry[4] = 1;
                                } else if (timer < 80) {
                                    entry[4] = 8;
                                } else if (timer < 85) {
                                    entry[3] = 10;
                                } else {
                                    entry[3] = 6;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
            // Action rules run after the state and facility rules and may overwrite sprite and
            // frame; the switch is on the action id alone, so they apply whichever branch ran
            // above.
            switch (actionId) {
                // Action 25 with action[3] at 0 or more gives frame 2 for values 1 and 2, else
                // frame 1. A negative action[3] blinks between frames 10 and 0 by action[1]: every
                // 10 ticks from 1000 on, every 25 below. Elapsed 1015 gives 1015%20 = 15, so frame
                // 0.
                case 25:
                    if (action[3] >= 0) {
                        if (action[3] == 0) {
                            entry[4] = 1;
                            break;
                        }
                        if (action[3] < 3) {
                            entry[4] = 2;
                            break;
                        }
                        entry[4] = 1;
                        break;
                    }
                    if (action[1] >= 1000) {
                        if (action[1] % 20 < 10) {
                            entry[4] = 10;
                            break;
                        }
                        entry[4] = 0;
                        break;
                    }
                    if (action[1] % 50 < 25) {
                        entry[4] = 10;
                        break;
                    }
                    entry[4] = 0;
                    break;
                // Action 31 gives frame 2 for any time below 3 other than 0, negatives included,
                // and frame 1 otherwise.
                case 31:
                    if (actionTime == 0) {
                        entry[4] = 1;
                        break;
                    }
                    if (actionTime < 3) {
                        entry[4] = 2;
                        break;
                    }
                    entry[4] = 1;
                    break;
                // Actions 32 and 33 share directional sprite 18: frame 1, then 0, then 2, then
                // frame 3 after the end. Pace 0 uses 15, 60 and 75 tick boundaries and any other
                // pace 10, 40 and 50; action 33 scales with skill levels 0 to 2, and other levels
                // stay on frame 3.
                case 32:
                    {
                        entry[3] = Game.directionalSprite(18, facing);
                        entry[4] = 3;
                        if (this.repeatCount == 0) {
                            if (actionTime < 15) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 60) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 75) {
                                entry[4] = 2;
                            }
                            break;
                        }
                        if (actionTime < 10) {
                            entry[4] = 1;
                            break;
                        }
                        if (actionTime < 40) {
                            entry[4] = 0;
                            break;
                        }
                        if (actionTime < 50) {
                            entry[4] = 2;
                        }
                        break;
                    }
                case 33:
                    {
                        entry[3] = Game.directionalSprite(18, facing);
                        entry[4] = 3;
                        if (skillLevel == 0) {
                            if (actionTime < 8) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 32) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 40) {
                                entry[4] = 2;
                            }
                            break;
                        }
                        if (skillLevel == 1) {
                            if (actionTime < 10) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 40) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 50) {
                                entry[4] = 2;
                            }
                            break;
                        }
                        if (skillLevel == 2) {
                            if (actionTime < 12) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 48) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 60) {
                                entry[4] = 2;
                            }
                        }
                        break;
                    }
                // Action 34 shows frames 0 and 2, then alternates 4 and 5 in steps of 9, 12 or 15
                // ticks for skill levels 0, 1 and 2; other levels keep the frame set earlier.
                // Skill 1 at time 30 is in the 28 to 40 step, so frame 5.
                case 34:
                    {
                        entry[3] = Game.directionalSprite(22, facing);
                        if (skillLevel == 0) {
                            if (actionTime < 6) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 12) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 21) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 30) {
                                entry[4] = 5;
                                break;
                            }
                            if (actionTime < 39) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 48) {
                                entry[4] = 5;
                                break;
                            }
                            if (actionTime < 57) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 66) {
                                entry[4] = 5;
                                break;
                            }
                            if (actionTime < 75) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 84) {
                                entry[4] = 5;
                            }
                            break;
                        }
                        if (skillLevel == 1) {
                            if (actionTime < 8) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 16) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 28) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 40) {
                                entry[4] = 5;
                                break;
                            }
                            if (actionTime < 52) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 64) {
                                entry[4] = 5;
                                break;
                            }
                            if (actionTime < 76) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 88) {
                                entry[4] = 5;
                                break;
                            }
                            if (actionTime < 100) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 112) {
                                entry[4] = 5;
                                break;
                            }
                            if (actionTime < 124) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 136) {
                                entry[4] = 5;
                            }
                            break;
                        }
                        if (skillLevel == 2) {
                            if (actionTime < 10) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 20) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 35) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 50) {
                                entry[4] = 5;
                                break;
                            }
                            if (actionTime < 65) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 80) {
                                entry[4] = 5;
                                break;
                            }
                            if (actionTime < 95) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 110) {
                                entry[4] = 5;
                                break;
                            }
                            if (actionTime < 125) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 140) {
                                entry[4] = 5;
                                break;
                            }
                            if (actionTime < 155) {
                                entry[4] = 4;
                                break;
                            }
                            if (actionTime < 170) {
                                entry[4] = 5;
                            }
                        }
                        break;
                    }
                // Action 35 waits on frame 0, then repeats frames 0, 1, 2 in cycles of 17, 24 or
                // 32 ticks for skill levels 0, 1 and 2, ending on frame 0. Skill 0 at time 20
                // falls between 19 and 23, so frame 2.
                case 35:
                    {
                        entry[3] = Game.directionalSprite(26, facing);
                        entry[4] = 0;
                        if (skillLevel == 0) {
                            if (actionTime < 6) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 15) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 19) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 23) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 32) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 36) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 40) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 49) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 53) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 57) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 66) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 70) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 74) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 83) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 87) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 91) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 100) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 104) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 108) {
                                entry[4] = 2;
                            }
                            break;
                        }
                        if (skillLevel == 1) {
                            if (actionTime < 6) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 18) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 24) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 30) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 42) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 48) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 54) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 66) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 72) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 78) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 90) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 96) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 102) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 114) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 120) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 126) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 138) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 144) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 150) {
                                entry[4] = 2;
                            }
                            break;
                        }
                        if (skillLevel == 2) {
                            if (actionTime < 6) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 22) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 30) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 38) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 54) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 62) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 70) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 86) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 94) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 102) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 118) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 126) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 134) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 150) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 158) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 166) {
                                entry[4] = 2;
                                break;
                            }
                            if (actionTime < 182) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 190) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 198) {
                                entry[4] = 2;
                            }
                        }
                        break;
                    }
                case 36:
                    {
                        // Action 36 chooses base sprite 54 when the owner's state has flag 4, else
                        // 50. Time 0 or below keeps frame 0; then frame 0 holds for the first half
                        // period, 1 for the second, and 2 and 3 alternate each half period. Period
                        // 20 at time 35 gives (35-20)%20 = 15, at least 10, so frame 3.
                        int period = this.animSpeed;
                        int spriteBase = game.staffList[level].hasFlag(4) ? 54 : 50;
                        entry[3] = Game.directionalSprite(spriteBase, facing);
                        entry[4] = 0;
                        if (actionTime > 0) {
                            if (actionTime < period / 2) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < period / 1) {
                                entry[4] = 1;
                                break;
                            }
                            entry[4] = 2;
                            if ((actionTime - period) % period >= period / 2) {
                                entry[4] = 3;
                            }
                            // With a held item an effect entry is placed beside the unit along the
                            // facility's facing; it reads facility and ride, so both must be set
                            // then. A type 17 ride positions it from the ride sprite frame's
                            // columns 6 and 7 instead. Facings 1 and 2 draw it 400 depth units
                            // later, the rest 100 earlier.
                            if (target != null) {
                                int[] effect = nextCounterRow();
                                int facing = ShopItem.toSlotType(attacker.direction);
                                effect[0] = 9;
                                effect[2] = entry[2];
                                effect[5] = entry[5];
                                effect[6] = entry[6];
                                effect[5] += Game.directionOffsets[facing][0] * 5 * 2;
                                effect[6] += Game.directionOffsets[facing][1] * 5 * 1 - 10;
                                if (homeRegion.type.kind == 17) {
                                    int[] rideFrame = game.rideSprites.sprites[0].getFrame(homeRegion.actionTicks, 0);
                                    effect[5] = homeRegion.tile.pixelX + rideFrame[6] + offsetX;
                                    int tileY = homeRegion.tile.pixelY;
                                    effect[6] = rideFrame[7] + tileY + offsetY;
                                }
                                if (facing == 1) {
                                    effect[2] += 400;
                                    break;
                                }
                                if (facing == 2) {
                                    effect[2] += 400;
                                    break;
                                }
                                effect[2] -= 100;
                            }
                        }
                        break;
                    }
                case 37:
                    {
                        // Action 37 at time -1 shows frame 0 of sprite 6. Otherwise it shows
                        // sprite 30 2000 depth units later, frame 0 while time is from 0 to below
                        // the limit and frame 1 after; riding a type 17 ride widens the limit from
                        // 2 to 6.
                        if (actionTime == -1) {
                            entry[3] = Game.directionalSprite(6, facing);
                            entry[4] = 0;
                            break;
                        }
                        int limit = 2;
                        if (homeRegion != null && homeRegion.type.kind == 17) {
                            limit = 6;
                        }
                        entry[3] = Game.directionalSprite(30, facing);
                        entry[4] = 1;
                        entry[2] += 2000;
                        if (actionTime < 0) {
                            entry[4] = 1;
                            break;
                        }
                        limit += 0;
                        if (actionTime < limit) {
                            entry[4] = 0;
                        }
                        break;
                    }
                case 38:
                    {
                        if (facing != 0) {
                            int unusedDirection = facing;
                        }
                        // Action 38 shows sprite 58, frame 0 for 4 ticks and frame 1 for the next
                        // 4, then frame 0 of sprite 6.
                        entry[3] = Game.directionalSprite(58, facing);
                        entry[4] = 0;
                        if (actionTime < 4) {
                            entry[4] = 0;
                        } else if (actionTime < 8) {
                            entry[4] = 1;
                        } else {
                            entry[3] = Game.directionalSprite(6, facing);
                            entry[4] = 0;
                        }
                        // During the first 4 ticks an effect entry is added; the chosen sprite
                        // minus 58 selects one of four offsets, and any other difference leaves it
                        // on the unit's own position and depth.
                        if (actionTime < 4) {
                            int spriteDirection = entry[3] - 58;
                            int[] effect = nextCounterRow();
                            effect[0] = 9;
                            effect[2] = entry[2];
                            effect[5] = entry[5];
                            effect[6] = entry[6];
                            if (spriteDirection == 0) {
                                effect[5] += 11;
                                effect[6] -= 16;
                                effect[2] -= 10;
                                break;
                            }
                            if (spriteDirection == 1) {
                                effect[5] -= 9;
                                effect[6] -= 13;
                                effect[2] += 10;
                                break;
                            }
                            if (spriteDirection == 2) {
                                effect[5] -= 11;
                                effect[6] -= 13;
                                effect[2] += 10;
                                break;
                            }
                            if (spriteDirection == 3) {
                                effect[5] += 10;
                                effect[6] -= 16;
                                effect[2] -= 10;
                            }
                        }
                        break;
                    }
                case 39:
                    // Action 39 with variant 0 switches to sprites 35, 15 and 35 in windows 5 to
                    // 14, 20 to 29 and 35 to 46, keeping frame 0; other variants show sprite 17
                    // from 10 to 29, changing frame every 4 ticks, and frame 1 from 51 to 60.
                    if (variant == 0) {
                        entry[4] = 0;
                        if (actionTime >= 5) {
                            if (actionTime < 15) {
                                entry[3] = Game.directionalSprite(35, facing);
                                break;
                            }
                            if (actionTime >= 20) {
                                if (actionTime < 30) {
                                    entry[3] = Game.directionalSprite(15, facing);
                                    break;
                                }
                                if (actionTime >= 35 && actionTime < 47) {
                                    entry[3] = Game.directionalSprite(35, facing);
                                }
                            }
                        }
                        break;
                    }
                    entry[4] = 0;
                    if (actionTime >= 10) {
                        if (actionTime < 30) {
                            entry[3] = Game.directionalSprite(17, facing);
                            entry[4] = actionTime / 4 % 2;
                            break;
                        }
                        if (actionTime >= 51 && actionTime < 61) {
                            entry[3] = Game.directionalSprite(17, facing);
                            entry[4] = 1;
                        }
                    }
                    break;
                case 40:
                    if (variant == 0) {
                        // previousSprite keeps the sprite chosen before this action so windows can
                        // return to it; between those, sprite 38 or 15 shows, and after the last
                        // window sprite 35.
                        int previousSprite = entry[3];
                        entry[3] = Game.directionalSprite(38, facing);
                        entry[4] = 0;
                        // action[2] picks one of three timings; each toggles frames 0 and 1 of
                        // sprite 38, every 3 ticks for timing 0 and every 2 for timings 1 and 2.
                        // Other values leave sprite 38 at frame 0.
                        if (action[2] == 0) {
                            if (actionTime < 8) {
                                entry[3] = previousSprite;
                                break;
                            }
                            if (actionTime < 18) {
                                entry[3] = Game.directionalSprite(15, facing);
                                break;
                            }
                            if (actionTime < 27) {
                                entry[3] = previousSprite;
                                break;
                            }
                            if (actionTime < 30) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 33) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 36) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 39) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 42) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 45) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 48) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 51) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 60) {
                                entry[3] = previousSprite;
                                break;
                            }
                            if (actionTime < 70) {
                                entry[3] = Game.directionalSprite(15, facing);
                                break;
                            }
                            if (actionTime < 75) {
                                entry[3] = previousSprite;
                                break;
                            }
                            entry[3] = Game.directionalSprite(35, facing);
                            break;
                        }
                        if (action[2] == 1) {
                            if (actionTime < 8) {
                                entry[3] = previousSprite;
                                break;
                            }
                            if (actionTime < 18) {
                                entry[3] = Game.directionalSprite(15, facing);
                                break;
                            }
                            if (actionTime < 27) {
                                entry[3] = previousSprite;
                                break;
                            }
                            if (actionTime < 29) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 31) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 33) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 35) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 37) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 39) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 45) {
                                entry[3] = previousSprite;
                                break;
                            }
                            if (actionTime < 55) {
                                entry[3] = Game.directionalSprite(15, facing);
                                break;
                            }
                            if (actionTime < 60) {
                                entry[3] = previousSprite;
                                break;
                            }
                            entry[3] = Game.directionalSprite(35, facing);
                            break;
                        }
                        if (action[2] == 2) {
                            if (actionTime < 5) {
                                entry[3] = previousSprite;
                                break;
                            }
                            if (actionTime < 7) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 9) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 11) {
                                entry[4] = 0;
                                break;
                            }
                            if (actionTime < 13) {
                                entry[4] = 1;
                                break;
                            }
                            if (actionTime < 20) {
                                entry[3] = previousSprite;
                                break;
                            }
                            if (actionTime < 30) {
                                entry[3] = Game.directionalSprite(15, facing);
                                break;
                            }
                            if (actionTime < 35) {
                                entry[3] = previousSprite;
                                break;
                            }
                            entry[3] = Game.directionalSprite(35, facing);
                        }
                        break;
                    }
                    // Non-zero variants keep the earlier sprite at frame 0 and show sprite 17 only
                    // in one or two 10-tick windows set by action[2].
                    entry[4] = 0;
                    if (action[2] == 0) {
                        if (actionTime >= 5) {
                            if (actionTime < 15) {
                                entry[3] = Game.directionalSprite(17, facing);
                                break;
                            }
                            if (actionTime >= 58 && actionTime < 68) {
                                entry[3] = Game.directionalSprite(17, facing);
                            }
                        }
                        break;
                    }
                    if (action[2] == 1) {
                        if (actionTime >= 5) {
                            if (actionTime < 15) {
                                entry[3] = Game.directionalSprite(17, facing);
                                break;
                            }
                            if (actionTime >= 43 && actionTime < 53) {
                                entry[3] = Game.directionalSprite(17, facing);
                            }
                        }
                        break;
                    }
                    if (action[2] == 2 && actionTime >= 19 && actionTime < 29) {
                        entry[3] = Game.directionalSprite(17, facing);
                    }
                    break;
                case 46:
                    {
                        // Action 46 takes its frame from sprite 74's animation at actionTime
                        // instead of motionTicks.
                        entry[3] = Game.directionalSprite(74, facing);
                        entry[4] = game.frameFor(entry[3], actionTime);
                        break;
                    }
                case 49:
                    {
                        // Action 49 uses sprite 78 with frame 4 for time below 16, negatives
                        // included, and frame 0 after.
                        entry[3] = Game.directionalSprite(78, facing);
                        entry[4] = 0;
                        if (actionTime < 16) {
                            entry[4] = 4;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        // Every rule above may yield a frame past the set's end; wrapping keeps it in range, so
        // frame 5 of a 4-frame set becomes 1.
        entry[4] %= game.sprites.sprites[entry[3]].getFrameCount();
        // When sprite 8 is selected a second entry copies the main one and is drawn 2 depth units
        // later.
        if (8 <= entry[3] && entry[3] <= 8) {
            int[] copy = nextCounterRow();
            System.arraycopy(entry, 0, copy, 0, entry.length);
            copy[2] = entry[2] + 2;
            copy[3] = entry[3] - 8 + 8;
        }
        // The first body part of kind 0 or 1 gives the unit's center
        int spriteId = Game.variantSprite(appearance.age, entry[3]);
        // The sprite is mapped through the appearance variant before its parts are read, so the
        // center follows the variant's own art rather than the base sprite.
        int[][] parts = game.sprites.sprites[spriteId].getRects(entry[4]);
        int partIndex = 0;
        while (partIndex < parts.length) {
            int[] part = parts[partIndex];
            int partKind = part[1];
            if (partKind != 0 && partKind != 1) {
                partIndex++;
                continue;
            }
            // Subtracting the offsets gives centers without screen scroll. With entry x 120,
            // offsetX 20, part[6] -8 and part[4] 16, labelX is 100 - 8 + 8 = 100. baseY is
            // raised 6 pixels, then lowered 4 for variant 1 and 2 for variant 2.
            labelX = entry[5] - offsetX + part[6] + part[4] / 2;
            this.baseY = entry[6] - offsetY + part[7] + part[5] / 2 - 6;
            if (appearance.age == 1) {
                this.baseY += 4;
            }
            if (appearance.age == 2) {
                this.baseY += 2;
            }
            break;
        }
        // Item entries sit 100 depth units before the unit unless a kind's rule below replaces
        // that value.
        if (target != null && target.state != 0 && target.state != 5 && target.state != 4) {
            int[] itemEntry = nextCounterRow();
            itemEntry[0] = 9;
            itemEntry[2] = entry[2] - 100;
            int dx = 0;
            int dy = 0;
            // Kind 1 is offset only on frames 1 and 2, by direction; other frames leave it on the
            // unit's own point.
            if (target.state == 1) {
                if (facing == 0) {
                    if (entry[4] == 1) {
                        dx = 14;
                        dy = -13;
                    } else if (entry[4] == 2) {
                        dx = 14;
                        dy = -17;
                    }
                } else if (facing == 3) {
                    if (entry[4] == 1) {
                        dx = -14;
                        dy = -13;
                    } else if (entry[4] == 2) {
                        dx = -14;
                        dy = -17;
                    }
                } else if (facing == 2) {
                    if (entry[4] == 1) {
                        dx = -11;
                        dy = -8;
                    } else if (entry[4] == 2) {
                        dx = -14;
                        dy = -5;
                    }
                } else if (facing == 1) {
                    if (entry[4] == 1) {
                        dx = 12;
                        dy = -8;
                    } else if (entry[4] == 2) {
                        dx = 15;
                        dy = -4;
                    }
                }
                itemEntry[5] = dx + entry[5];
                itemEntry[6] = entry[6] + dy;
                // On frame 2 its depth is rebuilt from column 7 of the facility's ride sprite
                // frame, relative to the facility tile, tying it to the facility rather than the
                // unit.
                if (entry[4] == 2) {
                    int[] frameData = game.rideSprites.sprites[0].getFrame(attacker.actionTicks, 0);
                    itemEntry[2] = dy + groundY + (attacker.tile.rowToPixel(frameData[7]) + 100) - attacker.tile.pixelY;
                }
            } else if (target.state == 3) {
                // Kind 3 follows the facility's facing with a fixed offset for each; facings 1 and
                // 2 go 10 depth units later, 0 and 3 go 10 earlier.
                int facing = ShopItem.toSlotType(attacker.direction);
                itemEntry[2] = entry[2];
                itemEntry[5] = entry[5];
                itemEntry[6] = entry[6];
                if (facing == 1) {
                    itemEntry[5] += 3;
                    itemEntry[6] -= 10;
                    itemEntry[2] += 10;
                } else if (facing == 2) {
                    itemEntry[5] -= 15;
                    itemEntry[6] -= 11;
                    itemEntry[2] += 10;
                } else if (facing == 0) {
                    itemEntry[5] += 12;
                    itemEntry[6] -= 17;
                    itemEntry[2] -= 10;
                } else if (facing == 3) {
                    itemEntry[5] -= 10;
                    itemEntry[6] -= 22;
                    itemEntry[2] -= 10;
                }
            } else {
                // Other kinds sit along the unit's direction row of directionOffsets, half as far for
                // directions 1 and 2; their y starts from baseY, so lift and tile nudges do not
                // move them.
                int reach = 4;
                if (facing == 2 || facing == 1) {
                    reach = 2;
                }
                int offX = Game.directionOffsets[facing][0] * reach * 2;
                int offY = reach * Game.directionOffsets[facing][1] * 1;
                itemEntry[5] = offX + entry[5];
                itemEntry[6] = offY + (baseY + offsetY) - 10;
            }
        }
    }

    /*
     * Holds one unit's combat and movement state, and restores or stores it as a fixed-order binary
     * record through StreamUtil. Object links such as Dish references are saved as list indices into the
     * shared static game. Short queue helpers hand opcode-led int arrays to enqueue. tick advances the
     * unit once per frame: counters, regeneration, the scripted step, movement and facing, and a
     * random chance to send the unit toward a tile in zone 13 or toward a region. load needs game set
     * and excludedKinds already sized, because the array length is not stored.
     */

    public final void queueSkillAt(int stat, int points, int direction) {
        // Each enqueue array starts with its opcode (48 here), and the rest of the layout depends
        // on that opcode, so field order must match what the queue consumer expects.
        enqueue(new int[] { 48, -1, stat, points, direction });
    }

    public final void queueMove(int fromX, int fromY, int toX, int toY, int speed) {
        enqueue(new int[] { 30, fromX, fromY, toX, 0, speed, -1, -1 });
    }

    public final void queueAttack(int x, int y, int mode, boolean mirrored) {
        // The boolean is stored as 0 or 1 in the last slot; queueGuard builds the same opcode 1
        // layout with 0 in the mode slot.
        enqueue(new int[] { 1, x, y, mode, !mirrored ? 0 : 1 });
    }

    /**
     * Fields must be read in exactly the order save writes them, since the stream carries no tags;
     * one extra or missing read shifts every later value.
     */
    public final void load(InputStream in) throws IOException {
        actionId = StreamUtil.readInt(in);
        level = StreamUtil.readShort(in);
        kind = StreamUtil.readByte(in);
        posX = StreamUtil.readFloat(in);
        posY = StreamUtil.readFloat(in);
        frameCount = StreamUtil.readByte(in);
        offsetX = StreamUtil.readFloat(in);
        offsetY = StreamUtil.readFloat(in);
        facing = StreamUtil.readByte(in);
        motionTicks = StreamUtil.readInt(in);
        flags = StreamUtil.readInt(in);
        hp = StreamUtil.readInt(in);
        gainTotal = StreamUtil.readInt(in);
        lastGain = StreamUtil.readInt(in);
        buffTicks = StreamUtil.readInt(in);
        morale = StreamUtil.readInt(in);
        fatigue = StreamUtil.readInt(in);
        group = StreamUtil.readInt(in);
        servedCount = StreamUtil.readInt(in);
        prevCounterValue = StreamUtil.readInt(in);
        hasteTurns = StreamUtil.readInt(in);
        energy = StreamUtil.readInt(in);
        bonusExp = StreamUtil.readInt(in);
        castCount = StreamUtil.readInt(in);
        rank = StreamUtil.readInt(in);
        bonus = StreamUtil.readInt(in);
        aura = StreamUtil.readInt(in);
        baseRange = StreamUtil.readInt(in);
        hpValue = StreamUtil.readInt(in);
        hpTicks = StreamUtil.readInt(in);
        animIndex = StreamUtil.readInt(in);

        attackerIndex = StreamUtil.readShort(in);
        captorIndex = StreamUtil.readShort(in);
        stationIndex = StreamUtil.readShort(in);
        mainTargetIndex = StreamUtil.readShort(in);
        attack = StreamUtil.readShort(in);

        action = StreamUtil.readByte(in);
        actionType = StreamUtil.readByte(in);
        tileX = StreamUtil.readByte(in);
        tileY = StreamUtil.readByte(in);
        budget = StreamUtil.readShort(in);
        pendingSlot = StreamUtil.readByte(in);
        crit = StreamUtil.readByte(in);
        slot = StreamUtil.readByte(in);
        attackSlotAlt = StreamUtil.readByte(in);

        energyPool = StreamUtil.readInt(in);
        attackPower = StreamUtil.readInt(in);
        attackCooldown = StreamUtil.readInt(in);

        actionHistory = new Animation();
        int historyCount = StreamUtil.readInt(in);
        for (int index = 0; index < historyCount; index++) {
            int entry = StreamUtil.readInt(in);
            actionHistory.add(new Integer(entry));
        }

        // Both references are cleared first so that a record with target state 0 leaves neither
        // set.
        targetRef = null;
        target = null;
        byte targetState = StreamUtil.readByte(in);
        if (targetState == 1) {
            target = new Order();
            target.load(in);
        } else if (targetState == 2) {
            targetRef = new int[3];
            targetRef[0] = StreamUtil.readShort(in);
            targetRef[1] = StreamUtil.readShort(in);
            targetRef[2] = StreamUtil.readByte(in);
        }
        delay = StreamUtil.readInt(in);
        int actorIndex = StreamUtil.readInt(in);
        // A stored -1 means no link; any other value indexes game.dishes.items directly, so the
        // dish list must already be loaded in the same order used when saving.
        actorSprite = actorIndex == -1 ? null : (Dish) game.dishes.items[actorIndex];
        int activeIndex = StreamUtil.readInt(in);
        activeUnit = activeIndex == -1 ? null : (Dish) game.dishes.items[activeIndex];
        int targetIndex = StreamUtil.readInt(in);
        dishToMake = targetIndex == -1 ? null : (Dish) game.dishes.items[targetIndex];
        makeCount = StreamUtil.readInt(in);
        int armorIndex = StreamUtil.readInt(in);
        orderedDish = armorIndex == -1 ? null : (Dish) game.dishes.items[armorIndex];
        animSpeed = StreamUtil.readInt(in);
        agility = StreamUtil.readInt(in);

        // unused fields
        StreamUtil.readByte(in);
        StreamUtil.readByte(in);
        StreamUtil.readByte(in);
        StreamUtil.readInt(in);
        StreamUtil.readByte(in);
        StreamUtil.readByte(in);

        actionQueue = new Animation();
        int queueCount = StreamUtil.readInt(in);
        for (int index = 0; index < queueCount; index++) {
            Cell rectNode = new Cell(this);
            int spriteIndex = StreamUtil.readInt(in);
            // Queue entries store their sprite index without a -1 check, so each saved entry must
            // point at a real dish.
            rectNode.sprite = (Dish) game.dishes.items[spriteIndex];
            rectNode.row = StreamUtil.readByte(in);
            rectNode.stage = StreamUtil.readShort(in);
            rectNode.depth = StreamUtil.readShort(in);
            actionQueue.add(rectNode);
        }

        attackPhase = StreamUtil.readInt(in);
        rageLevel = StreamUtil.readInt(in);
        stance = StreamUtil.readInt(in);
        blocked = StreamUtil.readBoolean(in);

        // skipped entries of four shorts each
        byte skippedCount = StreamUtil.readByte(in);
        for (int index = 0; index < skippedCount; index++) {
            for (int part = 0; part < 4; part++)
                StreamUtil.readShort(in);
        }

        // One boolean per existing slot; a excludedKinds of a different length from the one used at
        // save time misreads everything after it.
        for (int index = 0; index < excludedKinds.length; index++)
            excludedKinds[index] = StreamUtil.readBoolean(in);

        commands = Game.readCommands(in);
        // Runs only after every field has been restored, so the grid and position setup see the
        // loaded values.
        initSmoothing();
        setPosition(posX, posY, facing);
    }

    public final void save(OutputStream out) throws IOException {
        StreamUtil.writeInt(out, actionId);
        StreamUtil.writeShort(out, level);
        StreamUtil.writeByte(out, kind);
        StreamUtil.writeFloat(out, posX);
        StreamUtil.writeFloat(out, posY);
        StreamUtil.writeByte(out, frameCount);
        StreamUtil.writeFloat(out, offsetX);
        StreamUtil.writeFloat(out, offsetY);
        StreamUtil.writeByte(out, facing);
        StreamUtil.writeInt(out, motionTicks);
        StreamUtil.writeInt(out, flags);
        StreamUtil.writeInt(out, hp);
        StreamUtil.writeInt(out, gainTotal);
        StreamUtil.writeInt(out, lastGain);
        StreamUtil.writeInt(out, buffTicks);
        StreamUtil.writeInt(out, morale);
        StreamUtil.writeInt(out, fatigue);
        StreamUtil.writeInt(out, group);
        StreamUtil.writeInt(out, servedCount);
        StreamUtil.writeInt(out, prevCounterValue);
        StreamUtil.writeInt(out, hasteTurns);
        StreamUtil.writeInt(out, energy);
        StreamUtil.writeInt(out, bonusExp);
        StreamUtil.writeInt(out, castCount);
        StreamUtil.writeInt(out, rank);
        StreamUtil.writeInt(out, bonus);
        StreamUtil.writeInt(out, aura);
        StreamUtil.writeInt(out, baseRange);
        StreamUtil.writeInt(out, hpValue);
        StreamUtil.writeInt(out, hpTicks);
        StreamUtil.writeInt(out, animIndex);
        // Regions are stored as their index in game.map.segments, with -1 when the reference is
        // null.
        StreamUtil.writeShort(out, (attacker == null ? -1 : game.map.segments.indexOf(attacker)));
        StreamUtil.writeShort(out, (captor == null ? -1 : game.map.segments.indexOf(captor)));
        StreamUtil.writeShort(out, (station == null ? -1 : game.map.segments.indexOf(station)));
        StreamUtil.writeShort(out, (mainTarget == null ? -1 : game.map.segments.indexOf(mainTarget)));

        StreamUtil.writeShort(out, attack);
        StreamUtil.writeByte(out, action);
        StreamUtil.writeByte(out, actionType);
        StreamUtil.writeByte(out, tileX);
        StreamUtil.writeByte(out, tileY);

        StreamUtil.writeShort(out, budget);
        StreamUtil.writeByte(out, pendingSlot);
        StreamUtil.writeByte(out, crit);
        StreamUtil.writeByte(out, slot);
        StreamUtil.writeByte(out, attackSlotAlt);

        StreamUtil.writeInt(out, energyPool);
        StreamUtil.writeInt(out, attackPower);
        StreamUtil.writeInt(out, attackCooldown);

        StreamUtil.writeInt(out, actionHistory.size);
        for (int index = 0; index < actionHistory.size; index++) {
            StreamUtil.writeInt(out, ((Integer) actionHistory.items[index]).intValue());
        }

        // Target state byte: 0 means no target, 1 means an Order saved in full below, 2 means an
        // Order owned by a placement, saved only as a reference.
        if (target == null) {
            StreamUtil.writeByte(out, 0);
        } else if (target.source == null) {
            StreamUtil.writeByte(out, 1);
        } else {
            StreamUtil.writeByte(out, 2);
        }
        if (target != null) {
            if (target.source == null) {
                target.save(out);
            } else {
                Placement placement = target.source;
                Unit targetRegion = placement.tile;
                // For a placement-owned target only the target region's square and the Order's
                // position in cursor are written, which gives the three values load puts
                // into targetRef.
                StreamUtil.writeShort(out, targetRegion.tile.col);
                StreamUtil.writeShort(out, targetRegion.tile.row);
                int cursorIndex = placement.cursor.indexOf(target);
                StreamUtil.writeByte(out, cursorIndex);
            }
        }

        StreamUtil.writeInt(out, delay);
        StreamUtil.writeInt(out, game.dishIndex(actorSprite));
        StreamUtil.writeInt(out, game.dishIndex(activeUnit));
        StreamUtil.writeInt(out, game.dishIndex(dishToMake));
        StreamUtil.writeInt(out, makeCount);
        StreamUtil.writeInt(out, game.dishIndex(orderedDish));
        StreamUtil.writeInt(out, animSpeed);
        StreamUtil.writeInt(out, agility);

        // placeholders for the unused fields
        StreamUtil.writeByte(out, 0);
        StreamUtil.writeByte(out, 0);
        StreamUtil.writeByte(out, 0);
        StreamUtil.writeInt(out, -1);
        StreamUtil.writeByte(out, 0);
        StreamUtil.writeByte(out, 0);
        StreamUtil.writeInt(out, actionQueue.size);
        for (int index = 0; index < actionQueue.size; index++) {
            Cell rectNode = (Cell) actionQueue.items[index];
            StreamUtil.writeInt(out, game.dishIndex(rectNode.sprite));
            StreamUtil.writeByte(out, rectNode.row);
            StreamUtil.writeShort(out, rectNode.stage);
            StreamUtil.writeShort(out, rectNode.depth);
        }

        StreamUtil.writeInt(out, attackPhase);

        StreamUtil.writeInt(out, rageLevel);
        StreamUtil.writeInt(out, stance);
        StreamUtil.writeBoolean(out, blocked);

        StreamUtil.writeByte(out, 0);

        for (int index = 0; index < excludedKinds.length; index++)
            StreamUtil.writeBoolean(out, excludedKinds[index]);

        Game.writeCommands(out, commands);
    }

    public final void queueHeal(int[] pos) {
        enqueue(new int[] { 0, pos[0], pos[1], 0 });
    }

    public final void queueTarget(int[] pos, int dir) {
        // Sets the position and facing at once instead of queueing anything.
        setPosition(pos[0], pos[1], dir);
    }

    public final void queueGuard(int[] pos, boolean mirrored) {
        enqueue(new int[] { 1, pos[0], pos[1], 0, !mirrored ? 0 : 1 });
    }

    public final void queueWait(int ticks) {
        enqueue(new int[] { 7, ticks, 1 });
    }

    public final void showBalloon(int balloon, int duration) {
        // Resetting cooldownTick after the update means a pending hit sequence starts advancing
        // frame on the next tick.
        setBalloon(balloon, duration, false);
        cooldownTick = 0;
    }

    /**
     * Returns false only when updateScript fails; action 8 returns true at once with no other state
     * change.
     */
    public final boolean tick() {
        if (action == 8)
            return true;
        forcedFrame = -1;
        Staff staff = getStaff();
        // This matches a unit already sent by the zone 13 branch below, which sets flag 8 and
        // baseRange 1.
        if (kind == 1 && hasFlag(8) && !hasFlag(2) && baseRange == 1)
            staff.trait = 0;
        if (hitCount != -1) {
            // cooldownTick is compared before it is decremented, and frame advances only once it
            // had already reached zero; when frame reaches actionLimit, hitCount goes back to -1
            // and the countdown stops.
            if (cooldownTick-- <= 0 && ++frame >= actionLimit) {
                hitCount = -1;
            }
        }
        if (delay > 0) {
            // When the delay runs out, the target dish's grade is appended to actionHistory and
            // the target is dropped.
            if (--delay <= 0 && target != null && actionHistory != null) {
                actionHistory.add(new Integer(target.dish.grade));
                target = null;
            }
        }
        if (captor != null && hasFlag(1) && !hasFlag(2) && action == 5) {
            rageLevel++;
            // Energy per tick rises with attackPhase: up to 100 gives 1, up to 200 gives 2, up to
            // 300 gives 3, up to 400 gives 4, above that 5; for example attackPhase 250 adds 3.
            energy += attackPhase <= 400 ? attackPhase <= 300 ? attackPhase <= 200 ? attackPhase <= 100 ? 1 : 2 : 3 : 4 : 5;
        }
        if (game.status.values[26] == 3) {
            hpValue = staff.skillLevels[0];
            hpTicks = 0;
        } else {
            if (action == 6 || action == 1 || action == 7) {
                if (hpValue < staff.skillLevels[0]) {
                    // hpTicks is a countdown to the next point. With skillLevels[0] of 10 it drops
                    // by 5 per tick, so hpValue gains one point every 20 ticks until it reaches
                    // that level.
                    hpTicks -= Game.max(staff.skillLevels[0] * 100 / 200, 1);
                    if (hpTicks <= 0) {
                        hpTicks = 100;
                        hpValue++;
                    }
                }
            } else if (hpValue > 0) {
                // Outside actions 1, 6 and 7, hpValue drains one point every 50 ticks, because
                // hpTicks climbs by 2 up to 100.
                if ((hpTicks += 2) >= 100) {
                    hpTicks = 0;
                    hpValue--;
                }
            }
        }
        if (!updateScript())
            return false;
        // The same condition is checked again after updateScript, because the script may have changed
        // captor, flags or action.
        if (captor != null && hasFlag(1) && !hasFlag(2) && action == 5) {
            group++;
        }

        if (action == 0 || action == 2) {
            if (offsetX != 0.0F || offsetY != 0.0F) {
                // The modulo keeps the walk counter positive during long moves; standing still
                // resets it to 0.
                motionTicks = (motionTicks + 1) % 0x3fffffff;
            } else {
                motionTicks = 0;
            }
        } else if (action == 3) {
            motionTicks++;
        } else if (action == 6 || action == 7) {
            motionTicks++;
        } else if (action == 4 && attacker != null) {
            motionTicks++;
        } else {
            motionTicks = 0;
        }
        // pick the facing from the movement on the isometric axes
        if (offsetX * offsetX + offsetY * offsetY >= 1.243225F) {
            // Offsets are projected onto the two diagonal axes (diagX = x + 2y, diagY = y - x/2).
            // For offset (2, 0), diagX is 2 and diagY is -1, so facing becomes 1; a tie keeps the
            // old facing.
            float diagX = offsetX + offsetY * 30F / 15F;
            float diagY = offsetY - offsetX * 15F / 30F;
            if ((diagX >= 0.0F ? diagX : -diagX) > (diagY >= 0.0F ? diagY : -diagY)) {
                if (diagX < 0.0F)
                    facing = 3;
                else
                    facing = 1;
            } else if ((diagX >= 0.0F ? diagX : -diagX) < (diagY >= 0.0F ? diagY : -diagY)) {
                if (diagY < 0.0F)
                    facing = 0;
                else
                    facing = 2;
            }
        }
        // Tiles are sampled before and after the offset is applied so the checks below react only
        // when the unit crosses into a new tile.
        Square tile = game.map.tileAt(posX, posY);
        posX += offsetX;
        posY += offsetY;
        Square newTile = game.map.tileAt(posX, posY);
        offsetX = 0.0F;
        offsetY = 0.0F;
        if (kind == 1 && hasFlag(8) && !hasFlag(2) && game.status.values[26] == 1 && (tile.col != newTile.col || tile.row != newTile.row)) {
            // Stepping onto tile id 18 from another tile always triggers effect 10, but flag 0x100
            // lets the counter go up only once per unit.
            if (tile.getTileId() != 18 && newTile.getTileId() == 18) {
                game.triggerEffect(10);
                if (!hasFlag(256)) {
                    game.status.counts[3]++;
                    flags |= 0x100;
                }
            }
        }
        int mission = game.currentTime();
        if (kind == 1 && !hasFlag(8) && game.status.values[26] == 1 && (mission >= 11 && mission < 69) && (tile.col != newTile.col || tile.row != newTile.row)) {
            Unit newRegion = findTarget(newTile.col, newTile.row);
            // oldRegion is looked up only when newRegion exists, so the branch fires only when the
            // unit moves into a region other than the one it was in.
            Unit oldRegion = newRegion == null ? null : findTarget(tile.col, tile.row);
            if (newRegion != null && oldRegion != newRegion && game.map.byType[13].size > 0) {
                int waitingCount = Game.getWaitingCount();
                int choice = Game.random(2);
                if (waitingCount == 0) {
                    // Game.random(2) picks one of the two branches; with nobody waiting, the zone
                    // 13 branch is always chosen.
                    choice = 0;
                }
                if (baseRange == 0 && choice == 0) {
                    int limit = game.getWaitingLimit();
                    int chance;
                    if (rank == 0) {
                        // limit is raised one step at each test. With limit 10 and waitingCount 8,
                        // the tests against 6 and 7 fail and the test against 8 passes, giving 20
                        // percent.
                        if (waitingCount <= (limit += -4)) {
                            chance = 100;
                        } else if (waitingCount <= (limit += 1)) {
                            chance = 50;
                        } else if (waitingCount <= (limit += 1)) {
                            chance = 20;
                        } else if (waitingCount <= (limit += 1)) {
                            chance = 5;
                        } else if (waitingCount <= (limit += 1)) {
                            chance = 2;
                        } else if (waitingCount <= (limit += 1)) {
                            chance = 1;
                        } else {
                            chance = waitingCount <= (limit += 1) ? 1 : 0;
                        }
                        if (game.status.values[1] == 0 && game.status.values[2] == 3 && game.getDay() < 18 && waitingCount >= 2) {
                            chance = 0;
                        }
                    } else {
                        chance = rank == 1 ? 100 : 0;
                    }
                    if (Game.random(100) < chance) {
                        Cell2[][] grid = game.map.search(newTile.col, newTile.row);
                        Square tiles[] = game.filterReachable(Game.toArray(game.map.byType[13]), grid, false);
                        int dist[] = new int[tiles.length];
                        for (int index = 0; index < tiles.length; index++) {
                            Square candidate = tiles[index];
                            int crowd = game.countAround(candidate.col, candidate.row, 1, 2);
                            // A candidate scores route cost / 10 plus twice its crowd, so crowd 3
                            // and cost 120 give 18. Tiles with more than five units nearby get
                            // Integer.MAX_VALUE so they can never win.
                            int cost = game.cellAt(grid, candidate.col, candidate.row, 0).distance / 10;
                            if (crowd > 5) {
                                dist[index] = Integer.MAX_VALUE;
                            } else {
                                dist[index] = cost + crowd * 2;
                            }
                        }
                        int best = Game.indexOfMin(dist);
                        // indexOfMin can still land on an excluded tile when every candidate is
                        // too crowded, so that value is rejected here.
                        if (best != -1 && dist[best] < Integer.MAX_VALUE) {
                            Square candidate = tiles[best];
                            // Flag 8 stops this unit from being redirected again, and baseRange 1
                            // marks which branch chose it.
                            baseRange = 1;
                            flags |= 8;

                            clearCommands();
                            releaseTile();
                            moveToward(2, candidate.col, candidate.row, 0, 200);
                            // Both branches add to values[70], and event 211 starts once when it
                            // reaches 50.
                            game.status.values[70]++;
                            if (game.status.values[70] >= 50) {
                                if (!game.isEventDone(211)) {
                                    game.runEvent(211, null, null);
                                }
                            }
                        }
                    }
                }
                if (baseRange == 0 && choice == 1) {
                    int visitorCount = Game.getVisitorCount();
                    int visitorLimit = game.getVisitorLimit();
                    int visitChance;
                    // The visit chance falls from 20 percent, as the visitor count nears the
                    // limit, in the same stepped way as the chance above.
                    if (visitorCount <= (visitorLimit += -4)) {
                        visitChance = 20;
                    } else if (visitorCount <= (visitorLimit += 1)) {
                        visitChance = 15;
                    } else if (visitorCount <= (visitorLimit += 1)) {
                        visitChance = 10;
                    } else if (visitorCount <= (visitorLimit += 1)) {
                        visitChance = 5;
                    } else {
                        visitChance = visitorCount <= (visitorLimit += 0) ? 1 : 0;
                    }
                    if (game.status.values[1] == 0 && game.status.values[2] == 3 && game.getDay() < 20) {
                        visitChance = 0;
                    }
                    if (Game.random(100) < visitChance) {
                        Square candidate = pickTarget(true);
                        if (candidate != null) {
                            baseRange = 2;
                            flags |= 8;

                            clearCommands();
                            releaseTile();
                            // The chosen square's region becomes attacker, and its type name is
                            // passed to event 210 together with the level stored in values[9].
                            attacker = candidate.getRegion();
                            moveToward(0, candidate.col, candidate.row, 0, 400);
                            if (!game.isEventDone(210)) {
                                game.status.values[9] = level;
                                game.runEvent(210, attacker.type.name, null);
                            }
                            game.status.values[59]++;
                            game.status.values[70]++;
                            if (game.status.values[70] >= 50) {
                                if (!game.isEventDone(211)) {
                                    game.runEvent(211, null, null);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (aura > 0) {
            // Once started, aura counts up and goes back to 0 after passing 40.
            if (++aura > 40) {
                aura = 0;
            }
        }
        if (buffTicks > 0) {
            buffTicks++;
            staff.getWage();
            // From tick 21 on, a fifth of lastGain moves into gainTotal and morale each tick. The
            // rounding is toward zero but the step is at least one unit with lastGain's sign: 12
            // gives 2, 3 gives 1, -7 gives -1. Resetting buffTicks to 20 makes the transfer repeat
            // every tick until lastGain is 0.
            if (buffTicks >= 20 + 1 && lastGain != 0) {
                int step = lastGain / 5;
                if (step == 0) {
                    if (lastGain > 0) {
                        step = Game.min(1, lastGain);
                    }
                    if (lastGain < 0) {
                        step = Game.max(-1, lastGain);
                    }
                }
                lastGain -= step;
                buffTicks = 20;
                gainTotal = Game.max(gainTotal + step, 0);
                morale = Game.max(step + morale, 0);
                int endurance = staff.ability;
                // With endurance of at least 100, morale is capped at fatigue. Otherwise reaching
                // fatigue fires the two handlers in order and zeroes lastGain, which ends the
                // transfer.
                if (endurance >= 100) {
                    morale = Game.min(morale, fatigue);
                } else if (morale >= fatigue) {
                    int savedBaseY = baseY;
                    int lastHit;
                    if ((lastHit = hitCount) == -1) {
                        lastHit = lastAction;
                    }
                    game.onMoraleFull(this);
                    game.afterMoraleFull(this);
                    lastGain = 0;
                }
            }
            // With no gain left, buffTicks runs on to 40 and returns to 0, ending the cycle.
            if (buffTicks >= 40) {
                buffTicks = 0;
            }
        }
        if (burnTurns > 0) {
            burnTurns++;
            staff.getMaintenance();
            // This cycle works the same way as the one above: poisonTurns drains into
            // prevCounterValue, which is bounded by hasteTurns, and vitality decides between
            // capping and firing the counter handlers.
            if (burnTurns >= 20 + 1 && poisonTurns != 0) {
                int step = poisonTurns / 5;
                if (step == 0) {
                    if (poisonTurns > 0) {
                        step = Game.min(1, poisonTurns);
                    }
                    if (poisonTurns < 0) {
                        step = Game.max(-1, poisonTurns);
                    }
                }
                poisonTurns -= step;
                burnTurns = 20;
                prevCounterValue = Game.max(step + prevCounterValue, 0);
                int vitality = staff.vitality;
                if (vitality >= 100) {
                    prevCounterValue = Game.min(prevCounterValue, hasteTurns);
                } else if (prevCounterValue >= hasteTurns) {
                    int savedBaseY = baseY;
                    int lastHit;
                    if ((lastHit = hitCount) == -1) {
                        lastHit = lastAction;
                    }
                    game.onCounterFull(this);
                    game.afterCounterFull(this);
                    poisonTurns = 0;
                }
            }
            if (burnTurns >= 40) {
                burnTurns = 0;
            }
        }
        return true;
    }

    /*
     * Runs one battle unit's per-tick behaviour. act() reads the unit's action code and group, lets
     * any queued commands keep running, and decides what to queue next only when the queue is empty.
     * Commands are int arrays added through enqueue and the queue* helpers, and getCommand reads the
     * head. clearCommands and releaseTile reset the queue and the reserved-tile fields before
     * moveToNearest sends the unit toward a gate. Region links (attacker, captor, station, mainTarget)
     * are held directly and can be rebuilt from stored indices by restoreRefs. A shared static Game
     * supplies the map, unit lists, settings and random numbers. The static candidateCreatures and candidateRows
     * scratch arrays are reused by every unit during target selection.
     */

    public final void act() {
        // Action 8 skips all per-tick work, including the game refresh.
        if (this.action != 8) {
            game.refresh();
            // Action 4 needs an attacker region. Without one the action ends at once. Otherwise
            // hitCount counts ticks spent in the action, so the first tick sees 1.
            if (this.action == 4) {
                if (this.attacker == null) {
                    this.endAction();
                    return;
                }
                this.hitCount++;
            }
            // Group 1 clears attackPhase on every tick except one where the queue is empty and the
            // action is 5.
            if (this.kind == 1 && (this.commands.size > 0 || this.action != 5)) {
                this.attackPhase = 0;
            }

            // New decisions are made only once the queue has drained. While commands remain, the
            // unit keeps executing them and nothing below runs.
            if (this.commands.size <= 0) {
                Staff entityType = this.getStaff();
                if (this.kind == 1) {
                    switch (this.action) {
                        case 0:
                        case 5:
                            // For actions 0 and 5, if decideAction queues nothing, the unit gives
                            // up and heads for an exit through moveToNearest.
                            if (!this.decideAction()) {
                                this.moveToNearest();
                            }
                            break;
                        case 4:
                            if (this.attacker == null) {
                                this.endAction();
                            } else {
                                ShopItem regionType = this.attacker.type;
                                int ticks = this.hitCount;
                                // SubCode 14 does nothing until the game clock reaches 68. It then
                                // queues a wait of Game.random(20) plus 10 ticks, followed by
                                // idling.
                                if (regionType.kind == 14) {
                                    if (68 <= game.currentTime()) {
                                        this.queueWait(Game.random(20) + 10);
                                        this.queueIdle();
                                    }
                                } else {
                                    boolean handled = false;
                                    // The special move is queued only on the first tick of action
                                    // 4 (hitCount 1). Later ticks fall through to the decideAction
                                    // and moveToNearest fallback.
                                    if (this.hitCount == 1) {
                                        // Empties the attacker's slot data for this unit's slot.
                                        // The range check keeps an out-of-range slot, or none (-1),
                                        // from being indexed.
                                        if (this.slot >= 0 && this.slot < this.attacker.pathCache.length && this.attacker.pathCache[this.slot].length > 0) {
                                            this.attacker.pathCache[this.slot] = new int[0];
                                        }
                                        this.blocked = false;
                                        // Kinds 29 and 30 share the parameters 45, 25, 65. Each
                                        // other listed kind has its own triple. An unlisted
                                        // kind queues nothing but is still marked handled, so
                                        // that tick skips the fallback.
                                        if (regionType.kind != 30 && regionType.kind != 29) {
                                            if (regionType.kind == 28) {
                                                this.queueSpecialMove(50, 30, 90);
                                            } else if (regionType.kind == 60) {
                                                this.queueSpecialMove(50, 30, 70);
                                            } else if (regionType.kind == 61) {
                                                this.queueSpecialMove(50, 30, 90);
                                            } else if (regionType.kind == 59) {
                                                this.queueSpecialMove(50, 30, 70);
                                            } else if (regionType.kind == 63) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (regionType.kind == 65) {
                                                // Kind 65 is the only entry that passes -1 as its
                                                // middle parameter.
                                                this.queueSpecialMove(100, -1, 120);
                                            } else if (regionType.kind == 66) {
                                                this.queueSpecialMove(70, 40, 120);
                                            } else if (regionType.kind == 67) {
                                                this.queueSpecialMove(70, 40, 110);
                                            } else if (regionType.kind == 68) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (regionType.kind == 69) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (regionType.kind == 70) {
                                                this.queueSpecialMove(70, 40, 115);
                                            } else if (regionType.kind == 71) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (regionType.kind == 72) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (regionType.kind == 73) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (regionType.kind == 64) {
                                                Staff staff = this.getStaff();
                                                // The last element of command 23 is 1 when
                                                // Game.random(100) falls below chance. Chance is 20
                                                // by default, 50 for staff slot 37 and 80 for
                                                // slot 42, so with slot 42 any roll below 80
                                                // sets it.
                                                int chance = 20;
                                                if (staff.slot == 37) {
                                                    chance = 50;
                                                } else if (staff.slot == 42) {
                                                    chance = 80;
                                                }
                                                this.enqueue(new int[] {23, 0, 170, 110, 50, ((Game.random(100) < chance) ? 1 : 0)});
                                            }
                                        } else {
                                            this.queueSpecialMove(45, 25, 65);
                                        }
                                        handled = true;
                                    }
                                    if (!handled && !this.decideAction()) {
                                        this.moveToNearest();
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else if (this.kind == 0) {
                    // While not cooling down and without an overlay, the unit first checks that
                    // its assigned region is still valid before doing anything else.
                    if (this.attackCooldown == 0 && !this.hasOverlay()) {
                        // With no assigned region the attacker link is dropped. Action 1 removes
                        // the unit from the game, and the return keeps the removed unit from
                        // queuing more commands.
                        if (this.station == null) {
                            this.attacker = null;
                            if (this.action == 1) {
                                game.removeUnit(this);
                                return;
                            }
                            // Queues the item 31 reaction, bracketed by waits, only for unit types
                            // whose slot is not 6 and that are not yet in game.visited.
                            if (entityType.slot != 6 && game.visited.indexOf(entityType) == -1) {
                                this.queueWait(2);
                                this.queueEffect(31, 10);
                                this.queueWait(15);
                            }
                            this.setPhase(0);
                            this.queueSearch();
                            this.queueIdle2();
                            return;
                        }
                        if (this.action != 1) {
                            Square here = game.map.tileAt(this.posX, this.posY);
                            // Leaves when the tile under the unit is missing, belongs to a region
                            // other than station, or the unit type has status 2. Status 2 also
                            // shows item 30 before the search and phase commands.
                            if (here == null || here.getRegion() != this.station || entityType.status == 2) {
                                this.attacker = null;
                                this.setPhase(0);
                                if (entityType.status == 2) {
                                    this.queueWait(2);
                                    this.queueEffect(30, 10);
                                    this.queueWait(15);
                                }
                                this.queueSearch();
                                this.queuePhase(1);
                                return;
                            }
                        }
                    }
                    // Action 1 with status 1 walks to mainTarget if set, otherwise to station.
                    // This happens only while setting 26 is 0 or 1.
                    if (this.action == 1 && entityType.status == 1) {
                        if (game.status.values[26] == 0 || game.status.values[26] == 1) {
                            if (this.mainTarget != null) {
                                this.moveToRegion(this.mainTarget);
                            } else if (this.station != null) {
                                this.moveToRegion(this.station);
                            }
                        }
                    } else if (this.hasOverlay() && (this.action == 0 || this.action == 6 || this.action == 7) && entityType.status == 1) {
                        if (game.status.values[26] == 0 || game.status.values[26] == 1) {
                            this.moveToRegion(this.mainTarget);
                        }
                    } else if (this.attackCooldown == 0) {
                        int phaseCheck = game.status.values[26];
                        switch (this.action) {
                            default:
                                break;
                            case 2:
                                if (phaseCheck == 1 || phaseCheck == 0) {
                                    // With a mainTarget assigned, the unit holds its phase instead
                                    // of picking a creature here.
                                    if (this.mainTarget != null) {
                                        this.beginTurn(true);
                                    } else {
                                        // Defaults the attacker region to station, so every branch
                                        // below can use attacker's tile, spots and occupants.
                                        if (this.attacker == null) {
                                            this.attacker = this.station;
                                        }
                                        Placement entity = this.getEntity();
                                        // crowd is the load of the unit's area, or 0 when the unit
                                        // has no area entity.
                                        int crowd = entity != null ? game.map.congestion(entity.cellX) : 0;
                                        int filled = this.attacker.countOrders();
                                        int attackMode = 0;
                                        // SubCode 17 passes -1 as the attack mode in the branches
                                        // that use attackMode. The other branches always pass 0.
                                        if (this.attacker.type.kind == 17) {
                                            attackMode = -1;
                                        }
                                        Object[] listEntry = this.findListEntry();
                                        // Reuses another unit's item when a list entry names a
                                        // unit in slot 0 and nothing in slot 2, the attacker still
                                        // has free seats, and that unit's head command is 25 with
                                        // an orderedDish set.
                                        if (listEntry != null && filled < this.attacker.slots.length && listEntry[0] != null && listEntry[2] == null) {
                                            BattleUnit other = (BattleUnit) listEntry[0];
                                            int[] otherCommand = other.getCommand();
                                            if (otherCommand != null && otherCommand[0] == 25 && other.orderedDish != null) {
                                                this.dishToMake = other.orderedDish;
                                                this.makeCount = 1;
                                                // In the spot array, element 0 is queued as a facing
                                                // and elements 2 and 3 are pixel offsets from the
                                                // attacker tile. Directions 1 and 3 set the flag
                                                // passed to queueAttack.
                                                int[] spot = this.attacker.getTileRow(1, 0);
                                                Square tile = this.attacker.tile;
                                                int slotType = ShopItem.toSlotType(this.attacker.direction);
                                                boolean mirrored = false;
                                                if (slotType == 1 || slotType == 3) {
                                                    mirrored = true;
                                                }
                                                this.queueAttack((tile.pixelX + spot[2]), (tile.pixelY + spot[3]), attackMode, mirrored);
                                                this.queueFacing(spot[0]);
                                                this.queueCooking(true);
                                                return;
                                            }
                                        }
                                        // When the area is over this unit's capacity and no seat
                                        // is taken, the unit approaches and then queues phase 7
                                        // without picking a creature.
                                        if (crowd > this.getStaff().capacity && filled == 0) {
                                            int[] spot = this.attacker.getTileRow(1, 0);
                                            Square attackerTile = this.attacker.tile;
                                            int slotType = ShopItem.toSlotType(this.attacker.direction);
                                            boolean mirrored = false;
                                            if (slotType == 1 || slotType == 3) {
                                                mirrored = true;
                                            }
                                            this.queueAttack((attackerTile.pixelX + spot[2]), (attackerTile.pixelY + spot[3]), 0, mirrored);
                                            this.queueFacing(spot[0]);
                                            this.queuePhase(7);
                                        } else if (this.hpValue <= 0 && filled == 0) {
                                            int[] spot = this.attacker.getTileRow(1, 0);
                                            Square attackerTile = this.attacker.tile;
                                            int slotType = ShopItem.toSlotType(this.attacker.direction);
                                            boolean mirrored = false;
                                            if (slotType == 1 || slotType == 3) {
                                                mirrored = true;
                                            }
                                            this.queueAttack((attackerTile.pixelX + spot[2]), (attackerTile.pixelY + spot[3]), 0, mirrored);
                                            this.queueFacing(spot[0]);
                                            if (Game.random(3) == 0) {
                                                this.enqueue(new int[] {9, 13, 20, 30});
                                            }
                                            this.queuePhase(6);
                                        } else if (filled > 0) {
                                            int[] spot = this.attacker.getTileRow(1, 1);
                                            Square attackerTile = this.attacker.tile;
                                            int slotType = ShopItem.toSlotType(this.attacker.direction);
                                            boolean mirrored = true;
                                            if (slotType == 1 || slotType == 3) {
                                                mirrored = false;
                                            }
                                            // The tile in front of the attacker, in the direction of its entrance
                                            Square entranceTile = game.map.tiles[this.attacker.tile.row + Game.directionOffsets[slotType][1]][Game.directionOffsets[slotType][0] + this.attacker.tile.col];
                                            // If the entrance tile has type 3, the approach is
                                            // dropped when canReachSafely fails. The margin is
                                            // half the area's frame count minus 6, floored at 0,
                                            // so 20 frames gives 4 and 10 frames gives 0.
                                            // Returning with an empty queue makes the next tick
                                            // try again.
                                            if (entranceTile.getTileType() == 3) {
                                                Placement area = entranceTile.getRegion().cargo;
                                                int margin = Game.max((area.frameCount() / 2 - 6), 0);
                                                if (!canReachSafely(area.cellX, area.cellY, margin)) {
                                                    return;
                                                }
                                            }
                                            this.queueAttack((attackerTile.pixelX + spot[2]), (attackerTile.pixelY + spot[3]), attackMode, mirrored);
                                            this.queueFacing(spot[0]);
                                            this.enqueue(new int[] {37, 0, 0});
                                        } else if (game.pending.size > 0) {
                                            int idx = 0;
                                            // Fills the attacker's seats with random creatures
                                            // taken from the pending pool. Each pick is removed
                                            // from the pool, and filling stops when the seats or
                                            // the pool run out.
                                            while (idx < this.attacker.slots.length && game.pending.size > 0) {
                                                int p = Game.random(game.pending.size);
                                                Dish creature = (Dish) game.pending.items[p];
                                                game.pending.removeAt(p);
                                                Order order = new Order(null, creature);
                                                order.state = 3;
                                                this.attacker.slots[idx] = order;
                                                ++idx;
                                            }
                                        } else {
                                            Placement ownEntity = this.getEntity();
                                            boolean found = false;
                                            if (ownEntity != null) {
                                                // The demand check does not depend on the candidate,
                                                // so while demand is positive the first creature in
                                                // list 0 with palette[5] below 3 is taken.
                                                for (int idx = 0; idx < game.dishLists[0].size; ++idx) {
                                                    Dish candidate = (Dish) game.dishLists[0].items[idx];
                                                    if (candidate.palette[5] < 3 && game.demandOf(ownEntity) > 0) {
                                                        this.dishToMake = candidate;
                                                        // makeCount is set to the number of seats in station, not
                                                        // in attacker.
                                                        this.makeCount = this.station.slots.length;
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!found) {
                                                // The scratch arrays are allocated once, on first
                                                // use, and are then shared by all units.
                                                if (BattleUnit.candidateCreatures == null) {
                                                    BattleUnit.candidateCreatures = new Dish[100];
                                                    BattleUnit.candidateRows = new int[100][3];
                                                }
                                                Dish[] creatures = BattleUnit.candidateCreatures;
                                                int count = 0;
                                                // Flattens every creature list into candidateCreatures, and
                                                // count becomes the total number of candidates
                                                // across all lists.
                                                for (int listIdx = 0; listIdx < game.dishLists.length; ++listIdx) {
                                                    Animation animation = game.dishLists[listIdx];
                                                    for (int idx = 0; idx < animation.size; ++idx) {
                                                        creatures[count] = (Dish) animation.items[idx];
                                                        ++count;
                                                    }
                                                }
                                                for (int idx = 0; idx < count; ++idx) {
                                                    Dish creature = creatures[idx];
                                                    candidateRows[idx][0] = idx;
                                                    candidateRows[idx][1] = 0;
                                                    candidateRows[idx][2] = 0;
                                                    // Stores each creature's row index on the creature,
                                                    // so the counting loops below can find its candidateRows
                                                    // row directly.
                                                    creature.reserved = idx;
                                                }
                                                int areaCrowd;
                                                if (ownEntity != null) {
                                                    // How many times each creature already appears in this area
                                                    for (Placement areaCell : game.map.sections[ownEntity.cellX]) {
                                                        for (int idx = 0; idx < areaCell.cursor.size; ++idx) {
                                                            Dish reg = ((Order) areaCell.cursor.items[idx]).dish;
                                                            // The range and identity checks skip creatures whose
                                                            // reserved value is stale or belongs to another list
                                                            // position.
                                                            if (reg.reserved >= 0 && reg.reserved < count && creatures[reg.reserved] == reg) {
                                                                candidateRows[reg.reserved][2]++;
                                                            }
                                                        }
                                                    }
                                                    // Adds the makeCount of other units that already target a
                                                    // candidate from this same area, so creatures
                                                    // already on the way count as seen.
                                                    for (int idx = 0; idx < game.unitLists[0].size; ++idx) {
                                                        BattleUnit otherUnit = (BattleUnit) game.unitLists[0].items[idx];
                                                        if (otherUnit.attackCooldown == 0 && otherUnit.dishToMake != null && otherUnit.makeCount > 0) {
                                                            Dish otherTarget = otherUnit.dishToMake;
                                                            if (otherTarget.reserved >= 0 && count > otherTarget.reserved && creatures[otherTarget.reserved] == otherTarget) {
                                                                Placement otherEntity = otherUnit.getEntity();
                                                                if (otherEntity != null && otherEntity.cellX == ownEntity.cellX) {
                                                                    candidateRows[otherTarget.reserved][2] += otherUnit.makeCount;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    areaCrowd = game.map.congestion(ownEntity.cellX);
                                                } else {
                                                    areaCrowd = 0;
                                                }
                                                // areaSize is 20 when the unit has no area entity.
                                                // Otherwise it is the total layout cell count of the
                                                // area's cells divided by 5, so 100 cells give 20.
                                                int areaSize = 20;
                                                if (ownEntity != null) {
                                                    Game instance = Game.getInstance();
                                                    int total = 0;
                                                    for (Placement areaCell : instance.map.sections[ownEntity.cellX]) {
                                                        total += Game.shapeOffsets[areaCell.kind].length;
                                                    }
                                                    areaSize = total / 5;
                                                }
                                                // Base threshold is 15% of areaSize, so an areaSize
                                                // of 20 gives 3.
                                                int strongRatio = areaSize * 15 / 100;
                                                int trendCount = 0;
                                                for (int idx = 0; idx < game.trends.length; ++idx) {
                                                    if (game.trends[idx] != null) {
                                                        ++trendCount;
                                                    }
                                                }
                                                Staff staff = this.getStaff();
                                                for (int idx = 0; idx < count; ++idx) {
                                                    Dish creature = creatures[idx];
                                                    int seen = candidateRows[idx][2];
                                                    int weight = 100;
                                                    // A creature whose code matches a trend gets a
                                                    // larger weight and threshold depending on how many
                                                    // trends exist: 1 gives 30% and 500, 2 gives 25% and
                                                    // 400, 3 or more gives 20% and 300. Unseen creatures
                                                    // multiply the weight by ten, and seen-once
                                                    // creatures add 100. strongRatio keeps its changed
                                                    // value for the candidates that follow in this loop.
                                                    for (int trendIdx = 0; trendIdx < game.trends.length; ++trendIdx) {
                                                        if (game.trends[trendIdx] != null && game.trends[trendIdx].code == creature.code) {
                                                            if (trendCount == 1) {
                                                                strongRatio = areaSize * 30 / 100;
                                                                weight = 500;
                                                            } else if (trendCount == 2) {
                                                                strongRatio = areaSize * 25 / 100;
                                                                weight = 400;
                                                            } else if (trendCount >= 3) {
                                                                strongRatio = areaSize * 20 / 100;
                                                                weight = 300;
                                                            }
                                                            if (seen == 0) {
                                                                weight *= 10;
                                                            }
                                                            if (seen == 1) {
                                                                weight += 100;
                                                            }
                                                            strongRatio = Game.max(strongRatio, 3);
                                                            break;
                                                        }
                                                    }
                                                    // The threshold is kept at 2 or more, which also
                                                    // keeps the division on the next line from being by
                                                    // zero.
                                                    strongRatio = Game.max(strongRatio, 2);
                                                    // safeLoss falls as the seen count approaches the
                                                    // threshold. Seen 1 with a threshold of 4 gives 100
                                                    // - 25 = 75, and seen counts at or past the
                                                    // threshold give 0.
                                                    int safeLoss = 100 - Game.min((seen * 100 / strongRatio), 100);
                                                    int progressPct = creature.progressPercent(staff.skillLevels[1]);
                                                    // A negative progress percent cuts safeLoss, most
                                                    // sharply in quiet areas. Below 10 load it keeps 10%
                                                    // or 30%, below 30 it keeps 15% or 40%, and
                                                    // otherwise 20% or 50%, with the first figure for
                                                    // values under -100.
                                                    if (areaCrowd < 10) {
                                                        if (progressPct < -100) {
                                                            safeLoss = safeLoss * 10 / 100;
                                                        } else if (progressPct < 0) {
                                                            safeLoss = safeLoss * 30 / 100;
                                                        }
                                                    } else if (areaCrowd < 30) {
                                                        if (progressPct < -100) {
                                                            safeLoss = safeLoss * 15 / 100;
                                                        } else if (progressPct < 0) {
                                                            safeLoss = safeLoss * 40 / 100;
                                                        }
                                                    } else if (progressPct < -100) {
                                                        safeLoss = safeLoss * 20 / 100;
                                                    } else if (progressPct < 0) {
                                                        safeLoss = safeLoss * 50 / 100;
                                                    }
                                                    // Final weight is weight × safeLoss / 100, floored
                                                    // at 1. A plain creature with safeLoss 75 gets 75,
                                                    // and an unseen trending creature with one trend
                                                    // gets 5000.
                                                    candidateRows[idx][1] = Game.max(weight * safeLoss / 100, 1);
                                                }
                                                Animation strong = new Animation();
                                                Animation weak = new Animation();
                                                // Weights above 100 count as strong and are always
                                                // kept. The rest go into a pool that is sampled
                                                // below.
                                                for (int idx = 0; idx < count; ++idx) {
                                                    if (candidateRows[idx][1] > 100) {
                                                        strong.add(new Integer(idx));
                                                    } else {
                                                        weak.add(new Integer(idx));
                                                    }
                                                }
                                                // All strong candidates plus up to eight random weak ones
                                                int[] picks = new int[Game.min(8, weak.size) + strong.size];
                                                int filledCount = 0;
                                                for (int idx = 0; idx < strong.size; ++idx) {
                                                    picks[filledCount] = (Integer) strong.items[idx];
                                                    ++filledCount;
                                                }
                                                // Fills the remaining places with random weak
                                                // candidates. Each pick is removed from the pool, so
                                                // none is chosen twice.
                                                while (filledCount < picks.length) {
                                                    int pick = Game.random(weak.size);
                                                    picks[filledCount] = (Integer) weak.items[pick];
                                                    weak.removeAt(pick);
                                                    ++filledCount;
                                                }
                                                // Every weight is at least 1, so the sum is positive
                                                // whenever any candidate was kept.
                                                int weightSum = 0;
                                                for (int idx = 0; idx < picks.length; ++idx) {
                                                    weightSum += candidateRows[picks[idx]][1];
                                                }
                                                // Weighted random pick
                                                int roll = Game.random(weightSum);
                                                // Walks the running total until it passes the roll.
                                                // With weights 5000, 75 and 30, a roll of 5020
                                                // passes 5000 and lands below 5075, picking the
                                                // second entry.
                                                int runningWeight = 0;
                                                int chosen = -1;
                                                for (int idx = 0; idx < picks.length; ++idx) {
                                                    runningWeight += candidateRows[picks[idx]][1];
                                                    if (roll < runningWeight) {
                                                        chosen = picks[idx];
                                                        break;
                                                    }
                                                }
                                                this.dishToMake = chosen == -1 ? null : creatures[chosen];
                                                this.makeCount = this.station.slots.length;
                                            }
                                            // Once a creature is chosen, the unit approaches and
                                            // increments that creature's palette[5]. This
                                            // increment feeds the below-3 check used by the first
                                            // search above.
                                            if (this.dishToMake != null) {
                                                int[] spot = this.attacker.getTileRow(1, 0);
                                                Square attackerTile = this.attacker.tile;
                                                int slotType = ShopItem.toSlotType(this.attacker.direction);
                                                boolean mirrored = false;
                                                if (slotType == 1 || slotType == 3) {
                                                    mirrored = true;
                                                }
                                                this.queueAttack((attackerTile.pixelX + spot[2]), (attackerTile.pixelY + spot[3]), attackMode, mirrored);
                                                this.queueFacing(spot[0]);
                                                this.queueCooking(false);
                                                this.dishToMake.palette[5]++;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 3:
                                // Action 3 only holds its phase, and only when no mainTarget is
                                // assigned.
                                if (this.mainTarget == null) {
                                    this.beginTurn(true);
                                }
                                break;
                            case 6:
                                // hpValue as a percentage of the unit type's first skill level.
                                int hpRatio = this.hpValue * 100 / entityType.skillLevels[0];
                                if (this.motionTicks >= 20) {
                                    // From motionTicks 20 on, time is split into cycles of 28 with a
                                    // window at steps 20 to 23. For example, motionTicks 42 gives step
                                    // 22, which fires if health is at least 95%.
                                    int cycle = (this.motionTicks - 20) % 28;
                                    if (cycle >= 20 && cycle < 24 && hpRatio >= 95) {
                                        this.enqueue(new int[] {49, 0, 0});
                                        // A result of 0 shows item 14 and 1 shows item 41. Any
                                        // other result shows no item before phase 2.
                                        switch (Game.random(4)) {
                                            case 0:
                                                this.queueEffect(14, 20);
                                                break;
                                            case 1:
                                                this.queueEffect(41, 20);
                                                break;
                                        }
                                        this.queuePhase(2);
                                    }
                                }
                                break;
                            case 7:
                                // Counts down each tick. Only when it drops below zero is the
                                // leave check run and the counter reloaded.
                                this.moveFlag--;
                                if (this.moveFlag < 0) {
                                    this.moveFlag = (byte) Game.random(20);
                                    int areaLoad = 0;
                                    Placement entity = this.getEntity();
                                    if (entity != null) {
                                        areaLoad = game.map.congestion(entity.cellX);
                                    }
                                    Object[] entry = this.findListEntry();
                                    // The unit leaves with phase 2 when a list entry has an empty
                                    // third slot, or when the area load is below 65% of its
                                    // capacity. A capacity of 40 gives a threshold of 26.
                                    if (entry != null && entry[2] == null) {
                                        this.queuePhase(2);
                                    } else if (areaLoad < this.getStaff().capacity * 65 / 100) {
                                        this.queuePhase(2);
                                    }
                                }
                                break;
                        }
                    } else {
                        int unusedCooldown = this.attackCooldown;
                    }
                }
            }
        }
    }

    public final void queueFacing(final int animIndex) {
        // Command 24 with a facing index. act queues the spot's first element through this after
        // each approach.
        this.enqueue(new int[] { 24, animIndex });
    }

    public final int findCommandIndex(final int n) {
        // Returns the position of the first queued command with code 5, or -1 when none is queued.
        for (int i = 0; i < this.commands.size; ++i) {
            if (((int[]) this.commands.items[i])[0] == 5) {
                return i;
            }
        }
        return -1;
    }

    public final int[] currentArea() {
        SpriteSet imageSet = game.imageSet;
        // Bounds come from row 0 of counters: element 3 selects the image, and elements 5, 6 and 4
        // are passed on to frameRect in that order.
        return game.frameRect(imageSet.images[this.counters[0][3]], this.counters[0][5], this.counters[0][6], this.counters[0][4]);
    }

    public final boolean isBusy() {
        boolean busy = true;
        // The result is false only for actions 8 and 1. Every other action returns true.
        if (this.action != 8 && this.action != 1) {
            if (this.action == 2 || this.action == 4) {
                ShopItem tileType;
                if (this.action == 4 && this.attacker != null) {
                    tileType = this.attacker.type;
                } else {
                    int[] cell = game.map.pixelToGrid((int) this.posX, (int) this.posY);
                    tileType = game.map.tiles[cell[1]][cell[0]].getTile();
                }
            }
        } else {
            busy = false;
        }
        return busy;
    }

    public final boolean hasFlag(final int n) {
        return BitUtil.has(this.flags, n);
    }

    public final void clearCommands() {
        // Setting size to zero drops every queued command at once, so getCommand returns null
        // afterwards.
        this.commands.size = 0;
        if (this.insertCursor != -1) {
            this.insertCursor = 0;
        }
        // Dropping orderedDish stops other units from reusing it through the list-entry check in
        // act.
        this.orderedDish = null;
    }

    public final void setFacing(final int animIndex) {
        // The index is stored even when there is no attacker or the index is out of range. The
        // unit is moved only when a matching spot exists.
        this.animIndex = animIndex;
        Unit attacker = this.attacker;
        if (attacker != null) {
            int[][] spots = attacker.getFootprint();
            if (animIndex < spots.length) {
                int[] spot = spots[this.animIndex];
                Square tile = attacker.tile;
                int[] origin = game.gridToScreen(tile.col, tile.row);
                // Places the unit at the attacker tile's pixel position plus the spot's offsets,
                // passing spot element 4 as the third argument.
                this.setPosition(origin[0] + spot[2], origin[1] + spot[3], spot[4]);
            }
        }
    }

    public final void queueIdle2() {
        this.enqueue(new int[] { 6 });
    }

    public final void queueClearItems() {
        this.enqueue(new int[] { 46, 0 });
    }

    public final void queueDeactivate() {
        this.enqueue(new int[] { 47, 0 });
    }

    public final int[] getCommand() {
        // act and releaseTile rely on this null to tell an empty queue from a head command.
        if (this.commands.size == 0) {
            return null;
        }
        return (int[]) this.commands.items[0];
    }

    public final Staff getStaff() {
        // A kind of -1 means the unit has no type and yields null.
        return (this.level == -1) ? null : game.staffList[this.level];
    }

    public final void moveToNearest() {
        // Releases the reserved tile first, so waiting units are updated before this unit's
        // reservation fields are wiped.
        this.releaseTile();
        this.clearCommands();
        // Region claims are cleared only when this unit is the recorded user, so another unit's
        // claim is left alone.
        if (this.captor != null && this.captor.target == this) {
            this.captor.target = null;
        }
        if (this.attacker != null && this.attacker.target == this) {
            this.attacker.target = null;
        }
        this.attacker = null;
        this.captor = null;
        this.flags = BitUtil.clear(this.flags, 32);
        this.setPhase(0);
        int[] cell = game.map.toGridPoint(this.posX, this.posY);
        int i = cell[0];
        int j = cell[1];
        int hasDetour = 0;
        Square detour = null;
        // When the unit is on the map and layer 18 has tiles, the first such tile near it becomes
        // a detour. The detour cell is one column to the right for variant 0, otherwise one row
        // down.
        if (game.map.inBounds(cell[0], cell[1]) && game.map.byType[18].size > 0) {
            Cell2[][] search = game.map.search(cell[0], cell[1]);
            Square[] found = game.filterReachable(Game.toArray(game.map.byType[18]), search, false);
            if (found.length > 0) {
                detour = found[0];
                hasDetour = 1;
                i = detour.col;
                j = detour.row;
                if (detour.getVariant() == 0) {
                    ++i;
                } else {
                    ++j;
                }
            }
        }
        // Exit choice: nearer exits get more weight
        int[] weights = new int[MapGrid.endPoints.length];
        for (int k = 0; k < weights.length; ++k) {
            weights[k] = Math.abs(MapGrid.endPoints[k][0] - i) + Math.abs(MapGrid.endPoints[k][1] - j);
        }
        int halfMax = Game.maxOf(weights) / 2;
        for (int l = 0; l < weights.length; ++l) {
            weights[l] = Game.max((halfMax - weights[l]) * 10, 1);
        }
        int exitIndex = Game.weightedIndex(weights);
        Square exitTile = game.map.tiles[MapGrid.endPoints[exitIndex][1]][MapGrid.endPoints[exitIndex][0]];
        // The detour cell is stepped back by one when the chosen gate lies on the other side,
        // before the unit walks to the detour and then to the gate.
        if (hasDetour != 0) {
            int detourX = i;
            int detourY = j;
            if (detour.getVariant() == 1 && exitTile.col < i) {
                detourX = i - 1;
            }
            if (detour.getVariant() == 0 && exitTile.row < j) {
                detourY = j - 1;
            }
            this.walkTo(game.gridToScreen(detourX, detourY));
        }
        this.walkTo(exitTile.getScreenPosition());
        this.queueIdle2();
        // Sets flag 0x2 and registers the unit with game.walkers after the path is queued.
        this.flags |= 0x2;
        game.walkers.add(this);
        this.target = null;
    }

    /**
     * The region of a square pickTarget draws from the reachable ones (the visit branch of tick
     * walks to the same choice), or null when there is none.
     */
    public final Unit findNearbyTarget() {
        Square square = pickTarget(true);
        return square == null ? null : square.getRegion();
    }

    public final void restoreRefs() {
        // attacker and captor are always cleared first. station and mainTarget keep their current
        // values when their stored index is -1.
        this.attacker = null;
        this.captor = null;
        if (this.attackerIndex != -1) {
            this.attacker = (Unit) game.map.segments.items[this.attackerIndex];
        }
        if (this.captorIndex != -1) {
            this.captor = (Unit) game.map.segments.items[this.captorIndex];
        }
        if (this.stationIndex != -1) {
            this.station = (Unit) game.map.segments.items[this.stationIndex];
        }
        if (this.mainTargetIndex != -1) {
            this.mainTarget = (Unit) game.map.segments.items[this.mainTargetIndex];
        }
        if (this.targetRef != null && this.targetRef[2] != -1) {
            // Resolves the target order through the tile at targetRef's column and row, its region's
            // area, and the cursor entry at targetRef[2].
            this.target = (Order) game.map.tiles[this.targetRef[1]][this.targetRef[0]].getRegion().cargo.cursor.items[this.targetRef[2]];
        }
    }

    public final void releaseTile() {
        // Reservation checks run only when a map exists and this unit holds a tile. The reset
        // fields below are written in every case.
        if (game.map != null && this.actionType != -1 && this.tileX != -1 && this.tileY != -1) {
            Square[][] tiles = game.map.tiles;
            if (tiles[this.tileY][this.tileX] != null) {
                Unit region = tiles[this.tileY][this.tileX].getRegion();
                for (int i = 0; i < game.unitLists[1].size; ++i) {
                    BattleUnit other = (BattleUnit) game.unitLists[1].items[i];
                    // Other units in list 1 that are waiting on command 12 (length other than 2),
                    // in the same region or on the same tile, get command[2] set to their crit
                    // plus 1.
                    if (other != this && other.actionType != -1 && other.slot == -1) {
                        int[] command = other.getCommand();
                        if (command != null && command[0] == 12 && command.length != 2 && tiles[other.tileY][other.tileX] != null) {
                            Unit otherRegion = tiles[other.tileY][other.tileX].getRegion();
                            boolean sameSpot = false;
                            if ((region != null && region == otherRegion) || (other.tileX == this.tileX && other.tileY == this.tileY)) {
                                sameSpot = true;
                            }
                            if (sameSpot) {
                                command[2] = other.crit + 1;
                            }
                        }
                    }
                }
            }
        }
        // All reservation fields go back to -1, which the -1 checks above and in other units treat
        // as nothing reserved.
        this.actionType = -1;
        this.budget = -1;
        this.tileX = -1;
        this.tileY = -1;
        this.pendingSlot = -1;
        this.crit = -1;
        this.slot = -1;
        this.attackSlotAlt = -1;
        this.queueOrder = -1;
    }

    /**
     * Walks to a point on the floor (used to leave through a gate).
     */
    private void walkTo(int[] point) {
        queueWalk(point);
    }

    /**
     * Walks back to the station region and takes its place there in phase 2.
     */
    private void moveToRegion(Unit region) {
        moveToward(1, region.tile.col, region.tile.row, 0, -1);
    }

    public final int getDefenseBonus() {
        Square tile = game.map.tileAt(this.posX, this.posY, false);
        // The bonus applies only when a tile is found under the unit and its region is not busy.
        // Otherwise the result is 0.
        return tile != null && !tile.isRegionBusy() ? tile.getTile().bonus : 0;
    }

    /**
     * Stops the command animation before dropping the reference, so it does not keep running after
     * the unit is cleared; action goes back to 8.
     */
    public final void reset() {
        action = 8;
        attacker = null;
        if (commands != null) {
            commands.clear();
        }
        commands = null;
        recentPositions = null;
        counters = null;
    }

    /** Returns the placement on the region the target unit faces, if that region holds one. */
    public final Placement getEntity() {
        Placement entity = null;
        if (station != null) {
            int direction = ShopItem.toSlotType(station.direction);
            if (direction != -1) {
                // Offset [1] shifts the row and offset [0] the column, relative to the target's
                // tile.
                Square[] column = game.map.tiles[station.tile.row
                        + Game.directionOffsets[direction][1]];
                byte x = station.tile.col;
                Square square = column[Game.directionOffsets[direction][0] + x];
                if (square.getTileType() == 3) {
                    entity = square.getRegion().cargo;
                }
            }
        }
        return entity;
    }

    public final Unit getSprite() {
        return findTargetUnit(null);
    }

    public final void refresh() {
        beginTurn(true);
    }

    /**
     * True only when both a main target and the game's effect list are present.
     */
    public final boolean hasOverlay() {
        return mainTarget != null && game.effectList != null;
    }

    public final Object[] findListEntry() {
        // Linear scan comparing slot 1 of each entry to this unit by identity; returns null when
        // none matches.
        for (int i = 0; i < game.registrations.size; ++i) {
            Object[] entry = (Object[]) game.registrations.items[i];
            if (entry[1] == this) {
                return entry;
            }
        }
        return null;
    }

    public final int getHealthPercent() {
        int maxHp = Game.max(
                computeMaxHp() / 200, 1);
        // Example: a divisor of 5 with a value of 3 gives 3 * 100 / 5 = 60.
        return actionHistory.size * 100 / maxHp;
    }
}
