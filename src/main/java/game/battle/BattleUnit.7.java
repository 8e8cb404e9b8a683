/*
 * Holds one unit's combat and movement state, and restores or stores it as a fixed-order binary
 * record through DataIO. Object links such as Dish references are saved as list indices into the
 * shared static game. Short queue helpers hand opcode-led int arrays to enqueue. tick advances the
 * unit once per frame: counters, regeneration, the scripted step, movement and facing, and a
 * random chance to send the unit toward a tile in zone 13 or toward a region. load needs game set
 * and flagsArray already sized, because the array length is not stored.
 */
package game.battle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import core.Game;
import ralrarex.android.util.Animation;
import ralrarex.android.util.DataIO;
import app.model.Staff;

public final class BattleUnit {

	private static Game game;
	protected static final int[] PARAMS;

	public int tileX, tileY, hp, budget, hitCount3, attack, actionSlot, slot, level, action, actionType, actionId, kind, frame2, frameCount, agility, facing, bonusExp, energy, energyPool, cooldownTick, attackCooldown, attackPower, delay, frame, castCount, armor,
			actionLimit, hpValue, rank, bonus, animIndex, aura, ammo, crit, hitCount, prevCounterValue, hasteTurns, poisonTurns, burnTurns, buffTicks, lastGain, morale, animSpeed, group, fatigue, attackSlotAlt, flags, bonus2, baseRange,
			rageLevel, stance, attackPhase, lastAction, baseY;

	/**
	 * forcedFrame is set back to -1 at the start of every tick that runs past the action 8 early
	 * return.
	 */
	private int forcedFrame, baseAtk, baseDef, baseSpd, baseLuck;

	/**
	 * Set only by load when the saved target state is 2: column, row and cursor index of the
	 * target; it is null in every other case.
	 */
	private int[] adRef;

	public Dish armorItem, attackTarget, activeUnit, actorSprite;
	public Region attacker, captor, originRegion, currentRegion;
	public boolean blocked;
	public boolean[] flagsArray;
	public Order target;
	public float posX, posY, offsetX, offsetY;
	public Animation actionQueue, actionHistory, commands;

	public int[][] counters;

	public final void queueSkillAt(int skillId, int tileX, int tileY) {
		// Each enqueue array starts with its opcode (48 here), and the rest of the layout depends
		// on that opcode, so field order must match what the queue consumer expects.
		enqueue(new int[] { 48, -1, skillId, tileX, tileY });
	}

	public final void queueMove(int fromX, int fromY, int toX, int toY, int speed) {
		enqueue(new int[] { 30, fromX, fromY, toX, 0, speed, -1, -1 });
	}

	public final void queueAttack(int mode, int x, int y, boolean flag) {
		// The boolean is stored as 0 or 1 in the last slot; queueGuard builds the same opcode 1
		// layout with 0 in the mode slot.
		enqueue(new int[] { 1, mode, x, y, !flag ? 0 : 1 });
	}

	/**
	 * Fields must be read in exactly the order save writes them, since the stream carries no tags;
	 * one extra or missing read shifts every later value.
	 */
	public final void load(InputStream in) throws IOException {
		actionId = DataIO.readInt(in);
		level = DataIO.readShort(in);
		kind = DataIO.readByte(in);
		posX = DataIO.readFloat(in);
		posY = DataIO.readFloat(in);
		frameCount = DataIO.readByte(in);
		offsetX = DataIO.readFloat(in);
		offsetY = DataIO.readFloat(in);
		facing = DataIO.readByte(in);
		frame2 = DataIO.readInt(in);
		flags = DataIO.readInt(in);
		hp = DataIO.readInt(in);
		hitCount3 = DataIO.readInt(in);
		lastGain = DataIO.readInt(in);
		buffTicks = DataIO.readInt(in);
		morale = DataIO.readInt(in);
		fatigue = DataIO.readInt(in);
		group = DataIO.readInt(in);
		armor = DataIO.readInt(in);
		prevCounterValue = DataIO.readInt(in);
		hasteTurns = DataIO.readInt(in);
		energy = DataIO.readInt(in);
		bonusExp = DataIO.readInt(in);
		castCount = DataIO.readInt(in);
		rank = DataIO.readInt(in);
		bonus = DataIO.readInt(in);
		aura = DataIO.readInt(in);
		baseRange = DataIO.readInt(in);
		hpValue = DataIO.readInt(in);
		bonus2 = DataIO.readInt(in);
		animIndex = DataIO.readInt(in);

		baseAtk = DataIO.readShort(in);
		baseDef = DataIO.readShort(in);
		baseSpd = DataIO.readShort(in);
		baseLuck = DataIO.readShort(in);
		attack = DataIO.readShort(in);

		action = DataIO.readByte(in);
		actionType = DataIO.readByte(in);
		tileX = DataIO.readByte(in);
		tileY = DataIO.readByte(in);
		budget = DataIO.readShort(in);
		actionSlot = DataIO.readByte(in);
		crit = DataIO.readByte(in);
		slot = DataIO.readByte(in);
		attackSlotAlt = DataIO.readByte(in);

		energyPool = DataIO.readInt(in);
		attackPower = DataIO.readInt(in);
		attackCooldown = DataIO.readInt(in);

		actionHistory = new Animation();
		int historyCount = DataIO.readInt(in);
		for (int index = 0; index < historyCount; index++) {
			int entry = DataIO.readInt(in);
			actionHistory.add(new Integer(entry));
		}

		// Both references are cleared first so that a record with target state 0 leaves neither
		// set.
		adRef = null;
		target = null;
		byte targetState = DataIO.readByte(in);
		if (targetState == 1) {
			target = new Order();
			target.load(in);
		} else if (targetState == 2) {
			adRef = new int[3];
			adRef[0] = DataIO.readShort(in);
			adRef[1] = DataIO.readShort(in);
			adRef[2] = DataIO.readByte(in);
		}
		delay = DataIO.readInt(in);
		int actorIndex = DataIO.readInt(in);
		// A stored -1 means no link; any other value indexes game.dishes.items directly, so the
		// dish list must already be loaded in the same order used when saving.
		actorSprite = actorIndex == -1 ? null : (Dish) game.dishes.items[actorIndex];
		int activeIndex = DataIO.readInt(in);
		activeUnit = activeIndex == -1 ? null : (Dish) game.dishes.items[activeIndex];
		int targetIndex = DataIO.readInt(in);
		attackTarget = targetIndex == -1 ? null : (Dish) game.dishes.items[targetIndex];
		ammo = DataIO.readInt(in);
		int armorIndex = DataIO.readInt(in);
		armorItem = armorIndex == -1 ? null : (Dish) game.dishes.items[armorIndex];
		animSpeed = DataIO.readInt(in);
		agility = DataIO.readInt(in);

		// unused fields
		DataIO.readByte(in);
		DataIO.readByte(in);
		DataIO.readByte(in);
		DataIO.readInt(in);
		DataIO.readByte(in);
		DataIO.readByte(in);

		actionQueue = new Animation();
		int queueCount = DataIO.readInt(in);
		for (int index = 0; index < queueCount; index++) {
			Cell rectNode = new Cell(this);
			int spriteIndex = DataIO.readInt(in);
			// Queue entries store their sprite index without a -1 check, so each saved entry must
			// point at a real dish.
			rectNode.sprite = (Dish) game.dishes.items[spriteIndex];
			rectNode.row = DataIO.readByte(in);
			rectNode.stage = DataIO.readShort(in);
			rectNode.depth = DataIO.readShort(in);
			actionQueue.add(rectNode);
		}

		attackPhase = DataIO.readInt(in);
		rageLevel = DataIO.readInt(in);
		stance = DataIO.readInt(in);
		blocked = DataIO.readBoolean(in);

		// skipped entries of four shorts each
		byte skippedCount = DataIO.readByte(in);
		for (int index = 0; index < skippedCount; index++) {
			for (int part = 0; part < 4; part++)
				DataIO.readShort(in);
		}

		// One boolean per existing slot; a flagsArray of a different length from the one used at
		// save time misreads everything after it.
		for (int index = 0; index < flagsArray.length; index++)
			flagsArray[index] = DataIO.readBoolean(in);

		commands = Game.readCommands(in);
		// Runs only after every field has been restored, so the grid and position setup see the
		// loaded values.
		initGrid();
		setPosition(posX, posY, facing);
	}

	public final void save(OutputStream out) throws IOException {
		DataIO.write(out, actionId);
		DataIO.write(out, (short) level);
		DataIO.write(out, (byte) kind);
		DataIO.write(out, posX);
		DataIO.write(out, posY);
		DataIO.write(out, (byte) frameCount);
		DataIO.write(out, offsetX);
		DataIO.write(out, offsetY);
		DataIO.write(out, (byte) facing);
		DataIO.write(out, frame2);
		DataIO.write(out, flags);
		DataIO.write(out, hp);
		DataIO.write(out, hitCount3);
		DataIO.write(out, lastGain);
		DataIO.write(out, buffTicks);
		DataIO.write(out, morale);
		DataIO.write(out, fatigue);
		DataIO.write(out, group);
		DataIO.write(out, armor);
		DataIO.write(out, prevCounterValue);
		DataIO.write(out, hasteTurns);
		DataIO.write(out, energy);
		DataIO.write(out, bonusExp);
		DataIO.write(out, castCount);
		DataIO.write(out, rank);
		DataIO.write(out, bonus);
		DataIO.write(out, aura);
		DataIO.write(out, baseRange);
		DataIO.write(out, hpValue);
		DataIO.write(out, bonus2);
		DataIO.write(out, animIndex);
		// Regions are stored as their index in game.map.regions, with -1 when the reference is
		// null.
		DataIO.write(out, (short) (attacker == null ? -1 : game.map.regions.indexOf(attacker)));
		DataIO.write(out, (short) (captor == null ? -1 : game.map.regions.indexOf(captor)));
		DataIO.write(out, (short) (originRegion == null ? -1 : game.map.regions.indexOf(originRegion)));
		DataIO.write(out, (short) (currentRegion == null ? -1 : game.map.regions.indexOf(currentRegion)));

		DataIO.write(out, (short) attack);
		DataIO.write(out, (byte) action);
		DataIO.write(out, (byte) actionType);
		DataIO.write(out, (byte) tileX);
		DataIO.write(out, (byte) tileY);

		DataIO.write(out, (short) budget);
		DataIO.write(out, (byte) actionSlot);
		DataIO.write(out, (byte) crit);
		DataIO.write(out, (byte) slot);
		DataIO.write(out, (byte) attackSlotAlt);

		DataIO.write(out, energyPool);
		DataIO.write(out, attackPower);
		DataIO.write(out, attackCooldown);

		DataIO.write(out, actionHistory.size);
		for (int index = 0; index < actionHistory.size; index++) {
			DataIO.write(out, ((Integer) actionHistory.items[index]).intValue());
		}

		// Target state byte: 0 means no target, 1 means an Order saved in full below, 2 means an
		// Order owned by a placement, saved only as a reference.
		if (target == null) {
			DataIO.write(out, (byte) 0);
		} else if (target.action == null) {
			DataIO.write(out, (byte) 1);
		} else {
			DataIO.write(out, (byte) 2);
		}
		if (target != null) {
			if (target.action == null) {
				target.save(out);
			} else {
				Placement action = target.action;
				Region targetRegion = action.target;
				// For a placement-owned target only the target region's square and the Order's
				// position in targetCursor are written, which gives the three values load puts
				// into adRef.
				DataIO.write(out, (short) targetRegion.square.col);
				DataIO.write(out, (short) targetRegion.square.row);
				int cursorIndex = action.targetCursor.indexOf(target);
				DataIO.write(out, (byte) cursorIndex);
			}
		}

		DataIO.write(out, delay);
		DataIO.write(out, game.indexOfDish(actorSprite));
		DataIO.write(out, game.indexOfDish(activeUnit));
		DataIO.write(out, game.indexOfDish(attackTarget));
		DataIO.write(out, ammo);
		DataIO.write(out, game.indexOfDish(armorItem));
		DataIO.write(out, animSpeed);
		DataIO.write(out, agility);

		// placeholders for the unused fields
		DataIO.write(out, (byte) 0);
		DataIO.write(out, (byte) 0);
		DataIO.write(out, (byte) 0);
		DataIO.write(out, -1);
		DataIO.write(out, (byte) 0);
		DataIO.write(out, (byte) 0);
		DataIO.write(out, actionQueue.size);
		for (int index = 0; index < actionQueue.size; index++) {
			Cell rectNode = (Cell) actionQueue.items[index];
			DataIO.write(out, game.indexOfDish(rectNode.sprite));
			DataIO.write(out, (byte) rectNode.row);
			DataIO.write(out, (short) rectNode.stage);
			DataIO.write(out, (short) rectNode.depth);
		}

		DataIO.write(out, attackPhase);

		DataIO.write(out, rageLevel);
		DataIO.write(out, stance);
		DataIO.write(out, blocked);

		DataIO.write(out, (byte) 0);

		for (int index = 0; index < flagsArray.length; index++)
			DataIO.write(out, flagsArray[index]);

		Game.writeCommands(out, commands);
	}

	public final void queueHeal(int[] pos) {
		enqueue(new int[] { 0, pos[0], pos[1], 0 });
	}

	public final void queueTarget(int[] pos, int dir) {
		// Sets the position and facing at once instead of queueing anything.
		setPosition((float) pos[0], (float) pos[1], dir);
	}

	public final void queueGuard(int[] pos, boolean defend) {
		enqueue(new int[] { 1, pos[0], pos[1], 0, !defend ? 0 : 1 });
	}

	public final void queueWait(int ticks) {
		enqueue(new int[] { 7, ticks, 1 });
	}

	public final void queueRetreat(int x, int y) {
		// Resetting cooldownTick after the update means a pending hit sequence starts advancing
		// frame on the next tick.
		updateTarget(x, y, false);
		cooldownTick = 0;
	}

	/**
	 * Returns false only when runScript fails; action 8 returns true at once with no other state
	 * change.
	 */
	public final boolean tick() {
		if (action == 8)
			return true;
		forcedFrame = -1;
		Staff staff = getUnitType();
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
		if (game.variables.values[26] == 3) {
			hpValue = staff.skillLevels[0];
			bonus2 = 0;
		} else {
			if (action == 6 || action == 1 || action == 7) {
				if (hpValue < staff.skillLevels[0]) {
					// bonus2 is a countdown to the next point. With skillLevels[0] of 10 it drops
					// by 5 per tick, so hpValue gains one point every 20 ticks until it reaches
					// that level.
					bonus2 -= Game.max(staff.skillLevels[0] * 100 / 200, 1);
					if (bonus2 <= 0) {
						bonus2 = 100;
						hpValue++;
					}
				}
			} else if (hpValue > 0) {
				// Outside actions 1, 6 and 7, hpValue drains one point every 50 ticks, because
				// bonus2 climbs by 2 up to 100.
				if ((bonus2 += 2) >= 100) {
					bonus2 = 0;
					hpValue--;
				}
			}
		}
		if (!runScript())
			return false;
		// The same condition is checked again after runScript, because the script may have changed
		// captor, flags or action.
		if (captor != null && hasFlag(1) && !hasFlag(2) && action == 5) {
			group++;
		}

		if (action == 0 || action == 2) {
			if (offsetX != 0.0F || offsetY != 0.0F) {
				// The modulo keeps the walk counter positive during long moves; standing still
				// resets it to 0.
				frame2 = (frame2 + 1) % 0x3fffffff;
			} else {
				frame2 = 0;
			}
		} else if (action == 3) {
			frame2++;
		} else if (action == 6 || action == 7) {
			frame2++;
		} else if (action == 4 && attacker != null) {
			frame2++;
		} else {
			frame2 = 0;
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
		Square tile1 = game.map.tileAt(posX, posY);
		offsetX = 0.0F;
		offsetY = 0.0F;
		if (kind == 1 && hasFlag(8) && !hasFlag(2) && game.variables.values[26] == 1 && (tile.col != tile1.col || tile.row != tile1.row)) {
			// Stepping onto tile id 18 from another tile always triggers effect 10, but flag 0x100
			// lets the counter go up only once per unit.
			if (tile.getTileId() != 18 && tile1.getTileId() == 18) {
				game.triggerEffect(10);
				if (!hasFlag(256)) {
					game.variables.counts[3]++;
					flags |= 0x100;
				}
			}
		}
		int mission = game.getMission();
		if (kind == 1 && !hasFlag(8) && game.variables.values[26] == 1 && (mission >= 11 && mission < 69) && (tile.col != tile1.col || tile.row != tile1.row)) {
			Region newRegion = findTarget(tile1.col, tile1.row);
			// oldRegion is looked up only when newRegion exists, so the branch fires only when the
			// unit moves into a region other than the one it was in.
			Region oldRegion = newRegion == null ? null : findTarget(tile.col, tile.row);
			if (newRegion != null && oldRegion != newRegion && game.map.zones[13].size > 0) {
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
						if (game.variables.values[1] == 0 && game.variables.values[2] == 3 && game.getDay() < 18 && waitingCount >= 2) {
							chance = 0;
						}
					} else {
						chance = rank == 1 ? 100 : 0;
					}
					if (Game.random(100) < chance) {
						Cell2[][] grid = game.map.gridAt(tile1.col, tile1.row);
						Square tiles[] = game.findTiles(Game.kindOf(game.map.zones[13]), grid, false);
						int dist[] = new int[tiles.length];
						for (int index = 0; index < tiles.length; index++) {
							Square candidate = tiles[index];
							int crowd = game.countNearby(candidate.col, candidate.row, 1, 2);
							// A candidate scores route cost / 10 plus twice its crowd, so crowd 3
							// and cost 120 give 18. Tiles with more than five units nearby get
							// Integer.MAX_VALUE so they can never win.
							int cost = game.routeTo(grid, candidate.col, candidate.row, 0).cost / 10;
							if (crowd > 5) {
								dist[index] = 0x7fffffff;
							} else {
								dist[index] = cost + crowd * 2;
							}
						}
						int best = Game.indexOfMin(dist);
						// indexOfMin can still land on an excluded tile when every candidate is
						// too crowded, so that value is rejected here.
						if (best != -1 && dist[best] < 0x7fffffff) {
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
							game.variables.values[70]++;
							if (game.variables.values[70] >= 50) {
								if (!game.isEventDone(211)) {
									game.startEvent(211, null, null);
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
					if (game.variables.values[1] == 0 && game.variables.values[2] == 3 && game.getDay() < 20) {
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
								game.variables.values[9] = level;
								game.startEvent(210, attacker.type.name, null);
							}
							game.variables.values[59]++;
							game.variables.values[70]++;
							if (game.variables.values[70] >= 50) {
								if (!game.isEventDone(211)) {
									game.startEvent(211, null, null);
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
			// From tick 21 on, a fifth of lastGain moves into hitCount3 and morale each tick. The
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
				hitCount3 = Game.max(hitCount3 + step, 0);
				morale = Game.max(step + morale, 0);
				int endurance = staff.endurance;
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

}
