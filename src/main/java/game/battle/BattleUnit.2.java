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
package game.battle;

import core.Game;
import data.Species;
import app.model.Staff;
import ralrarex.android.anim.Easing;
import ralrarex.android.geom.Geometry;
import ralrarex.android.math.real.FloatMath;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.ObjectList;

public final class BattleUnit {

	/**
	 * Reset to zero at the start of every route build.
	 */
	protected static int pathSteps;
	private static Game game;
	/**
	 * Start slot and entry count of the cost-sorted ring buffer kept in cellPool during a sub-grid
	 * search.
	 */
	private static int queueHead;
	private static int queueSize;
	/**
	 * Base hit percentages indexed by dish rank, clamped to the last entry, so any rank of 6 or
	 * more uses 100.
	 */
	protected static final int[] hitChances = { 70, 75, 80, 90, 94, 98, 100 };
	protected static ObjectList pointList = new ObjectList();
	protected static ObjectList nodeList = new ObjectList();
	/**
	 * 5x5 passability grid built lazily: the current tile's 3x3 sub-cells sit at 1..3 and one row
	 * or column of the edge-sharing neighbour fills the border; -1 means outside both tiles and 2
	 * marks a goal.
	 */
	public static int[][] gridMap;
	/**
	 * One PathNode per gridMap cell, created on first use with the same dimensions and reset
	 * before each search.
	 */
	public static PathNode[][] gridCells;
	/**
	 * Ring buffer of open nodes; it must be non-null and hold every node that can be queued at
	 * once (up to 25 for the 5x5 grid) before a sub-grid search runs.
	 */
	private static PathNode[] cellPool;
	protected static ObjectList routeList;
	/**
	 * Two slots: index 0 is the tile of the current point, index 1 the next different tile along
	 * the route.
	 */
	protected static Tile[] tilePair;
	protected static ObjectList subPathList;
	/**
	 * Critical-chance table indexed by the dish level (clamped); levelPenalty replaces it when the
	 * partner has equipment and is indexed unclamped, so the level must lie within its length.
	 */
	protected static final int[] levelBonus;
	protected static final int[] levelPenalty;
	public int attackCooldown;
	public int frame;
	public int actionLimit;
	public int hitCount;
	public int cooldownTick;
	public int expGained;
	public int kills;
	public int lastAction;
	public int status;
	public int slot;
	/**
	 * The last entry receives the damage actually dealt by applyHit.
	 */
	public ObjectList effectList;
	/**
	 * Set by rollCrit; drainEnergy then scales the drain base by 150%.
	 */
	public boolean critical;
	public Partner partner;
	public int subState;
	public int animSpeed;
	public int animTick;
	public int group;
	public float posX;
	public float posY;
	public int counter;
	/**
	 * Per-step movement vector written by steerTowards, with length equal to the effective speed.
	 */
	public float offsetX;
	public float offsetY;
	public int facing;
	public int phase;
	public int flags;
	public int energyPool;
	public int targetX;
	public int targetY;
	public int targetIndex;
	public Unit mainTarget;
	public Unit attacker;

	private int stepIndex = 0;

	private float lastDeltaX, lastDeltaY, slideDx, slideDy;
	/**
	 * Holds the last waypoint queued by the route builder and is returned to callers; it needs at
	 * least two slots.
	 */
	private int[] pathBuffer;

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
	 * Expiry is checked before selection so canTarget sees hitCount as -1 once frame has reached
	 * actionLimit; a granted selection restarts frame and cooldownTick at zero.
	 */
	private void updateTarget(final int selectTarget, final int limit, final boolean isEnemy) {
		if (expGained >= kills) {
			lastAction = -1;
		}
		if (frame >= actionLimit) {
			hitCount = -1;
		}
		if (game.canTarget(selectTarget, hitCount)) {
			hitCount = selectTarget;
			actionLimit = limit;
			frame = 0;
			cooldownTick = 0;
		}
	}

	/**
	 * Snaps the unit to the attacker's tile pixel plus the row offsets, turns facing 3 into 1 and
	 * 0 into 2 for a rarity-4 attacker while attackCooldown is zero, then ends in state 3 when the
	 * attacker is mainTarget and in state 2 otherwise.
	 */
	private void beginAction(final Unit animal) {
		flags = BitFlags.set(flags, 2);
		clearCommands();
		this.attacker = animal;
		final int[] tr = animal.getTileRow(1, 0);
		final int[] pos = game.tilePixel(animal.tile.col, animal.tile.row);

		setPosition((float) (pos[0] + tr[2]), (float) (pos[1] + tr[3]), tr[4]);

		if (this.attackCooldown == 0 && animal.type.rarity == 4) {
			if (facing == 3) {
				facing = 1;
			} else if (facing == 0) {
				facing = 2;
			}
		}
		setState(0);

		enqueue(new int[] { 44, 0 });

		if (animal.type.rarity == 4 && attackCooldown == 0 && game.vars.values[26] == 0) {
			queueReaction(10, 20);
		}

		if (animal == mainTarget) {
			setState(3);
		} else {
			setState(2);
		}
	}

	private void updateAnimSpeed(final Dish dish) {
		final int sa;
		{
			final int sl = getUnitType().skillLevels[1];
			// Java division truncates toward zero, so 120 becomes 100 and -70 becomes -50 on the
			// next line.
			final int prog = dish.progressPercent(sl);

			// rounded down to steps of 50
			final int prog50Step = prog / 50 * 50;
			if (prog50Step >= 0) {
				// Non-negative progress eases the speed from 15 toward 5; negative progress uses
				// its absolute value and eases from 15 toward 40.
				sa = Easing.interpolate(15, 5, 200, prog50Step, 0);
			} else {
				sa = Easing.interpolate(15, 40, 200, Math.abs(prog50Step), 0);
			}
		}
		this.animSpeed = sa;
		this.animTick = 0;
	}

	private void applyHit(final Dish dish, final boolean useTactics) {
		if (dish != null) {
			int damage;
			if (dish == null) {
				damage = 0;
			} else {
				final Staff staff = getUnitType();
				// Power grows with the dish level: level 3 gives 20, and with powerFor 150 the
				// power is 20*150/100 = 30.
				final int power = (dish.level * 5 + 5) * dish.powerFor(getUnitType()) / 100;
				final int rank = dish.rankFor(staff);
				// Example: rank 2 gives 80, a roll of 10 makes 90, and 90*30/100 = 27 damage
				// before dealDamage adjusts it.
				damage = (hitChances[Game.min(rank, hitChances.length - 1)] + Game.randomUpTo(20)) * power / 100;
			}
			final int dealt = dealDamage(damage, useTactics);
			// The dealt amount goes into the newest effect; message 230 is shown only while flag
			// 230 is not set and the dish is valid.
			if (effectList.size > 0) {
				((HitEffect) effectList.items[effectList.size - 1]).value = dealt;

				if (!game.isFlagSet(230) && dish.isValid()) {
					game.showMessage(230, dish.name + "\t" + getUnitType().name, null);
				}
			}
		}
	}

	private void queueToggle(final boolean audHide) {
		enqueue(new int[] { 36, 0, audHide ? 1 : 0 });
	}

	/**
	 * Queues a type-2 command carrying the two coordinates of ctr followed by two zero fields.
	 */
	private void queueMove(final int[] ctr, final int tb, final int frame) {
		enqueue(new int[] { 2, ctr[0], ctr[1], 0, 0 });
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
			this.stepIndex = 0;
			resetMotion();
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

	private int[] findPath(int mx, int my, final int interp, final int step, PathNode[][] cells,
			final int[] sq) {

		pathSteps = 0;

		final MapGrid map = game.map;

		final ObjectList cellPath = nodeList;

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
		PathNode best = cells[toCellY][toCellX];

		// the search did not reach the target cell: head for the nearest reached one
		final boolean snapCenter = (best.flags & 1) == 0;

		if (snapCenter) {
			best = game.nearestFreeCell(cells, toCellX, toCellY, -1);
		}
		// The grid gap between target and reached cell becomes a pixel shift: one column is
		// (2*step, step) and one row is (-2*step, step), so dx 1, dy 0 with step 8 adds (16, 8).
		if (best != null) {
			final int dx = toCellX - best.x;
			final int dy = toCellY - best.y;

			mx += (dx - dy) * 2 * step;
			my += (dx + dy) * 1 * step;
		}
		if (best == null) {
			final Tile free = game.nearestSquare(cells, toCellX, toCellY);
			if (free != null) {
				best = cells[free.row][free.col];
				if ((best.flags & 1) == 0) {
					best = game.nearestFreeCell(cells, free.col, free.row, -1);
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
		final ObjectList loth = pointList;

		loth.size = 0;
		for (int i = 0; i < cellPath.size; i++) {
			final PathNode pc = (PathNode) cellPath.items[i];
			final int[] pixel = game.nodePixel(pc.x, pc.y);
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
			loth.add(point);
		}

		// An empty cellPath leaves pointList as just the destination point.
		final boolean isBlockedMove = loth.size > 0 && (((int[]) loth.items[loth.size - 1]))[0] == mx
				&& (((int[]) loth.items[loth.size - 1]))[1] == my;
		if (!isBlockedMove) {
			loth.add(newPoint(mx, my));
		}

		{
			final int sx = (int) posX;
			final int sy = (int) posY;

			// route from the destination back to the current position
			final ObjectList cnp = routeList;

			cnp.size = 0;

			// Reversing gives destination-to-start order; the extra start point appended below is
			// a sentinel that guarantees every real point has a successor and is dropped again
			// when pointList is rebuilt.
			for (int i = loth.size - 1; i >= 0; i--) {
				cnp.add(loth.items[i]);
			}
			cnp.add(newPoint(sx, sy));

			int i = 0;
			while (i + 1 < cnp.size) {
				final int[] p = (int[]) cnp.items[i];
				i++;
				final int cx = p[0];
				final int cy = p[1];

				if (gridMap == null) {
					gridMap = new int[5][5];
				}

				final int[][] mud2 = gridMap;

				final Tile[] quads = tilePair;

				quads[1] = null;
				quads[0] = null;

				final int[] ha = map.pixelToGrid(cx, cy);
				quads[0] = map.tiles[ha[1]][ha[0]];

				// index of the first following point on another tile
				int offs = -1;
				// offs is the index where the route first enters another tile; the refined
				// sub-path will replace that point.
				for (int j = i; j < cnp.size; j++) {
					final int[] pa2 = (int[]) cnp.items[j];
					final int[] ba2 = map.pixelToGrid(pa2[0], pa2[1]);
					final Tile ba = map.tiles[ba2[1]][ba2[0]];

					if (ba != quads[0]) {
						quads[1] = ba;
						offs = j;
						break;
					}
				}
				// Refinement runs only when the next tile shares a row or column with the current
				// one and at least one of the two has an allow map.
				if (quads[1] != null && (quads[1].col == quads[0].col || quads[1].row == quads[0].row)
						&& (quads[0].getTileAllowMap() != null || quads[1].getTileAllowMap() != null)) {

					Game.fill(mud2, -1);

					// passable cells on the next tile, marked as goals (2)
					int goalCells = 0;
					for (int j = 0; j < quads.length; j++) {

						final Tile solid = quads[j];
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
								if (gy >= 0 && mud2.length > gy && gx >= 0 && mud2[gy].length > gx) {
									// Tiles without an allow map count as fully passable; passable
									// cells of the next tile become goals.
									int value = sa != null ? sa[oya + y][oxa + x] : 1;
									if (j == 1 && value == 1) {
										goalCells++;
										value = 2;
									}
									mud2[gy][gx] = value;
								}
							}
						}
					}
					// no goal on the next tile: the free border cells become goals
					if (goalCells == 0) {
						// Only cells still 0 on the outer ring are promoted; -1 cells outside both
						// tiles stay unusable.
						for (int y = 0; y < mud2.length; y++) {
							if (mud2[y][0] == 0) {
								mud2[y][0] = 2;
							}
							if (mud2[y][mud2[y].length - 1] == 0) {
								mud2[y][mud2[y].length - 1] = 2;
							}
						}
						for (int x = 0; x < mud2[0].length; x++) {
							if (mud2[0][x] == 0) {
								mud2[0][x] = 2;
							}
							if (mud2[mud2.length - 1][x] == 0) {
								mud2[mud2.length - 1][x] = 2;
							}
						}
					}
					if (gridCells == null) {
						gridCells = new PathNode[mud2.length][mud2[0].length];
						for (int y = 0; y < mud2.length; y++) {
							for (int x = 0; x < mud2[y].length; x++) {
								gridCells[y][x] = new PathNode(x, y);
							}
						}
					}

					// Flag bit 4 marks a goal, bit 2 a queued node and bit 1 a closed node.
					for (int y = 0; y < gridCells.length; y++) {
						for (int x = 0; x < gridCells[y].length; x++) {
							final PathNode cell = gridCells[y][x];
							cell.parentX = -1;
							cell.cost = Integer.MAX_VALUE;
							cell.flags = 0;
							if (mud2[y][x] == 2) {
								cell.flags |= 4;
							}
						}
					}

					final int rx = cx - quads[0].x;
					final int ry = cy - quads[0].y;

					// sub-cell of the start point inside the first tile
					final int dx = Game.clamp((ry * 30 / 15 + rx - 30) * 3 / 60, 0, 2) + 1;
					// Example: an offset of (30, 15) gives dx = (30+30-30)*3/60 + 1 = 2 and dy =
					// (15-15+15)*3/30 + 1 = 2, the centre sub-cell.
					final int dy = Game.clamp((ry - rx * 15 / 30 + 15) * 3 / 30, 0, 2) + 1;
					gridCells[dy][dx].cost = 0;
					gridCells[dy][dx].steps = 0;

					queueHead = 0;
					cellPool[queueHead] = gridCells[dy][dx];
					queueSize = 1;

					// cheapest-first search over the sub-grid, cellPool is a ring buffer sorted by cost
					PathNode found = null;
					while (queueSize > 0) {
						final PathNode open = cellPool[queueHead];
						queueHead = (queueHead + 1) % cellPool.length;
						queueSize--;
						open.flags &= ~2;
						open.flags |= 1;
						// An unreached node at the head means nothing cheaper remains, so the
						// search stops without a goal.
						if (open.cost == Integer.MAX_VALUE) {
							break;
						}
						if ((open.flags & 4) != 0) {
							found = open;
							break;
						}

						for (int rad = 0; rad < Game.neighborOffsets.length; rad++) {
							final int xs = Game.neighborOffsets[rad][0] + open.x;
							final int ys = Game.neighborOffsets[rad][1] + open.y;
							if (xs >= 0 && gridCells[0].length > xs && ys >= 0 && gridCells.length > ys) {
								int bp = open.cost + 10;
								// Blocked or outside cells are not forbidden but cost 1000 more,
								// so a route through them is taken only when no clear route
								// exists.
								if (mud2[ys][xs] <= 0) {
									bp += 1000;
								}
								// turning costs a little more
								if (open.parentX != -1 && open.parentY != -1
										&& (xs - open.x != open.x - open.parentX
												|| ys - open.y != open.y - open.parentY)) {
									bp++;
								}
								if (bp != Integer.MAX_VALUE) {
									final PathNode neighbour = gridCells[ys][xs];
									// Equal cost also re-parents, so a later equally cheap route
									// replaces the earlier one.
									if (bp <= neighbour.cost) {
										neighbour.parentX = open.x;
										neighbour.parentY = open.y;
										neighbour.cost = bp;
										if ((neighbour.flags & 2) == 0) {
											int go;
											// Insertion sort from the tail: entries costlier than
											// the neighbour shift one slot up and the neighbour
											// lands after the last cheaper or equal entry.
											for (go = queueSize - 1; go >= 0; go--) {
												final PathNode bd = cellPool[(queueHead + go) % cellPool.length];
												if (neighbour.cost >= bd.cost) {
													break;
												}
												cellPool[(queueHead + go + 1) % cellPool.length] = bd;
											}
											cellPool[(go + queueHead + 1) % cellPool.length] = neighbour;
											queueSize++;
											neighbour.flags |= 2;
										}
									}
								}
							}
						}
					}

					final ObjectList subPath = subPathList;
					subPath.size = 0;
					// Builds the sub-path goal-first, skipping the start node; cell (2,2) of a
					// tile at (0,0) maps to (30, 15), matching the start example above.
					for (; found != null && found.parentX != -1; found = gridCells[found.parentY][found.parentX]) {
						final int[] aa = allocPathRow();
						aa[0] = found.x * 10 + 30 - found.y * 10;
						aa[1] = found.y * 5 + 0 + found.x * 5 + 5;

						aa[0] += quads[0].x - 10 + 10;
						aa[1] += quads[0].y - 5 - 5;
						subPath.insert(aa, 0);
					}

					// replace the point after the tile change with the sub-path
					if (subPath.size != 0) {
						// Example: with offs 3 and two sub-points they take indexes 3 and 4, the
						// replaced point moves to 5 and is removed, and i becomes 4 so scanning
						// resumes at the last inserted point.
						for (int j = 0; j < subPath.size; j++) {
							cnp.insert(subPath.items[j], offs + j);
						}
						cnp.removeAt(subPath.size + offs);
						i = subPath.size + offs - 1;
					}
				}
			}
			loth.size = 0;
			// Starts at size-2 to drop the sentinel and restores start-to-destination order.
			for (int j = cnp.size - 2; j >= 0; j--) {
				loth.add(cnp.items[j]);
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
			for (int i = 0; i + 2 < loth.size; i += 2) {
				final int[] lnP = (int[]) loth.items[i + 0];
				final int[] ba1 = (int[]) loth.items[i + 1];
				final int[] lnN = (int[]) loth.items[i + 2];

				final int[][] d2 = game.tilesAround(lnP[0], lnP[1], lnN[0], lnN[1]);

				final int side = Geometry.side((float) ba1[0], (float) ba1[1], (float) lnP[0], (float) lnP[1],
						(float) lnN[0], (float) lnN[1]);
				if (side == Geometry.side((float) d2[0][0], (float) d2[0][1], (float) lnP[0], (float) lnP[1],
						(float) lnN[0], (float) lnN[1])) {
					if (ba1[0] != d2[0][0] || ba1[1] != d2[0][1]) {
						adjusted = true;
					}
					ba1[0] = d2[0][0];
					ba1[1] = d2[0][1];
				} else if (side == Geometry.side((float) d2[1][0], (float) d2[1][1], (float) lnP[0], (float) lnP[1],
						(float) lnN[0], (float) lnN[1])) {
					if (ba1[0] != d2[1][0] || ba1[1] != d2[1][1]) {
						adjusted = true;
					}
					ba1[0] = d2[1][0];
					ba1[1] = d2[1][1];
				} else {
					// When neither candidate shares the middle point's side, the one in the same
					// grid cell as the point is chosen, else the second.
					final int[] sq1 = map.pixelToGrid(ba1[0], ba1[1]);
					final int sq1x = sq1[0];
					final int sq1y = sq1[1];
					final int[] sq2 = map.pixelToGrid(d2[0][0], d2[0][1]);
					if (sq1x == sq2[0] && sq1y == sq2[1]) {
						if (ba1[0] != d2[0][0] || ba1[1] != d2[0][1]) {
							adjusted = true;
						}
						ba1[0] = d2[0][0];
						ba1[1] = d2[0][1];
					} else {
						if (ba1[0] != d2[1][0] || ba1[1] != d2[1][1]) {
							adjusted = true;
						}
						ba1[0] = d2[1][0];
						ba1[1] = d2[1][1];
					}
				}
			}

			/*
			 * Remove repeated points
			 */
			for (int j2 = 0; j2 < loth.size - 1; j2++) {
				final int[] cur = (int[]) loth.items[j2 + 0];
				final int[] nx = (int[]) loth.items[j2 + 1];

				if (cur[0] == nx[0] && cur[1] == nx[1]) {
					loth.removeAt(j2);
					j2--;
					adjusted = true;
				}
			}

			/*
			 * Remove middle points of straight runs
			 */
			int[] prPoint = null;
			int[] crPoint = null;
			for (int j2 = 0; j2 < loth.size; j2++) {
				final int[] cr = (int[]) loth.items[j2];
				// Equal step vectors mean three collinear, evenly spaced points, so the middle one
				// is removed and the check continues from the kept point.
				if (prPoint != null && crPoint != null && crPoint[0] - prPoint[0] == cr[0] - crPoint[0]
						&& crPoint[1] - prPoint[1] == cr[1] - crPoint[1]) {
					loth.removeAt(j2 - 1);
					j2--;
					adjusted = true;
					crPoint = prPoint;
				}
				prPoint = crPoint;
				crPoint = cr;
			}

			/*
			 * Remove points too close to their predecessor
			 */
			for (int j2 = 0; j2 < loth.size - 1; j2++) {
				final int[] la = (int[]) loth.items[j2];
				final int[] lb = (int[]) loth.items[j2 + 1];

				final int dx = lb[0] - la[0];
				final int dy = lb[1] - la[1];

				// A squared distance of 2 or less removes the later point: (1,1) is dropped, (2,0)
				// is kept.
				if (dy * dy + dx * dx <= 2) {
					loth.removeAt(j2 + 1);
					j2--;
					adjusted = true;
				}
			}

			/*
			 * Remove points that turn back inside the tile they start from
			 */
			int ppx = (int) this.posX;
			int ppy = (int) this.posY;
			for (int i = 0; i < loth.size; i++) {
				final int[] ba1 = (int[]) loth.items[i];

				final int[] mn = map.pixelToGrid(ppx, ppy);

				// On a tile without an allow map, a point that turns back (negative side) and
				// still lies on the previous point's tile is removed; the previous point stays as
				// the reference.
				if (i + 1 < loth.size && map.tiles[mn[1]][mn[0]].getTileAllowMap() == null) {

					final int[] ba2 = (int[]) loth.items[i + 1];
					if (Geometry.side(ppx, ppy, ba1[0], ba1[1], ba2[0], ba2[1]) < 0) {
						final int tcx = mn[0];
						final int tcy = mn[1];
						final int[] mn2 = map.pixelToGrid(ba1[0], ba1[1]);
						if (tcx == mn2[0] && tcy == mn2[1]) {
							loth.removeAt(i);
							i--;
							adjusted = true;
							continue;
						}
					}
				}

				ppx = ba1[0];
				ppy = ba1[1];
			}

			if (!adjusted) {
				break;
			}
		}

		/*
		 * Drop the first point if it is the current position
		 */
		if (loth.size > 0) {
			final int[] dr = (int[]) loth.items[0];
			// The first point equal to the current position would queue a zero-length move.
			if (dr[0] == (int) this.posX && dr[1] == (int) this.posY) {
				loth.removeAt(0);
			}
		}

		/*
		 * Queue the moves, diagonal steps as point moves
		 */
		int fromX = (int) this.posX;
		int fromY = (int) this.posY;
		for (int i = 0; i < loth.size; i++) {
			final int[] to = (int[]) loth.items[i];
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
			final int dap) {

		// Always starts a fresh route search, with dap as the pixel step for the destination
		// shift.
		return findPath(mx, my, interp, dap, null, null);
	}

	private int drainEnergy(final Unit targetType) {
		int amount;
		// Drains only when the target's type has choice 2 set.
		if (targetType != null && targetType.type.chosen[2]) {
			if (targetType == null) {
				amount = 0;
			} else {
				final Species species = targetType.type;
				final int stat = targetType.getStat(2);
				final Staff staff = getUnitType();
				final int base = stat * 100 / 100;
				// Example without a critical: stat 200 with capacity 100 gives 200, compressed
				// below to 120 and then 100; capacity must be non-zero.
				int percent = (critical ? base * 150 / 100 : base) * 100 / staff.capacity;
				// halve the share above 40 and again above 80
				if (percent > 40) {
					percent -= 40;
					percent = percent / 2 + 40;
				}
				if (percent > 80) {
					percent -= 80;
					percent = percent / 2 + 80;
				}
				// The amount is rounded down to tens, raised to at least the species limit, then
				// capped by the non-negative energyPool, so the pool cap wins over the limit.
				amount = Game.min(Game.max(percent * staff.capacity / 100 / 10 * 10, species.getLimit(2)),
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

	private void moveToward(final int mx, final int my, final int tx, final int ty, final int gm) {
		final int[] spos = game.map.pixelToGrid((int) this.posX, (int) this.posY);
		// The current grid cell is passed as the starting cell of the path move.
		moveWithPath(mx, my, tx, ty, gm, spos[0], spos[1]);
	}

	private void rollCrit(final Dish dish) {
		if (dish != null) {
			critical = false;
			final int[] ballist = levelBonus;
			final Staff contract = getUnitType();

			final int level = dish.levelFor(contract.contract, contract.basePay);
			// The base chance comes from levelBonus at the clamped level and gains 4 when the dish
			// has its flag.
			int block = ballist[Game.min(level, ballist.length - 1)];

			if (dish.hasFlag()) {
				block += 4;
			}
			if (block > 0) {
				// Difficulty cuts a positive chance by 10% per step: 20 at difficulty 2 becomes
				// 16; zero or negative chances are left unchanged.
				block = Game.max(block - Game.difficulty() * 10 * block / 100, 0);
			}
			final int blockTactic = partner != null && partner.equipped != null ? levelPenalty[level] : block;

			// A roll below the chance queues a retreat and marks the unit critical; critical was
			// cleared above, so a failed roll leaves it false.
			if (Game.randomUpTo(100) < blockTactic) {
				queueRetreat(6, 20);
				critical = true;
			}
		}
	}

}
