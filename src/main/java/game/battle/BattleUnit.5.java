/*
 * Decides what a battle unit does next, and smooths its drawn position. decideAction looks at the
 * game round, the unit's flags, stance, energy and current target, then queues a short script
 * through queueWait, enqueue, queueItem, queueMove or queueCast and returns true; it returns false
 * only when nothing earlier applies and the unit is not in action mode 5. setPhase changes action,
 * and when leaving mode 5 it resets target and attackPhase so the next decideAction starts fresh.
 * smoothPosition keeps recent posX/posY in the cellWeights ring buffer and writes a rounded
 * average to baseAttack and baseY2. It throws if cellWeights is still null when called.
 */
package game.battle;

import game.Game;
import ralrarex.android.util.Animation;
import ralrarex.android.util.BitOps;
import app.model.Companion;
import app.model.ShopItem;
import app.model.Staff;

public final class BattleUnit {
    /**
     * Static, so one Game instance is shared by every unit.
     */
    private static Game game;
    public int kind;
    public int action;
    public int level;
    public Dish armorItem;
    public int delay;
    public int energy;
    public int tileX, tileY;
    public int frame2;
    public float posX, posY;
    public float offsetX, offsetY;
    public int flags;
    protected int[] markerPos;
    public int energyPool;
    public boolean blocked;
    public boolean[] flagsArray;
    public int facing;
    public int stance;
    public int frameCount;
    public int group;
    public int hp;
    public int hpValue;
    public int bonus2;
    public int attack;
    public int attackPower;
    public int attackCooldown;
    public int attackId;
    public int armor;
    public Order target;
    public int attackPhase;
    public int baseAttack;
    public int baseY2;
    public Unit target2;
    public Animation actionHistory;
    public int actionId;
    /**
     * Shared scratch list reused by every instance; decideAction sets its size to 0 before filling
     * it, so contents never carry over between calls.
     */
    protected static Animation scratchList = new Animation();
    /**
     * Grown only when too small, so it can be longer than the current list; fillArray zeroes the
     * whole array before scoring.
     */
    protected static int[] scratchIndices = new int[0];
    public Unit captor;
    public Unit attacker;
    /**
     * Ring-buffer write slot in cellWeights; always kept in 0..length-1 by the modulo in
     * smoothPosition.
     */
    private int historyIndex = 0;
    /**
     * Number of samples stored so far, capped at cellWeights.length, so the average uses fewer
     * samples until the buffer fills.
     */
    private int stepIndex = 0;
    private float[][] cellWeights = null;
    public int[][] counters;

    private boolean decideAction() {
        Staff type = getUnitType();
        if (kind == 0) {
            return true;
        }
        int round = game.getRound();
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
            if (secretCharDef.hasSkill(2)) {
                queueWait(10);
                enqueue(new int[]{34, 0});
            } else if (secretCharDef.kind == 4) {
                queueWait(10);
                enqueue(new int[]{35, 0});
            } else if (secretCharDef.kind == 3) {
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
                enqueue(new int[]{50, col, row, game.map.grid[row][col].getCellValue()});
                queueWait(10);
                queueMove(0, bestTile.col, bestTile.row, 0, -1);
                ShopItem item = bestTile.getTile();
                // Marks only the first slot in game.units that holds the tile's item.
                for (int i2 = 0; i2 < game.units.length; i2++) {
                    if (item == game.units[i2]) {
                        flagsArray[i2] = true;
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
            if (armor == 0) {
                stance = 0;
                queueGuard();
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
                    queueGuard();
                }
                return true;
            }
            // Energy as a percentage of max HP; atLeast(...,1) avoids division by zero. E.g.
            // energy 40, max 50 gives 80.
            int percentage = (energy * 100) / Game.atLeast(computeMaxHp(), 1);
            boolean itemsAllowed = !(game.variables.values[1] == 0 && game.variables.values[2] == 3);
            // Item attempts happen on attackPhase 1, then 80, 140, 200 and so on, only through
            // round 65.
            if (65 >= game.getRound() && itemsAllowed
                    && (attackPhase == 1 || (attackPhase >= 80 && (attackPhase - 80) % 60 == 0))) {
                // E.g. base level 10 and population 1 give (10-4-1)*2 = 10, clamped to 1..20; at
                // attackPhase 200 it becomes 15, a 15% chance.
                int thresh = Game.clamp((Game.getBaseLevel() - game.population.count * 4 - 1) * 2, 1, 20);
                if (attackPhase >= 300) {
                    thresh += 10;
                } else if (attackPhase >= 200) {
                    thresh += 5;
                } else if (attackPhase >= 100) {
                    thresh += 2;
                }
                if (Game.randomBelow(100) < thresh) {
                    Animation ehList = new Animation();
                    for (int n = 0; n < game.unitGroups.length; n++) {
                        Animation group2 = game.unitGroups[n];
                        for (int i3 = 0; i3 < group2.size; i3++) {
                            Dish enc = (Dish) group2.items[i3];
                            // Only dishes whose current score fits the unit's energyPool are
                            // candidates.
                            if (enc.currentScore() <= energyPool) {
                                ehList.add(enc);
                            }
                        }
                    }
                    int[] scores = new int[ehList.size];
                    for (int i2 = 0; i2 < scores.length; i2++) {
                        Dish enc2 = (Dish) ehList.items[i2];
                        scores[i2] = enc2.primaryCount * 100;
                        if (percentage >= 80 && enc2.categoryId == 4) {
                            scores[i2] *= 2;
                        }
                        scores[i2] = enc2.nameFor(type) / 100;
                    }
                    // sort candidates by descending score
                    for (int i = 0; i < scores.length - 1; i++) {
                        for (int i2 = scores.length - 1; i2 > i; i2--) {
                            if (scores[i2 - 1] < scores[i2]) {
                                int tmp = scores[i2];
                                scores[i2] = scores[i2 - 1];
                                scores[i2 - 1] = tmp;
                                Object tmp2 = ehList.items[i2];
                                ehList.items[i2] = ehList.items[i2 - 1];
                                ehList.items[i2 - 1] = tmp2;
                            }
                        }
                    }
                    if (ehList.size > 0) {
                        // Picks a random index counted from the front of the sorted list, then
                        // queues item 20 and command 25.
                        int idx = Game.randomBelow(Game.randomBetween(3, ehList.size));
                        queueItem(20, 20);
                        queueWait(30);
                        armorItem = (Dish) ehList.items[idx];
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
                    queueWait(Game.randomBelow(40) + 10);
                }
            }
            if (lowEnergy && energyPool < game.highEnergyLine) {
                // Shop search runs on attackPhase 0, 1 or multiples of 10, only if shops exist in
                // itemLists[65] and energy is under 80%.
                if ((attackPhase <= 1 || attackPhase % 10 == 0) && game.map.itemLists[65].size > 0 && percentage < 80) {
                    int[] pos = game.map.locateTile((int) posX, (int) posY);
                    Cell2[][] gCost = game.map.buildDistanceMap(pos[0], pos[1]);
                    Animation shopPoints = new Animation();
                    for (int j = 0; j < game.map.itemLists[65].size; j++) {
                        Unit shop = (Unit) game.map.itemLists[65].items[j];
                        Square shopTile = shop.tile;
                        Square bestSub = game.findTileNear(gCost, shopTile.col, shopTile.row);
                        if (bestSub == null) {
                            bestSub = shop.tile;
                        }
                        int dist = 0;
                        int weight = game.getTileWeight(bestSub.col, bestSub.row, 1);
                        Cell2 bc = game.findCellAt(gCost, bestSub.col, bestSub.row, 0);
                        if (bc != null) {
                            // Distance comes from the distance map built from the unit's current
                            // tile, scaled down by 10; it stays 0 when the tile has no cell there.
                            dist = bc.distance / 10;
                        }
                        int s = Game.atLeast(weight, 0);
                        // Tile weight is scaled by 1000, so as long as the distance term stays
                        // below 1000 a lower-weight tile always sorts first, with distance
                        // breaking ties.
                        int score = Game.randomBetween(dist, 30) * 30 / 30 + s * 1000;
                        shopPoints.add(new Object[]{new Integer(score), bestSub});
                    }
                    if (shopPoints.size > 0) {
                        // sort candidates by ascending score
                        for (int i5 = 0; i5 < shopPoints.size - 1; i5++) {
                            for (int i6 = shopPoints.size - 1; i6 > i5; i6--) {
                                if (((Integer) ((Object[]) shopPoints.items[i6 - 1])[0]).intValue()
                                        > ((Integer) ((Object[]) shopPoints.items[i6])[0]).intValue()) {
                                    Object tmp3 = shopPoints.items[i6];
                                    shopPoints.items[i6] = shopPoints.items[i6 - 1];
                                    shopPoints.items[i6 - 1] = tmp3;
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
                    if (Game.randomBelow(2) == 0) {
                        queueItem(24, 20);
                    } else {
                        queueItem(55, 20);
                    }
                } else {
                    int num = Game.randomBelow(stance == 2 ? 3 : 2);
                    if (num == 0) {
                        queueItem(2, 20);
                    } else if (num == 1) {
                        queueItem(53, 20);
                    } else {
                        queueItem(54, 20);
                    }
                }
                queueWait(25);
                queueRetreat();
                queueDefend(0);
                queueWait(10);
                enqueue(new int[]{17, 18});
                enqueue(new int[]{43});
                enqueue(new int[]{51});
                // Counts low-energy departures in variable 56; at 8, with unlock 64, game flag 193
                // is set, and counting stops after that.
                if (lowEnergy && !game.hasFlag(193)) {
                    game.variables.values[56] = game.variables.values[56] + 1;
                    if (game.variables.values[56] >= 8 && game.isUnlocked(64)) {
                        game.setFlag(193);
                    }
                }
                return true;
            }
            // Orders on the attacker's own placement qualify only below half its frame count; the
            // two neighbouring placements accept any unregistered order in state 0.
            int fifty = attacker.cargo.frameCount() / 2;
            Animation list = scratchList;
            list.size = 0;
            Placement pl2 = attacker.cargo;
            for (int i7 = 0; i7 < pl2.cursor.size; i7++) {
                Order order = (Order) pl2.cursor.items[i7];
                if (order.registration == null && order.count < fifty && order.state == 0) {
                    list.add(order);
                }
            }
            for (int i7 = 0; i7 < 2; i7++) {
                pl2 = pl2.findNeighbor(false);
                for (int k = 0; k < pl2.cursor.size; k++) {
                    Order order = (Order) pl2.cursor.items[k];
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
                Game.fillArray(scoreList, 0);
                for (int i7 = 0; i7 < list.size; i7++) {
                    Order order2 = (Order) list.items[i7];
                    Dish dish = order2.dish;
                    if (energyPool >= dish.currentScore()) {
                        int suitability = order2.dish.levelFor(type);
                        if (suitability != 0) {
                            int rawScore = order2.dish.nameFor(type);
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
                                scoreList[i7] = rawScore;
                                // Adds list.size - i7 so earlier orders weigh more, and
                                // atLeast(...,1) keeps every eligible entry positive so ineligible
                                // ones stay at 0.
                                scoreList[i7] = Game.atLeast(scoreList[i7] + (list.size - i7), 1);
                            }
                        }
                    }
                }
                // The scores act as weights for a random pick; -1 or a zero score means nothing
                // was chosen and no target is set.
                int picked = Game.pickWeighted(scoreList);
                if (picked != -1 && scoreList[picked] > 0) {
                    this.target = (Order) list.items[picked];
                    // prefer an earlier order for the same dish
                    for (int i8 = 0; i8 < picked; i8++) {
                        Order order3 = (Order) list.items[i8];
                        if (this.target.dish == order3.dish && scoreList[i8] > 0) {
                            this.target = order3;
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
        this.cellWeights[this.historyIndex][0] = this.posX;
        this.cellWeights[this.historyIndex][1] = this.posY;
        this.stepIndex++;
        if (this.stepIndex > this.cellWeights.length) {
            this.stepIndex = this.cellWeights.length;
        }
        this.historyIndex = (this.historyIndex + 1) % this.cellWeights.length;
        float sumX = 0.0f;
        float sumY = 0.0f;
        for (int n = 0; n < this.stepIndex; n++) {
            // (historyIndex + length - n - 1) % length walks back from the newest sample. E.g.
            // length 4 and historyIndex 2 visit slots 1, 0, 3, 2.
            sumX += this.cellWeights[(this.historyIndex + this.cellWeights.length - n - 1) % this.cellWeights.length][0];
            sumY += this.cellWeights[(this.historyIndex + this.cellWeights.length - n - 1) % this.cellWeights.length][1];
        }
        if (this.stepIndex > 0) {
            sumX /= (float) this.stepIndex;
            sumY /= (float) this.stepIndex;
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
        float frac = sumX - ((int) sumX);
        if (0.5f <= frac) {
            sumX += 1.0f;
        }
        if (frac <= -0.5f) {
            sumX -= 1.0f;
        }
        float frac2 = sumY - ((int) sumY);
        if (0.5f <= frac2) {
            sumY += 1.0f;
        }
        if (frac2 <= -0.5f) {
            sumY -= 1.0f;
        }
        this.baseAttack = (int) sumX;
        this.baseY2 = (int) sumY;
    }

    public final void setPhase(int newPhase) {
        this.frame2 = 0;
        // Every phase change resets frame2 and sets hp to -1.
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
            flags = BitOps.clear(flags, 32);
        }
        // The first entry into mode 5 copies level into variable 9 and sets game flag 170. Any
        // exception from setFlag is caught, so the phase still changes.
        if (newPhase == 5 && !game.hasFlag(170)) {
            game.variables.values[9] = this.level;
            try {
                game.setFlag(170);
            } catch (Exception e) {
            }
        }
        this.action = newPhase;
    }
}
