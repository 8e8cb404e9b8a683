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
package game.battle;

import core.Game;
import java.lang.reflect.Array;
import ralrarex.android.ui.Screen;
import ralrarex.android.util.Animation;
import ralrarex.android.util.Flags;
import app.model.ShopItem;
import app.model.Staff;

public final class BattleUnit {
    /**
     * Shared by every instance and reassigned from Game.getInstance() each time initState runs.
     */
    private static Game game;
    private static Screen screen;
    /**
     * Base hit percentage, indexed by the target's stat clamped to the last slot. computeDamage
     * adds Game.random(20) to it, so stat 0 yields about 70 to 89 percent of base and stat 6 or
     * more about 100 to 119 percent.
     */
    protected static final int[] hitChances = {70, 75, 80, 90, 94, 98, 100};
    /**
     * Per-rating damage threshold for targetType 0 in computeDamage, indexed by the owner's rating
     * clamped to the last slot.
     */
    private static final int[] damageTable;
    /**
     * Scratch array reused by canReachSafely. It is replaced only when the planner holds more
     * routes than it has slots, so it never shrinks and may hold stale rows past the current route
     * count.
     */
    protected static int[][] routeTable;
    public int attackCooldown;
    public int baseRange;
    public int action;
    public int phaseTimer;
    public int animFrame;
    public int hitCount;
    public int cooldownTick;
    public int lastAction;
    public Animation commands;
    public int maxHp;
    public int guardValue;
    public int speed;
    public int turnCount;
    public int offsetY;
    public int labelX;
    public int actionId;
    public Animation actionQueue;
    public int attackPhase;
    public int rageLevel;
    public boolean blocked;
    /**
     * One flag per game.items entry, sized in initState; pickTarget skips every item kind whose
     * flag is true.
     */
    public boolean[] excludedKinds;
    public int stance;
    public int baseY;
    public Animation actionHistory;
    public Order order;
    public int skillIndex;
    public Dish heldDish;
    public Dish activeUnit;
    public Dish attackTarget;
    public Dish armorItem;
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
    public int castCount;
    public int bonus;
    public int aura;
    public int level;
    private int forcedFrame;
    /**
     * Insertion cursor for enqueue: -1 means append to commands, otherwise each new command is
     * inserted here and the cursor advances, so several enqueues in a row keep their relative
     * order.
     */
    private int prevTileY;
    public int kind;
    public float posX;
    public float posY;
    public int direction;
    public float velocityX;
    public float velocityY;
    public int facing;
    public int frameTimer;
    public int flags;
    public int energyPool;
    public int hp;
    public int attackPower;
    public int hpValue;
    public int priority;
    public Unit target2;
    public Unit mainTarget;
    public Unit attacker;
    public Unit lastTarget;
    private int historyIndex = 0;
    private int stepIndex = 0;
    /**
     * Allocated as a 4 by 2 array by initGrid; stays null until then.
     */
    private float[][] cellWeights = null;
    public int[][] pathTable;
    /**
     * Candidate rows for pickTarget, five ints each: tileX, tileY, path cost, crowd and weight. It
     * is grown by ten rows whenever it fills and then reused across calls.
     */
    protected int[][] slots;

    /**
     * Turns the current order's score into an amount and credits it to the order's dish, the
     * unit's attackPower and three running totals, while three counters each go up by one. The
     * amount is also written into the last cell of actionQueue, so at least one cell must be
     * queued (see addEffect) or index size - 1 is out of range.
     */
    private void resolveHit(Dish enemySprite, boolean counter) {
        Dish playerSprite = order.dish;
        // Integer division leaves a multiple of 10: score 250 with a factor of 37 gives 9250 / 100
        // = 92, then 92 / 10 * 10 = 90.
        int exp = order.dish.currentScore() * playerSprite.nameFor(hasSelection()) / 100 / 10 * 10;
        playerSprite.palette[1] += exp;
        playerSprite.palette[3] += exp;
        // The pool is floored at zero, so an amount larger than the pool empties it rather than
        // going negative.
        energyPool = Game.max(energyPool - exp, 0);
        int labelY = this.baseY;
        if ((hitCount == -1 || cooldownTick > 0) && lastAction == -1 && buffTicks <= 0) {
            int burn = this.burnTurns;
        }
        attackPower += exp;
        game.stats.values[50] += exp;
        game.stats.values[48] += exp;
        game.stats.values[73] += exp;
        game.stats.values[51]++;
        game.stats.values[49]++;
        game.stats.values[74]++;
        bonus = exp;
        aura = 1;
        ((Cell) actionQueue.elements[actionQueue.size - 1]).stage = exp;
        this.activeUnit = enemySprite;
    }

    /**
     * Builds one turn's command list in a fixed order: an optional attack block aimed at target2,
     * an optional emote, a wait, then search, defend and retreat, plus an idle command when the
     * unit has no target at all. Passing true first empties the existing commands.
     */
    private void beginTurn(boolean resetOrder) {
        flags = Flags.clear(flags, 2);
        if (resetOrder) {
            clearCommands();
        }
        // In action 3 the unit needs a main target; without one the phase is reset to 0.
        if (action == 3 && mainTarget == null) {
            setPhase(0);
        }
        // The attack block runs only off cooldown and outside actions 1 and 3. The target's tile
        // row supplies the pixel offset (args[2], args[3]), the delay (args[0]) and the guard type
        // (args[4]).
        if ((attackCooldown == 0) && (action != 1) && (action != 3)) {
            if (target2 != null) {
                Unit current = target2;
                int[] args = current.getTileRow(1, 0);

                Square toTile = current.tile;
                setPhase(0);
                queueSkill();
                int moves = current.getMaxCount();
                // Only a max count of 1 or 3 makes the queued attack critical.
                boolean critical = (moves == 1) || (moves == 3);
                queueAttack(toTile.pixelX + args[2], toTile.pixelY + args[3], 0, critical);
                queueDelay(args[0]);
                // args[4] of 3 queues guard 1 and 0 queues guard 2; any other value queues no
                // guard.
                if (args[4] == 3) {
                    queueGuard(1);
                } else {
                    if (args[4] == 0) {
                        queueGuard(2);
                    }
                }
            }
        }
        hasSelection();
        int battleMode;
        battleMode = game.stats.values[26];
        // Stat 26 holds the battle mode. In modes 2 and 3, off cooldown, a three-way roll gives
        // emote 40, emote 9 or nothing, and a five-tick wait follows in every case.
        if ((attackCooldown == 0) && ((battleMode == 2) || (battleMode == 3))) {
            int decision;
            decision = Game.random(3);
            if (decision == 0) {
                queueEmote(40, 20);
            } else {
                if (decision == 1) {
                    queueEmote(9, 20);
                }
            }
            queueWait(5);
        } else {
            queueWait(5);
        }
        queueSearch();
        queueDefend(1);
        queueRetreat();
        if (target2 == null && mainTarget == null) {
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
            int targetScore = attacker.getTotalStat(1);
            int thresholdA = roll * 10 + 10;
            if (game.stats.values[59] >= 6 && thresholdA <= targetScore && game.progress() < 66) {
                thresholdA += 10;
                int chance = thresholdA <= targetScore ? 50 : 25;
                int gateValue = game.stats.values[60] == 0 ? 100 : chance;
                if (Game.random(100) < gateValue) {
                    blocked = true;
                    queueEmote(skillChance(attacker.type), 20);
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
        // tryProc must run before computeDamage: it resets and may set blocked, which
        // computeDamage reads to choose its branch.
        if (phaseB != -1 && effectState[1] == phaseB) {
            tryProc(attacker);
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
                int gain = Game.max(hasSelection().energy * 25 / 100, 1000);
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
                    queueEmote(33, 20);
                }

                // When the effect ends, relocate to the best-ranked reachable square
                if ((effectEnded)) {
                    int[] args = game.map.toGridPoint(posX, posY);
                    Cell2[][] matrix = game.map.search(args[0], args[1]);
                    Square[] items = game.reachableSquares(Game.unitsOf(game.map.byType[13]), matrix, false);
                    int[] distances = new int[items.length];
                    for (int index = 0; index < items.length; index++) {
                        Square square = items[index];
                        Cell2 cell = game.findCell(matrix, square.tileX, square.tileY, 0);
                        // Lower scores are better. Each unit of crowd counts twice as much as ten
                        // units of path cost, so crowd 1 with cost 80 scores 2 + 8 = 10.
                        distances[index] = game.crowdAt(square.tileX, square.tileY, 1, 2) * 2 + cell.cost / 10;
                    }
                    int nearestTile = Game.indexOfMin(distances);
                    if (nearestTile != -1) {
                        // Counting relocations in stat 60 also ends the forced 100 percent chance
                        // in the phase B check above.
                        game.stats.values[60]++;
                        // Event 212 is triggered only the first time; stat 9 is filled with the
                        // level before the event starts.
                        if (!game.hasEvent(212)) {
                            game.stats.values[9] = level;
                            game.triggerEvent(212, attacker.type.name, null);
                        }
                        Square chosen = items[nearestTile];
                        attacker = chosen.getRegion();
                        // Dropping baseRange to 1 stops both range-mode-2 branches from running
                        // again for this unit.
                        baseRange = 1;
                        moveTo(2, chosen.tileX, chosen.tileY, 0, 200);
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
                                queueLunge(51, 20, 10);
                            }
                        }
                        break;
                    case 70:
                        if (effectState[1] == effectState[2] - 5) {
                            total = Game.random(8);
                            if (total == 0) {
                                queueLunge(51, 20, 10);
                            }
                        }
                        break;
                    case 59:
                        if (effectState[1] == effectState[2] - 5) {
                            total = Game.random(8);
                            if (total == 0) {
                                queueLunge(51, 20, 10);
                            }
                        }
                        break;
                    case 69:
                        if (effectState[1] == effectState[2] - 5) {
                            total = Game.random(5);
                            if (total == 0) {
                                queueLunge(51, 20, 10);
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
                                    queueEmote(32, 20);
                                }
                            } else {
                                if (effectState[5] == 1) {
                                    queueEmote(19, 20);
                                }
                            }
                        }
                        break;
                    case 61:
                        // Kind 61 needs two rolls: Game.random(8) must be 0, then Game.random(10)
                        // picks lunge 13 on 0, lunge 36 on 1 and nothing otherwise.
                        if (effectState[1] == effectState[2] - 5 && Game.random(8) == 0) {
                            total = Game.random(10);
                            if (total == 0) {
                                queueLunge(13, 20, 15);
                            }
                            if (total == 1) {
                                queueLunge(36, 20, 15);
                            }
                        }
                        break;
                    case 71:
                        if (effectState[1] == effectState[2] - 5) {
                            total = Game.random(6);
                            if (total == 0) {
                                queueLunge(13, 20, 15);
                            }
                            if (total == 1) {
                                queueLunge(36, 20, 15);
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
                Staff staff = hasSelection();
                int base = target.getTotalStat(1) * target.getAttackScale(staff) / 100;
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
                        int step = Game.max(hasSelection().rating, 1) * 10;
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
                    Staff owner = hasSelection();
                    // Turns count how many tenths of the threshold the damage exceeds: threshold
                    // 100 with damage 180 gives 80 / 10 = 8. The divisor is at least 1, so a small
                    // threshold cannot divide by zero.
                    int threshold = damageTable[Game.min(owner.rating, damageTable.length - 1)];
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
                        Staff current = hasSelection();
                        poisonTurns = turns;
                        burnTurns = 1;
                        // The previous charge and the maintenance are saved before the charge
                        // moves. The charge is floored at 0 and drops back to 0 once it reaches
                        // the maintenance value.
                        prevCounterValue = current.chargeLevel;
                        hasteTurns = current.getMaintenance();
                        current.chargeLevel = Game.max(turns + current.chargeLevel, 0);
                        if (current.chargeLevel >= current.getMaintenance()) {
                            current.chargeLevel = 0;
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
        Staff staff = hasSelection();
        int pointer = 0;

        for (int kindIndex = 0; kindIndex < excludedKinds.length; ++kindIndex) {
            if (!excludedKinds[kindIndex]) {
                ShopItem item = game.items[kindIndex];
                // A kind qualifies only if it has units on the map and the energy pool is strictly
                // above its stat 2. When staff capacity is nonzero, kinds 66, 69, 71 and 64 are
                // also left out.
                if (game.map.byType[item.kind].size != 0 && energyPool > item.getFirstStat(2)
                        && (staff.capacity == 0 || item.kind != 66 && item.kind != 69 && item.kind != 71 && item.kind != 64)) {
                    Unit[] units = Game.unitsOf(game.map.byType[item.kind]);

                    for (int unitIndex = 0; unitIndex < units.length; ++unitIndex) {
                        Unit unit = units[unitIndex];
                        // If the search holds no square for the unit, its own tile is used; only
                        // tiles with a search cell become candidates.
                        Square tile2 = game.findSquare(search, unit.tile.tileX, unit.tile.tileY);
                        if (tile2 == null) {
                            tile2 = unit.tile;
                        }
                        Cell2 cell2 = game.findCell(search, tile2.tileX, tile2.tileY, 0);
                        if (cell2 != null) {
                            if (slots.length <= pointer) {
                                int[] dims = {slots.length + 10, 5};
                                // Growing copies the existing row references and adds ten fresh
                                // rows, so rows written earlier in this call survive.
                                int[][] grown = (int[][]) Array.newInstance(int.class, dims);
                                System.arraycopy(slots, 0, grown, 0, slots.length);
                                slots = grown;
                            }
                            int cost = cell2.cost / 10;
                            // How far the tile's occupancy exceeds the item's block count, floored
                            // at 0; it is stored as the crowd value read by the weighting step.
                            int useDistance = Game.max(game.occupancyAt(tile2.tileX, tile2.tileY, 1) - item.blockCount, 0);

                            slots[pointer][0] = tile2.tileX;
                            slots[pointer][1] = tile2.tileY;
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
                int weight = regionUnit.getHealthBonus(staff) * (regionUnit.getTotalStat(0) * 5 + 100) / 100;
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
     * Resets the unit and binds it to staff entry starsCount. initState must come first because it
     * assigns the static game that every later line reads.
     */
    private void startBattle(int staffID, int starsCount) {
        this.initState();

        // Reserve the current id and advance the counter to an id no unit uses
        actionId = game.stats.values[13];
        while (true) {
            // Taking the value modulo Integer.MAX_VALUE wraps the counter to 0 instead of
            // overflowing to a negative number: MAX_VALUE - 1 plus 1 becomes 0. The counter keeps
            // advancing until no battle unit holds the new value.
            game.stats.values[13] = (game.stats.values[13] + 1) % Integer.MAX_VALUE;
            boolean unique = true;

            for (int index = 0; index < game.battleUnits.size && unique; index++) {
                if (((BattleUnit) game.battleUnits.elements[index]).actionId == game.stats.values[13]) {
                    unique = false;
                }
            }

            if (unique) {
                break;
            }
        }
        Staff staff = game.staffList[starsCount];
        level = starsCount;
        this.kind = staffID;
        this.facing = 2;
        this.commands = new Animation();
        this.armorItem = null;
        // hp and attackPower start at -1, a marker distinct from any real value.
        hp = -1;
        hitCount3 = 0;
        this.energyPool = staff.energy;
        attackPower = -1;
        this.stance = 0;
        this.hpValue = game.staffList[level].stats[0];
        this.releaseTile();
        setPhase(0);
        this.initGrid();
    }

    private void queueSpecialMove(int dy, int dx, int radix) {
        // Opcode 23 carries the radix, dy and dx.
        int[] command = new int[]{23, 0, radix, dy, dx};
        enqueue(command);
    }

    private void queueMove(int[] pos) {
        // Opcode 1 moves to pos with a trailing -1; queueWalk below uses opcode 2 with a trailing
        // 0.
        int[] command = new int[]{1, pos[0], pos[1], 0, -1};
        enqueue(command);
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

    private void queueCast(int dy, int dx, int radix) {
        moveToward(0, dx, radix, 0, -1);
    }

    private void queueWalk(int[] pos) {
        int[] command = new int[]{2, pos[0], pos[1], 0, 0};
        enqueue(command);
    }

    /**
     * Resets blocked, then rolls a block from a per-stat table capped at stat 6. Each penalty
     * level removes 10 percent of the chance: stat 3 with penalty 2 gives 20 - 4 = 16. From
     * penalty 10 on, the chance is floored at 0.
     */
    private boolean tryProc(Unit target) {
        Staff staff = hasSelection();
        ShopItem item = target.type;
        blocked = false;
        int stat = target.getStatFor(staff);
        int[] chances = new int[]{0, 5, 14, 20, 24, 28, 32};
        int chance = chances[Game.min(stat, chances.length - 1)];
        if (chance > 0) {
            chance = Game.max(chance - Game.penaltyLevel() * 10 * chance / 100, 0);
        }

        if (Game.random(100) < chance) {
            queueEmote(skillChance(item), 20);
            blocked = true;
        }

        return blocked;
    }

    private void queueItem(int first, int second) {
        int[] command = new int[]{9, first, second, 0};
        enqueue(command);
    }

    private void queueLunge(int dy, int dx, int radix) {
        // A lunge is an updateTarget call followed by a cooldown of radix ticks.
        updateTarget(dy, dx, false);
        cooldownTick = radix;
    }

    private void enqueue(int[] command) {
        if (prevTileY == -1) {
            commands.add(command);
        } else {
            commands.insert(command, prevTileY);
            ++prevTileY;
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
            routes[n] = (int[]) game.planner.routes.elements[n];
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
                    if (limit < ((Order) placement.cursor.elements[n]).count) {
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
                        penalty = ((Order) placement.cursor.elements[n]).count <= route[2] ? penalty + 5 : penalty;
                    }
                    break;
                }
                // Reached only when the walk wraps back to start without finding a route; it adds
                // the margin back and penalises orders at or under the limit.
                total += margin;
                for (int n = 0; n < placement.cursor.size; n++) {
                    if (((Order) placement.cursor.elements[n]).count <= limit) {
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

    private void queueDefend(int value) {
        // Opcode 5 with the value and a trailing 1; queueGuard uses opcode 4 with a trailing 0.
        int[] command = new int[]{5, value, 1};
        enqueue(command);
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

    private void queueGuard(int value) {
        int[] command = new int[]{4, value, 0};
        enqueue(command);
    }

    private void queueCharge(int dy) {
        // Opcode 40 with dy in the third slot; queueSkip uses opcode 28 with a single value.
        int[] command = new int[]{40, 0, dy};
        enqueue(command);
    }

    private void queueSkip(int value) {
        int[] command = new int[]{28, value};
        enqueue(command);
    }

    /**
     * Saves the prior stress and train cost, then adds gain to stress, floored at 0 and reset to 0
     * on reaching the train cost. With cost 100, stress 90 and gain 15 the total is 105, which
     * resets to 0.
     */
    private void startCooldown(int gain) {
        Staff staff = hasSelection();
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
            game.stats.values[45] = Game.clamp(game.stats.values[45] + amount, 0, 999);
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
     * The -1 values act as "none" markers: a prevTileY of -1 makes enqueue append, and hitCount
     * and lastAction at -1 allow idle reactions in tickEffect.
     */
    private void initState() {
        game = Game.getInstance();
        screen = Screen.getInstance();
        forcedFrame = -1;
        hitCount = -1;
        lastAction = -1;
        prevTileY = -1;
        actionHistory = new Animation();
        attackTarget = null;
        actionQueue = new Animation();
        hitCount3 = 0;
        prevCounterValue = 0;
        attackPhase = 0;
        rageLevel = 0;
        excludedKinds = new boolean[game.items.length];
    }

    /**
     * Allocates the 4 by 2 weight grid and resets both indexes before smoothPosition runs, so the
     * grid exists when it is called.
     */
    private void initGrid() {
        int[] dims = new int[]{4, 2};
        cellWeights = (float[][]) Array.newInstance(float.class, dims);
        historyIndex = 0;
        this.stepIndex = 0;
        smoothPosition();
    }
}
