package app.screen;

import app.core.Game;
import app.model.ShopItem;
import game.battle.Placement;
import game.battle.Square;
import game.battle.Unit;
import java.util.Vector;
import ralrarex.android.util.Animation;

public final class BoardView extends BaseScreen {

	public int cursorX;
	/**
	 * Per cell, indexed [y][x]: -1 none, -99 blocked, otherwise a template index plus 100 times
	 * the kind.
	 */
	public int[][] eventCodes;
	/**
	 * Per cell: -1 none, 10 inside the traced bounds or on an outline, 11 on a ray from an outline
	 * cell.
	 */
	public int[][] eventTargets;
	public boolean[][] visited;
	public boolean[][] explored;
	protected int[][] cellFlags;
	public int viewState;

	/**
	 * Computes the outline codes and highlight targets for the board area around a rectangle,
	 * for one owner slot or for all of them (-1). A cell value of -99 marks a blocked cell.
	 */
	private void calcArea(int left, int top, int width, int height, int col) {
		// Rebuilt only when the board size changes; visited is not cleared here but once per group
		// below.
		if (this.eventCodes == null || this.eventCodes.length != data.board.getHeight() || this.eventCodes[0].length != data.board.getWidth()) {
			int boardWidth = data.board.getWidth();
			int boardHeight = data.board.getHeight();
			this.eventCodes = new int[boardHeight][boardWidth];
			this.eventTargets = new int[boardHeight][boardWidth];
			this.visited = new boolean[boardHeight][boardWidth];
			this.explored = new boolean[boardHeight][boardWidth];
		}
		for (int row = 0; row < this.eventCodes.length; row++) {
			for (int column = 0; column < this.eventCodes[row].length; column++) {
				this.eventCodes[row][column] = -1;
				this.eventTargets[row][column] = -1;
				this.explored[row][column] = false;
			}
		}
		// Clips the rectangle to minX..maxX and minY..maxY; left -2, width 5 with minX 0 becomes
		// left 0, width 3.
		if (left < data.board.minX) {
			width -= data.board.minX - left;
			left = data.board.minX;
		}
		if (top < data.board.minY) {
			height -= data.board.minY - top;
			top = data.board.minY;
		}
		if (((left + width) - 1) > data.board.maxX) {
			width = (data.board.maxX - left) + 1;
		}
		if (((top + height) - 1) > data.board.maxY) {
			height = (data.board.maxY - top) + 1;
		}
		// A rectangle wholly off the board returns with every code and target reset to -1.
		if (width <= 0 || height <= 0) {
			return;
		}
		// cellFlags spans only minX..maxX by minY..maxY, so its indices are offset by minX and
		// minY: -99 off the board, the variant for tile type 3, else -1.
		if (col != -1) {
			int mw = (data.board.maxX - data.board.minX) + 1;
			int mh = (data.board.maxY - data.board.minY) + 1;
			if (this.cellFlags == null || this.cellFlags.length != mh || this.cellFlags[0].length != mw) {
				this.cellFlags = new int[mh][mw];
			}
			for (int row = 0; row < this.cellFlags.length; row++) {
				for (int column = 0; column < this.cellFlags[row].length; column++) {
					int maybeX = data.board.minX + column;
					int maybeY = data.board.minY + row;
					if (!data.board.contains(maybeX, maybeY)) {
						this.cellFlags[row][column] = -99;
					} else {
						this.cellFlags[row][column] = -1;
						Square square = data.board.squares[maybeY][maybeX];
						if (square.getTileType() == 3) {
							int neighbor = square.getVariant();
							this.cellFlags[row][column] = neighbor;
						}
					}
				}
			}
			// Block the cells covered by each tile's reach until the next tile
			for (int row = 0; row < this.cellFlags.length; row++) {
				for (int column = 0; column < this.cellFlags[row].length; column++) {
					if (this.cellFlags[row][column] >= 0) {
						int[] offsets = Game.neighborOffsets[this.cellFlags[row][column]];
						// Rays have no bounds test; each must reach a cell holding a variant
						// before leaving the grid.
						for (int step = 0; step < offsets.length; step += 2) {
							int currentY = row;
							int currentX = column;
							while (true) {
								currentX += offsets[step + 0];
								currentY += offsets[step + 1];
								if (this.cellFlags[currentY][currentX] >= 0) {
									break;
								}
								this.cellFlags[currentY][currentX] = -99;
							}
						}
					}
				}
			}
			// Returns early when every cell of the clipped rectangle is blocked for this owner;
			// the flag ends the row loop after the first open cell.
			int hasNonNegative = 0;
			int row = 0;
			while (true) {
				if (row >= height) {
					break;
				} else if (hasNonNegative != 0) {
					break;
				} else {
					for (int column = 0; column < width; column++) {
						int mappedX = (left + column) - data.board.minX;
						int mappedY = (top + row) - data.board.minY;
						if (mappedY >= 0 && this.cellFlags.length > mappedY && mappedX >= 0 && this.cellFlags[mappedY].length > mappedX) {
							if (this.cellFlags[mappedY][mappedX] != -99) {
								hasNonNegative = 1;
								break;
							}
						}
					}
					row++;
				}
			}
			if (hasNonNegative == 0) {
				return;
			}
		}
		// Find the groups that stand in the rectangle or reach into it
		boolean[] groupHit = new boolean[data.board.groups.length];
		for (int group = 0; group < data.board.groups.length; group++) {
			// Cleared per group, so one group's rays never stop on another group's cells.
			for (int row = 0; row < this.visited.length; row++) {
				for (int column = 0; column < this.visited[row].length; column++) {
					this.visited[row][column] = false;
				}
			}
			// The first member's owner decides for the whole group; -1 takes every group.
			if (col == -1 || data.board.groups[group][0].tile.owner.slot == col) {
				Placement[] members = data.board.groups[group];
				for (int k = 0; k < members.length; k++) {
					Placement member = members[k];
					byte x = member.tile.square.col;
					byte y = member.tile.square.row;
					// Members are marked before the ray walk, so rays below stop at the group's
					// own cells.
					this.visited[y][x] = true;
					if (left <= x && x < left + width && top <= y && y < top + height) {
						groupHit[group] = true;
						break;
					}
				}
				if (!groupHit[group]) {
					search:
					for (int k = 0; k < members.length; k++) {
						Placement member = members[k];
						int[] offsets = Game.neighborOffsets[member.tile.variant];
						int step = 0;
						directions:
						while (step < offsets.length) {
							int x = member.tile.square.col;
							int y = member.tile.square.row;
							do {
								x += offsets[step + 0];
								y += offsets[step + 1];
								// A ray ends at a cell this group already walked and the next
								// direction is tried; reaching the rectangle marks the group hit
								// and ends its search.
								if (this.visited[y][x]) {
									step += 2;
									continue directions;
								}
								this.visited[y][x] = true;
							} while (left > x || x >= left + width || top > y || y >= top + height);
							groupHit[group] = true;
							break search;
						}
					}
				}
			}
		}
		// Bounds start as the clipped rectangle and widen to cover every hit group's members.
		int maxY = top + height - 1;
		int maxX = left + width - 1;
		int minX = left;
		int minY = top;
		for (int group = 0; group < groupHit.length; group++) {
			if (groupHit[group]) {
				for (int k = 0; k < data.board.groups[group].length; k++) {
					Placement member = data.board.groups[group][k];
					byte x = member.tile.square.col;
					byte y = member.tile.square.row;
					if (x < minX) {
						minX = x;
					}
					if (x > maxX) {
						maxX = x;
					}
					if (y < minY) {
						minY = y;
					}
					if (y > maxY) {
						maxY = y;
					}
				}
			}
		}
		// Grow the bounds until they enclose every region that overlaps them
		boolean stable;
		// Repeats until a full pass changes nothing; minY, maxX and maxY grow at once, while
		// newMinX is applied after each row so that row's column loop keeps its range.
		do {
			stable = true;
			for (int y = minY; y <= maxY && stable; y++) {
				int newMinX = minX;
				for (int x = minX; x <= maxX; x++) {
					Unit unit = data.board.squares[y][x].getRegionLeader().getRegion();
					if (unit != null) {
						if (unit.tiles[0][0].col < newMinX) {
							newMinX = unit.tiles[0][0].col;
							stable = false;
						}
						if (unit.tiles[0][0].row < minY) {
							minY = unit.tiles[0][0].row;
							stable = false;
						}
						if (maxX < unit.tile.col) {
							maxX = unit.tile.col;
							stable = false;
						}
						if (maxY < unit.tile.row) {
							maxY = unit.tile.row;
							stable = false;
						}
						if (!stable) {
							break;
						}
					}
				}
				minX = newMinX;
			}
		} while (!stable);
		// Local grid offset by minX and minY: [0] holds a state (-99 blocked, -1 free, >= 0 a
		// variant or direction), [1] the kind an outline must match.
		int[][][] cellTypes = new int[(maxY - minY) + 1][(maxX - minX) + 1][2];
		for (int row = 0; row < cellTypes.length; row++) {
			for (int column = 0; column < cellTypes[row].length; column++) {
				cellTypes[row][column][0] = -99;
			}
		}
		for (int group = 0; group < groupHit.length; group++) {
			if (groupHit[group]) {
				for (int k = 0; k < data.board.groups[group].length; k++) {
					Placement tile = data.board.groups[group][k];
					Square square = tile.tile.square;
					int column = square.col - minX;
					cellTypes[square.row - minY][column][0] = tile.tile.variant;
					this.explored[square.row][square.col] = true;
				}
			}
		}
		// Rays from variants open blocked cells until they meet any cell that is not blocked.
		for (int row = 0; row < cellTypes.length; row++) {
			for (int column = 0; column < cellTypes[row].length; column++) {
				if (cellTypes[row][column][0] >= 0) {
					int[] offsets = Game.neighborOffsets[cellTypes[row][column][0]];
					for (int step = 0; step < offsets.length; step += 2) {
						int currentY = row;
						int currentX = column;
						while (true) {
							currentX += offsets[step + 0];
							currentY += offsets[step + 1];
							if (cellTypes[currentY][currentX][0] != -99) {
								break;
							}
							cellTypes[currentY][currentX][0] = -1;
							this.explored[minY + currentY][minX + currentX] = true;
						}
					}
				}
			}
		}
		// Variant cells become plain free cells too.
		for (int row = 0; row < cellTypes.length; row++) {
			for (int column = 0; column < cellTypes[row].length; column++) {
				if (cellTypes[row][column][0] != -99) {
					cellTypes[row][column][0] = -1;
				}
			}
		}
		if (col != -1) {
			for (int row = 0; row < height; row++) {
				for (int column = 0; column < width; column++) {
					int probeX = left + column;
					int probeY = top + row;
					if (data.board.contains(probeX, probeY)) {
						Square tile = data.board.squares[probeY][probeX];
						// Opens rectangle cells where canPlace returns 0 or the square is
						// targetable.
						if (canPlace(col, probeX, probeY, null) == 0 || tile.isTargetable()) {
							this.explored[probeY][probeX] = true;
							int cellX = probeX - minX;
							int cellY = probeY - minY;
							if (cellTypes[cellY][cellX][0] == -99) {
								cellTypes[cellY][cellX][0] = -1;
							}
						}
					}
				}
			}
		} else {
			for (int row = 0; row < cellTypes.length; row++) {
				for (int column = 0; column < cellTypes[row].length; column++) {
					Square tile = data.board.squares[minY + row][minX + column];
					if (tile.getTile().rarity != 1 && !tile.isTargetable()) {
						cellTypes[row][column][0] = -99;
					}
				}
			}
			// With all owners the rectangle itself is blocked, so no outline passes over its
			// cells.
			for (int row = 0; row < height; row++) {
				for (int column = 0; column < width; column++) {
					int boardX = (left + column) - minX;
					int boardY = (top + row) - minY;
					if (boardY >= 0 && boardY < cellTypes.length && boardX >= 0 && boardX < cellTypes[boardY].length) {
						cellTypes[boardY][boardX][0] = -99;
					}
				}
			}
		}
		for (int row = 0; row < cellTypes.length; row++) {
			for (int column = 0; column < cellTypes[row].length; column++) {
				if (!data.board.contains(minX + column, minY + row)) {
					cellTypes[row][column][0] = -99;
				}
			}
		}
		// Outlines join only cells of equal kind: the route mask value with all owners, else col.
		if (col == -1) {
			int[][] routeMask = computeRouteMask();
			for (int row = 0; row < cellTypes.length; row++) {
				for (int column = 0; column < cellTypes[row].length; column++) {
					if (cellTypes[row][column][0] == -1) {
						cellTypes[row][column][1] = routeMask[minY + row][minX + column];
					}
				}
			}
		} else {
			for (int row = 0; row < cellTypes.length; row++) {
				for (int column = 0; column < cellTypes[row].length; column++) {
					if (cellTypes[row][column][0] == -1) {
						cellTypes[row][column][1] = col;
					}
				}
			}
		}
		// Trace closed outlines around the connected free cells of the same kind
		Animation outline = new Animation();
		while (true) {
			for (int row = 0; row < cellTypes.length; row++) {
				for (int column = 0; column < cellTypes[row].length; column++) {
					// Each pass resets direction marks to -1 but keeps blocked cells, so the
					// row-major search below starts every new outline at the topmost, then
					// leftmost free cell.
					if (cellTypes[row][column][0] != -99) {
						cellTypes[row][column][0] = -1;
					}
				}
			}
			int startX = -1;
			int startY = -1;
			find:
			for (int row = 0; row < cellTypes.length; row++) {
				for (int column = 0; column < cellTypes[row].length; column++) {
					if (cellTypes[row][column][0] == -1) {
						startY = row;
						startX = column;
						break find;
					}
				}
			}
			if (startX == -1) {
				break;
			}
			int targetKind = cellTypes[startY][startX][1];
			int dir = 1;
			// Takes the first of directions 1, 2, 3, 0 whose neighbour is free and of the same
			// kind; if none is, the four increments bring dir back to 1.
			for (int turn = 0; turn < 4; turn++) {
				int neighborX = Game.directionOffsets[dir][0] + startX;
				int neighborY = Game.directionOffsets[dir][1] + startY;
				if (neighborY >= 0 && neighborY < cellTypes.length && neighborX >= 0 && neighborX < cellTypes[neighborY].length
						&& cellTypes[neighborY][neighborX][0] == -1 && cellTypes[neighborY][neighborX][1] == targetKind) {
					break;
				}
				dir++;
				dir %= 4;
			}
			int targetKind2 = cellTypes[startY][startX][1];
			Vector vector = new Vector();
			vector.add(new int[] { startX, startY, dir, 0 });
			int[][] lastPosition;
			while (true) {
				if (vector.size() <= 0) {
					lastPosition = null;
					break;
				}
				int[] stack = (int[]) vector.lastElement();
				int stackX = stack[0];
				int stackY = stack[1];
				int stackDir = stack[2];
				int tries = stack[3];
				// A cell whose three directions are used up is blocked and popped, so no later
				// path re-enters that dead end.
				if (stack[3] >= 3) {
					cellTypes[stackY][stackX][0] = -99;
					vector.removeElementAt(vector.size() - 1);
					continue;
				}
				stack[3]++;
				// Each stack entry tries dir-1, dir and dir+1 modulo 4, never dir+2; for dir 0,
				// tries 0, 1 and 2 give 3, 0 and 1.
				int startTurnDir = (stackDir - 1 + tries + 4) % 4;
				int nextX = stackX + Game.directionOffsets[startTurnDir][0];
				int nextY = Game.directionOffsets[startTurnDir][1] + stackY;
				if (nextX < 0 || nextY < 0 || cellTypes.length <= nextY || cellTypes[nextY].length <= nextX
						|| cellTypes[nextY][nextX][0] == -99 || cellTypes[nextY][nextX][1] != targetKind2) {
					continue;
				}
				// Storing the direction taken marks the cell as visited (>= 0) and lets the loop
				// below be replayed from the cells alone.
				cellTypes[stackY][stackX][0] = startTurnDir;
				if (cellTypes[nextY][nextX][0] == -1) {
					vector.add(new int[] { nextX, nextY, startTurnDir, 0 });
					continue;
				}
				// Reached a visited cell: follow the stored directions around the closed loop
				Animation path = new Animation();
				int pathY = nextY;
				int pathX = nextX;
				do {
					int[] offsets = Game.directionOffsets[cellTypes[pathY][pathX][0]];
					path.add(new int[] { pathX, pathY });
					pathX += offsets[0];
					pathY += offsets[1];
				} while (pathX != nextX || pathY != nextY);
				lastPosition = new int[path.count][];
				for (int k = 0; k < lastPosition.length; k++) {
					lastPosition[k] = (int[]) path.items[k];
				}
				break;
			}
			// An empty stack means no closed loop from this start, and tracing ends for the whole
			// method, so free cells not yet outlined get no codes.
			if (lastPosition == null) {
				break;
			}
			// Loop cells are blocked first so the template rays below stop on the outline itself.
			for (int k = 0; k < lastPosition.length; k++) {
				int x = lastPosition[k][0];
				cellTypes[lastPosition[k][1]][x][0] = -99;
			}
			// Blocking along each template's rays keeps later passes from starting on those cells.
			for (int k = 0; k < lastPosition.length; k++) {
				int[] previousPath = lastPosition[((k - 1) + lastPosition.length) % lastPosition.length];
				int[] nextPath = lastPosition[(k + 1) % lastPosition.length];
				int mask = findTemplate(lastPosition[k][0], lastPosition[k][1], previousPath[0], previousPath[1], nextPath[0], nextPath[1]);
				if (mask != -1) {
					int[] offsets = Game.neighborOffsets[mask];
					for (int step = 0; step < offsets.length; step += 2) {
						int probeX = lastPosition[k][0];
						int probeY = lastPosition[k][1];
						while (true) {
							probeX += offsets[step + 0];
							probeY += offsets[step + 1];
							if (cellTypes[probeY][probeX][0] == -99) {
								break;
							}
							cellTypes[probeY][probeX][0] = -99;
						}
					}
				}
			}
			outline.add(lastPosition);
		}
		int[][][] outlineA = new int[outline.count][][];
		for (int i = 0; i < outlineA.length; i++) {
			outlineA[i] = (int[][]) outline.items[i];
		}
		for (int i = 0; i < outlineA.length; i++) {
			int[][] outlineModel = outlineA[i];
			for (int k = 0; k < outlineModel.length; k++) {
				int[] previousPath = outlineModel[((k - 1) + outlineModel.length) % outlineModel.length];
				int[] nextPath = outlineModel[(k + 1) % outlineModel.length];
				int mask = findTemplate(outlineModel[k][0], outlineModel[k][1], previousPath[0], previousPath[1], nextPath[0], nextPath[1]);
				if (mask != -1) {
					// The code is the template plus 100 times the kind; template 5 of kind 2 gives
					// 205, and % 100 further down gives back 5.
					mask += cellTypes[outlineModel[k][1]][outlineModel[k][0]][1] * 100;
				}
				this.eventCodes[outlineModel[k][1] + minY][outlineModel[k][0] + minX] = mask;
			}
		}
		for (int row = minY; row <= maxY; row++) {
			for (int column = minX; column <= maxX; column++) {
				if (data.board.contains(column, row)) {
					this.eventTargets[row][column] = 10;
				}
			}
		}
		for (int row = minY; row <= maxY; row++) {
			for (int column = minX; column <= maxX; column++) {
				if (this.eventCodes[row][column] >= 0) {
					int[] offsets = Game.neighborOffsets[this.eventCodes[row][column] % 100];
					for (int step = 0; step < offsets.length; step += 2) {
						int currentY = row;
						int currentX = column;
						while (true) {
							currentX += offsets[step + 0];
							currentY += offsets[step + 1];
							if (this.eventCodes[currentY][currentX] >= 0 || this.eventTargets[currentY][currentX] == 11) {
								break;
							}
							this.eventTargets[currentY][currentX] = 11;
						}
					}
				}
			}
		}
		// Hit group cells without a code become -99; those whose code equals tile id times 100
		// plus variant are cleared to -1.
		for (int group = 0; group < data.board.groups.length; group++) {
			if (groupHit[group]) {
				for (int k = 0; k < data.board.groups[group].length; k++) {
					Square tile = data.board.groups[group][k].tile.square;
					int event = this.eventCodes[tile.row][tile.col];
					if (event == -1) {
						this.eventCodes[tile.row][tile.col] = -99;
					} else if (event == (tile.getTileId() * 100) + tile.getVariant()) {
						this.eventCodes[tile.row][tile.col] = -1;
					}
				}
			}
		}
		for (int row = minY; row <= maxY; row++) {
			for (int column = minX; column <= maxX; column++) {
				if (this.eventTargets[row][column] == 11 && this.eventCodes[row][column] != -99) {
					ShopItem item = data.board.squares[row][column].getTile();
					// Blocks a ray cell whose tile has flag 2048 and a non-empty bonusSlots
					// without 11.
					if (item.hasFlag(2048) && item.bonusSlots.length > 0 && Game.indexOf(item.bonusSlots, 11) == -1) {
						this.eventCodes[row][column] = -99;
					}
				}
			}
		}
		// Cells neither explored nor coded lose their target; coded cells go back to 10,
		// overriding 11.
		for (int row = 0; row < this.eventCodes.length; row++) {
			for (int column = 0; column < this.eventCodes[row].length; column++) {
				if (this.explored[row][column] || this.eventCodes[row][column] != -1) {
					if (this.eventCodes[row][column] >= 0) {
						this.eventTargets[row][column] = 10;
					}
				} else {
					this.eventTargets[row][column] = -1;
				}
			}
		}
		for (int row = 0; row < this.eventTargets.length; row++) {
			for (int column = 0; column < this.eventTargets[row].length; column++) {
				Square tile = data.board.squares[row][column];
				// Clears the target when it equals the tile id or the permitted overlay; a target
				// of 10 also needs a negative code under overlayParam 0 and a code other than -99
				// under overlayParam 1.
				if (this.eventTargets[row][column] != -1
						&& (this.eventTargets[row][column] == tile.getTileId() || tile.hasOverlayPermission() && this.eventTargets[row][column] == tile.overlay)
						&& (this.eventTargets[row][column] != 10
						|| (tile.overlayParam != 0 || this.eventCodes[row][column] < 0) && (tile.overlayParam != 1 || this.eventCodes[row][column] != -99))) {
					this.eventTargets[row][column] = -1;
				}
			}
		}
	}
}
