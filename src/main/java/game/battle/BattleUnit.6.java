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
package game.battle;

import core.Game;
import data.Appearance;
import ralrarex.android.util.WorkArea;

public final class BattleUnit
{
	/**
	 * Shared by every unit; draw reads the map, the sprite sets, the owner states and the overlay
	 * through it, so it must be set before any unit draws.
	 */
	private static Game				game;
	protected static WorkArea		workArea	= new WorkArea();
	public boolean					enabled;
	/**
	 * Timer the facility poses use when the current action is not id 23; under action 23 they use
	 * the action's own elapsed value instead.
	 */
	public int						actionTimer;
	/**
	 * When 1, draw shifts the unit by the ride's first offset row and, in state 2, swaps to the
	 * directional sprite 6 animation.
	 */
	public int						rideState;
	/**
	 * Selects the pose branch in draw; 0 keeps the walking sprite, and 4 together with a set
	 * facility sends draw to the facility poses.
	 */
	public int						state;
	/**
	 * Reset to 0 at the start of every draw.
	 */
	public int						drawState;
	/**
	 * originX and originY keep the screen offset last passed to draw.
	 */
	public int						originX;
	public int						originY;
	/**
	 * centerX and centerY are written by draw from the first body part of the current frame,
	 * without the draw offset; they keep their old values when no such part exists.
	 */
	public int						centerX;
	public int						id;
	public boolean					hidden;
	public int						skillLevel;
	public int						centerY;
	/**
	 * Only kinds other than 0, 4 and 5 get an item entry in draw; kind 3, and kind 1 on frame 2,
	 * read the facility, so a facility must be set for them.
	 */
	public HeldItem					heldItem;
	public int						score;
	public Owner					owner;
	/**
	 * Length of one phase of the action 36 animation in ticks; draw divides by it, so it must be
	 * positive while that action runs.
	 */
	public int						actionPeriod;
	public int						status;
	/** @brief Sprite used instead of the computed one, -1 for none. */
	private int						spriteOverride;
	public int						variant;
	public float					posX;
	public float					posY;
	/**
	 * Raises the drawn position by this many pixels and lowers the depth by 100 per pixel.
	 */
	public int						lift;
	public float					moveX;
	public float					moveY;
	public int						direction;
	public int						frameCounter;
	public int						level;
	public int						mood;
	public int						count;
	public int						order;
	public int						pace;
	public int						screenX;
	public int						screenY;
	/**
	 * Read by draw when rideState is 1, by action 36 when a held item is shown, and for the type
	 * check in action 37.
	 */
	public Facility					ride;
	public Facility					target;
	public Facility					facility;
	/**
	 * Row into facility.slots(); a value at or past the row count means no slot offset and no
	 * facility pose.
	 */
	public int						slot;
	private float					speed;

	/**
	 * @brief Fills the draw entries for this unit.
	 * Entry layout: [0] kind, [2] depth, [3] sprite, [4] frame, [5] x, [6] y.
	 */
	public final void draw( int offsetX, int offsetY )
	{
		// The appearance is loaded first because its variant picks the final sprite set and nudges
		// the computed center at the end.
		Appearance appearance = profile();
		originX = offsetX;
		originY = offsetY;
		drawState = 0;
		// baseX and baseY are the unit's screen point before the offset; baseY is reused for the
		// held item of the default kind, so that item ignores lift and tile nudges.
		int baseX = screenX;
		int baseY = this.screenY;
		// groundY raises the screen point by the unit's height offset; lift is subtracted
		// separately below.
		int groundY = baseY - heightOffset();
		// The map is indexed by the cell's second element first, then its first; the tile may be
		// null, and every tile check below guards for it.
		int[] cell = game.map.toCell(posX, posY);
		Tile tile = game.map.tiles[cell[1]][cell[0]];
		// The main entry starts as the walking pose: kind 1, directional sprite 2 and that
		// sprite's frame at frameCounter; later steps only overwrite it.
		int[] entry = allocEntry();
		entry[1] = -1;
		entry[5] = baseX + offsetX;
		entry[6] = groundY + offsetY - lift;
		entry[0] = 1;
		// Depth grows 100 per screen pixel, leaving room for small offsets such as +2, ±10 or +500
		// between pixels. For groundY 200 and lift 5 the depth is 19500.
		entry[2] = (groundY - lift) * 100;
		entry[3] = Game.directionalSprite(2, direction);
		entry[4] = game.frameAt(entry[3], frameCounter);
		// On a kind 14 tile in state 1 or 2, a unit whose depth is below the tile's depth is
		// pulled toward it: the gap is cut to a tenth, truncated toward zero. Depth 1000 against
		// 1500 becomes 1500 + (-500)/10 = 1450, still below the tile.
		if (tile != null && tile.getKind() == 14 && (tile.getState() == 1 || tile.getState() == 2)) {
			int tileDepth = tile.depthAt(14);
			if (entry[2] < tileDepth) {
				entry[2] = tileDepth + (entry[2] - tileDepth) / 10;
			}
		}
		// On a kind 71 tile the unit is raised 16 pixels only while its own sort key lies strictly
		// between the keys of two points 14 across and 7 down either side of the tile point
		// shifted by (30, 15).
		if (tile != null && tile.getKind() == 71) {
			int depthLow = Game.sortKey(tile.px + 30 - 14, tile.py + 15 - 7);
			int depthHigh = Game.sortKey(tile.px + 30 + 14, tile.py + 15 + 7);
			int depthSelf = Game.sortKey((int) posX, (int) posY);
			if (depthLow < depthSelf && depthSelf < depthHigh) {
				entry[6] -= 16;
			}
		}
		// Kind 64 tiles always raise the unit by 12 pixels.
		if (tile != null && tile.getKind() == 64) {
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
			if (facility != null) {
				int[][] slots = facility.slots();
				if (slot < slots.length) {
					slotOffset = slots[slot];
				}
			}
			// A riding unit takes the ride's first offset row instead and is moved by it at once;
			// since slotOffset now points at that row, the facility branch below, if taken, reads
			// its columns as well.
			if (rideState == 1) {
				slotOffset = ride.offsets(1)[0];
				entry[5] += slotOffset[5];
				entry[6] += slotOffset[6];
				entry[2] += slotOffset[7];
			}
			// With no action the id stays -1 and the time 0, which matches no case in either
			// switch; a one-element action has time 0.
			int[] action = currentAction();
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
			if (state != 4 && actionId != 23 || facility == null) {
				// State 0 keeps the walking pose from the start of draw.
				if (state != 0) {
					// State 5 shows frame 0 of directional sprite 10 six pixels higher; directions
					// 1 and 2 also move it 500 depth units later.
					if (state == 5) {
						entry[3] = Game.directionalSprite(10, direction);
						entry[5] += 0;
						entry[6] -= 6;
						entry[2] += 0;
						entry[4] = 0;
						if (direction == 2 || direction == 1) {
							entry[2] += 500;
						}
						if (direction == 3 || direction == 0) {
							entry[2] += 0;
						}
					} else if (state == 2) {
						if (rideState == 1) {
							entry[3] = Game.directionalSprite(6, direction);
							entry[4] = game.frameAt(entry[3], frameCounter);
						}
					} else if (state == 6) {
						entry[3] = Game.directionalSprite(78, direction);
						entry[4] = 0;
						// State 6 holds frame 0 for 20 ticks, then loops a 28-tick cycle: frame 1
						// for 12 ticks, 2 for 4, 3 for 8 and 2 for 4. At frameCounter 40 the phase
						// is 20, giving frame 3.
						if (frameCounter >= 20) {
							int phase = (frameCounter - 20) % 28;
							if (phase < 12) {
								entry[4] = 1;
							} else if (phase >= 16 && phase < 24) {
								entry[4] = 3;
							} else {
								entry[4] = 2;
							}
						}
					} else if (state == 7) {
						// State 7 holds frame 0 of the same sprite as state 6.
						entry[3] = Game.directionalSprite(78, direction);
						entry[4] = 0;
					} else if (state == 3) {
						// State 3 shows frame 1 of sprite 59 for the first 8 ticks of action 48,
						// otherwise sprite 51 alternating frames 2 and 3 every 8 ticks;
						// frameCounter 20 gives 20/8%2+2 = 2.
						if (actionId == 48 && actionTime >= 0 && actionTime < 8) {
							entry[3] = Game.directionalSprite(59, direction);
							entry[4] = 1;
						} else {
							entry[3] = Game.directionalSprite(51, direction);
							entry[4] = frameCounter / 8 % 2 + 2;
						}
						// With a target and an overlay, an extra entry is placed relative to the
						// target's tile. It stays kind 9 only while action 48 has time 0 through
						// 8; at any other time it becomes a kind 3 entry with sprite 9, frame 0.
						if (target != null && game.overlay != null) {
							int[] effect = allocEntry();
							Tile targetTile = target.tile;
							effect[0] = 9;
							effect[2] = target.tile.depthAt(22);
							effect[5] = targetTile.px + offsetX + 40 - 2;
							effect[6] = targetTile.py + offsetY + 20 + 1 - 11 - 7;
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
					entry[3] = Game.directionalSprite(slotOffset[8], direction);
					entry[5] += slotOffset[5];
					entry[6] += slotOffset[6];
					int prevDepth = entry[2];
					entry[2] = slotOffset[7] + prevDepth;
					entry[4] = 0;
					// Each facility type maps elapsed ticks to a frame or sprite; ticks past the
					// last listed window keep frame 0 or the sprite set just above, unless a case
					// sets its own default first.
					switch (facility.type.id) {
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
										entry[3] = Game.directionalSprite(14, direction);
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
										entry[3] = Game.directionalSprite(14, direction);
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
										entry[3] = Game.directionalSprite(14, direction);
										entry[4] = 0;
									} else {
										entry[3] = Game.directionalSprite(2, direction);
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
										entry[3] = Game.directionalSprite(14, direction);
										entry[4] = 0;
									} else {
										entry[3] = Game.directionalSprite(2, direction);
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
										entry[3] = Game.directionalSprite(14, direction);
										entry[4] = 0;
									} else {
										entry[3] = Game.directionalSprite(2, direction);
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
									entry[4] = action[1] / 3 % game.sprites.sets[88].frameCount();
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
								entry[4] = action[1] / 3 % game.sprites.sets[89].frameCount();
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
						entry[3] = Game.directionalSprite(18, direction);
						entry[4] = 3;
						if (this.pace == 0) {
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
						entry[3] = Game.directionalSprite(18, direction);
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
						entry[3] = Game.directionalSprite(22, direction);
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
						entry[3] = Game.directionalSprite(26, direction);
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
						int period = this.actionPeriod;
						int spriteBase = game.ownerStates[owner.index].hasFlag(4) ? 54 : 50;
						entry[3] = Game.directionalSprite(spriteBase, direction);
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
							if (heldItem != null) {
								int[] effect = allocEntry();
								int facing = facility.direction();
								effect[0] = 9;
								effect[2] = entry[2];
								effect[5] = entry[5];
								effect[6] = entry[6];
								effect[5] += Game.dirOffsets[facing][0] * 5 * 2;
								effect[6] += Game.dirOffsets[facing][1] * 5 * 1 - 10;
								if (ride.type.id == 17) {
									int[] rideFrame = ride.type.sprites().lookup(ride.frame, 0);
									effect[5] = ride.tile.px + rideFrame[6] + offsetX;
									int tileY = ride.tile.py;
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
							entry[3] = Game.directionalSprite(6, direction);
							entry[4] = 0;
							break;
						}
						int limit = 2;
						if (ride != null && ride.type.id == 17) {
							limit = 6;
						}
						entry[3] = Game.directionalSprite(30, direction);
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
						if (direction != 0) {
							int unusedDirection = direction;
						}
						// Action 38 shows sprite 58, frame 0 for 4 ticks and frame 1 for the next
						// 4, then frame 0 of sprite 6.
						entry[3] = Game.directionalSprite(58, direction);
						entry[4] = 0;
						if (actionTime < 4) {
							entry[4] = 0;
						} else if (actionTime < 8) {
							entry[4] = 1;
						} else {
							entry[3] = Game.directionalSprite(6, direction);
							entry[4] = 0;
						}
						// During the first 4 ticks an effect entry is added; the chosen sprite
						// minus 58 selects one of four offsets, and any other difference leaves it
						// on the unit's own position and depth.
						if (actionTime < 4) {
							int spriteDirection = entry[3] - 58;
							int[] effect = allocEntry();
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
								entry[3] = Game.directionalSprite(35, direction);
								break;
							}
							if (actionTime >= 20) {
								if (actionTime < 30) {
									entry[3] = Game.directionalSprite(15, direction);
									break;
								}
								if (actionTime >= 35 && actionTime < 47) {
									entry[3] = Game.directionalSprite(35, direction);
								}
							}
						}
						break;
					}
					entry[4] = 0;
					if (actionTime >= 10) {
						if (actionTime < 30) {
							entry[3] = Game.directionalSprite(17, direction);
							entry[4] = actionTime / 4 % 2;
							break;
						}
						if (actionTime >= 51 && actionTime < 61) {
							entry[3] = Game.directionalSprite(17, direction);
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
						entry[3] = Game.directionalSprite(38, direction);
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
								entry[3] = Game.directionalSprite(15, direction);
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
								entry[3] = Game.directionalSprite(15, direction);
								break;
							}
							if (actionTime < 75) {
								entry[3] = previousSprite;
								break;
							}
							entry[3] = Game.directionalSprite(35, direction);
							break;
						}
						if (action[2] == 1) {
							if (actionTime < 8) {
								entry[3] = previousSprite;
								break;
							}
							if (actionTime < 18) {
								entry[3] = Game.directionalSprite(15, direction);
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
								entry[3] = Game.directionalSprite(15, direction);
								break;
							}
							if (actionTime < 60) {
								entry[3] = previousSprite;
								break;
							}
							entry[3] = Game.directionalSprite(35, direction);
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
								entry[3] = Game.directionalSprite(15, direction);
								break;
							}
							if (actionTime < 35) {
								entry[3] = previousSprite;
								break;
							}
							entry[3] = Game.directionalSprite(35, direction);
						}
						break;
					}
					// Non-zero variants keep the earlier sprite at frame 0 and show sprite 17 only
					// in one or two 10-tick windows set by action[2].
					entry[4] = 0;
					if (action[2] == 0) {
						if (actionTime >= 5) {
							if (actionTime < 15) {
								entry[3] = Game.directionalSprite(17, direction);
								break;
							}
							if (actionTime >= 58 && actionTime < 68) {
								entry[3] = Game.directionalSprite(17, direction);
							}
						}
						break;
					}
					if (action[2] == 1) {
						if (actionTime >= 5) {
							if (actionTime < 15) {
								entry[3] = Game.directionalSprite(17, direction);
								break;
							}
							if (actionTime >= 43 && actionTime < 53) {
								entry[3] = Game.directionalSprite(17, direction);
							}
						}
						break;
					}
					if (action[2] == 2 && actionTime >= 19 && actionTime < 29) {
						entry[3] = Game.directionalSprite(17, direction);
					}
					break;
				case 46:
					{
						// Action 46 takes its frame from sprite 74's animation at actionTime
						// instead of frameCounter.
						entry[3] = Game.directionalSprite(74, direction);
						entry[4] = game.frameAt(entry[3], actionTime);
						break;
					}
				case 49:
					{
						// Action 49 uses sprite 78 with frame 4 for time below 16, negatives
						// included, and frame 0 after.
						entry[3] = Game.directionalSprite(78, direction);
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
		entry[4] %= game.sprites.sets[entry[3]].frameCount();
		// When sprite 8 is selected a second entry copies the main one and is drawn 2 depth units
		// later.
		if (8 <= entry[3] && entry[3] <= 8) {
			int[] copy = allocEntry();
			System.arraycopy(entry, 0, copy, 0, entry.length);
			copy[2] = entry[2] + 2;
			copy[3] = entry[3] - 8 + 8;
		}
		// The first body part of kind 0 or 1 gives the unit's center
		int spriteId = Game.variantSprite(appearance.variant, entry[3]);
		// The sprite is mapped through the appearance variant before its parts are read, so the
		// center follows the variant's own art rather than the base sprite.
		int[][] parts = game.sprites.sets[spriteId].parts(entry[4]);
		int partIndex = 0;
		while (partIndex < parts.length) {
			int[] part = parts[partIndex];
			int partKind = part[1];
			if (partKind != 0 && partKind != 1) {
				partIndex++;
				continue;
			}
			// Subtracting the offsets gives centers without screen scroll. With entry x 120,
			// offsetX 20, part[6] -8 and part[4] 16, centerX is 100 - 8 + 8 = 100. centerY is
			// raised 6 pixels, then lowered 4 for variant 1 and 2 for variant 2.
			centerX = entry[5] - offsetX + part[6] + part[4] / 2;
			centerY = entry[6] - offsetY + part[7] + part[5] / 2 - 6;
			if (appearance.variant == 1) {
				centerY += 4;
			}
			if (appearance.variant == 2) {
				centerY += 2;
			}
			break;
		}
		// Item entries sit 100 depth units before the unit unless a kind's rule below replaces
		// that value.
		if (heldItem != null && heldItem.kind != 0 && heldItem.kind != 5 && heldItem.kind != 4) {
			int[] itemEntry = allocEntry();
			itemEntry[0] = 9;
			itemEntry[2] = entry[2] - 100;
			int dx = 0;
			int dy = 0;
			// Kind 1 is offset only on frames 1 and 2, by direction; other frames leave it on the
			// unit's own point.
			if (heldItem.kind == 1) {
				if (direction == 0) {
					if (entry[4] == 1) {
						dx = 14;
						dy = -13;
					} else if (entry[4] == 2) {
						dx = 14;
						dy = -17;
					}
				} else if (direction == 3) {
					if (entry[4] == 1) {
						dx = -14;
						dy = -13;
					} else if (entry[4] == 2) {
						dx = -14;
						dy = -17;
					}
				} else if (direction == 2) {
					if (entry[4] == 1) {
						dx = -11;
						dy = -8;
					} else if (entry[4] == 2) {
						dx = -14;
						dy = -5;
					}
				} else if (direction == 1) {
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
					int[] frameData = game.rideSprites.sets[0].lookup(facility.frame, 0);
					itemEntry[2] = dy + groundY + (facility.tile.depthAt(frameData[7]) + 100) - facility.tile.py;
				}
			} else if (heldItem.kind == 3) {
				// Kind 3 follows the facility's facing with a fixed offset for each; facings 1 and
				// 2 go 10 depth units later, 0 and 3 go 10 earlier.
				int facing = facility.direction();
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
				// Other kinds sit along the unit's direction row of dirOffsets, half as far for
				// directions 1 and 2; their y starts from baseY, so lift and tile nudges do not
				// move them.
				int reach = 4;
				if (direction == 2 || direction == 1) {
					reach = 2;
				}
				int offX = Game.dirOffsets[direction][0] * reach * 2;
				int offY = reach * Game.dirOffsets[direction][1] * 1;
				itemEntry[5] = offX + entry[5];
				itemEntry[6] = offY + (baseY + offsetY) - 10;
			}
		}
	}
}
