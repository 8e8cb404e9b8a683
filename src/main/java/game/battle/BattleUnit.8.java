/*
 * Runs one battle unit's per-tick behaviour. act() reads the unit's action code and group, lets
 * any queued commands keep running, and decides what to queue next only when the queue is empty.
 * Commands are int arrays added through enqueue and the queue* helpers, and getCommand reads the
 * head. clearCommands and releaseTile reset the queue and the reserved-tile fields before
 * moveToNearest sends the unit toward a gate. Region links (attacker, captor, target2, mainTarget)
 * are held directly and can be rebuilt from stored indices by restoreRefs. A shared static Game
 * supplies the map, unit lists, settings and random numbers. The static pathNodes and moveTable
 * scratch arrays are reused by every unit during target selection.
 */
package game.battle;

import app.model.ShopItem;
import app.model.Staff;
import game.Game;
import ralrarex.android.ui.ImageSet;
import ralrarex.android.util.Animation;
import ralrarex.android.util.Bits;

public final class BattleUnit {
    /**
     * Shared by every unit and read by every method here, so it has to hold the running game
     * before any unit acts.
     */
    private static Game game;
    /**
     * Scratch list of candidate creatures, filled in act and shared by all units. An entry's index
     * matches its row in moveTable and the value stored in that creature's reserved field.
     */
    private static Creature[] pathNodes;
    /**
     * Scratch rows of [candidate index, selection weight, times already seen in the area]. It has
     * 100 rows, the same capacity as pathNodes.
     */
    private static int[][] moveTable;
    public boolean visible;
    public int hitCount;
    public int attackCooldown;
    public int level;
    /**
     * Action code that picks the branch in act. A value of 8 makes act do nothing, and 1 or 8
     * makes isBusy report false.
     */
    public int action;
    public int rank;
    public int armor;
    /**
     * Command queue of int arrays whose first element is the command code. Index 0 is the head
     * returned by getCommand, and clearCommands empties it by setting size to zero.
     */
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
    public int pendingSlot;
    public int crit;
    public int slot;
    public int attackSlotAlt;
    public int actionId;
    public int attackPhase;
    public boolean blocked;
    protected int[] markerPos;
    public Effect target;
    /**
     * tileX and tileY index game.map.tiles as [tileY][tileX], row first.
     */
    public int actionTimer;
    public Creature activeUnit;
    public Creature attackTarget;
    /**
     * Number of uses tied to attackTarget. It is 1 when another unit's armorItem is reused, or the
     * seat count of target2 when a creature is chosen. Other units' ammo is added to the seen
     * counts during selection.
     */
    public int ammo;
    public Creature armorItem;
    public int kind;
    /**
     * clearCommands resets this to 0 unless it is -1, so -1 survives a queue reset.
     */
    private int prevTileY;
    /**
     * Index into game.map.regions from which restoreRefs rebuilds attacker. -1 means none, and the
     * same holds for baseDef (captor), baseSpd (target2) and baseLuck (mainTarget).
     */
    private int baseAtk;
    private int baseDef;
    private int baseSpd;
    private int baseLuck;
    /**
     * Holds [column, row, cursor index] locating target inside the area of that tile's region. A
     * null array or a third value of -1 leaves target unchanged.
     */
    private int[] adRef;
    public int group;
    public float posX;
    public float posY;
    public int facing;
    public float offsetX;
    public float offsetY;
    public int frameCount;
    public int frame2;
    /**
     * Bit set read by hasFlag through Bits.isSet. moveToNearest clears bit 32 and ORs in 0x2.
     */
    public int flags;
    public int baseAttack;
    public int hp;
    public int hpValue;
    public int attackPower;
    public int bonus;
    public int delay;
    public int baseRange;
    public int baseY;
    public int sortOrder;
    /**
     * Region the unit is assigned to. In group 0, a null value makes the unit give up its attacker
     * and leave, or be removed outright when action is 1.
     */
    public Region target2;
    public Region mainTarget;
    public Region attacker;
    public int animIndex;
    public Region captor;
    /**
     * Row 0 supplies the image index (element 3) and three more values (elements 5, 6 and 4) that
     * currentArea passes to game.boundsOf.
     */
    public int[][] counters;
    /**
     * Countdown used by action 7. It is reloaded with Game.random(20) each time it drops below
     * zero, so the leave check runs at irregular intervals.
     */
    private byte moveFlag;
    protected int[][] slots;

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
            if (this.group == 1 && (this.commands.size > 0 || this.action != 5)) {
                this.attackPhase = 0;
            }

            // New decisions are made only once the queue has drained. While commands remain, the
            // unit keeps executing them and nothing below runs.
            if (this.commands.size <= 0) {
                Staff entityType = this.getUnitType();
                if (this.group == 1) {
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
                                ShopItem rows = this.attacker.type;
                                int ticks = this.hitCount;
                                // SubCode 14 does nothing until the game clock reaches 68. It then
                                // queues a wait of Game.random(20) plus 10 ticks, followed by
                                // idling.
                                if (rows.subCode == 14) {
                                    if (68 <= game.getClock()) {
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
                                        // The length check keeps an out-of-range slot from being
                                        // indexed.
                                        if (this.slot < this.attacker.slotData.length && this.attacker.slotData[this.slot].length > 0) {
                                            this.attacker.slotData[this.slot] = new int[0];
                                        }
                                        this.blocked = false;
                                        // SubCodes 29 and 30 share the parameters 45, 25, 65. Each
                                        // other listed subCode has its own triple. An unlisted
                                        // subCode queues nothing but is still marked handled, so
                                        // that tick skips the fallback.
                                        if (rows.subCode != 30 && rows.subCode != 29) {
                                            if (rows.subCode == 28) {
                                                this.queueSpecialMove(50, 30, 90);
                                            } else if (rows.subCode == 60) {
                                                this.queueSpecialMove(50, 30, 70);
                                            } else if (rows.subCode == 61) {
                                                this.queueSpecialMove(50, 30, 90);
                                            } else if (rows.subCode == 59) {
                                                this.queueSpecialMove(50, 30, 70);
                                            } else if (rows.subCode == 63) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (rows.subCode == 65) {
                                                // SubCode 65 is the only entry that passes -1 as its
                                                // middle parameter.
                                                this.queueSpecialMove(100, -1, 120);
                                            } else if (rows.subCode == 66) {
                                                this.queueSpecialMove(70, 40, 120);
                                            } else if (rows.subCode == 67) {
                                                this.queueSpecialMove(70, 40, 110);
                                            } else if (rows.subCode == 68) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (rows.subCode == 69) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (rows.subCode == 70) {
                                                this.queueSpecialMove(70, 40, 115);
                                            } else if (rows.subCode == 71) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (rows.subCode == 72) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (rows.subCode == 73) {
                                                this.queueSpecialMove(70, 40, 100);
                                            } else if (rows.subCode == 64) {
                                                Staff family = this.getUnitType();
                                                // The last element of command 23 is 1 when
                                                // Game.random(100) falls below chance. Chance is 20
                                                // by default, 50 for unit subCode 37 and 80 for
                                                // subCode 42, so with subCode 42 any roll below 80
                                                // sets it.
                                                int chance = 20;
                                                if (family.subCode == 37) {
                                                    chance = 50;
                                                } else if (family.subCode == 42) {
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
                } else if (this.group == 0) {
                    // While not cooling down and without an overlay, the unit first checks that
                    // its assigned region is still valid before doing anything else.
                    if (this.attackCooldown == 0 && !this.hasOverlay()) {
                        // With no assigned region the attacker link is dropped. Action 1 removes
                        // the unit from the game, and the return keeps the removed unit from
                        // queuing more commands.
                        if (this.target2 == null) {
                            this.attacker = null;
                            if (this.action == 1) {
                                game.removeUnit(this);
                                return;
                            }
                            // Queues the item 31 reaction, bracketed by waits, only for unit types
                            // whose subCode is not 6 and that are not yet in game.visited.
                            if (entityType.subCode != 6 && game.visited.indexOf(entityType) == -1) {
                                this.queueWait(2);
                                this.queueItem(31, 10);
                                this.queueWait(15);
                            }
                            this.setPose(0);
                            this.queueSearch();
                            this.queueIdle2();
                            return;
                        }
                        if (this.action != 1) {
                            Tile here = game.map.tileAt(this.posX, this.posY);
                            // Leaves when the tile under the unit is missing, belongs to a region
                            // other than target2, or the unit type has status 2. Status 2 also
                            // shows item 30 before the search and defend commands.
                            if (here == null || here.getRegion() != this.target2 || entityType.status == 2) {
                                this.attacker = null;
                                this.setPose(0);
                                if (entityType.status == 2) {
                                    this.queueWait(2);
                                    this.queueItem(30, 10);
                                    this.queueWait(15);
                                }
                                this.queueSearch();
                                this.queueDefend(1);
                                return;
                            }
                        }
                    }
                    // Action 1 with status 1 walks to mainTarget if set, otherwise to target2.
                    // This happens only while setting 26 is 0 or 1.
                    if (this.action == 1 && entityType.status == 1) {
                        if (game.settings.values[26] == 0 || game.settings.values[26] == 1) {
                            if (this.mainTarget != null) {
                                this.moveToRegion(this.mainTarget);
                            } else if (this.target2 != null) {
                                this.moveToRegion(this.target2);
                            }
                        }
                    } else if (this.hasOverlay() && (this.action == 0 || this.action == 6 || this.action == 7) && entityType.status == 1) {
                        if (game.settings.values[26] == 0 || game.settings.values[26] == 1) {
                            this.moveToRegion(this.mainTarget);
                        }
                    } else if (this.attackCooldown == 0) {
                        int phaseCheck = game.settings.values[26];
                        switch (this.action) {
                            default:
                                break;
                            case 2:
                                if (phaseCheck == 1 || phaseCheck == 0) {
                                    // With a mainTarget assigned, the unit holds its phase instead
                                    // of picking a creature here.
                                    if (this.mainTarget != null) {
                                        this.holdPhase(true);
                                    } else {
                                        // Defaults the attacker region to target2, so every branch
                                        // below can use attacker's tile, spots and occupants.
                                        if (this.attacker == null) {
                                            this.attacker = this.target2;
                                        }
                                        Choice entity = this.getEntity();
                                        // crowd is the load of the unit's area, or 0 when the unit
                                        // has no area entity.
                                        int crowd = entity != null ? game.map.crowdAt(entity.cellX) : 0;
                                        int filled = this.attacker.countOccupants();
                                        int attackMode = 0;
                                        // SubCode 17 passes -1 as the attack mode in the branches
                                        // that use attackMode. The other branches always pass 0.
                                        if (this.attacker.type.subCode == 17) {
                                            attackMode = -1;
                                        }
                                        Object[] listEntry = this.findListEntry();
                                        // Reuses another unit's item when a list entry names a
                                        // unit in slot 0 and nothing in slot 2, the attacker still
                                        // has free seats, and that unit's head command is 25 with
                                        // an armorItem set.
                                        if (listEntry != null && filled < this.attacker.occupants.length && listEntry[0] != null && listEntry[2] == null) {
                                            BattleUnit other = (BattleUnit) listEntry[0];
                                            int[] otherCommand = other.getCommand();
                                            if (otherCommand != null && otherCommand[0] == 25 && other.armorItem != null) {
                                                this.attackTarget = other.armorItem;
                                                this.ammo = 1;
                                                // In the spot array, element 0 is queued as a delay
                                                // and elements 2 and 3 are pixel offsets from the
                                                // attacker tile. Directions 1 and 3 set the flag
                                                // passed to queueAttack.
                                                int[] spot = this.attacker.getSpot(1, 0);
                                                Tile tile = this.attacker.tile;
                                                int n = this.attacker.getDirection();
                                                boolean b = false;
                                                if (n == 1 || n == 3) {
                                                    b = true;
                                                }
                                                this.queueAttack((tile.pixelX + spot[2]), (tile.pixelY + spot[3]), attackMode, b);
                                                this.queueDelay(spot[0]);
                                                this.queueToggle(true);
                                                return;
                                            }
                                        }
                                        // When the area is over this unit's capacity and no seat
                                        // is taken, the unit approaches and then queues defend 7
                                        // without picking a creature.
                                        if (crowd > this.getCapacity() && filled == 0) {
                                            int[] spot = this.attacker.getSpot(1, 0);
                                            Tile tile2 = this.attacker.tile;
                                            int n2 = this.attacker.getDirection();
                                            boolean b2 = false;
                                            if (n2 == 1 || n2 == 3) {
                                                b2 = true;
                                            }
                                            this.queueAttack((tile2.pixelX + spot[2]), (tile2.pixelY + spot[3]), 0, b2);
                                            this.queueDelay(spot[0]);
                                            this.queueDefend(7);
                                        } else if (this.hpValue <= 0 && filled == 0) {
                                            int[] spot = this.attacker.getSpot(1, 0);
                                            Tile tile3 = this.attacker.tile;
                                            int n3 = this.attacker.getDirection();
                                            boolean b3 = false;
                                            if (n3 == 1 || n3 == 3) {
                                                b3 = true;
                                            }
                                            this.queueAttack((tile3.pixelX + spot[2]), (tile3.pixelY + spot[3]), 0, b3);
                                            this.queueDelay(spot[0]);
                                            if (Game.random(3) == 0) {
                                                this.enqueue(new int[] {9, 13, 20, 30});
                                            }
                                            this.queueDefend(6);
                                        } else if (filled > 0) {
                                            int[] spot = this.attacker.getSpot(1, 1);
                                            Tile tile4 = this.attacker.tile;
                                            int n4 = this.attacker.getDirection();
                                            boolean b4 = true;
                                            if (n4 == 1 || n4 == 3) {
                                                b4 = false;
                                            }
                                            // Клетка перед объектом в направлении его входа
                                            Tile tile5 = game.map.tiles[this.attacker.tile.row + Game.directionOffsets[n4][1]][Game.directionOffsets[n4][0] + this.attacker.tile.col];
                                            // If the entrance tile has type 3, the approach is
                                            // dropped when canReachSafely fails. The margin is
                                            // half the area's frame count minus 6, floored at 0,
                                            // so 20 frames gives 4 and 10 frames gives 0.
                                            // Returning with an empty queue makes the next tick
                                            // try again.
                                            if (tile5.getTileType() == 3) {
                                                Choice area = tile5.getRegion().area;
                                                int margin = Game.max((area.frameCount() / 2 - 6), 0);
                                                if (!canReachSafely(area.cellX, area.cellY, margin)) {
                                                    return;
                                                }
                                            }
                                            this.queueAttack((tile4.pixelX + spot[2]), (tile4.pixelY + spot[3]), attackMode, b4);
                                            this.queueDelay(spot[0]);
                                            this.enqueue(new int[] {37, 0, 0});
                                        } else if (game.pendingCreatures.size > 0) {
                                            int idx = 0;
                                            // Fills the attacker's seats with random creatures
                                            // taken from the pending pool. Each pick is removed
                                            // from the pool, and filling stops when the seats or
                                            // the pool run out.
                                            while (idx < this.attacker.occupants.length && game.pendingCreatures.size > 0) {
                                                int p = Game.random(game.pendingCreatures.size);
                                                Creature creature = (Creature) game.pendingCreatures.items[p];
                                                game.pendingCreatures.remove(p);
                                                Effect effect = new Effect(null, creature);
                                                effect.state = 3;
                                                this.attacker.occupants[idx] = effect;
                                                ++idx;
                                            }
                                        } else {
                                            Choice entity3 = this.getEntity();
                                            boolean found = false;
                                            if (entity3 != null) {
                                                // The demand check does not depend on the candidate,
                                                // so while demand is positive the first creature in
                                                // list 0 with palette[5] below 3 is taken.
                                                for (int idx = 0; idx < game.creatureLists[0].size; ++idx) {
                                                    Creature candidate = (Creature) game.creatureLists[0].items[idx];
                                                    if (candidate.palette[5] < 3 && game.demandOf(entity3) > 0) {
                                                        this.attackTarget = candidate;
                                                        // ammo is set to the number of seats in target2, not
                                                        // in attacker.
                                                        this.ammo = this.target2.occupants.length;
                                                        found = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!found) {
                                                // The scratch arrays are allocated once, on first
                                                // use, and are then shared by all units.
                                                if (BattleUnit.pathNodes == null) {
                                                    BattleUnit.pathNodes = new Creature[100];
                                                    BattleUnit.moveTable = new int[100][3];
                                                }
                                                Creature[] modes = BattleUnit.pathNodes;
                                                int count = 0;
                                                // Flattens every creature list into pathNodes, and
                                                // count becomes the total number of candidates
                                                // across all lists.
                                                for (int listIdx = 0; listIdx < game.creatureLists.length; ++listIdx) {
                                                    Animation animation = game.creatureLists[listIdx];
                                                    for (int idx = 0; idx < animation.size; ++idx) {
                                                        modes[count] = (Creature) animation.items[idx];
                                                        ++count;
                                                    }
                                                }
                                                for (int idx = 0; idx < count; ++idx) {
                                                    Creature craft = modes[idx];
                                                    moveTable[idx][0] = idx;
                                                    moveTable[idx][1] = 0;
                                                    moveTable[idx][2] = 0;
                                                    // Stores each creature's row index on the creature,
                                                    // so the counting loops below can find its moveTable
                                                    // row directly.
                                                    craft.reserved = idx;
                                                }
                                                int areaCrowd;
                                                if (entity3 != null) {
                                                    // Сколько раз каждое существо уже встречается в этой зоне
                                                    for (Choice areaCell : game.map.areaGroups[entity3.cellX]) {
                                                        for (int idx = 0; idx < areaCell.cursor.size; ++idx) {
                                                            Creature reg = ((Effect) areaCell.cursor.items[idx]).creature;
                                                            // The range and identity checks skip creatures whose
                                                            // reserved value is stale or belongs to another list
                                                            // position.
                                                            if (reg.reserved >= 0 && reg.reserved < count && modes[reg.reserved] == reg) {
                                                                moveTable[reg.reserved][2]++;
                                                            }
                                                        }
                                                    }
                                                    // Adds the ammo of other units that already target a
                                                    // candidate from this same area, so creatures
                                                    // already on the way count as seen.
                                                    for (int idx = 0; idx < game.unitLists[0].size; ++idx) {
                                                        BattleUnit mine3 = (BattleUnit) game.unitLists[0].items[idx];
                                                        if (mine3.attackCooldown == 0 && mine3.attackTarget != null && mine3.ammo > 0) {
                                                            Creature otherTarget = mine3.attackTarget;
                                                            if (otherTarget.reserved >= 0 && count > otherTarget.reserved && modes[otherTarget.reserved] == otherTarget) {
                                                                Choice otherEntity = mine3.getEntity();
                                                                if (otherEntity != null && otherEntity.cellX == entity3.cellX) {
                                                                    moveTable[otherTarget.reserved][2] += mine3.ammo;
                                                                }
                                                            }
                                                        }
                                                    }
                                                    areaCrowd = game.map.crowdAt(entity3.cellX);
                                                } else {
                                                    areaCrowd = 0;
                                                }
                                                // areaSize is 20 when the unit has no area entity.
                                                // Otherwise it is the total layout cell count of the
                                                // area's cells divided by 5, so 100 cells give 20.
                                                int areaSize = 20;
                                                if (entity3 != null) {
                                                    Game instance = Game.getInstance();
                                                    int total = 0;
                                                    for (Choice areaCell : instance.map.areaGroups[entity3.cellX]) {
                                                        total += Game.cellLayouts[areaCell.kind].length;
                                                    }
                                                    areaSize = total / 5;
                                                }
                                                // Base threshold is 15% of areaSize, so an areaSize
                                                // of 20 gives 3.
                                                int strongRatio = areaSize * 15 / 100;
                                                int rowGroupCount = 0;
                                                for (int idx = 0; idx < game.trends.length; ++idx) {
                                                    if (game.trends[idx] != null) {
                                                        ++rowGroupCount;
                                                    }
                                                }
                                                Staff family2 = this.getUnitType();
                                                for (int idx = 0; idx < count; ++idx) {
                                                    Creature craft2 = modes[idx];
                                                    int seen = moveTable[idx][2];
                                                    int weight = 100;
                                                    // A creature whose code matches a trend gets a
                                                    // larger weight and threshold depending on how many
                                                    // trends exist: 1 gives 30% and 500, 2 gives 25% and
                                                    // 400, 3 or more gives 20% and 300. Unseen creatures
                                                    // multiply the weight by ten, and seen-once
                                                    // creatures add 100. strongRatio keeps its changed
                                                    // value for the candidates that follow in this loop.
                                                    for (int trendIdx = 0; trendIdx < game.trends.length; ++trendIdx) {
                                                        if (game.trends[trendIdx] != null && game.trends[trendIdx].code == craft2.code) {
                                                            if (rowGroupCount == 1) {
                                                                strongRatio = areaSize * 30 / 100;
                                                                weight = 500;
                                                            } else if (rowGroupCount == 2) {
                                                                strongRatio = areaSize * 25 / 100;
                                                                weight = 400;
                                                            } else if (rowGroupCount >= 3) {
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
                                                    int hpPct = craft2.progressPercent(family2.skillLevels[1]);
                                                    // A negative progress percent cuts safeLoss, most
                                                    // sharply in quiet areas. Below 10 load it keeps 10%
                                                    // or 30%, below 30 it keeps 15% or 40%, and
                                                    // otherwise 20% or 50%, with the first figure for
                                                    // values under -100.
                                                    if (areaCrowd < 10) {
                                                        if (hpPct < -100) {
                                                            safeLoss = safeLoss * 10 / 100;
                                                        } else if (hpPct < 0) {
                                                            safeLoss = safeLoss * 30 / 100;
                                                        }
                                                    } else if (areaCrowd < 30) {
                                                        if (hpPct < -100) {
                                                            safeLoss = safeLoss * 15 / 100;
                                                        } else if (hpPct < 0) {
                                                            safeLoss = safeLoss * 40 / 100;
                                                        }
                                                    } else if (hpPct < -100) {
                                                        safeLoss = safeLoss * 20 / 100;
                                                    } else if (hpPct < 0) {
                                                        safeLoss = safeLoss * 50 / 100;
                                                    }
                                                    // Final weight is weight × safeLoss / 100, floored
                                                    // at 1. A plain creature with safeLoss 75 gets 75,
                                                    // and an unseen trending creature with one trend
                                                    // gets 5000.
                                                    moveTable[idx][1] = Game.max(weight * safeLoss / 100, 1);
                                                }
                                                Animation eh = new Animation();
                                                Animation kv = new Animation();
                                                // Weights above 100 count as strong and are always
                                                // kept. The rest go into a pool that is sampled
                                                // below.
                                                for (int idx = 0; idx < count; ++idx) {
                                                    if (moveTable[idx][1] > 100) {
                                                        eh.add(new Integer(idx));
                                                    } else {
                                                        kv.add(new Integer(idx));
                                                    }
                                                }
                                                // Все сильные кандидаты плюс до восьми случайных слабых
                                                int[] array8 = new int[Game.min(8, kv.size) + eh.size];
                                                int filledCount = 0;
                                                for (int idx = 0; idx < eh.size; ++idx) {
                                                    array8[filledCount] = (Integer) eh.items[idx];
                                                    ++filledCount;
                                                }
                                                // Fills the remaining places with random weak
                                                // candidates. Each pick is removed from the pool, so
                                                // none is chosen twice.
                                                while (filledCount < array8.length) {
                                                    int p2 = Game.random(kv.size);
                                                    array8[filledCount] = (Integer) kv.items[p2];
                                                    kv.remove(p2);
                                                    ++filledCount;
                                                }
                                                // Every weight is at least 1, so the sum is positive
                                                // whenever any candidate was kept.
                                                int weightSum = 0;
                                                for (int idx = 0; idx < array8.length; ++idx) {
                                                    weightSum += moveTable[array8[idx]][1];
                                                }
                                                // Взвешенный случайный выбор
                                                int roll = Game.random(weightSum);
                                                // Walks the running total until it passes the roll.
                                                // With weights 5000, 75 and 30, a roll of 5020
                                                // passes 5000 and lands below 5075, picking the
                                                // second entry.
                                                int defWeight = 0;
                                                int chosen = -1;
                                                for (int idx = 0; idx < array8.length; ++idx) {
                                                    defWeight += moveTable[array8[idx]][1];
                                                    if (roll < defWeight) {
                                                        chosen = array8[idx];
                                                        break;
                                                    }
                                                }
                                                this.attackTarget = modes[chosen];
                                                this.ammo = this.target2.occupants.length;
                                            }
                                            // Once a creature is chosen, the unit approaches and
                                            // increments that creature's palette[5]. This
                                            // increment feeds the below-3 check used by the first
                                            // search above.
                                            if (this.attackTarget != null) {
                                                int[] spot = this.attacker.getSpot(1, 0);
                                                Tile tile6 = this.attacker.tile;
                                                int n7 = this.attacker.getDirection();
                                                boolean b8 = false;
                                                if (n7 == 1 || n7 == 3) {
                                                    b8 = true;
                                                }
                                                this.queueAttack((tile6.pixelX + spot[2]), (tile6.pixelY + spot[3]), attackMode, b8);
                                                this.queueDelay(spot[0]);
                                                this.queueToggle(false);
                                                this.attackTarget.palette[5]++;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 3:
                                // Action 3 only holds its phase, and only when no mainTarget is
                                // assigned.
                                if (this.mainTarget == null) {
                                    this.holdPhase(true);
                                }
                                break;
                            case 6:
                                // hpValue as a percentage of the unit type's first skill level.
                                int hpRatio = this.hpValue * 100 / entityType.skillLevels[0];
                                if (this.frame2 >= 20) {
                                    // From frame2 20 on, time is split into cycles of 28 with a
                                    // window at steps 20 to 23. For example, frame2 42 gives step
                                    // 22, which fires if health is at least 95%.
                                    int cycle = (this.frame2 - 20) % 28;
                                    if (cycle >= 20 && cycle < 24 && hpRatio >= 95) {
                                        this.enqueue(new int[] {49, 0, 0});
                                        // A result of 0 shows item 14 and 1 shows item 41. Any
                                        // other result shows no item before defend 2.
                                        switch (Game.random(4)) {
                                            case 0:
                                                this.queueItem(14, 20);
                                                break;
                                            case 1:
                                                this.queueItem(41, 20);
                                                break;
                                        }
                                        this.queueDefend(2);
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
                                    Choice entity4 = this.getEntity();
                                    if (entity4 != null) {
                                        areaLoad = game.map.crowdAt(entity4.cellX);
                                    }
                                    Object[] o = this.findListEntry();
                                    // The unit leaves with defend 2 when a list entry has an empty
                                    // third slot, or when the area load is below 65% of its
                                    // capacity. A capacity of 40 gives a threshold of 26.
                                    if (o != null && o[2] == null) {
                                        this.queueDefend(2);
                                    } else if (areaLoad < this.getCapacity() * 65 / 100) {
                                        this.queueDefend(2);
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

    public final void queueDelay(final int ticks) {
        // Command 24 with a tick count. act queues the spot's first element through this after
        // each approach.
        this.enqueue(new int[] { 24, ticks });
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
        ImageSet imageSet = game.imageSet;
        // Bounds come from row 0 of counters: element 3 selects the image, and elements 5, 6 and 4
        // are passed on to boundsOf in that order.
        return game.boundsOf(imageSet.images[this.counters[0][3]], this.counters[0][5], this.counters[0][6], this.counters[0][4]);
    }

    public final boolean isBusy() {
        boolean b = true;
        // The result is false only for actions 8 and 1. Every other action returns true.
        if (this.action != 8 && this.action != 1) {
            if (this.action == 2 || this.action == 4) {
                ShopItem tileType;
                if (this.action == 4 && this.attacker != null) {
                    tileType = this.attacker.type;
                } else {
                    int[] array = game.map.cellAt((int) this.posX, (int) this.posY);
                    tileType = game.map.tiles[array[1]][array[0]].getTile();
                }
            }
        } else {
            b = false;
        }
        return b;
    }

    public final boolean hasFlag(final int n) {
        return Bits.isSet(this.flags, n);
    }

    public final void clearCommands() {
        // Setting size to zero drops every queued command at once, so getCommand returns null
        // afterwards.
        this.commands.size = 0;
        if (this.prevTileY != -1) {
            this.prevTileY = 0;
        }
        // Dropping armorItem stops other units from reusing it through the list-entry check in
        // act.
        this.armorItem = null;
    }

    public final void setFacing(final int animIndex) {
        // The index is stored even when there is no attacker or the index is out of range. The
        // unit is moved only when a matching spot exists.
        this.animIndex = animIndex;
        Region attacker = this.attacker;
        if (attacker != null) {
            int[][] spots = attacker.getSpots();
            if (animIndex < spots.length) {
                int[] array = spots[this.animIndex];
                Tile e = attacker.tile;
                int[] p2 = game.tileToPixel(e.col, e.row);
                // Places the unit at the attacker tile's pixel position plus the spot's offsets,
                // passing spot element 4 as the third argument.
                this.setPosition((float) (p2[0] + array[2]), (float) (p2[1] + array[3]), array[4]);
            }
        }
    }

    public final void queueIdle2() {
        this.enqueue(new int[] { 6 });
    }

    public final void queueSkill() {
        this.enqueue(new int[] { 46, 0 });
    }

    public final void queueGuard2() {
        this.enqueue(new int[] { 47, 0 });
    }

    public final int[] getCommand() {
        // act and releaseTile rely on this null to tell an empty queue from a head command.
        if (this.commands.size == 0) {
            return null;
        }
        return (int[]) this.commands.items[0];
    }

    public final Staff getUnitType() {
        // A kind of -1 means the unit has no type and yields null.
        return (this.kind == -1) ? null : game.unitTypes[this.kind];
    }

    public final void moveToNearest() {
        // Releases the reserved tile first, so waiting units are updated before this unit's
        // reservation fields are wiped.
        this.releaseTile();
        this.clearCommands();
        // Region claims are cleared only when this unit is the recorded user, so another unit's
        // claim is left alone.
        if (this.captor != null && this.captor.user == this) {
            this.captor.user = null;
        }
        if (this.attacker != null && this.attacker.user == this) {
            this.attacker.user = null;
        }
        this.attacker = null;
        this.captor = null;
        this.flags = Bits.clear(this.flags, 32);
        this.setPose(0);
        int[] cell = game.map.cellOf(this.posX, this.posY);
        int i = cell[0];
        int j = cell[1];
        int n = 0;
        Tile tile = null;
        // When the unit is on the map and layer 18 has tiles, the first such tile near it becomes
        // a detour. The detour cell is one column to the right for variant 0, otherwise one row
        // down.
        if (game.map.isInside(cell[0], cell[1]) && game.map.layers[18].size > 0) {
            Cell[][] a = game.map.cellsAround(cell[0], cell[1]);
            Tile[] found = game.findTiles(Game.toArray(game.map.layers[18]), a, false);
            if (found.length > 0) {
                tile = found[0];
                n = 1;
                i = tile.col;
                j = tile.row;
                if (tile.getVariant() == 0) {
                    ++i;
                } else {
                    ++j;
                }
            }
        }
        // Выбор выхода: ближние выходы получают больший вес
        int[] array = new int[Gates.positions.length];
        for (int k = 0; k < array.length; ++k) {
            array[k] = Math.abs(Gates.positions[k][0] - i) + Math.abs(Gates.positions[k][1] - j);
        }
        int n2 = Game.maxOf(array) / 2;
        for (int l = 0; l < array.length; ++l) {
            array[l] = Game.max((n2 - array[l]) * 10, 1);
        }
        int c = Game.weightedIndex(array);
        Tile tile2 = game.map.tiles[Gates.positions[c][1]][Gates.positions[c][0]];
        // The detour cell is stepped back by one when the chosen gate lies on the other side,
        // before the unit walks to the detour and then to the gate.
        if (n != 0) {
            int n3 = i;
            int n4 = j;
            if (tile.getVariant() == 1 && tile2.col < i) {
                n3 = i - 1;
            }
            if (tile.getVariant() == 0 && tile2.row < j) {
                n4 = j - 1;
            }
            this.tryProc(game.gridToPoint(n3, n4));
        }
        this.tryProc(tile2.getScreenPosition());
        this.queueIdle2();
        // Sets flag 0x2 and registers the unit with game.walkers after the path is queued.
        this.flags |= 0x2;
        game.walkers.register(this);
        this.target = null;
    }

    public final void restoreRefs() {
        // attacker and captor are always cleared first. target2 and mainTarget keep their current
        // values when their stored index is -1.
        this.attacker = null;
        this.captor = null;
        if (this.baseAtk != -1) {
            this.attacker = (Region) game.map.regions.items[this.baseAtk];
        }
        if (this.baseDef != -1) {
            this.captor = (Region) game.map.regions.items[this.baseDef];
        }
        if (this.baseSpd != -1) {
            this.target2 = (Region) game.map.regions.items[this.baseSpd];
        }
        if (this.baseLuck != -1) {
            this.mainTarget = (Region) game.map.regions.items[this.baseLuck];
        }
        if (this.adRef != null && this.adRef[2] != -1) {
            // Resolves the target effect through the tile at adRef's column and row, its region's
            // area, and the cursor entry at adRef[2].
            this.target = (Effect) game.map.tiles[this.adRef[1]][this.adRef[0]].getRegion().area.cursor.items[this.adRef[2]];
        }
    }

    public final void releaseTile() {
        // Reservation checks run only when a map exists and this unit holds a tile. The reset
        // fields below are written in every case.
        if (game.map != null && this.actionType != -1 && this.tileX != -1 && this.tileY != -1) {
            Tile[][] f = game.map.tiles;
            if (f[this.tileY][this.tileX] != null) {
                Region region = f[this.tileY][this.tileX].getRegion();
                for (int i = 0; i < game.unitLists[1].size; ++i) {
                    BattleUnit mine3 = (BattleUnit) game.unitLists[1].items[i];
                    // Other units in list 1 that are waiting on command 12 (length other than 2),
                    // in the same region or on the same tile, get command[2] set to their crit
                    // plus 1.
                    if (mine3 != this && mine3.actionType != -1 && mine3.slot == -1) {
                        int[] command = mine3.getCommand();
                        if (command != null && command[0] == 12 && command.length != 2 && f[mine3.tileY][mine3.tileX] != null) {
                            Region region2 = f[mine3.tileY][mine3.tileX].getRegion();
                            boolean b = false;
                            if ((region != null && region == region2) || (mine3.tileX == this.tileX && mine3.tileY == this.tileY)) {
                                b = true;
                            }
                            if (b) {
                                command[2] = mine3.crit + 1;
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
    }

    public final int getDefenseBonus() {
        Tile tile = game.map.lookupTile(this.posX, this.posY, false);
        // The bonus applies only when a tile is found under the unit and its region is not busy.
        // Otherwise the result is 0.
        return tile != null && !tile.isRegionBusy() ? tile.getTile().bonus : 0;
    }
}
