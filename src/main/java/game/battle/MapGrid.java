/*
 * Holds the battle map as a grid of Square tiles, indexed [row][col], and everything derived from
 * it: move costs, a passability table, screen-space draw buckets, unit lists by item kind and by
 * group, route endpoints and track zones. load, readFromBytes and read fill the grid with
 * `loading` set, so placement skips incremental upkeep. rebuild then recomputes bounds, move
 * costs, indexes, viewport, routes, buckets, zones and tile states in a fixed order. placeTile and
 * removeTile edit squares in place: they take the affected squares out of the buckets before the
 * change and put them back after, unless loading is set or autoRefresh is off, in which case
 * rebuildLinks and rebuildIndex redo that work later. The path queries share one reusable node
 * grid and one circular queue, so every search result is overwritten by the next search.
 */
package game.battle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.model.ShopItem;
import core.Game;
import ralrarex.android.color.ColorUtil;
import ralrarex.android.geom.Geometry;
import ralrarex.android.graphics.screen.Density;
import ralrarex.android.ui.UiManager;
import ralrarex.android.util.Animation;
import ralrarex.android.util.StreamUtil;

public final class MapGrid
{

    public boolean enabled = true;
    /**
     * Rows are tiles.length and columns are taken from tiles[0]; readFromBytes replaces the whole
     * array and release sets it to null.
     */
    public Square[][] tiles;
    private Game model = Game.getInstance();
    private UiManager ui = UiManager.getInstance();
    /**
     * Node grid reused by every search and returned to callers as is; it is reallocated only when
     * the grid size changes, so a caller must read a result before starting another search.
     */
    private Cell2[][] searchNodes;
    /**
     * Circular buffer shared by runSearch and expandSearch; entry i of the live queue sits at
     * (queueHead + i) % queue.length.
     */
    private Cell2[] queue = new Cell2[256];
    private int queueHead;
    private int queueSize;
    /**
     * Set while load, read and readFromBytes run; placeTile and removeTile then skip bucket
     * upkeep, unit index updates, neighbour refresh and unlinkSignals, and buildZones returns at
     * once.
     */
    public boolean loading = false;
    /**
     * When false, placeTile and removeTile skip only the bucket updates; rebuildIndex restores the
     * buckets afterwards.
     */
    public boolean autoRefresh = true;
    /** Off while a piece is taken away only to be put back turned (units keep their road targets). */
    public boolean roadCheck = true;
    /**
     * Return buffer of walkDirection; a caller has to copy both values before the next call.
     */
    int cursor[] = new int[2];
    /**
     * Draw buckets over screen space, each 60 px wide and 45 px tall, counted from mapBounds[0]
     * and mapBounds[1]; a square sits in every bucket its pixel bounds overlap.
     */
    public Animation[][] cells;
    /**
     * Every Unit placed on the map, in load and placement order; save writes them in this order.
     */
    public Animation segments;
    /**
     * The units of segments whose isBusy() is false, kept current by updateActiveSegment and
     * rebuilt in full by rebuild.
     */
    public Animation activeSegments;
    /**
     * Memo of unitsWithFlag as {Integer flag, Unit[]} pairs; cleared whenever byType or byGroup
     * change.
     */
    public Animation cache = new Animation();
    public Animation dirtySegments;
    public Animation labelList;
    /**
     * 256 unit lists indexed by ShopItem kind, filled by rebuild and by placeTile outside loading.
     */
    public Animation[] byType;
    /**
     * left, top, width, height in screen pixels, copied into the public fields of the same names.
     */
    private int viewport[] = new int[4];
    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Receives the cell reached by runSearch, or -1, -1 when no target was reached.
     */
    private int searchResult[] = new int[2];
    /**
     * Shared return buffer of pixelToGrid and toGridPoint.
     */
    private int gridPoint[] = new int[2];
    /**
     * Shared return buffer of bucketRange: first bucket column, first bucket row, column count,
     * row count.
     */
    private int cellRange[] = new int[4];
    private int scratch[] = new int[2];
    /**
     * The field rectangle, one cell inside the outermost columns and rows that hold a type-2
     * square; set by computeBounds.
     */
    public int minCol;
    public int minRow;
    public int maxCol;
    public int maxRow;
    /**
     * Screen-space left, top, right and bottom of the whole grid including a half-tile margin; set
     * by rebuild.
     */
    public int mapBounds[];

    /**
     * Indexed by zone, then by position along the zone; buildZones writes those two indices into
     * each Placement's cellX and cellY.
     */
    public Placement[][] sections;
    /**
     * Per zone, whether buildZones found it closing on itself; also copied into each Placement's
     * locked flag.
     */
    public boolean routeFlags[];
    /**
     * 64 unit lists indexed by ShopItem rarity.
     */
    public Animation[] byGroup;
    public static final int cornerTable[][] = {
        {
            0, 4, 4, 4
        }, {
            0, 9, 2, 5
        }, {
            0, 6, 8, 10
        }, {
            0, 1, 7, 3
        }
    };
    /**
     * 0 normally and 1 only during the second search in searchRouteRetry; at 1 the search may take
     * steps whose first-row move cost is negative, and docking uses the second moveCosts row.
     */
    public int retryPass;
    /**
     * -1 for blocked cells, 1 or 0 for field cells, filled by computeBounds; isPassable reads it.
     */
    public int passability[][];
    public static final int halfWidth = (int)(Density.scale(1125F) / 2.0D);
    /**
     * Inclusive rectangle min column, min row, max column, max row; load and save only touch cells
     * inside it.
     */
    public static final int bounds[] = {
        14, 16, 33, 35
    };
    /**
     * One Tileset per start point, created on the first buildRoutes call and refreshed on every
     * later one.
     */
    public Tileset routes[];
    /**
     * Each entry is {col, row, direction}. buildRoutes rewrites col and row in place on every
     * call, and the array is static, so the moved positions persist and are shared by every
     * instance.
     */
    public static int startPoints[][] = {
        {
            34, 25, 2
        }, {
            35, 36, 3
        }, {
            35, 37, 0
        }, {
            23, 37, 1
        }
    };
    /**
     * Same layout as startPoints; buildRoutes walks each entry forward along its own direction to
     * the screen edge.
     */
    public static int endPoints[][] = {
        {
            35, 25, 0
        }, {
            37, 37, 1
        }, {
            34, 39, 2
        }, {
            23, 36, 3
        }
    };

    // Depth-first walk along free cells (-1), marking each visited cell with the direction taken.
    private boolean tracePath(int path[][], int fromX, int fromY, int fromDir, int targetX, int targetY)
    {
        // Tries the turn to one side, straight on, then the turn to the other side of fromDir: for
        // fromDir 0 the candidates are 3, 0 and 1.
        for(int dir = 0; dir < 3; dir++)
        {
            int d = ((fromDir - 1 + dir) + 4) % 4;
            int nx = fromX + Game.directionOffsets[d][0];
            int ny = fromY + Game.directionOffsets[d][1];
            // Stepping onto the target ends the walk even if that cell is not free, which lets an
            // outline close on its own start cell.
            if(nx == targetX && ny == targetY)
            {
                path[fromY][fromX] = d;
                return true;
            }
            if(nx < 0 || ny < 0 || path.length <= ny || path[ny].length <= nx)
                continue;
            // Only cells still at -1 are entered; the direction is written before recursing, so
            // the current cell is no longer -1 and cannot be re-entered deeper in the walk.
            if(path[ny][nx] == -1)
            {
                path[fromY][fromX] = d;
                if(tracePath(path, nx, ny, d, targetX, targetY))
                    return true;
            }
        }

        // A dead end is marked -99, the same as outside cells, so later walks and the outline scan
        // treat it as outside.
        path[fromY][fromX] = -99;
        return false;
    }

    /**
     * Runs one search and, when exceedNormalDistance is set, a destination is given and no target
     * was reached, runs a second one with retryPass 1.
     */
    private Cell2[][] searchRouteRetry(int srcCol, int srcRow, int destCol, int destRow, int forbiddenDir, boolean exceedNormalDistance, int result[])
    {
        // found aliases the searchResult field, so the reached cell is still readable there after
        // this method returns.
        int found[] = searchResult;
        Cell2 nodes[][];
        try
        {
            nodes = runSearch(srcCol, srcRow, destCol, destRow, forbiddenDir, found);
            if(exceedNormalDistance && destCol != -1 && destRow != -1 && found[0] == -1)
            {
                retryPass = 1;
                nodes = runSearch(srcCol, srcRow, destCol, destRow, forbiddenDir, found);
            }
        } finally
        {
            // The finally block puts retryPass back to 0 even if a search throws, so later
            // searches never run in the retry pass by accident.
            retryPass = 0;
        }
        return nodes;
    }

    // Best-first search toward the footprint of the destination tile; the reached cell is written to result.
    private Cell2[][] runSearch(int srcCol, int srcRow, int destCol, int destRow, int forbiddenDir, int result[])
    {
        Square tiles[][] = this.tiles;
        int w = columnCount();
        int h = this.tiles.length;
        // The node grid is reallocated only when the map size changed; otherwise the old nodes are
        // reset below.
        if(searchNodes == null || searchNodes.length != h || searchNodes[0].length != w)
            searchNodes = new Cell2[h][w];
        // Testing only [0][0] relies on the grid being filled as a whole on first use.
        if(searchNodes[0][0] == null)
        {
            for(int i = 0; i < h; i++)
            {
                for(int j = 0; j < w; j++)
                    searchNodes[i][j] = new Cell2(j, i);

            }

        }
        // State bits: 1 closed, 2 currently queued, 4 target cell, 8 cell returned as result;
        // parentX -1 means no parent.
        for(int i = 0; i < h; i++)
        {
            for(int j = 0; j < w; j++)
            {
                Cell2 node = searchNodes[i][j];
                node.parentX = -1;
                node.bestDistance = Integer.MAX_VALUE;
                node.distance = Integer.MAX_VALUE;
                node.state = 0;
            }

        }

        // minDist becomes the smallest extra docking cost over the dockable ring cells;
        // subtracting it later makes the cheapest side cost nothing extra.
        int minDist = Integer.MAX_VALUE;
        int targetLeft = 0;
        int targetTop = 0;
        int targetW = 1;
        int targetH = 1;
        // With no destination no cell gets bit 4, so nothing is found and the search runs until
        // the queue empties or an unreached node comes up.
        if(destCol != -1)
        {
            Square endT = tiles[destRow][destCol];
            if(endT != null)
            {
                Square endBase = endT.getRegionLeader();
                searchNodes[destRow][destCol].state |= 4;
                targetW = 3;
                targetH = 3;
                if(endBase != null)
                {
                    ShopItem endOv = endBase.getTile();
                    // The target footprint is the leader's piece size plus a one-cell ring on each
                    // side, with the leader at the piece's bottom-right: a 2x2 piece led from (10,
                    // 10) gives targetW 4 and targetLeft 8, so the ring takes columns 8 and 11
                    // around the piece in columns 9 and 10.
                    targetW = endOv.getOffsetX(endBase.getVariant()) + 2;
                    targetH = endOv.getOffsetY(endBase.getVariant()) + 2;
                }
                targetLeft = endBase.col - (targetW - 2);
                targetTop = endBase.row - (targetH - 2);
                for(int i = 0; i < targetH; i++)
                {
                    for(int j = 0; j < targetW; j++)
                    {
                        // Ring corners touch the piece only diagonally and are never targets.
                        if((i == 0 || i == targetH - 1) && (j == 0 || j == targetW - 1))
                            continue;
                        int px = targetLeft + j;
                        int py = targetTop + i;
                        if(py < 0 || searchNodes.length <= py || px < 0 || searchNodes[py].length <= px)
                            continue;
                        // Every cell of the piece itself is a target.
                        if(i > 0 && i <= targetH - 2 && j > 0 && j <= targetW - 2)
                        {
                            searchNodes[py][px].state |= 4;
                            continue;
                        }
                        int pass = retryPass == 1 ? 1 : 0;
                        int dockDir;
                        // dockDir names the ring side; the square checked is the one reached from
                        // the ring cell along directionOffsets[(dockDir + 2) % 4], and its cost
                        // toward dockDir decides whether that side can be entered.
                        if(j == 0)
                            dockDir = 3;
                        else
                        if(j == targetW - 1)
                            dockDir = 1;
                        else
                        if(i == 0)
                            dockDir = 0;
                        else
                            dockDir = 2;
                        Square t = tiles[py + Game.directionOffsets[(dockDir + 2) % 4][1]][px + Game.directionOffsets[(dockDir + 2) % 4][0]];
                        // A ring cell becomes a target only if that square's cost in the current
                        // pass row is non-negative.
                        if(t != null && t.moveCosts[pass][dockDir] >= 0)
                        {
                            searchNodes[py][px].state |= 4;
                            // Docking is free when the normal row allows it; otherwise the
                            // retry-row cost is the extra charge.
                            int ext = t.moveCosts[0][dockDir] >= 0 ? 0 : t.moveCosts[pass][dockDir];
                            if(ext < minDist)
                                minDist = ext;
                        }
                    }

                }

                // With no dockable side, nothing is subtracted from the docking extras.
                if(minDist == Integer.MAX_VALUE)
                    minDist = 0;
            }
        }
        searchNodes[srcRow][srcCol].distance = 0;
        searchNodes[srcRow][srcCol].bestDistance = 0;
        queueHead = 0;
        queue[queueHead] = searchNodes[srcRow][srcCol];
        queueSize = 1;
        int actDist = Integer.MAX_VALUE;
        Cell2 best = null;
        boolean foundT = false;
        // A start that is already a target sets best and actDist before any expansion, so the loop
        // can stop early.
        if((searchNodes[srcRow][srcCol].state & 4) != 0)
        {
            best = searchNodes[srcRow][srcCol];
            int ext = 0;
            // Only ring cells carry a docking extra. Here dockDir is 1 for the left ring column, 2
            // for the top row, 3 for the right column and 0 for the bottom row, and the square
            // checked lies one step along dockDir.
            if(best.cellX == targetLeft || best.cellX == targetLeft + targetW - 1 || best.cellY == targetTop || best.cellY == targetTop + targetH - 1)
            {
                int dockDir = 0;
                if(best.cellX == targetLeft)
                    dockDir = 1;
                else
                if(best.cellY == targetTop)
                    dockDir = 2;
                else
                if(best.cellX == targetLeft + targetW - 1)
                    dockDir = 3;
                int pass = retryPass == 1 ? 1 : 0;
                Square t = tiles[best.cellY + Game.directionOffsets[dockDir][1]][best.cellX + Game.directionOffsets[dockDir][0]];
                if(t != null && t.moveCosts[0][(dockDir + 2) % 4] < 0)
                    ext = t.moveCosts[pass][(dockDir + 2) % 4] - minDist;
            }
            // actDist is the cheapest known total, docking extra included, of any target reached
            // so far.
            actDist = ext + best.distance;
        }
        // The queue is kept sorted by bestDistance ascending, so the head always has the lowest
        // cost plus estimate.
        while(queueSize > 0)
        {
            Cell2 node = queue[queueHead];
            queueHead = (queueHead + 1) % queue.length;
            queueSize--;
            // The popped node leaves the queue (bit 2) and is marked closed (bit 1).
            node.state &= ~2;
            node.state |= 1;
            // A node never relaxed means everything still queued is unreachable.
            if(node.distance == Integer.MAX_VALUE)
                break;
            if((node.state & 4) != 0)
                foundT = true;
            // Stops once a target has been popped and the cheapest target total is no larger than
            // the popped node's own path cost.
            if(actDist <= node.distance && foundT)
                break;
            // STEP_DIRECTIONS maps each step to the direction slot used in moveCosts.
            for(int dir = 0; dir < Game.STEPS.length; dir++)
            {
                Square t = tiles[node.cellY][node.cellX];
                // In the normal pass a negative first-row cost blocks the step; in the retry pass
                // only the second row decides.
                if(t == null || t.moveCosts[0][Game.STEP_DIRECTIONS[dir]] < 0 && retryPass == 0)
                    continue;
                int p = t.moveCosts[1][Game.STEP_DIRECTIONS[dir]];
                if(p < 0)
                    continue;
                int nx = Game.STEPS[dir][0] + node.cellX;
                int ny = Game.STEPS[dir][1] + node.cellY;
                // A step that changes direction costs one more. On the first step, when
                // forbiddenDir is given, every direction other than forbiddenDir costs one more.
                if(node.parentX != -1)
                {
                    if(nx - node.cellX != node.cellX - node.parentX || ny - node.cellY != node.cellY - node.parentY)
                        p++;
                } else
                if(forbiddenDir != -1 && Game.STEP_DIRECTIONS[dir] != forbiddenDir)
                    p++;
                int cost = node.distance + p;
                int estimate = 0;
                // The estimate is the Manhattan distance to the destination times 30: 3 columns
                // and 4 rows away gives 210. Without a destination it is 0 and the search orders
                // by cost alone.
                if(destCol != -1)
                    estimate = (Math.abs(ny - destRow) + Math.abs(nx - destCol)) * 10 * 3;
                Cell2 dest = searchNodes[ny][nx];
                // Ties also relax, so an equal-cost path found later replaces the earlier parent.
                if(cost + estimate <= dest.bestDistance)
                {
                    dest.parentX = node.cellX;
                    dest.parentY = node.cellY;
                    dest.distance = cost;
                    dest.bestDistance = estimate + cost;
                    int newDist;
                    // Reaching a target cell recomputes its total with the docking extra; best
                    // changes only on a strictly lower total, otherwise actDist is kept.
                    if((dest.state & 4) != 0)
                    {
                        int ext = 0;
                        if(dest.cellX == targetLeft || dest.cellX == targetLeft + targetW - 1 || dest.cellY == targetTop || dest.cellY == targetTop + targetH - 1)
                        {
                            int dockDir = 0;
                            if(dest.cellX == targetLeft)
                                dockDir = 1;
                            else
                            if(dest.cellY == targetTop)
                                dockDir = 2;
                            else
                            if(dest.cellX == targetLeft + targetW - 1)
                                dockDir = 3;
                            int pass = retryPass == 1 ? 1 : 0;
                            Square dt = tiles[dest.cellY + Game.directionOffsets[dockDir][1]][dest.cellX + Game.directionOffsets[dockDir][0]];
                            if(dt != null && dt.moveCosts[0][(dockDir + 2) % 4] < 0)
                                ext = dt.moveCosts[pass][(dockDir + 2) % 4] - minDist;
                        }
                        newDist = ext + dest.distance;
                        if(newDist < actDist)
                            best = dest;
                        else
                            newDist = actDist;
                    } else
                    {
                        newDist = actDist;
                    }
                    // A node not yet queued is inserted from the tail: larger entries shift back
                    // one slot, so entries with equal bestDistance keep their order and the new
                    // node goes behind them.
                    if((dest.state & 2) == 0)
                    {
                        int i;
                        for(i = queueSize - 1; i >= 0; i--)
                        {
                            Cell2 other = queue[(queueHead + i) % queue.length];
                            if(dest.bestDistance >= other.bestDistance)
                                break;
                            queue[(queueHead + i + 1) % queue.length] = other;
                        }

                        queue[(i + queueHead + 1) % queue.length] = dest;
                        queueSize++;
                        dest.state |= 2;
                        actDist = newDist;
                        continue;
                    }
                    // A node already queued moves forward: i is the first slot whose bestDistance
                    // is at least its own, which cannot pass the node's own slot ri since it
                    // compares equal to itself, and entries i to ri-1 shift back one slot.
                    int i;
                    for(i = 0; i < queueSize; i++)
                    {
                        Cell2 other = queue[(queueHead + i) % queue.length];
                        if(dest.bestDistance <= other.bestDistance)
                            break;
                    }

                    int ri;
                    for(ri = i; ri < queueSize && dest != queue[(queueHead + ri) % queue.length]; ri++);
                    for(ri--; ri >= i; ri--)
                        queue[(queueHead + ri + 1) % queue.length] = queue[(queueHead + ri) % queue.length];

                    queue[(i + queueHead) % queue.length] = dest;
                    actDist = newDist;
                }
            }

        }
        // result stays -1, -1 when no target was reached.
        result[1] = -1;
        result[0] = -1;
        if(best != null)
        {
            best.state |= 8;
            result[0] = best.cellX;
            result[1] = best.cellY;
        }
        return searchNodes;
    }

    /**
     * Adds the square to every bucket in its range; bucketRange returns column start, row start,
     * column count and row count, and returns null for a null square or one without pixel bounds.
     */
    private void addToBuckets(Square square)
    {
        int bounds[] = bucketRange(square);
        if(bounds == null)
            return;
        for(int i = 0; i < bounds[2]; i++)
        {
            for(int j = 0; j < bounds[3]; j++)
                cells[bounds[1] + j][bounds[0] + i].add(square);

        }

    }

    /**
     * The range has to match the one used when the square was added, so callers remove a square
     * before changing its tile, variant or overlay and add it again afterwards, as placeTile and
     * removeTile do.
     */
    private void removeFromBuckets(Square square)
    {
        int bounds[] = bucketRange(square);
        if(bounds == null)
            return;
        for(int i = 0; i < bounds[2]; i++)
        {
            for(int j = 0; j < bounds[3]; j++)
                cells[bounds[1] + j][bounds[0] + i].remove(square);

        }

    }

    // Steps from the given cell in one direction as long as the cell stays on screen and inside the map.
    private int[] walkDirection(int col, int row, int direction)
    {
        // Reads the view rectangle and bounds from model.map, not from this grid.
        int viewLeft = model.map.left;
        int viewTop = model.map.top;
        int viewWidth = model.map.width;
        int viewHeight = model.map.height;
        cursor[0] = col;
        cursor[1] = row;
        do
        {
            // Stops at the last cell whose screen point lies inside the view and whose next step
            // is still on the map; a start already off screen is returned unchanged.
            int point[] = model.gridToScreen(cursor[0], cursor[1]);
            if(!Geometry.contains(point[0], point[1], viewLeft, viewTop, viewWidth, viewHeight))
                break;
            int newCol = cursor[0] + Game.directionOffsets[direction][0];
            int newRow = cursor[1] + Game.directionOffsets[direction][1];
            if(!model.map.inBounds(newCol, newRow))
                break;
            cursor[0] = newCol;
            cursor[1] = newRow;
        } while(true);
        return cursor;
    }

    private int[] bucketRange(Square square)
    {
        if(square == null)
            return null;
        ShopItem item = square.getTile();
        short bounds[] = null;
        // A square's pixel bounds merge its overlay's bounds, unless it is a region root, with its
        // own tile's bounds, unless it is a region follower.
        if(!square.isRegionRoot())
        {
            if(square.overlay != -1)
            {
                ShopItem ovl = model.shopItems[square.overlay];
                int variant = square.overlayParam;
                bounds = ovl.getSubStage().getBounds(variant);
            }
        }
        if(!square.isRegionFollower())
            bounds = model.mergeBounds(bounds, item.getSubStage().getBounds(square.getVariant()));
        if(bounds == null)
            return null;
        int ox = bounds[0];
        int oy = bounds[1];
        int obw = bounds[2];
        int obh = bounds[3];
        int px = ox + square.pixelX;
        int py = oy + square.pixelY;
        // Pixel bounds are made relative to the map's screen origin and divided into 60x45
        // buckets, then clamped to the bucket grid: dx 130 and width 50 give first column 130 / 60
        // = 2 and last column 179 / 60 = 2, so one column.
        int dx = px - mapBounds[0];
        int dy = py - mapBounds[1];
        int minCellX = Game.clamp(dx / 60, 0, cells[0].length - 1);
        int minCellY = Game.clamp(dy / 45, 0, cells.length - 1);
        int maxCellX = Game.clamp((dx + obw - 1) / 60, 0, cells[0].length - 1);
        int maxCellY = Game.clamp((obh + dy - 1) / 45, 0, cells.length - 1);
        cellRange[0] = minCellX;
        cellRange[1] = minCellY;
        // Counts are at least 1, so a square whose bounds fall outside the map still lands in an
        // edge bucket.
        cellRange[2] = Game.max((maxCellX - minCellX) + 1, 1);
        cellRange[3] = Game.max((maxCellY - minCellY) + 1, 1);
        return cellRange;
    }

    /**
     * For each passable type-3 square in the rectangle whose region is not embarked, every
     * BattleUnit of non-zero kind whose attacker is that region loses it and calls moveToNearest.
     */
    private void unlinkSignals(int left, int top, int w, int h)
    {
        if(!roadCheck)
            return;
        for(int y = 0; y < h; y++)
        {
            for(int x = 0; x < w; x++)
            {
                if(!isPassable(left + x, top + y))
                    continue;
                Square t = tiles[top + y][left + x];
                if(t.getTileType() != 3)
                    continue;
                Unit crossing = t.getRegion();
                if(crossing.isEmbarked())
                    continue;
                for(int i = 0; i < model.units.size; i++)
                {
                    BattleUnit u = (BattleUnit)model.units.items[i];
                    if(u.kind == 0 || u.attacker != crossing)
                        continue;
                    u.attacker = null;
                    u.moveToNearest();
                }

            }

        }

    }

    private void computeBounds()
    {
        int rows = tiles.length;
        int cols = columnCount();
// Each labelled break leaves the loop variable on the first column or row, scanning inward, that
// holds a type-2 square.
findMinCol:
        for(minCol = 0; minCol < cols; minCol++)
        {
            for(int i = 0; i < rows; i++)
                if(tiles[i][minCol].getTileType() == 2)
                    break findMinCol;

        }

findMaxCol:
        for(maxCol = cols - 1; maxCol >= 0; maxCol--)
        {
            for(int i = 0; i < rows; i++)
                if(tiles[i][maxCol].getTileType() == 2)
                    break findMaxCol;

        }

findMinRow:
        for(minRow = 0; minRow < rows; minRow++)
        {
            for(int i = 0; i < cols; i++)
                if(tiles[minRow][i].getTileType() == 2)
                    break findMinRow;

        }

findMaxRow:
        for(maxRow = rows - 1; maxRow >= 0; maxRow--)
        {
            for(int i = 0; i < cols; i++)
                if(tiles[maxRow][i].getTileType() == 2)
                    break findMaxRow;

        }

        // Stepping one cell inward makes the type-2 border a ring just outside the field
        // rectangle.
        minCol++;
        minRow++;
        maxCol--;
        maxRow--;
        if(passability == null || passability.length != tiles.length || passability[0].length != columnCount())
            passability = new int[tiles.length][columnCount()];
        // Cells outside the field and its ring stay -1, so isPassable rejects them.
        Game.fill(passability, -1);
        for(int i = minRow - 1; i <= maxRow + 1; i++)
        {
            for(int j = minCol - 1; j <= maxCol + 1; j++)
            {
                Square t = tiles[i][j];
                int impass = t.overlay;
                // Tile id 43 gives -1; otherwise type 2 or tile id 18 gives 1; otherwise type 1,
                // or an overlay item of rarity 1, gives 0; everything else gives -1.
                passability[i][j] = t.getTileId() != 43 ? t.getTileType() != 2 && t.getTileId() != 18 ? t.getTileType() != 1 && (impass == -1 || model.shopItems[impass].rarity != 1) ? -1 : 0 : 1 : -1;
            }

        }

    }

    private void computeViewport()
    {
        int leftCol = minCol - 1;
        int topRow = minRow;
        int rightCol = maxCol + 1;
        int bottomRow = maxRow;
        // In this projection the leftmost screen point is the left column at the bottom row, the
        // rightmost is the right column at the top row, the highest is the left column at the top
        // row and the lowest is the right column at the bottom row.
        int screenLeft = Game.screenX(leftCol, bottomRow);
        int screenRight = Game.screenX(rightCol, topRow) + 60;
        int screenTop = Game.screenY(leftCol, topRow);
        int screenBottom = Game.screenY(rightCol, bottomRow) + 30;
        // The corner projections are padded by 60 px on the left, top and right and by 30 px
        // below.
        viewport[0] = screenLeft - 60;
        viewport[1] = screenTop - 60;
        viewport[2] = (screenRight + 60) - viewport[0];
        viewport[3] = (screenBottom + 30) - viewport[1];
        int vp[] = viewport;
        left = vp[0];
        top = vp[1];
        width = vp[2];
        height = vp[3];
    }

    /**
     * Chooses an overlay variant from the neighbours: -1 when the overlay item's cooldown is -1,
     * and 0 when the square is null.
     */
    public final int pickExit(int col, int row, int tileId)
    {
        int exit = 0;
        if(tiles[row][col] != null)
        {
            ShopItem ovl = model.shopItems[tileId];
            if(ovl.cooldown == -1)
            {
                exit = -1;
            } else
            {
                int bits = 0;
                // A direction sets its bit when the neighbour's tile cooldown and its permitted
                // overlay's cooldown both differ from this item's; off-map neighbours count as
                // differing.
                for(int dirs = 0; dirs < Game.directionOffsets.length; dirs++)
                {
                    int ncol = Game.directionOffsets[dirs][0] + col;
                    int nrow = Game.directionOffsets[dirs][1] + row;
                    int key = ovl.cooldown;
                    int nKeyA = -1;
                    int nKeyB = -1;
                    if(inBounds(ncol, nrow))
                    {
                        Square nt = tiles[nrow][ncol];
                        nKeyA = nt != null ? nt.getTile().cooldown : -1;
                        nKeyB = nt != null && nt.hasOverlayPermission() && nt.overlay != -1 ? model.shopItems[nt.overlay].cooldown : -1;
                    }
                    if(key != nKeyA && key != nKeyB)
                        bits |= 1 << dirs;
                }

                // With no differing neighbour the result is the last stage of the group named by
                // maxLevel of the cooldown item: keyIdx / 1000 picks the group and keyIdx % 1000
                // the stage.
                if(bits == 0)
                {
                    int keyIdx = model.shopItems[ovl.cooldown].maxLevel;
                    exit = model.stageGroups[keyIdx / 1000].stages[keyIdx % 1000].size() - 1;
                } else
                {
                    // Otherwise the mask minus one: differences in directions 0 and 2 give bits 5
                    // and variant 4.
                    exit = bits - 1;
                }
            }
        }
        return exit;
    }

    /**
     * Returns the region leader, so any cell of a multi-cell piece yields the same square; null
     * when off the map or on an empty cell.
     */
    public final Square tileAt(float px, float py)
    {
        Square found = null;
        int p[] = pixelToGrid((int)px, (int)py);
        if(inBounds(p[0], p[1]))
        {
            Square t = tiles[p[1]][p[0]];
            if(t != null)
                found = t.getRegionLeader();
        }
        return found;
    }

    /**
     * The boolean is not read; this form returns the hit square itself instead of its region
     * leader.
     */
    public final Square tileAt(float px, float py, boolean base)
    {
        Square found = null;
        int p[] = pixelToGrid((int)px, (int)py);
        if(inBounds(p[0], p[1]))
        {
            Square t = tiles[p[1]][p[0]];
            if(t != null)
                found = t;
        }
        return found;
    }

    /**
     * The boolean is not read; this calls the full form with loading true and the item's
     * defaultIndex as variant, or 0 for kind -1.
     */
    public final Square placeTile(int kind, int x, int y, boolean param)
    {
        return placeTile(kind, x, y, true, kind != -1 ? model.shopItems[kind].defaultIndex : 0);
    }

    /**
     * The loading argument forces a new unit to activate at once; the loading field controls the
     * incremental upkeep.
     */
    public final Square placeTile(int kind, int x, int y, boolean loading, int variant)
    {
        if(tiles[y][x] == null)
        {
            tiles[y][x] = new Square(x, y);
            tiles[y][x].setTileAndVariant(0, 0);
        }
        ShopItem item = model.shopItems[kind];
        Square square = tiles[y][x];
        // The old piece's footprint is measured from its leader, which sits at the bottom-right,
        // so its cells are originX - dx and originY - dy.
        byte originX = square.getRegionLeader().col;
        byte originY = square.getRegionLeader().row;
        int width = square.getTile().getOffsetX(square.getVariant());
        int height = square.getTile().getOffsetY(square.getVariant());
        if(!this.loading && autoRefresh)
        {
            for(int dx = 0; dx < width; dx++)
            {
                for(int dy = 0; dy < height; dy++)
                    removeFromBuckets(tiles[originY - dy][originX - dx]);

            }

        }
        // Items with flag 4096 become a Unit spanning a footprint; other items just change this
        // square's tile.
        if(item.hasFlag(4096))
        {
            Unit unit = new Unit(square.col, square.row);
            unit.setTypeAndDirection(item.kind, variant);
            unit.delayTicks = unit.initialDelay = item.weight;
            segments.add(unit);
            updateActiveSegment(unit);
            // Index updates are skipped while loading, because rebuild rebuilds byType and byGroup
            // from segments.
            if(!this.loading)
            {
                byType[item.kind].add(unit);
                if(item.rarity != -1)
                    byGroup[item.rarity].add(unit);
                cache.clear();
            }
            // The new footprint extends left and up from (x, y): a 2-wide, 3-high item at (10, 10)
            // covers columns 9 to 10 and rows 8 to 10.
            int footWidth = item.getOffsetX(variant);
            int footHeight = item.getOffsetY(variant);
            Square tiles[][] = new Square[footHeight][footWidth];
            for(int row = 0; row < tiles.length; row++)
            {
                for(int col = 0; col < tiles[row].length; col++)
                {
                    int tileCol = x - (footWidth - 1) + col;
                    int tileRow = y - (footHeight - 1) + row;
                    if(this.tiles[tileRow][tileCol] == null)
                    {
                        this.tiles[tileRow][tileCol] = new Square(tileCol, tileRow);
                        this.tiles[tileRow][tileCol].setTileAndVariant(0, 0);
                    } else
                    if(this.tiles[tileRow][tileCol].getRegion() != null)
                        removeTile(this.tiles[tileRow][tileCol], false);
                    tiles[row][col] = this.tiles[tileRow][tileCol];
                    tiles[row][col].setRegion(unit);
                }

            }

            unit.tiles = tiles;
            // With loading set the unit skips its delay; otherwise a delayed unit only refreshes
            // move costs around its footprint for now.
            if(loading)
                unit.delayTicks = 0;
            if(unit.delayTicks == 0)
                unit.activate(loading);
            else
            if(!this.loading)
            {
                Square first = unit.tiles[0][0];
                refreshArea(first.col, first.row, footWidth, footHeight);
            }
        } else
        {
            square.setTileAndVariant(item.kind, variant);
            square.applyTileEffects();
        }
        // Squares go back into the buckets over the footprint measured before the change.
        if(!this.loading && autoRefresh)
        {
            for(int dx = 0; dx < width; dx++)
            {
                for(int dy = 0; dy < height; dy++)
                    addToBuckets(tiles[originY - dy][originX - dx]);

            }

        }
        if(!this.loading && square.isRegionRoot())
            square.refreshNeighbors();
        // The unlink check covers the old footprint plus a one-cell ring.
        if(!this.loading)
            unlinkSignals(originX - 1, originY - 1, width + 2, height + 2);
        // Returns the square now stored at (x, y) in the grid.
        return tiles[y][x];
    }

    /**
     * Recomputes every derived structure; the order matters, since later steps read what earlier
     * ones build.
     */
    public final void rebuild()
    {
        dirtySegments = new Animation();
        int width = columnCount();
        int height = tiles.length;
        mapBounds = new int[4];
        // mapBounds projects the grid's extreme corners and adds a 30 px margin left and right and
        // 15 px above and below.
        mapBounds[0] = model.gridToScreen(0, height - 1)[0] - 30;
        mapBounds[1] = model.gridToScreen(0, 0)[1] - 15;
        mapBounds[2] = model.gridToScreen(width - 1, 0)[0] + 30;
        mapBounds[3] = model.gridToScreen(width - 1, height - 1)[1] + 15;
        computeBounds();
        System.currentTimeMillis();
        // Move costs for every square come first; updateNeighbors runs in a second pass once all
        // of them are fresh.
        for(int i = 0; i < tiles.length; i++)
            for(int j = 0; j < tiles[i].length; j++)
                if(tiles[i][j] != null)
                    tiles[i][j].updateMoveCosts();

        for(int i = 0; i < tiles.length; i++)
            for(int j = 0; j < tiles[i].length; j++)
                if(tiles[i][j] != null)
                    tiles[i][j].updateNeighbors();

        // While loading, the unit indexes and the flag cache are left as they are.
        if(!loading)
        {
            if(byType == null)
                byType = new Animation[256];
            for(int i = 0; i < byType.length; i++)
                if(byType[i] != null)
                    byType[i].clear();
                else
                    byType[i] = new Animation();

            for(int i = 0; i < segments.size; i++)
            {
                Unit barrier = (Unit)segments.items[i];
                int kind = barrier.type.kind;
                if(kind != -1)
                    byType[kind].add(barrier);
            }

            if(byGroup == null)
                byGroup = new Animation[64];
            for(int i = 0; i < byGroup.length; i++)
                if(byGroup[i] != null)
                    byGroup[i].clear();
                else
                    byGroup[i] = new Animation();

            for(int i = 0; i < segments.size; i++)
            {
                Unit barrier = (Unit)segments.items[i];
                ShopItem type = barrier.type;
                if(type.rarity != -1)
                    byGroup[type.rarity].add(barrier);
            }

            cache.clear();
        }
        // The viewport needs the field rectangle from computeBounds, and buildRoutes reads
        // byType[18], so both follow the index rebuild.
        computeViewport();
        buildRoutes();
        // Reads byGroup from model.map, the map the model holds.
        for(int i = 0; i < model.map.byGroup[4].size; i++)
        {
            Unit car = (Unit)model.map.byGroup[4].items[i];
            car.supplyAmount = car.getSupplyBonus();
        }
        updateTileStatesLevels();
        // Overlays whose item has flag 64 get a variant from pickExit: -1 keeps the overlay with
        // variant 0, any other result swaps the overlay to its cooldown item with that variant.
        for(int i = 0; i < tiles.length; i++)
        {
            for(int j = 0; j < tiles[i].length; j++)
            {
                Square t = tiles[i][j];
                if(t == null || t.overlay == -1 || !model.shopItems[t.overlay].hasFlag(64))
                    continue;
                int ch = pickExit(j, i, t.overlay);
                if(ch == -1)
                {
                    t.overlayParam = 0;
                } else
                {
                    t.overlay = (short)model.shopItems[t.overlay].cooldown;
                    t.overlayParam = (short)ch;
                }
            }

        }

        for(int i = 0; i < segments.size; i++)
        {
            Unit car = (Unit)segments.items[i];
            car.clearChanged(true);
            car.actionX = -1;
            car.actionY = -1;
        }

        activeSegments = new Animation();
        for(int i = 0; i < segments.size; i++)
        {
            Unit car = (Unit)segments.items[i];
            if(!car.isBusy())
                activeSegments.add(car);
        }

        // Bucket counts round up: a span of 1000 x 500 px gives (500 + 44) / 45 = 12 rows and
        // (1000 + 59) / 60 = 17 columns.
        int spanX = mapBounds[2] - mapBounds[0];
        int spanY = mapBounds[3] - mapBounds[1];
        cells = new Animation[(spanY + 45 - 1) / 45][(spanX + 60 - 1) / 60];
        for(int i = 0; i < cells.length; i++)
        {
            for(int j = 0; j < cells[i].length; j++)
                cells[i][j] = new Animation(0);

        }

        // The buckets are created empty just above, so each square is added once.
        for(int i = 0; i < tiles.length; i++)
        {
            for(int j = 0; j < tiles[i].length; j++)
                if(tiles[i][j] != null)
                {
                    Square t = tiles[i][j];
                    if(t != null)
                        addToBuckets(t);
                }

        }

        // buildZones needs byType; updateTileStates then needs sections and byGroup.
        buildZones();
        updateTileStates();
        model.view.requestRedraw();
    }

    /**
     * Recomputes move costs in the rectangle grown by one cell on each side, skipping the four
     * corners of that ring and anything off the grid: (5, 5, 1, 1) touches the 3x3 block around
     * (5, 5) minus its corners, five squares.
     */
    public final void refreshArea(int x, int y, int w, int h)
    {
        int left = x - 1;
        int top = y - 1;
        int width = w + 2;
        int height = h + 2;
        Square[][] tiles = this.tiles;
        for(int row = top; row < top + height; row++)
        {
            for(int col = left; col < left + width; col++)
            {
                if(row >= 0 && tiles.length > row && col >= 0 && tiles[row].length > col
                        && (row != top && row != top + height - 1 || col != left && col != left + width - 1) && tiles[row][col] != null)
                    tiles[row][col].updateMoveCosts();
            }

        }

    }

    /** Move costs of every square again, after squares were changed with autoRefresh off. */
    public final void rebuildLinks()
    {
        // refreshArea grows the rectangle past the grid and then skips the off-grid cells.
        refreshArea(0, 0, columnCount(), rowCount());
    }

    /** The draw buckets again from every square, after squares were changed with autoRefresh off. */
    public final void rebuildIndex()
    {
        // Buckets are cleared first so that no square is added twice.
        for(int i = 0; i < cells.length; i++)
            for(int j = 0; j < cells[i].length; j++)
                cells[i][j].clear();

        addRectToBuckets(0, 0, columnCount(), rowCount());
    }

    /**
     * Adds the unit when idle and absent, removes it when busy and present, and otherwise leaves
     * the list alone.
     */
    public final void updateActiveSegment(Unit unit)
    {
        int idx = activeSegments.indexOf(unit);
        if(idx == -1)
        {
            if(!unit.isBusy())
                activeSegments.add(unit);
        } else
        if(unit.isBusy())
            activeSegments.removeAt(idx);
    }

    public final void removeTile(Square tile)
    {
        removeTile(tile, false);
    }

    /**
     * The loading argument here refills emptied ground cells with kind 2; the loading field
     * controls the incremental upkeep.
     */
    public final void removeTile(Square tile, boolean loading)
    {
        if(tile == null)
            return;

        Unit        region = tile.getRegion();
        ShopItem    item = tile.getTile();

        Square[][] tiles = this.tiles;

        int variant = tile.getVariant();
        // The footprint is read from the removed square's item before its region is destroyed.
        int x = item.getOffsetX(variant);
        int y = item.getOffsetY(variant);

        byte originX = tile.getRegionLeader().col;
        byte originY = tile.getRegionLeader().row;

        if(!this.loading && autoRefresh)
        {
            for(int i = 0; i < x; i++)
                for(int j = 0; j < y; j++)
                    removeFromBuckets(tiles[originY - j][originX - i]);
        }

        // A multi-cell piece is destroyed through its region; a plain square advances its path
        // instead.
        if(region != null)
            region.destroy();
        else
            tile.advancePath();
        // A kind-18 piece leaves kind-6 squares behind, with variant 0 and 1 swapped and any other
        // variant mapped to 0.
        if(item.kind == 18)
        {
            int d = 0;
            if(variant == 0)
                d = 1;
            else
            if(variant == 1)
                d = 0;
            for(int dx = 0; dx < x; dx++)
            {
                for(int dy = 0; dy < y; dy++)
                    placeTile(6, originX - dx, originY - dy, true, d);

            }

        }
        if(loading)
        {
            for(int dx = 0; dx < x; dx++)
            {
                for(int dy = 0; dy < y; dy++)
                {
                    int col = originX - dx;
                    int row = originY - dy;
                    if(tiles[row][col].isEmptyGround())
                        placeTile(2, col, row, true);
                }

            }

        }
        if(!this.loading && autoRefresh)
        {
            for(int dx = 0; dx < x; dx++)
                for(int dy = 0; dy < y; dy++)
                    addToBuckets(tiles[originY - dy][originX - dx]);

        }
        // Outside loading, removal requests a redraw and clears unit targets on crossings in the
        // ring around the footprint.
        if(!this.loading)
        {
            notifyChanged();
            unlinkSignals(originX - 1, originY - 1, x + 2, y + 2);
        }
    }

    /**
     * Reads squares and units into the existing tiles array, which must already cover the bounds
     * rectangle; cells whose presence bit is clear keep their current content.
     */
    public final void load(InputStream is)
        throws IOException
    {
        try
        {
            loading = true;
            Game.resetCache();
            segments = new Animation();
            activeSegments = new Animation();
            dirtySegments = new Animation();
            labelList = new Animation();
            // The width and height bytes that save writes are read and ignored.
            StreamUtil.readByte(is);
            StreamUtil.readByte(is);
            byte bytes[] = StreamUtil.readBytes(is, true);
            int nbyte = 0;
            for(int i = bounds[1]; i <= bounds[3]; i++)
            {
                for(int j = bounds[0]; j <= bounds[2]; j++)
                {
                    // Bit n sits in byte n / 8 at position n % 8, row-major over the bounds
                    // rectangle: cell 10 is bit 2 of byte 1.
                    if((bytes[nbyte / 8] & 1 << nbyte % 8) != 0)
                    {
                        tiles[i][j] = new Square(j, i);
                        tiles[i][j].readFrom(is);
                    }
                    nbyte++;
                }

            }

            // A short count of units follows the squares; each unit resolves its labels into
            // labelList.
            short unitCount = StreamUtil.readShort(is);
            for(int i = 0; i < unitCount; i++)
            {
                Unit unit = new Unit();
                unit.load(is, labelList);
                segments.add(unit);
            }

        } finally
        {
            // loading is cleared even if reading throws.
            loading = false;
        }
    }

    public final void save(OutputStream os)
        throws IOException
    {
        // The flag array is sized for the whole grid; only the first bits, one per cell of the
        // bounds rectangle, are used.
        byte flags[] = new byte[(tiles.length * tiles[0].length + 7) / 8];
        int bit = 0;
        for(int i = bounds[1]; i <= bounds[3]; i++)
        {
            for(int j = bounds[0]; j <= bounds[2]; j++)
            {
                if(tiles[i][j] != null)
                    flags[bit / 8] |= 1 << bit % 8;
                bit++;
            }

        }

        // Width and height are written as single bytes ahead of the presence bits, in the same
        // order load reads them.
        StreamUtil.writeByte(os, (byte)tiles[0].length);
        StreamUtil.writeByte(os, (byte)tiles.length);
        StreamUtil.writeBytes(os, flags, true);
        for(int i = bounds[1]; i <= bounds[3]; i++)
        {
            for(int j = bounds[0]; j <= bounds[2]; j++)
            {
                if(tiles[i][j] == null)
                    continue;
                tiles[i][j].writeTo(os);
            }

        }

        // The unit count is written as a short, then each unit in segments order.
        StreamUtil.writeShort(os, (short)segments.size);
        for(int i = 0; i < segments.size; i++)
            ((Unit)segments.items[i]).save(os);

    }

    /**
     * Builds a fresh grid from bytes, places every square's item, then runs rebuild.
     */
    public final void read(byte data[])
        throws IOException
    {
        readFromBytes(data);
        loading = true;
        try
        {
            segments = new Animation();
            activeSegments = new Animation();
            dirtySegments = new Animation();
            // Single-cell items are placed first and multi-cell items second, so larger pieces
            // take over squares already holding smaller ones.
            for(int i = 0; i < tiles.length; i++)
            {
                for(int j = 0; j < tiles[i].length; j++)
                {
                    Square t = tiles[i][j];
                    if(t == null)
                        continue;
                    ShopItem item = t.resolveTile(false);
                    if(item.width != 1 || item.height != 1)
                        continue;
                    placeTile(item.kind, j, i, true, t.getVariant());
                    // Each placement of a flag-32 item lowers that item's bonus by one, never
                    // below 0.
                    if(item.hasFlag(32))
                        item.bonus = Game.max(item.bonus - 1, 0);
                }

            }

            for(int i = 0; i < tiles.length; i++)
            {
                for(int j = 0; j < tiles[i].length; j++)
                {
                    Square t = tiles[i][j];
                    if(t == null)
                        continue;
                    ShopItem item = t.resolveTile(false);
                    if(item == null || item.width <= 1 && item.height <= 1)
                        continue;
                    placeTile(item.kind, j, i, true, t.getVariant());
                    if(item.hasFlag(32))
                        item.bonus = Game.max(item.bonus - 1, 0);
                }

            }

        } finally
        {
            loading = false;
        }
        // rebuild runs after loading is cleared, so the unit indexes, flag cache and zones are
        // built.
        rebuild();
    }

    /**
     * Returns every unit whose item has the flag, memoised per flag; callers share the returned
     * array.
     */
    public final Unit[] unitsWithFlag(int flag)
    {
        for(int i = 0; i < cache.size; i++)
        {
            Object entry[] = (Object[])cache.items[i];
            if(((Integer)entry[0]).intValue() == flag)
                return (Unit[])entry[1];
        }

        Animation found = new Animation();
        // Built from the byType list of each item kind with the flag, in kind order.
        for(int i = 0; i < model.shopItems.length; i++)
        {
            if(model.shopItems[i] == null || !model.shopItems[i].hasFlag(flag))
                continue;
            for(int j = 0; j < byType[i].size; j++)
                found.add(byType[i].items[j]);

        }

        Unit result[] = Game.toArray(found);
        cache.add(new Object[] {
            Integer.valueOf(flag), result
        });
        return result;
    }

    /**
     * A breadth-first flood from the cell without a ring limit.
     */
    public final Cell2[][] search(int col, int row)
    {
        return expandSearch(col, row, Integer.MAX_VALUE, null);
    }

    public final Cell2[][] searchRoute(int srcCol, int srcRow, int destCol, int destRow, int forbiddenDir, boolean exceedNormalDistance)
    {
        return searchRouteRetry(srcCol, srcRow, destCol, destRow, forbiddenDir, exceedNormalDistance, null);
    }

    // Breadth-first flood from the start cell, limited to maxDist rings.
    public final Cell2[][] expandSearch(int col, int row, int maxDist, Cell2 store[][])
    {
        // The reset below leaves bestDistance untouched; only parent, distance and state are
        // cleared.
        Square tiles[][] = this.tiles;
        int w = columnCount();
        int h = this.tiles.length;
        if(searchNodes == null || searchNodes.length != h || searchNodes[0].length != w)
            searchNodes = new Cell2[h][w];
        Cell2 nodes[][] = searchNodes;
        if(nodes[0][0] == null)
        {
            for(int i = 0; i < h; i++)
            {
                for(int j = 0; j < w; j++)
                    nodes[i][j] = new Cell2(j, i);

            }

        }
        for(int i = 0; i < h; i++)
        {
            for(int j = 0; j < w; j++)
            {
                nodes[i][j].parentX = -1;
                nodes[i][j].distance = Integer.MAX_VALUE;
                nodes[i][j].state = 0;
            }

        }

        nodes[row][col].distance = 0;
        nodes[row][col].state |= 1;
        queueHead = 0;
        queue[queueHead] = nodes[row][col];
        queueSize = 1;
        // Distances are ring number times 10: the start's neighbours get 10, the next ring 20.
        int dist = 1;
        do
        {
            if(queueSize <= 0)
                break;
            int queueCount = queueSize;
            // Each pass drains exactly the nodes queued by the previous ring.
            for(int i = 0; i < queueCount; i++)
            {
                Cell2 node = queue[queueHead];
                queueHead = (queueHead + 1) % queue.length;
                queueSize--;
                for(int dir = 0; dir < Game.directionOffsets.length; dir++)
                {
                    if(tiles[node.cellY][node.cellX] == null)
                        continue;
                    int cost = tiles[node.cellY][node.cellX].moveCosts[0][dir];
                    if(cost < 0)
                        continue;
                    Cell2 dest = nodes[node.cellY + Game.directionOffsets[dir][1]][node.cellX + Game.directionOffsets[dir][0]];
                    // Cells are closed as soon as they are queued, so each cell keeps the first
                    // ring that reaches it.
                    if((dest.state & 1) != 0)
                        continue;
                    if(cost != -1)
                    {
                        dest.parentX = node.cellX;
                        dest.parentY = node.cellY;
                        dest.distance = dist * 10;
                        dest.state |= 1;
                        queue[(queueHead + queueSize) % queue.length] = dest;
                        queueSize++;
                    } else
                    {
                        dest.state |= 1;
                    }
                }

            }

        } while(++dist < maxDist);
        return nodes;
    }

    /**
     * In phase 1 the blend level rises from 0 at 61200 in steps of 10800 for times at or above
     * 43200, and falls from 100 at 18000 over 14400 below that: 64800 gives 33 and 25200 gives 50.
     * Other phases give 128. updateTileTints uses the same formula.
     */
    public final int timeColor(int time)
    {
        return Game.phaseOf(time) == 1
                ? ColorUtil.blend(255, 128, 100,
                43200 <= time ? (time - 61200) * 100 / 10800 : 100 - (time - 18000) * 100 / 14400, 0) : 128;
    }

    public final void buildRoutes()
    {
        // Routes are created once; the start and end walking and the weights below run on every
        // call.
        if(routes == null)
        {
            routes = new Tileset[startPoints.length];
            for(int i = 0; i < routes.length; i++)
            {
                Tileset route = new Tileset(this);
                routes[i] = route;
                // offsets is the same array as the startPoints entry, so the walk below moves the
                // route's start too.
                route.offsets = startPoints[i];
                Animation list = new Animation();
                // A start skips end points whose direction is its own reversed, plus the pairs
                // start 0 with end 1 and start 3 with end 2: a start with direction 2 skips ends
                // with direction 0.
                for(int j = 0; j < endPoints.length; j++)
                    if((startPoints[i][2] != 0 || endPoints[j][2] != 1) && (startPoints[i][2] != 3 || endPoints[j][2] != 2) && (startPoints[i][2] + 2) % 4 != endPoints[j][2])
                        list.add(endPoints[j]);

                route.frames = new int[list.size][];
                for(int j = 0; j < route.frames.length; j++)
                    route.frames[j] = (int[])list.items[j];

                route.sizes = new int[route.frames.length];
            }

        }
        for(int i = 0; i < startPoints.length; i++)
        {
            // Start points walk against their direction, end points along theirs, each to the last
            // on-screen cell on the map.
            int p[] = walkDirection(startPoints[i][0], startPoints[i][1], (startPoints[i][2] + 2) % 4);
            startPoints[i][0] = p[0];
            startPoints[i][1] = p[1];
        }

        for(int i = 0; i < endPoints.length; i++)
        {
            int p[] = walkDirection(endPoints[i][0], endPoints[i][1], endPoints[i][2]);
            endPoints[i][0] = p[0];
            endPoints[i][1] = p[1];
        }

        for(int i = 0; i < routes.length; i++)
        {
            Tileset t = routes[i];
            for(int j = 0; j < t.frames.length; j++)
            {
                // Manhattan distance to each end, halved when start and end share a row or column,
                // at least 1.
                int s = Math.abs(t.offsets[0] - t.frames[j][0]) + Math.abs(t.offsets[1] - t.frames[j][1]);
                if(t.offsets[0] == t.frames[j][0] || t.offsets[1] == t.frames[j][1])
                    s /= 2;
                t.sizes[j] = Game.max(s, 1);
            }

            // Weights favour nearer ends: distances 4, 6 and 10 give half the total 10 and weights
            // 60, 40 and 1, since 0 is raised to 1.
            int avg = Game.sum(t.sizes) / 2;
            for(int j = 0; j < t.sizes.length; j++)
                t.sizes[j] = Game.max((avg - t.sizes[j]) * 10, 1);

        }

        // height becomes the Manhattan distance from the start to the nearest active kind-18 unit,
        // or Integer.MAX_VALUE when none has delayTicks at or below 0.
        Animation units = byType[18];
        for(int i = 0; i < routes.length; i++)
        {
            Tileset t = routes[i];
            t.height = Integer.MAX_VALUE;
            for(int u = 0; u < units.size; u++)
            {
                Unit unit = (Unit)units.items[u];
                if(unit.delayTicks > 0)
                    continue;
                int h = Math.abs(unit.tile.col - t.offsets[0]) + Math.abs(unit.tile.row - t.offsets[1]);
                if(h < t.height)
                    t.height = h;
            }

        }

    }

    /**
     * The rectangle is in grid cells and is not clipped to the grid.
     */
    public final void addRectToBuckets(int left, int top, int w, int h)
    {
        for(int i = 0; i < h; i++)
        {
            for(int j = 0; j < w; j++)
            {
                Square t = tiles[top + i][left + j];
                if(t == null)
                    continue;
                addToBuckets(t);
            }

        }

    }

    /**
     * Format: width byte, height byte, then per cell a step count n and n steps; each step is a
     * short id, where -1 stands for id 0 with no parameter byte, otherwise followed by a parameter
     * byte.
     */
    public final void readFromBytes(byte data[])
        throws IOException
    {
        loading = true;
        ByteArrayInputStream is = null;
        try
        {
            is = new ByteArrayInputStream(data);
            byte w = StreamUtil.readByte(is);
            byte h = StreamUtil.readByte(is);
            tiles = new Square[h][w];
            for(int i = 0; i < tiles.length; i++)
            {
                for(int j = 0; j < tiles[i].length; j++)
                {
                    byte n = StreamUtil.readByte(is);
                    if(n == 0)
                    {
                        tiles[i][j] = new Square(j, i);
                        tiles[i][j].setTileAndVariant(0, 0);
                    } else
                    {
                        tiles[i][j] = new Square(j, i);
                        tiles[i][j].setTileAndVariant(0, 0);
                        // The first step sets the tile and later steps append path steps: n 2 with
                        // steps (5, 3) and (-1) gives tile 5, variant 3, then a step with id 0 and
                        // parameter 0.
                        for(int step = 0; step < n; step++)
                        {
                            short a = StreamUtil.readShort(is);
                            byte p = 0;
                            if(a == -1)
                                a = 0;
                            else
                                p = StreamUtil.readByte(is);
                            if(step == 0)
                                tiles[i][j].setTileAndVariant(a, p);
                            else
                                tiles[i][j].appendPathStep(a, p);
                        }

                    }
                }

            }

        } finally
        {
            // The stream is closed and loading cleared even if reading throws.
            if(is != null)
                is.close();
            loading = false;
        }
    }

    /**
     * sections is indexed by zone and then position, so col picks the zone and row the placement;
     * amount is a frame position within that placement.
     */
    public final boolean isSpaceFree(int col, int row, int amount)
    {
        Placement section = sections[col][row];
        // Any order within fewer than 5 frames of amount rejects the spot.
        for(int i = 0; i < section.cursor.size; i++)
            if(Math.abs(((Order)section.cursor.items[i]).count - amount) < 5)
                return false;

        // Near the start, the gap across the boundary is the previous placement's frames after its
        // last order plus amount: 20 frames with the last order at 18 and amount 2 give 4, which
        // rejects.
        if(amount < 4)
        {
            Placement nSec = section.findNeighbor(false);
            if(nSec != null && nSec.cursor.size > 0)
            {
                Order lastCmd = (Order)nSec.cursor.items[nSec.cursor.size - 1];
                if((nSec.frameCount() - lastCmd.count) + amount < 5)
                    return false;
            }
        }
        // Near the end, the gap is the frames left in this placement plus the next placement's
        // first order position.
        if(section.frameCount() - amount < 5)
        {
            Placement nSec = section.findNeighbor(true);
            if(nSec != null && nSec.cursor.size > 0)
            {
                Order firstCmd = (Order)nSec.cursor.items[0];
                if((section.frameCount() - amount) + firstCmd.count < 5)
                    return false;
            }
        }
        return true;
    }

    public final int[] toGridPoint(float px, float py)
    {
        return pixelToGrid((int)px, (int)py);
    }

    /**
     * No destination, so the search floods the reachable cells and searchResult stays -1, -1.
     */
    public final Cell2[][] searchFrom(int col, int row)
    {
        return searchRoute(col, row, -1, -1, -1, false);
    }

    public final int columnCount()
    {
        if(tiles.length > 0)
            return tiles[0].length;
        else
            return 0;
    }

    /**
     * Percentage of 5-frame slots in the zone that hold an order: 35 frames give 7 slots, and 3
     * orders give 42; a zone with no whole slot reports 100.
     */
    public final int congestion(int section)
    {
        Placement places[] = sections[section];
        int sum = 0;
        int orderCount = 0;
        for(int j = 0; j < places.length; j++)
        {
            sum += places[j].frameCount();
            orderCount += places[j].cursor.size;
        }

        int slots = sum / 5;
        if(slots == 0)
            return 100;
        return (orderCount * 100) / slots;
    }

    public final void removeRectFromBuckets(int left, int top, int w, int h)
    {
        for(int i = 0; i < h; i++)
        {
            for(int j = 0; j < w; j++)
            {
                Square t = tiles[top + i][left + j];
                if(t == null)
                    continue;
                removeFromBuckets(t);
            }

        }

    }

    /**
     * Off-map cells are impassable without touching the passability table.
     */
    public final boolean isPassable(int col, int row)
    {
        if(!inBounds(col, row))
            return false;
        return passability[row][col] != -1;
    }

    /**
     * Only the next order, or for the last order the next placement's first one, is checked, and a
     * gap of exactly 5 also fails, where isSpaceFree allows 5.
     */
    public final boolean isSpacingOk(int col, int row, int index)
    {
        Placement section = sections[col][row];
        int start = ((Order)section.cursor.items[index]).count;
        if(index + 1 < section.cursor.size)
        {
            if(Math.abs(((Order)section.cursor.items[index + 1]).count - start) <= 5)
                return false;
        } else
        {
            Placement nSec = section.findNeighbor(true);
            if(nSec != null && nSec.cursor.size > 0)
            {
                Order firstCmd = (Order)nSec.cursor.items[0];
                if((section.frameCount() - start) + firstCmd.count <= 5)
                    return false;
            }
        }
        return true;
    }

    public final int rowCount()
    {
        return tiles.length;
    }

    // Marks the given area as part of the field, traces the outline of the field and places border tiles along it.
    public final void extendArea(int col, int row, int w, int h)
    {
        // Works on model.map.tiles, the model's map grid.
        Square mapTiles[][] = model.map.tiles;
        int areaLeft = minCol - 1;
        int right = maxCol + 1;
        int areaTop = minRow - 1;
        int bottom = maxRow + 1;
        if(col < areaLeft)
            areaLeft = col;
        if(row < areaTop)
            areaTop = row;
        // The outline covers the current field with its ring, stretched to include the new
        // rectangle; -99 marks outside.
        int outline[][] = new int[(row + h - 1 > bottom ? row + h - 1 : bottom) - areaTop + 1][(col + w - 1 > right ? col + w - 1 : right) - areaLeft + 1];
        Game.fill(outline, -99);
        for(int i = 0; i < outline.length; i++)
        {
            for(int j = 0; j < outline[i].length; j++)
            {
                Square t = mapTiles[areaTop + i][areaLeft + j];
                short overlay = t.overlay;
                // Field cells get -1 by the same test computeBounds uses for non-blocked
                // passability.
                if(t.getTileId() != 43 && (t.getTileType() == 2 || t.getTileId() == 18 || t.getTileType() == 1 || overlay != -1 && model.shopItems[overlay].rarity == 1))
                    outline[i][j] = -1;
            }

        }

        for(int i = 0; i < h; i++)
        {
            for(int j = 0; j < w; j++)
                outline[row - areaTop + i][col - areaLeft + j] = -1;

        }

        while(true)
        {
            // Scans row-major for a field cell whose left neighbour is outside, or that sits in
            // column 0, which is a left edge not yet traced.
            int startRow = -1;
            int startCol = -1;
find:
            for(int i = 0; i < outline.length; i++)
            {
                for(int j = 0; j < outline[i].length; j++)
                {
                    if(outline[i][j] == -1 && (j == 0 || outline[i][j - 1] == -99))
                    {
                        startRow = i;
                        startCol = j;
                        break find;
                    }
                }

            }

            if(startCol == -1)
                break;
            // Traces a closed walk from that cell back to itself, leaving a direction in each cell
            // on the walk.
            tracePath(outline, startCol, startRow, 0, startCol, startRow);
            int prevDir = outline[startRow][startCol];
            // The walk then follows the stored directions once around, replacing each with a piece
            // number from its incoming and outgoing direction; traced cells stop being -1, so the
            // next scan finds another edge or ends.
            int x = startCol + Game.directionOffsets[prevDir][0];
            int y = Game.directionOffsets[prevDir][1] + startRow;
            while(true)
            {
                int dir = outline[y][x];
                int piece;
                // Straight runs and each turn map to their own piece number; combinations not
                // listed, such as a reversal, give 0.
                if(dir == 0)
                {
                    if(prevDir == 0)
                        piece = 3;
                    else
                    if(prevDir == 3)
                        piece = 4;
                    else
                    if(prevDir == 1)
                        piece = 10;
                    else
                        piece = 0;
                } else
                if(dir == 2)
                {
                    if(prevDir == 2)
                        piece = 1;
                    else
                    if(prevDir == 3)
                        piece = 11;
                    else
                    if(prevDir == 1)
                        piece = 5;
                    else
                        piece = 0;
                } else
                if(dir == 3)
                {
                    if(prevDir == 3)
                        piece = 0;
                    else
                    if(prevDir == 0)
                        piece = 7;
                    else
                    if(prevDir == 2)
                        piece = 8;
                    else
                        piece = 0;
                } else
                if(dir == 1)
                {
                    if(prevDir == 1)
                        piece = 2;
                    else
                    if(prevDir == 0)
                        piece = 9;
                    else
                    if(prevDir == 2)
                        piece = 6;
                    else
                        piece = 0;
                } else
                {
                    piece = 0;
                }
                outline[y][x] = piece;
                if(x == startCol && y == startRow)
                    break;
                x += Game.directionOffsets[dir][0];
                y += Game.directionOffsets[dir][1];
                prevDir = dir;
            }
        }
        // Only the new rectangle plus a one-cell frame is rewritten on the map.
        int frameLeft = col - 1;
        int frameTop = row - 1;
        int frameW = w + 2;
        int frameH = h + 2;
        for(int i = 0; i < frameH; i++)
        {
            for(int j = 0; j < frameW; j++)
            {
                int x = frameLeft + j;
                int y = frameTop + i;
                Square t = mapTiles[y][x];
                int ox = x - areaLeft;
                int oy = y - areaTop;
                if(oy < 0 || outline.length <= oy || ox < 0 || outline[oy].length <= ox)
                    continue;
                int piece = outline[oy][ox];
                // Outline cells become kind-6 pieces; a type-2 square is removed first, and a
                // type-10 step is inserted beneath when the square has tile flag 4 or is type 1.
                if(piece != -1 && piece != -99)
                {
                    if(t.getTileType() == 2)
                    {
                        removeTile(t, false);
                        if(t.hasTileFlag(4) || t.getTileType() == 1)
                            t.insertPathStep(10, 0, 0);
                        placeTile(6, t.col, t.row, true, piece);
                    } else
                    if(t.hasTileFlag(4))
                    {
                        t.insertPathStep(10, 0, 0);
                        placeTile(6, t.col, t.row, true, piece);
                    }
                } else
                {
                    // Non-outline cells lose type-2 squares, and interior cells with tile flag 4
                    // become tile 10.
                    if(t.getTileType() == 2)
                        model.map.removeTile(t, false);
                    if(j > 0 && j < frameW - 1 && i > 0 && i < frameH - 1 && t.hasTileFlag(4))
                        t.setTileAndVariant(10, 0);
                }
            }

        }

        // The field rectangle changed, so bounds, viewport, routes, tints and levels are
        // recomputed before the redraw.
        computeBounds();
        computeViewport();
        buildRoutes();
        updateTileTints();
        updateTileStatesLevels();
        model.view.requestRedraw();
    }

    /**
     * Checks the column against the length of that row, so rows of differing length are handled.
     */
    public final boolean inBounds(int col, int row)
    {
        if(row < 0 || row >= tiles.length)
            return false;
        if(col < 0 || col >= tiles[row].length)
            return false;
        else
            return true;
    }

    public final void reset()
    {
        // Runs the static Square.init() once for each non-null square.
        for(int i = 0; i < tiles.length; i++)
            for(int j = 0; j < tiles[i].length; j++)
                if(tiles[i][j] != null)
                    Square.init();

        // Units resolve their targets from the ids in labelList before rebuild.
        for(int i = 0; i < segments.size; i++)
            ((Unit)segments.items[i]).setTargetFromIds(labelList);

        rebuild();
    }

    /**
     * Inverts the screen projection; the +3000 and +1500 offsets keep values positive so integer
     * division floors, and dividing by 30 and 15 then subtracting 100 cancels them: (30, 15) gives
     * 30 and 15, then 3030 and 1515, then 101 and 101, then 1 and 1, and after halving cell (0,
     * 0).
     */
    public final int[] pixelToGrid(int px, int py)
    {
        gridPoint[0] = py * 30 / 15 + px - 30;
        gridPoint[1] = py - px * 15 / 30 + 15;
        gridPoint[0] += 3000;
        gridPoint[1] += 1500;
        gridPoint[0] = (gridPoint[0] / 30 - 100) / 2;
        gridPoint[1] = (gridPoint[1] / 15 - 100) / 2;
        return gridPoint;
    }

    public final void clearCache()
    {
        cache.clear();
    }

    public final void notifyChanged()
    {
        model.view.requestRedraw();
    }

    /**
     * After release the grid is null, so most methods fail until readFromBytes allocates a new
     * one.
     */
    public final void release()
    {
        if(tiles != null)
        {
            for(int i = 0; i < tiles.length; i++)
            {
                for(int j = 0; j < tiles[i].length; j++)
                    if(tiles[i][j] != null)
                        tiles[i][j].release();

                tiles[i] = null;
            }

        }
        tiles = null;
        for(int i = 0; i < segments.size; i++)
            ((Unit)segments.items[i]).clear();

        segments.clear();
        activeSegments.clear();
        Game.resetCache();
    }

    // Groups connected track segments into zones and records whether each zone forms a closed loop.
    public final void buildZones()
    {
        // Skipped while loading; read and reset reach it through rebuild once loading is cleared.
        if(loading)
            return;
        Animation allSections = new Animation();
        Animation allClosed = new Animation();
        for(int i = 0; i < model.shopItems.length; i++)
        {
            // Only units of items with rarity 3 form zones, one item kind at a time.
            if(model.shopItems[i] == null || model.shopItems[i].rarity != 3)
                continue;
            Animation segLeft = new Animation();
            for(int u = 0; u < byType[i].size; u++)
                segLeft.add(byType[i].items[u]);

            while(segLeft.size > 0) 
            {
                Animation zone = new Animation();
                Unit first = (Unit)segLeft.items[0];
                zone.add(first.cargo);
                segLeft.removeAt(0);
                boolean forward = true;
                Unit seg = first;
                boolean closed;
                do
                {
                    // The chain grows forward from the first unit; when it runs out, it restarts
                    // from the first unit walking backward and prepends.
                    Placement np = seg.cargo.findNeighbor(forward);
                    if(np == null)
                    {
                        if(forward)
                        {
                            forward = false;
                            seg = first;
                            continue;
                        }
                        closed = false;
                        break;
                    }
                    // A neighbour no longer in segLeft, such as the first unit or one taken
                    // earlier, ends the zone as closed; a missing neighbour when walking backward
                    // ends it as open.
                    int pos = segLeft.indexOf(np.tile);
                    if(pos == -1)
                    {
                        closed = true;
                        break;
                    }
                    if(forward)
                        zone.add(np);
                    else
                        zone.insert(np, 0);
                    segLeft.removeAt(pos);
                    seg = np.tile;
                } while(true);
                allSections.add(zone);
                allClosed.add(Boolean.valueOf(closed));
            }
        }

        // Each Placement records its zone and position, which isSpaceFree, isSpacingOk and
        // congestion use through sections.
        sections = new Placement[allSections.size][];
        for(int i = 0; i < sections.length; i++)
        {
            Animation list = (Animation)allSections.items[i];
            sections[i] = new Placement[list.size];
            for(int j = 0; j < sections[i].length; j++)
            {
                sections[i][j] = (Placement)list.items[j];
                sections[i][j].cellX = i;
                sections[i][j].cellY = j;
            }

        }

        routeFlags = new boolean[allClosed.size];
        for(int i = 0; i < routeFlags.length; i++)
            routeFlags[i] = ((Boolean)allClosed.items[i]).booleanValue();

        for(int i = 0; i < sections.length; i++)
        {
            Placement places[] = sections[i];
            for(int j = 0; j < places.length; j++)
                places[j].locked = routeFlags[i];

        }
    }

    public final void updateTileTints()
    {
        // The tint is computed as in timeColor; every square resets to 255 first.
        int setting = model.status.values[26];
        int phase = model.getDayPhase();
        int tint;
        if(phase == 1)
        {
            int t = model.getClockTime();
            int level;
            if(43200 <= t)
            {
                level = (t - 61200) * 100 / 10800;
            } else
            {
                t -= 18000;
                level = 100 - (t * 100) / 14400;
            }
            tint = ColorUtil.blend(255, 128, 100, level, 0);
        } else
        {
            tint = 128;
        }
        for(int row = 0; row < tiles.length; row++)
        {
            for(int col = 0; col < tiles[row].length; col++)
            {
                Square s = tiles[row][col];
                s.brightness = 255;
                // Squares whose overlay is blocked take the tint except in phase 0; other squares
                // are darkened only when setting 26 equals 3, and never below 196.
                if(s.isOverlayBlocked())
                {
                    if(phase != 0)
                        s.brightness = tint;
                    continue;
                }
                if(setting == 3)
                    s.brightness = Game.max(tint, 196);
            }

        }

    }

    /**
     * Numbers zone units by distance behind a marked unit; byGroup[3] lists the rarity-3 units
     * that buildZones chains, and all of them start at -1.
     */
    public final void updateTileStates()
    {
        for(int i = 0; i < byGroup[3].size; i++)
            ((Unit)byGroup[3].items[i]).cooldown = -1;

        for(int i = 0; i < byGroup[4].size; i++)
        {
            Unit c = (Unit)byGroup[4].items[i];
            // For each group-4 unit, the square in front in its direction is checked; if it is
            // type 3, the next placement after that region's cargo is marked 0.
            int dir = ShopItem.toSlotType(c.direction);
            Square t = model.map.tiles[c.tile.row + Game.directionOffsets[dir][1]][c.tile.col + Game.directionOffsets[dir][0]];
            if(t.getTileType() != 3)
                continue;
            Placement front = t.getRegion().cargo;
            if(front != null)
                front = front.findNeighbor(true);
            if(front != null)
                front.tile.cooldown = 0;
        }

        for(int i = 0; i < sections.length; i++)
        {
            Placement z[] = sections[i];
            int firstEl = -1;
            for(int j = 0; j < z.length; j++)
            {
                if(z[j].tile.cooldown == -1)
                    continue;
                firstEl = j;
                break;
            }

            if(firstEl == -1)
                continue;
            // Each zone is walked once, wrapping from its first marked unit: a 0 restarts the
            // count and the others take the running index. Cooldowns -1, 0, -1, -1 give 3, 0, 1,
            // 2.
            int idx = 0;
            for(int j = 0; j < z.length; j++)
            {
                Placement p = z[(firstEl + j) % z.length];
                if(p.tile.cooldown == 0)
                    idx = 0;
                else
                    p.tile.cooldown = idx;
                idx++;
            }

        }

    }

    public final void updateTileStatesLevels()
    {
        // Every field square gets a type-10 step with parameter 0: an existing one is reset,
        // otherwise one is inserted where overlays are permitted, or the tile is set to 10.
        for(int y = minRow; y <= maxRow; y++)
        {
            for(int x = minCol; x <= maxCol; x++)
            {
                Square t = tiles[y][x];
                if(t.replaceFirstStepOfType(10, 0))
                    continue;
                if(t.hasOverlayPermission())
                    t.insertPathStep(10, 0, 0);
                else
                    t.setTileAndVariant(10, 0);
            }

        }

        for(int y = minRow; y <= maxRow; y++)
        {
            for(int x = minCol; x <= maxCol; x++)
            {
                Square t = tiles[y][x];
                // Squares with tile flag 0x10000 store their width as the type-10 step's
                // parameter.
                if(t.hasTileFlag(0x10000))
                    t.replaceFirstStepOfType(10, t.getWidth());
                if(t.getTileType() == 3)
                {
                    // From each type-3 square, every offset pair for its variant is followed
                    // square by square, each given a type-11 step, until the next type-3 square.
                    int dirs[] = Game.neighborOffsets[t.getVariant()];
                    for(int i = 0; i < dirs.length; i += 2)
                    {
                        int segX = x;
                        int segY = y;
                        while(true)
                        {
                            segX += dirs[i + 0];
                            segY += dirs[i + 1];
                            Square next = tiles[segY][segX];
                            if(next.getTileType() == 3)
                                break;
                            next.replaceFirstStepOfType(11, 0);
                        }
                    }

                }
            }

        }

        // Every square covered by a kind-18 unit gets a type-10 step, inserted when none exists.
        for(int i = 0; i < byType[18].size; i++)
        {
            Unit car = (Unit)byType[18].items[i];
            for(int j = 0; j < car.tiles.length; j++)
            {
                for(int k = 0; k < car.tiles[j].length; k++)
                {
                    if(!car.tiles[j][k].replaceFirstStepOfType(10, 0))
                        car.tiles[j][k].insertPathStep(10, 0, 0);
                }

            }

        }
    }
}
