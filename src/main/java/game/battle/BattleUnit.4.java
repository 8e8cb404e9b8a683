/*
 * Drives one unit frame by frame from a queue of int[] commands, each headed by an opcode.
 * updateScript runs commands from the head of the queue until one needs more frames, then stops
 * for the frame. Commands that finish at once are removed, so several can run in one frame.
 * Commands that take time keep their counters in their own array slots, which are changed in
 * place, so the next frame resumes where the last one stopped. Units work together through
 * game.unitLists[1], game.reservations, region slots and lanes, and they change each other's
 * public fields, such as queueOrder, seatIndex and carriedItems.
 */
package game.battle;

import core.Game;
import data.CharacterData;
import ralrarex.android.util.Animation;
import ralrarex.android.util.BitUtil;

/**
 * Most fields are public because other units and game code read and change them directly;
 * updateScript, for example, lowers other units' queueOrder when a place in a line frees up.
 */
public final class BattleUnit {
    private static Game game;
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
    public int turnCount;
    public int retryCount;
    public int lineId;
    /** Queue of script commands; each entry is an int[] whose first value is the opcode. */
    public Animation commands;
    public int targetTileType;
    public int groupId;
    public int targetTileX;
    public int targetTileY;
    public int targetDirection;
    /**
     * Place in a waiting line: -1 means not yet given (case 12 then works it out), 0 or below
     * means at the front, and each step forward lowers it by one.
     */
    public int queueOrder;
    /**
     * -1 while the unit is not seated; any other unit with a non-negative value counts as holding
     * a seat in its target region or tile.
     */
    public int seatIndex;
    /**
     * Index of the line inside currentRegion that cases 27 and 28 queue in.
     */
    public int lineIndex;
    public int settingInfo;
    public int level;
    public int actionTimer;
    /**
     * Passed to evaluateProduct by the serving commands 33 to 35.
     */
    public boolean successFlag;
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
    public Animation carriedItems;
    /**
     * Item the unit is carrying or waiting for; the lane commands set it, clear it and check its
     * state (0 on a lane, 1 taken off, 2 used up, 3 stored, 4 being made).
     */
    public LaneItem heldItem;
    public int effectTimer;
    public Product servedProduct;
    public Product lastProduct;
    public Product cookingProduct;
    /**
     * Number of items left to make; case 36 lowers it once per cycle and stops when it reaches
     * zero.
     */
    public int remainingCount;
    public Product orderedProduct;
    /**
     * Frame unit for one cooking cycle in case 36; a full cycle lasts twelve times this value.
     */
    public int workTime;
    public int stamina;
    public int unitId;
    private int animationType;
    /**
     * 1 while a command runs and -1 after it; the finally block at the end of the loop resets it
     * on every way out.
     */
    private int executing;
    public int behaviorType;
    public float posX;
    public float posY;
    public int hp;
    public float offsetX;
    public float offsetY;
    public int direction;
    public int frame;
    public int flags;
    public int scriptMode;
    public int money;
    public int stock;
    public int energy;
    public int eventCount;
    /**
     * Counts finished runs of command 32; only the first run lasts longer and calls the service
     * steps.
     */
    public int repeatCount;
    public int animSpeed;
    public int actionType;
    public Region homeRegion;
    public Region currentRegion;
    public int actionCount;
    public Region targetRegion;
    public int[][] imagePos;

    /**
     * Runs the queued script commands of this unit.
     * Returns false when the unit should stop processing for this frame.
     */
    private boolean updateScript() {
        // Tiles are indexed [y][x] throughout this method.
        Tile[][] tiles = game.map.tiles;
        // Each pass handles the head command. A plain break leaves the switch and goes round
        // again, so finished commands are removed and the next one runs in the same frame. "break
        // loop" ends the frame with the head still queued. Returning false tells the caller to
        // stop processing this unit for the frame.
        loop: while (commands.size > 0) {
            executing = 1;
            try {
                // The returned array is the same object as the queue entry, so writes such as
                // command[2]-- keep the progress for the next frame.
                int[] command = currentCommand();
                int op = command[0];
                switch (op) {
                    case 0:
                        // Opcode 0 moves toward (command[1], command[2]) using command[3], and
                        // stays at the head until moveTowards reports arrival.
                        if (moveTowards((float) command[1], (float) command[2], (float) command[3])) {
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
                                horizontal = direction == 3 || direction == 1;
                            }
                            walkTo((int) posX, (int) posY, command[1], command[2], command[3], horizontal);
                            commands.removeAt(0);
                            break;
                        }
                    case 2:
                        {
                            // Opcode 2 plans a route to the given spot; the array route returns is
                            // not used here, unlike in case 12.
                            planRoute(command[1], command[2], command[3], false, command[4]);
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
                        if (Math.abs(direction - command[1]) == 2) {
                            // turning around goes through a side direction first
                            if (direction != 0 && direction != 2) {
                                direction = 2;
                            } else {
                                direction = 1;
                            }
                            command[2] = 1;
                            break loop;
                        }
                        direction = command[1];
                        commands.removeAt(0);
                        break;
                    case 5:
                        // command[2] == 1 applies the motion now; any other value only records it
                        // in queuedMotion.
                        if (command[2] == 1) {
                            setMotion(command[1]);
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
                            // Queue at the target tile. The tile must still have targetTileType,
                            // or the unit abandons. The first pass works out queueOrder and may
                            // send the unit to another free tile or walk it to its spot. Later
                            // passes walk on, face the front and, after a random wait, either take
                            // a seat or move up in the line.
                            Tile tile = tiles[targetTileY][targetTileX];
                            if (tile != null && tile.getType() == targetTileType) {
                                // For tile type 65, or tiles with attribute 512, a game time below
                                // 11 or at 71 and above abandons at once, and at 70 there is a
                                // 1-in-50 chance each frame.
                                if (tile.getType() == 65 || tile.hasAttribute(512)) {
                                    int time = game.getTime();
                                    if (time < 11 || 71 <= time) {
                                        abandon();
                                        return true;
                                    }
                                    if (70 <= time && Game.random(50) == 0) {
                                        abandon();
                                        return true;
                                    }
                                }
                                boolean alreadyThere;
                                if (queueOrder == -1) {
                                    // The unit's place is one more than the count of matching
                                    // units queued ahead, so with two ahead it becomes 3.
                                    queueOrder = countQueuedAhead(targetTileX, targetTileY, behaviorType, groupId) + 1;
                                    if (tile.getType() == 65) {
                                        tile.refresh();
                                        Region region = tiles[targetTileY][targetTileX].getRegion();
                                        boolean occupied = false;
                                        // Another unit blocks this spot when it has a group, is
                                        // seated, and targets either the same region or the same
                                        // tile.
                                        for (int index = 0; index < game.unitLists[1].size; index++) {
                                            BattleUnit other = (BattleUnit) game.unitLists[1].elements[index];
                                            if (other != this && other.groupId != -1) {
                                                Region otherRegion = tiles[other.targetTileY][other.targetTileX].getRegion();
                                                if ((region != null && region == otherRegion
                                                        || other.targetTileX == targetTileX && other.targetTileY == targetTileY)
                                                        && other.seatIndex != -1) {
                                                    occupied = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (occupied) {
                                            // look for the nearest other free tile of the same kind
                                            int[] start = game.map.toTileCoords((int) posX, (int) posY);
                                            PathNode[][] paths = null;
                                            Tile nearest = null;
                                            int nearestCost = Integer.MAX_VALUE;
                                            // Only entrances of type-65 regions where countUnitsAt
                                            // reports no units of this group count as candidates.
                                            for (int index = 0; index < game.map.regionsByType[65].size; index++) {
                                                Tile entrance = ((Region) game.map.regionsByType[65].elements[index]).entrance;
                                                if (game.countUnitsAt(entrance.tileX, entrance.tileY, 1, groupId) <= 0) {
                                                    // The path search from the unit's tile runs only
                                                    // when the first candidate is found and is reused
                                                    // for every later one.
                                                    if (paths == null) {
                                                        paths = game.map.searchPaths(start[0], start[1], 8, null);
                                                    }
                                                    Tile reachable = game.findReachableTile(paths, entrance.tileX, entrance.tileY);
                                                    if (reachable != null && reachable != tile) {
                                                        PathNode node = game.findPathNode(paths, reachable.tileX, reachable.tileY, 0);
                                                        if (node != null) {
                                                            // The path cost is divided by 10 with integer
                                                            // division, so 57 and 52 both become 5; a strict
                                                            // less-than keeps the first candidate when costs
                                                            // tie.
                                                            int cost = node.cost / 10;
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
                                                clearRoute();
                                                currentRegion = nearest.getRegion();
                                                moveToTile(0, nearest.tileX, nearest.tileY);
                                                return true;
                                            }
                                        }
                                    }
                                    // spot holds the pixel x, y and a facing for this place in the
                                    // line, where -1 means no fixed facing.
                                    int[] spot = game.getQueuePosition(targetTileX, targetTileY, targetDirection, queueOrder, this, groupId);
                                    int dx = spot[0] - (int) posX;
                                    int dy = spot[1] - (int) posY;
                                    // A unit behind the front always walks; the front unit walks
                                    // only when it is more than 10 pixels away. With dx = 6 and dy
                                    // = 8 the squared distance is exactly 100, so it counts as
                                    // already there.
                                    if (queueOrder != 0 || queueOrder == 0 && 100 < dx * dx + dy * dy) {
                                        int[] route = planRoute(spot[0], spot[1], 0, false, 0);
                                        // A waypoint is pushed only when the planned route ends
                                        // somewhere other than the queue spot.
                                        if (route[0] != spot[0] || route[1] != spot[1]) {
                                            pushWaypoint(spot);
                                        }
                                        // The same array, with queueOrder now set, moves from the
                                        // head to the tail, so it runs again after the commands
                                        // queued ahead of it.
                                        appendCommand(command);
                                        commands.removeAt(0);
                                        break;
                                    }
                                    alreadyThere = true;
                                } else {
                                    alreadyThere = false;
                                }
                                // On later passes alreadyThere is false, so the unit keeps walking
                                // to its spot and ends the frame until moveTowards reports
                                // arrival.
                                int[] spot = game.getQueuePosition(targetTileX, targetTileY, targetDirection, queueOrder, this, groupId);
                                boolean reached = false;
                                if (!alreadyThere) {
                                    reached = moveTowards(spot[0], spot[1], 0.0F);
                                }
                                if (!reached && !alreadyThere) {
                                    break loop;
                                }
                                // By default the unit faces against the line direction, so
                                // targetDirection 1 gives 3; a spot facing other than -1 replaces
                                // this.
                                direction = (targetDirection + 2) % 4;
                                if (spot[2] != -1) {
                                    direction = spot[2];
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
                                    commands.elements[0] = extended;
                                    command = extended;
                                }
                                // At the front of the line the unit tries for a seat; behind the
                                // front it tries to move up instead.
                                if (queueOrder <= 0) {
                                    Region region = tiles[targetTileY][targetTileX].getRegion();
                                    // At a type-13 tile the single place is free only when no
                                    // unseated... rather, only when no other seated unit of the
                                    // same group targets this region or tile; if it is taken the
                                    // unit waits at the front.
                                    if (tile.getType() == 13) {
                                        boolean free = true;
                                        for (int index = 0; index < game.unitLists[1].size; index++) {
                                            BattleUnit other = (BattleUnit) game.unitLists[1].elements[index];
                                            if (other != this && other.groupId == groupId && tiles[other.targetTileY][other.targetTileX] != null) {
                                                Region otherRegion = tiles[other.targetTileY][other.targetTileX].getRegion();
                                                if ((region != null && region == otherRegion
                                                        || other.targetTileX == targetTileX && other.targetTileY == targetTileY)
                                                        && other.seatIndex != -1) {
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
                                        int[][] seats = region.getSeats(0);
                                        if (seatFlags.length < seats.length) {
                                            seatFlags = new boolean[seats.length];
                                        }
                                        boolean[] taken = seatFlags;
                                        Game.fill(taken, false);
                                        for (int index = 0; index < game.unitLists[1].size; index++) {
                                            BattleUnit other = (BattleUnit) game.unitLists[1].elements[index];
                                            if (other != this && other.groupId != -1 && tiles[other.targetTileY][other.targetTileX] != null) {
                                                Region otherRegion = tiles[other.targetTileY][other.targetTileX].getRegion();
                                                if ((region != null && region == otherRegion
                                                        || other.targetTileX == targetTileX && other.targetTileY == targetTileY)
                                                        && other.seatIndex != -1) {
                                                    // Marks the seat another unit holds; its seatIndex
                                                    // has to be below this region's seat count.
                                                    taken[other.seatIndex] = true;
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
                                Region region = tiles[targetTileY][targetTileX].getRegion();
                                // For whole numbers, the check below is the same as
                                // other.queueOrder == queueOrder - 1: with queueOrder 3, only an
                                // unseated unit at place 2 blocks the step forward.
                                int newOrder = queueOrder - 1;
                                for (int index = 0; index < game.unitLists[1].size; index++) {
                                    BattleUnit other = (BattleUnit) game.unitLists[1].elements[index];
                                    // In kind-13 regions only units of the same group share a
                                    // line; elsewhere every grouped unit counts.
                                    if (other != this && other.groupId != -1 && other.seatIndex == -1
                                            && (region.type.kind != 13 || groupId == other.groupId)) {
                                        Region otherRegion = tiles[other.targetTileY][other.targetTileX].getRegion();
                                        if ((region != null && region == otherRegion
                                                || other.targetTileX == targetTileX && other.targetTileY == targetTileY)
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
                                        BattleUnit other = (BattleUnit) game.unitLists[1].elements[index];
                                        if (other != this && other.groupId != -1 && other.seatIndex == -1
                                                && (region.type.kind != 13 || groupId == other.groupId)) {
                                            Region otherRegion = tiles[other.targetTileY][other.targetTileX].getRegion();
                                            if ((region != null && region == otherRegion
                                                    || other.targetTileX == targetTileX && other.targetTileY == targetTileY)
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
                                    abandon();
                                }
                                break loop;
                            }
                            // The target tile is gone or has changed type, so the unit gives up on
                            // the line.
                            abandon();
                            return true;
                        }
                    case 13:
                        // depart() runs and the head is not removed here.
                        depart();
                        break;
                    case 14:
                        {
                            // Sets the character's state and reports it to the script side as
                            // "SCR_CHARA_STATE:" followed by the data id, a comma and the new
                            // state.
                            CharacterData data = getData();
                            data.setState(command[1]);
                            game.notifyScript("SCR_CHARA_STATE:" + data.id + "," + command[1]);
                            commands.removeAt(0);
                            break;
                        }
                    case 15:
                        {
                            // The message text passes state name 0 and the character id, separated
                            // by a tab.
                            game.showMessage(command[1], game.state.names[0] + "\t" + getData().id, null);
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
                        setMotion(0);
                        commands.removeAt(0);
                        break;
                    case 21:
                        {
                            // The unit id is written to state value 9 before the script runs, so
                            // the script can tell which unit started it; the script is the command
                            // without its opcode.
                            game.state.values[9] = unitId;
                            int[] script = new int[command.length - 1];
                            System.arraycopy(command, 1, script, 0, script.length);
                            game.runScript(script, false, null, null);
                            commands.removeAt(0);
                            break;
                        }
                    case 22:
                        // depart() may change the queue, so the head is removed only if it is
                        // still an opcode-22 command.
                        if (!canStay()) {
                            depart();
                        }
                        if (commands.size > 0 && ((int[]) commands.elements[0])[0] == op) {
                            commands.removeAt(0);
                        }
                        break;
                    case 23:
                        if (followPath(command)) {
                            // On arrival, a region of grade 0 shows effect 36 one time in five.
                            if (currentRegion != null && currentRegion.type.grade == 0 && Game.random(5) == 0) {
                                showEffect(36, 20, 20);
                            }
                            commands.removeAt(0);
                            break;
                        }
                        break loop;
                    case 24:
                        changeState(command[1]);
                        commands.removeAt(0);
                        break;
                    case 25:
                        // Waiting for an order. command[1] counts frames, command[2] records that
                        // the reservation entry [this, null, null] was added, and command[3]
                        // tracks the item: -1 searching, 0 holding an item that is still on a
                        // lane, 1 and above eating. With no targetRegion, the command is dropped
                        // on its first frame.
                        if (command[2] == 0) {
                            if (this.targetRegion == null) {
                                commands.removeAt(0);
                                break;
                            }
                            Object[] reservation = new Object[3];
                            reservation[0] = this;
                            game.reservations.add(reservation);
                            command[2] = 1;
                        }
                        command[1]++;
                        // Checks happen only while a product is ordered, on frames that are at
                        // least 300 and a multiple of 200, so the first is at 400. At 1200 or
                        // later any reservation is dropped, which makes the customer give up at
                        // that check.
                        if (orderedProduct != null && command[1] >= 300 && command[1] % 200 == 0) {
                            Object[] reservation = null;
                            for (int index = 0; index < game.reservations.size; index++) {
                                Object[] entry = (Object[]) game.reservations.elements[index];
                                if (entry[0] == this) {
                                    reservation = entry;
                                    break;
                                }
                            }
                            LaneItem item = reservation != null ? (LaneItem) reservation[2] : null;
                            int time = game.getTime();
                            if (reservation != null && time < 11 || 71 <= time) {
                                game.reservations.remove(reservation);
                                reservation = null;
                            }
                            if (reservation != null && command[1] >= 1200) {
                                game.reservations.remove(reservation);
                                reservation = null;
                            }
                            // Giving up when no reservation is left, or when neither of its two
                            // item slots was ever filled. State value 83 counts such customers and
                            // sets flag 106 from the third one on; the unit loses 10 mood, frees
                            // any item kept for it, shows balloon 21, and goes on to the next
                            // command in the same frame.
                            if (reservation == null || reservation[2] == null && reservation[1] == null) {
                                // waited too long for the order
                                game.state.values[83]++;
                                if (game.state.values[83] >= 3 && !game.hasFlag(106)) {
                                    game.setFlag(106);
                                }
                                getData();
                                changeMood(-10);
                                if (item != null) {
                                    item.reservedBy = null;
                                }
                                showBalloon(21, 20);
                                setCooldown(30);
                                commands.removeAt(0);
                                continue loop;
                            }
                        }
                        // Searches the current lane and then the two lanes before it for an item
                        // in state 0 that is reserved for this unit, stopping at the first one
                        // found.
                        if (command[3] == -1) {
                            Lane lane = currentRegion.lane;
                            for (int pass = 0; pass < 3; pass++) {
                                for (int index = 0; index < lane.items.size && this.heldItem == null; index++) {
                                    LaneItem item = (LaneItem) lane.items.elements[index];
                                    if (item.state == 0 && item.reservedBy == this) {
                                        this.heldItem = item;
                                        command[3] = 0;
                                        break;
                                    }
                                }
                                lane = lane.previous();
                            }
                        }
                        if (command[3] == 0) {
                            // If another unit now holds the reservation on the item, it is let go
                            // and the search starts again.
                            if (this.heldItem.reservedBy != this) {
                                this.heldItem = null;
                                command[3] = -1;
                            }
                            if (this.heldItem != null && this.heldItem.lane == currentRegion.lane) {
                                // The item is taken once it reaches the middle of the customer's
                                // lane or goes past it; on a lane of length 9 that is position 4
                                // or beyond.
                                int middle = currentRegion.lane.length() / 2;
                                if (this.heldItem.position >= middle) {
                                    this.heldItem.state = 1;
                                    this.heldItem.lane = null;
                                    currentRegion.lane.items.remove(this.heldItem);
                                    command[3] = 1;
                                    orderedProduct = null;
                                    // Runs backwards because removeAt moves the later entries
                                    // down, which a forward loop would skip over.
                                    for (int index = game.reservations.size - 1; index >= 0; index--) {
                                        if (((Object[]) game.reservations.elements[index])[0] == this) {
                                            game.reservations.removeAt(index);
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
                                Product product = this.heldItem.product;
                                product.counters[0]++;
                                product.counters[2]++;
                                registerProduct(product);
                                consume(product, false);
                            }
                            if (command[3] >= 6) {
                                this.heldItem.state = 2;
                                commands.removeAt(0);
                                break;
                            }
                        }
                        break loop;
                    case 26:
                        if (currentRegion != null) {
                            // Writes command[3] into row command[1] and column command[2] of the
                            // region's settings; with no current region the command is only
                            // dropped.
                            currentRegion.settings[command[1]][command[2]] = command[3];
                        }
                        commands.removeAt(0);
                        break;
                    case 27:
                        if (currentRegion == null) {
                            abandon();
                            return true;
                        }
                        lineIndex = command[1];
                        // Joining a line puts the unit one place behind the index that
                        // getQueueIndex returns, and walks it to that queue point.
                        queueOrder = game.getQueueIndex(currentRegion, lineIndex, this, groupId) + 1;
                        walkToPoint(game.getQueuePoint(currentRegion, lineIndex, queueOrder, this), 0, 0);
                        joinLine(lineIndex);
                        commands.removeAt(0);
                        break;
                    case 28:
                        {
                            if (currentRegion == null) {
                                abandon();
                                return true;
                            }
                            // Walks to the unit's point in the line. On arrival it faces against
                            // lineInfo[9]; at the front it turns to lineInfo[4] and finishes.
                            // Behind the front it moves up when nobody holds the place ahead, and
                            // it always ends the frame until it has reached the front.
                            int[] lineInfo = currentRegion.getLineInfo(lineIndex);
                            int[] spot = game.getQueuePoint(currentRegion, lineIndex, queueOrder, this);
                            if (moveTowards(spot[0], spot[1], 0.0F)) {
                                direction = (lineInfo[9] + 2) % 4;
                                frame = 0;
                                if (queueOrder <= 0) {
                                    direction = lineInfo[4];
                                    if (commands.size > 0) {
                                        commands.removeAt(0);
                                    }
                                    break;
                                }
                                int newOrder = queueOrder - 1;
                                for (int index = 0; index < game.unitLists[1].size; index++) {
                                    BattleUnit other = (BattleUnit) game.unitLists[1].elements[index];
                                    if (other != this && other.currentRegion == currentRegion && other.lineIndex == lineIndex) {
                                        tiles[other.targetTileY][other.targetTileX].getRegion();
                                        // A line here is defined by the same currentRegion and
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
                                        BattleUnit other = (BattleUnit) game.unitLists[1].elements[index];
                                        if (other != this && other.currentRegion == currentRegion && other.lineIndex == lineIndex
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
                        if (this.heldItem != null) {
                            if (command[1] == 0) {
                                // If the item in hand was already taken off its lane, the two
                                // lanes before this one are searched for another item of the same
                                // product. If there is none, continue runs this command again with
                                // no item, which then ends it with a cooldown.
                                if (currentRegion != null && currentRegion.lane != null && this.heldItem.state == 1) {
                                    // look for the same product on the two lanes before this one
                                    Lane lane = currentRegion.lane;
                                    LaneItem found = null;
                                    search: for (int pass = 0; pass < 2; pass++) {
                                        lane = lane.previous();
                                        for (int index = 0; index < lane.items.size; index++) {
                                            LaneItem item = (LaneItem) lane.items.elements[index];
                                            if (item.state == 0 && item.product == this.heldItem.product) {
                                                found = item;
                                                break search;
                                            }
                                        }
                                    }
                                    this.heldItem = found;
                                    if (this.heldItem == null) {
                                        continue loop;
                                    }
                                }
                                if (currentRegion == null || currentRegion.lane == null || this.heldItem.state != 0) {
                                    this.heldItem = null;
                                }
                                if (this.heldItem != null) {
                                    Lane itemLane = this.heldItem.lane;
                                    Lane lane = currentRegion.lane;
                                    // The item only counts if it is on this lane, or one or two
                                    // lanes before it, following next() links.
                                    if (itemLane != lane && itemLane.next() != lane && itemLane.next().next() != lane) {
                                        this.heldItem = null;
                                    }
                                }
                                if (this.heldItem != null && this.heldItem.lane == currentRegion.lane) {
                                    int middle = currentRegion.lane.length() / 2;
                                    // With a lane of length 10 the middle is 5: at position 5 the
                                    // item is taken, past 5 it is let go, and before 5 the unit
                                    // keeps waiting.
                                    if (this.heldItem.position > middle) {
                                        this.heldItem = null;
                                    } else if (this.heldItem.position == middle) {
                                        this.heldItem.state = 1;
                                        this.heldItem.lane = null;
                                        currentRegion.lane.items.remove(this.heldItem);
                                        command[1] = 1;
                                    }
                                }
                            } else {
                                command[1]++;
                                if (command[1] == 6) {
                                    Product product = this.heldItem.product;
                                    product.counters[0]++;
                                    product.counters[2]++;
                                    registerProduct(product);
                                    consume(product, false);
                                }
                                if (command[1] >= 6) {
                                    this.heldItem.state = 2;
                                    commands.removeAt(0);
                                    break;
                                }
                            }
                        }
                        // With nothing to take, the unit gets a cooldown of 20 and the command
                        // ends.
                        if (this.heldItem == null) {
                            setCooldown(20);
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
                                    startService(currentRegion);
                                }
                                if (command[1] == duration - 40) {
                                    continueService(currentRegion);
                                }
                                if (command[1] == duration - 15) {
                                    finishService(currentRegion);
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
                            if (command[1] == 0 && this.heldItem != null) {
                                servedProduct = this.heldItem.product;
                                lastProduct = this.heldItem.product;
                                this.heldItem.setAnimation(2);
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
                                serveProduct(servedProduct);
                            }
                            if (command[1] == duration - 10) {
                                evaluateProduct(servedProduct, successFlag);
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
                            if (command[1] == 0 && this.heldItem != null) {
                                servedProduct = this.heldItem.product;
                                lastProduct = this.heldItem.product;
                                this.heldItem.setAnimation(2);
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
                                serveProduct(servedProduct);
                            }
                            if (command[1] == duration - 30) {
                                evaluateProduct(servedProduct, successFlag);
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
                            if (command[1] == duration - 55) {
                                serveProduct(this.heldItem.product);
                            }
                            if (command[1] == duration - 30) {
                                evaluateProduct(this.heldItem.product, successFlag);
                            }
                            if (command[1] >= duration) {
                                actionTimer = 0;
                                if (this.heldItem != null) {
                                    this.heldItem.setAnimation(2);
                                }
                                commands.removeAt(0);
                                break;
                            }
                            break loop;
                        }
                    case 36:
                        {
                            // Cooking cycle of workTime * 12 frames. command[1] is the frame
                            // counter and command[2] == 1 means the item is made for a
                            // reservation. prepareProduct runs once, when the first cycle starts.
                            if (command[1] == 0) {
                                prepareProduct(cookingProduct);
                            }
                            command[1]++;
                            int unitTime = this.workTime;
                            // On the first frame of a cycle and at its end, a reservation is kept
                            // only while its owner is still running opcode 25 with a product
                            // ordered; otherwise command[2] drops to 0.
                            if (command[2] == 1 && (command[1] == 1 || command[1] == unitTime * 12)) {
                                // keep the reservation only while its owner is still waiting for the order
                                Object[] reservation = findReservation();
                                if (reservation != null && reservation[0] != null) {
                                    BattleUnit customer = (BattleUnit) reservation[0];
                                    int[] customerCommand = customer.currentCommand();
                                    if (customerCommand == null || customerCommand[0] != 25 || customer.orderedProduct == null) {
                                        command[2] = 0;
                                    }
                                } else {
                                    command[2] = 0;
                                }
                            }
                            if (command[1] == 1) {
                                // With workTime 5, the item is made in state 4 on frame 1, its
                                // animation steps on at 40 and 50, it goes into the first empty
                                // slot in state 3 at 50, and the cycle ends at 60.
                                this.heldItem = new LaneItem(null, cookingProduct);
                                this.heldItem.state = 4;
                                if (command[2] == 1) {
                                    Object[] reservation = findReservation();
                                    // For a reserved batch the new item points back to the waiting
                                    // customer, and the reservation's third entry points to the
                                    // item, so opcode 25 can find it.
                                    this.heldItem.reservedBy = (BattleUnit) reservation[0];
                                    reservation[2] = this.heldItem;
                                }
                                this.heldItem.setAnimation(2);
                                remainingCount--;
                            }
                            if (command[1] == unitTime * 8) {
                                this.heldItem.advanceAnimation(2);
                            }
                            if (command[1] == unitTime * 10) {
                                this.heldItem.advanceAnimation(2);
                                int slot = 0;
                                while (true) {
                                    if (slot >= currentRegion.slots.length) {
                                        slot = -1;
                                        break;
                                    }
                                    if (currentRegion.slots[slot] == null) {
                                        break;
                                    }
                                    slot++;
                                }
                                this.heldItem.state = 3;
                                currentRegion.slots[slot] = this.heldItem;
                                this.heldItem = null;
                            }
                            // At the end of a cycle without a reservation, every stored item loses
                            // its reservedBy. The command ends when remainingCount or stock
                            // reaches zero; otherwise the counter is reset to 0 and counts from 1
                            // again next frame.
                            if (command[1] >= unitTime * 12) {
                                if (command[2] == 0) {
                                    for (int slot = 0; slot < currentRegion.slots.length; slot++) {
                                        if (currentRegion.slots[slot] != null && currentRegion.slots[slot].reservedBy != null) {
                                            currentRegion.slots[slot].reservedBy = null;
                                        }
                                    }
                                }
                                if (remainingCount <= 0 || stock <= 0) {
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
                            Lane lane = getLane();
                            if (lane == null) {
                                if (command[2] % 80 == 20) {
                                    showBalloon(4, 20);
                                }
                                break loop;
                            }
                            int laneX = lane.tileX;
                            int laneY = lane.tileY;
                            // The marker sits 6 before the middle, never below 0, and items go in
                            // 5 places further on; length 20 gives 4 and 9, length 8 gives 0 and
                            // 5.
                            int position = Game.max(lane.length() / 2 - 6, 0);
                            int insertAt = position + 5;
                            if (command[1] == -1 || command[1] == 0) {
                                if (isSpotFree(laneX, laneY, position)) {
                                    command[1] = 0;
                                } else {
                                    boolean cleared = false;
                                    // After 100 frames, and only if this unit is part of a
                                    // reservation, an item with no reservation sitting at the
                                    // insert position is taken off to make room.
                                    if (command[2] >= 100 && findReservation() != null) {
                                        // make room by taking an unreserved item off the lane
                                        for (int index = 0; index < lane.items.size; index++) {
                                            LaneItem item = (LaneItem) lane.items.elements[index];
                                            if (item.reservedBy == null && item.position == insertAt) {
                                                item.detach();
                                                lane.items.remove(item);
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
                                game.screen.marker.show(markerBuffer);
                            }
                            if (command[1] > 0) {
                                command[1]++;
                            }
                            if (command[1] == 0 && game.map.canPlace(laneX, laneY, insertAt)) {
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
                                for (slot = 0; slot < currentRegion.slots.length && currentRegion.slots[slot] == null; slot++) {}
                                this.heldItem = currentRegion.slots[slot];
                                currentRegion.slots[slot] = null;
                                if (this.heldItem.reservedBy != null) {
                                    showBalloon(23, 20);
                                    break loop;
                                }
                                if (this.heldItem.product.cooldown > 0 && game.countWaiting(lane) > 0) {
                                    showBalloon(28, 20);
                                    this.heldItem.product.cooldown = Game.max(this.heldItem.product.cooldown - 600, 0);
                                }
                                break loop;
                            }
                            if (command[1] == placeStep) {
                                // If the spot is still free the item goes onto the lane in state 0
                                // and product counter 4 goes up; otherwise it goes back into the
                                // first empty slot and the phase starts again at 0.
                                if (game.map.canPlace(laneX, laneY, insertAt)) {
                                    this.heldItem.state = 0;
                                    lane.insert(insertAt, this.heldItem);
                                    this.heldItem.product.counters[4]++;
                                } else {
                                    // put the item back into the first empty slot
                                    int slot;
                                    for (slot = 0; slot < currentRegion.slots.length && currentRegion.slots[slot] != null; slot++) {}
                                    currentRegion.slots[slot] = this.heldItem;
                                    command[1] = 0;
                                }
                                this.heldItem = null;
                                break loop;
                            }
                            // At endStep, more stored items send the phase back to 0. Otherwise
                            // the phase goes on to endStep + 1 on the next frame and the command
                            // ends there.
                            if (command[1] == endStep) {
                                if (currentRegion.countStored() > 0) {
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
                            this.heldItem.advanceAnimation(2);
                        }
                        if (command[1] == 4) {
                            int slot = 0;
                            while (true) {
                                if (slot >= currentRegion.slots.length) {
                                    slot = -1;
                                    break;
                                }
                                if (currentRegion.slots[slot] == null) {
                                    break;
                                }
                                slot++;
                            }
                            this.heldItem.state = 3;
                            currentRegion.slots[slot] = this.heldItem;
                            this.heldItem = null;
                        }
                        if (command[1] >= 14) {
                            if (currentRegion.countStored() < currentRegion.slots.length) {
                                resumeWork();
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
                            Region region = game.map.tiles[targetTileY][targetTileX].getRegion();
                            if (region != null && region.type != null && region.type.kind == 13) {
                                // Only on the first frame, a game time below 11 or at 69 and above
                                // sends the unit away.
                                if (command[1] == 0 && (game.getTime() < 11 || 69 <= game.getTime())) {
                                    depart();
                                    return true;
                                }
                                if (command[1] < 50) {
                                    command[1]++;
                                } else if (command[1] == 50 && this.targetRegion == null) {
                                    // A search runs every 20 steps. A free region is looked for
                                    // only when no units are waiting. Failing that, the first
                                    // reachable type-14 region with fewer occupants than its
                                    // capacity is chosen.
                                    if (command[2] % 20 == 0) {
                                        PathNode[][] paths = null;
                                        if (game.waitingUnits.size == 0) {
                                            int[] start = game.map.toTileCoords((int) posX, (int) posY);
                                            paths = game.map.searchAllPaths(start[0], start[1]);
                                            this.targetRegion = findFreeRegion(paths);
                                        }
                                        if (this.targetRegion == null) {
                                            if (paths == null) {
                                                int[] start = game.map.toTileCoords((int) posX, (int) posY);
                                                paths = game.map.searchAllPaths(start[0], start[1]);
                                            }
                                            Animation seats = game.map.regionsByType[14];
                                            Animation available = new Animation();
                                            for (int index = 0; index < seats.size; index++) {
                                                Region seat = (Region) seats.elements[index];
                                                if (game.countOccupants(seat.entrance.tileX, seat.entrance.tileY, 1) < seat.type.capacity) {
                                                    available.add(seat);
                                                }
                                            }
                                            Tile[] reachable = game.filterReachable(Game.toArray(available), paths, false);
                                            if (reachable.length > 0) {
                                                this.targetRegion = reachable[0].getRegion();
                                            }
                                        }
                                    }
                                    if (this.targetRegion == null) {
                                        // With still no target, step 100 shows balloon 7 and, once
                                        // ever (marked in state value 44) and only if window 1 is
                                        // closed, a notice; step 200 shows balloon 8 and sends the
                                        // unit home.
                                        if (command[2] == 200) {
                                            showBalloon(8, 20);
                                            clearRoute();
                                            setCooldown(10);
                                            goHome();
                                            return true;
                                        }
                                        if (command[2] == 100) {
                                            showBalloon(7, 20);
                                        }
                                        if (command[2] == 100 && game.state.values[44] == 0 && game.getWindow(1) == null) {
                                            game.showNotice(0,
                                                    "<co=c80000>\u5ea7\u5e2d\u304c\u4e0d\u8db3\u3057\u3066\u3044\u307e\u3059</co>",
                                                    1, 0, 44, 0, false);
                                            game.state.values[44] = 1;
                                        }
                                    }
                                    command[2]++;
                                }
                                // Once a target is found, the frame counter goes on from 50 to 70,
                                // and then the target is checked again: it has to still be in the
                                // map's regions and reachable from the unit's tile.
                                if (this.targetRegion != null && ++command[1] >= 70) {
                                    if (game.map.regions.indexOf(this.targetRegion) == -1) {
                                        this.targetRegion = null;
                                    }
                                    if (this.targetRegion != null) {
                                        int[] start = game.map.toTileCoords((int) posX, (int) posY);
                                        PathNode[][] paths = game.map.searchAllPaths(start[0], start[1]);
                                        if (game.findPathNode(paths, this.targetRegion.entrance.tileX, this.targetRegion.entrance.tileY, 0) == null) {
                                            this.targetRegion = null;
                                        }
                                    }
                                    if (this.targetRegion == null) {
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
                                    if (this.targetRegion.type.kind == 14) {
                                        headTo(0, this.targetRegion.entrance.tileX, this.targetRegion.entrance.tileY, 0, -1);
                                        currentRegion = this.targetRegion;
                                        this.targetRegion = null;
                                        game.waitingUnits.add(this);
                                    } else {
                                        headTo(0, this.targetRegion.entrance.tileX, this.targetRegion.entrance.tileY, 0, -1);
                                        currentRegion = this.targetRegion;
                                        money = 0;
                                        this.targetRegion.occupant = this;
                                    }
                                    commands.removeAt(0);
                                    break;
                                }
                                break loop;
                            }
                            depart();
                            return true;
                        }
                    case 40:
                        {
                            // For behaviorType 0 this is just a wait of 84, 69 or 45 frames,
                            // chosen by the speed in command[2].
                            if (behaviorType == 0) {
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
                            Region region = game.map.tiles[targetTileY][targetTileX].getRegion();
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
                                // occupant the method returns false and tries again next frame.
                                if (command[1] == 0) {
                                    if (region.occupant == null) {
                                        return false;
                                    }
                                    BattleUnit occupant = region.occupant;
                                    if (occupant.currentCommand() == null) {
                                        command[1] = 1;
                                        occupant.beginService(command[2]);
                                    }
                                    break loop;
                                }
                                if (command[1] == handStep) {
                                    BattleUnit occupant = region.occupant;
                                    if (occupant != null && carriedItems.size > 0) {
                                        // The occupant gets this unit's own carriedItems list
                                        // object, not a copy.
                                        occupant.carriedItems = carriedItems;
                                        occupant.showBalloon(38, handDelay);
                                    }
                                    break loop;
                                }
                                if (command[1] == rateStep) {
                                    if (carriedItems.size > 0) {
                                        CharacterData data = getData();
                                        // Stamina as a percent of the maximum. Without feature 2
                                        // the unit always shows balloon 17 and adds 10 rating.
                                        // With it, one time in five mood goes up by half of
                                        // min(stamina, limit); otherwise a successful rollBonus
                                        // adds min(percent + 5, 100) * (rank * 3 + 1) / 100, so 60
                                        // percent at rank 2 gives 65 * 7 / 100 = 4.
                                        int percent = stamina * 100 / data.getMaxStamina();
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
                                                int amount = Game.min(stamina, data.limit) / 2;
                                                if (amount > 0) {
                                                    changeMood(amount);
                                                }
                                            } else if (rollBonus()) {
                                                showBalloon(balloon, 20);
                                                int amount = Game.min(percent + 5, 100) * (data.rank * 3 + 1) / 100;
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
                                    if (money > 0) {
                                        if (region.occupant == null) {
                                            return false;
                                        }
                                        pay(money, 0);
                                        if (!game.hasFlag(194)) {
                                            game.setFlag(194);
                                        }
                                    }
                                    break loop;
                                }
                                if (command[1] >= endStep) {
                                    depart();
                                    return true;
                                }
                                break loop;
                            }
                            // The target tile is no longer part of a kind-13 region, so the unit
                            // abandons.
                            abandon();
                            return true;
                        }
                    case 41:
                        currentRegion = null;
                        commands.removeAt(0);
                        break;
                    case 42:
                        skillLevel = command[1];
                        commands.removeAt(0);
                        break;
                    case 43:
                        this.targetRegion = null;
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
                            stock = getData().params[0];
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
                            if (this.heldItem != null) {
                                this.heldItem.dispose();
                                this.heldItem = null;
                                break loop;
                            }
                            if (homeRegion.slots != null) {
                                boolean disposed = false;
                                for (int slot = 0; slot < homeRegion.slots.length; slot++) {
                                    if (homeRegion.slots[slot] != null) {
                                        homeRegion.slots[slot].dispose();
                                        homeRegion.slots[slot] = null;
                                        disposed = true;
                                        break;
                                    }
                                }
                                if (disposed) {
                                    break loop;
                                }
                            }
                            Lane start = getLane();
                            if (start == null) {
                                commands.removeAt(0);
                                break;
                            }
                            // Two searches start at the unit's lane: forward through next()
                            // removes a lane's first item, and backward through previous() removes
                            // its last. Each search stops when it comes back to the starting lane,
                            // and the whole pass stops after one removal.
                            Lane forward = start;
                            Lane backward = start;
                            while (forward != null || backward != null) {
                                if (forward != null && forward.items.size > 0) {
                                    ((LaneItem) forward.items.elements[0]).dispose();
                                    forward.items.removeAt(0);
                                    break;
                                }
                                if (forward != null) {
                                    forward = forward.next();
                                    if (forward == start) {
                                        forward = null;
                                    }
                                }
                                if (backward != null && backward.items.size > 0) {
                                    ((LaneItem) backward.items.elements[backward.items.size - 1]).dispose();
                                    backward.items.removeAt(backward.items.size - 1);
                                    break;
                                }
                                if (backward != null) {
                                    backward = backward.previous();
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
                        setActive(false);
                        commands.removeAt(0);
                        break;
                    case 48:
                        // command[1] == -1 waits until the animation frame is in an even block of
                        // 8 (0 to 7, 16 to 23, and so on). After that, frame 8 shows a popup over
                        // the unit's tile and frame 13 adds command[3] to result value command[2];
                        // both happen only while the result window is open.
                        if (command[1] == -1) {
                            if (frame / 8 % 2 == 0) {
                                command[1] = 0;
                            }
                            break loop;
                        }
                        command[1]++;
                        if (command[1] == 8 && game.resultWindow != null) {
                            int[] pos = game.map.toTileCoords((int) posX, (int) posY);
                            Tile tile = game.map.tiles[pos[1]][pos[0]];
                            // The popup sits 38 pixels right of and 9 pixels above the tile's
                            // screen position.
                            game.showPopup(pos[0], pos[1], tile.screenX + 40 - 2, tile.screenY + 20 + 1 - 30, command[2], command[3]);
                        }
                        if (command[1] >= 13 && game.resultWindow != null) {
                            game.resultValues[command[2]] += command[3];
                            game.resultFlags[command[2]] = 1;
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
                        if (game.map.tiles[command[2]][command[1]].getType() == command[3]) {
                            currentRegion = game.map.tiles[command[2]][command[1]].getRegion();
                        } else {
                            currentRegion = null;
                        }
                        commands.removeAt(0);
                        break;
                    case 51:
                        resetPose();
                        commands.removeAt(0);
                        break;
                    default:
                        // An unknown opcode is never removed, so the unit stops at it on every
                        // frame.
                        break loop;
                }
            } finally {
                // Runs on every way out of a command, including returns and exceptions, so
                // executing is only 1 while a command is running.
                executing = -1;
            }
        }
        // Reached when the queue is empty, or after a command asked to go on from this frame.
        return true;
    }
}
