package app.screen;

import game.battle.MapGrid;
import game.battle.Order;
import game.battle.Placement;
import game.battle.Square;
import ralrarex.android.math.geom.Vector3;
import ralrarex.android.ui.Graphics;
import ralrarex.android.util.ObjectList;

// Computes dirty rectangles, moves the view and the cursor across the map, processes queued commands,
// finds the highlighted cells and updates the animation queues.
public final class BoardView extends BaseScreen
{
    private static Graphics bottomPanel;
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    private static final int[][] neighbourOffsets = new int[][]
    {
        {
            0, 1
        }
        , {
            1, 0
        }
        , {
            1, 1
        },
    };
    public boolean needsRedraw;
    public boolean centerPending;
    protected long elapsedTime;
    public int[][] eventCodes;
    protected boolean active;
    public int mode;
    private int cellX;
    private int cellY;
    private int scrollX;
    private int scrollY;
    private int lastMouseY;
    private int bonus;
    private int buildWidth;
    private int fadeTimer;
    private int activeIndex;
    private int targetIndex;
    private int hoverCell;
    public int coinsSpent;
    public int cursorState;
    public Square focusTile;
    public int lineCount;
    public int menuIndex;
    public long lastTick;
    public ObjectList panel;
    public boolean autoMoveFlag;
    public int stepIndex;
    public int updateCount;
    public ObjectList waitQueue;
    protected int x;
    protected int y;
    private float zoom = 1.0F;
    public ObjectList animations = new ObjectList();
    int z = 0;
    private int[][] dirtyRects;
    private int[] spawnSlots;
    private int[] expiryTimes;
    private Order[] dishQueue;
    private int[] doneIndices;
    private int[] cellIndexes;
    private int[] queueSteps;
    private Order[] candidates2;
    protected Vector3 leftQueue;
    protected Vector3 cameraPos;
    protected ObjectList effectList;

    private int[][] computeDirtyRects()
    {
        int[][] rects;

        // lastMouseY and bonus hold the scroll origin of the last drawn frame. If it has not
        // moved, there is nothing to redraw and null is returned.
        if (lastMouseY == scrollX && bonus == scrollY)
        {
            rects = null;
        }
        else
        {
            Graphics graphics = uiManager.beginDraw(bottomPanel);
            int[] camera = data.progress.values;
            int parentWidth = viewWidth;
            int parentHeight = viewHeight;

            try
            {
                viewWidth = getPercentX();
                viewHeight = getPercentY();
                // The returned array is the shared dirtyRects. Only the first entries written by
                // this call are current.
                rects = dirtyRects;

                // Integer.MAX_VALUE in lastMouseY forces a full repaint of the play area, which
                // starts 24 pixels below the top.
                if (lastMouseY == Integer.MAX_VALUE)
                {
                    rects[0][0] = 0;
                    rects[0][1] = 24;
                    rects[0][2] = viewWidth;
                    rects[0][3] = viewHeight;
                }
                else
                {
                    // The delta is the old origin minus the new one. Scrolling right by 10 gives
                    // deltaX = -10, so the area is copied 10 pixels left and the strip (viewWidth
                    // - 10, 24, 10, viewHeight) is returned.
                    int deltaX = lastMouseY - scrollX;
                    int deltaY = bonus - scrollY;
                    int absX = Math.abs(deltaX);
                    int absY = Math.abs(deltaY);
                    int sourceRectWidth = viewWidth;
                    int sourceRectHeight = viewHeight;
                    int sourceX = sourceRectWidth - absX;
                    int sourceY = sourceRectHeight - absY;
                    int i;
                    int destX = 0;
                    int destY = 24;

                    if (deltaX < 0)
                    {
                        destX += absX;
                    }

                    i = 0;

                    if (deltaY < 0)
                    {
                        destY += absY;
                    }

                    // If the scroll is larger than the view, nothing can be reused and the whole
                    // area is marked dirty.
                    if (sourceX >= 0 && sourceY >= 0)
                    {
                        if (deltaX != 0 || deltaY != 0)
                        {
                            graphics.copyArea(destX, destY, sourceX, sourceY, deltaX, deltaY);
                        }

                        // At most two rectangles are written: a full-height column for the
                        // horizontal move and a full-width row for the vertical one. They overlap
                        // at the corner on a diagonal move.
                        if (deltaX < 0)
                        {
                            rects[0][0] = viewWidth - absX;
                            rects[0][1] = 24;
                            rects[0][2] = absX;
                            rects[0][3] = viewHeight;
                            i++;
                        }
                        else if (deltaX > 0)
                        {
                            rects[0][0] = 0;
                            rects[0][1] = 24;
                            rects[0][2] = absX;
                            rects[0][3] = viewHeight;
                            i++;
                        }

                        if (deltaY < 0)
                        {
                            rects[i][0] = 0;
                            rects[i][1] = viewHeight + 24 - absY;
                            rects[i][2] = viewWidth;
                            rects[i][3] = absY;
                            i++;
                        }
                        else if (deltaY > 0)
                        {
                            rects[i][0] = 0;
                            rects[i][1] = 24;
                            rects[i][2] = viewWidth;
                            rects[i][3] = absY;
                            i++;
                        }
                    }
                    else
                    {
                        rects[0][0] = 0;
                        rects[0][1] = 24;
                        rects[0][2] = viewWidth;
                        rects[0][3] = viewHeight;
                        i++;
                    }

                    graphics.setColor(Graphics.rgb(0, 0, 0));

                    for (int j = 0; j < i; j++)
                    {
                        graphics.fillRect(rects[j][0], rects[j][1], rects[j][2], rects[j][3]);
                    }
                }

                lastMouseY = scrollX;
                bonus = scrollY;
            }
            finally
            {
                // The finally block restores viewWidth and viewHeight even if drawing throws,
                // because they are static and shared.
                uiManager.endDraw(graphics);
                viewWidth = parentWidth;
                viewHeight = parentHeight;
            }
        }

        return rects;
    }

    private void refreshMode()
    {
        updateButton(mode);
    }

    private boolean movePlayer()
    {
        boolean changed;
        // The speed multiplier grows with elapsedTime from 1 to 2. buildWidth counts consecutive
        // frames with movement. At zoom 1, frames up to 3 move 3 pixels, up to 20 move 6, and
        // after that 12. At zoom 2 the limits fall to 1 and 10 and the steps double.
        zoom = core.Game.clamp(elapsedTime / 50.0F, 1.0F, 2.0F);
        int moveSize;
        int diagonalSize;
        label171:
        {
            if (buildWidth <= (int)(3.0F / zoom))
            {
                moveSize = (int)(3.0F * zoom);
                diagonalSize = (int)(4.0F * zoom);
                break label171;
            }

            if (buildWidth <= (int)(20.0F / zoom))
            {
                moveSize = (int)(6.0F * zoom);
                diagonalSize = (int)(8.0F * zoom);
                break label171;
            }

            moveSize = (int)(12.0F * zoom);
            diagonalSize = (int)(10.0F * zoom);
        }

        boolean up = uiManager.isKeyDown(131072);
        boolean down = uiManager.isKeyDown(524288);
        boolean left = uiManager.isKeyDown(65536);
        boolean right = uiManager.isKeyDown(262144);
        boolean edgeScroll;

        // Without key input, touching near a screen edge scrolls the map in that direction
        if (!up && !down && !left && !right && (mode == 1 || mode == 2 || mode == 3 || mode == 4) && renderer.isTouching(17) && !needsRedraw && active)
        {
            int touchX = renderer.touchX;
            int touchY = renderer.touchY;
            int width = viewWidth;
            // Touch zones are the top 48 pixels, the last 22 above viewHeight, and 24 pixels at
            // each side. Two zones can combine into a diagonal.
            int bottom = viewHeight - 22;

            if (touchY < 48)
            {
                up = true;
            }

            if (touchX > width - 24)
            {
                right = true;
            }

            if (touchY > bottom)
            {
                down = true;
            }

            if (touchX < 24)
            {
                left = true;
            }

            edgeScroll = up || right || down || left;
        }
        else
        {
            edgeScroll = false;
        }

        int deltaX;
        int deltaY;

        // A diagonal moves the full diagonal size on x and half of it on y. For example, a size of
        // 8 gives (8, ±4).
        if (right && up)
        {
            deltaX = diagonalSize;
            deltaY = -diagonalSize / 2;
        }
        else if (right && down)
        {
            deltaX = diagonalSize;
            deltaY = diagonalSize / 2;
        }
        else if (left && up)
        {
            deltaX = -diagonalSize;
            deltaY = -diagonalSize / 2;
        }
        else if (left && down)
        {
            deltaX = -diagonalSize;
            deltaY = diagonalSize / 2;
        }
        else if (up)
        {
            deltaX = 0;
            deltaY = -moveSize;
        }
        else if (down)
        {
            deltaX = 0;
            deltaY = moveSize;
        }
        else if (right)
        {
            deltaX = moveSize;
            deltaY = 0;
        }
        else if (left)
        {
            deltaX = -moveSize;
            deltaY = 0;
        }
        else
        {
            deltaX = 0;
            deltaY = 0;
        }

        int oldX = data.progress.values[5];
        int oldY = data.progress.values[6];

        if (deltaX == 0 && deltaY == 0)
        {
            buildWidth = 0;

            // Idle frames let the inertia in leftQueue carry on. Each frame it is added to
            // cameraPos, divided by 1.75, and cut to 0 below 0.5. A speed of 7 goes 4, 2.29, 1.31,
            // 0.75, then 0.
            if (leftQueue.x != 0.0F || leftQueue.z != 0.0F)
            {
                cameraPos.add(leftQueue.x, leftQueue.y, leftQueue.z);
                leftQueue.set(leftQueue.x / 1.75F, leftQueue.y / 1.75F, leftQueue.z / 1.75F);

                if (Math.abs(leftQueue.x) < 0.5F)
                {
                    leftQueue.x = 0.0F;
                }

                if (Math.abs(leftQueue.z) < 0.5F)
                {
                    leftQueue.z = 0.0F;
                }

                // Only whole pixels are applied, and the fraction stays in cameraPos for the next
                // frame.
                int dx = (int) cameraPos.x;
                int dz = (int) cameraPos.z;
                cameraPos.add(-dx, 0.0F, -dz);

                if (mode == 1 || mode == 2 || mode == 3 || mode == 4)
                {
                    placeAt(dx + data.progress.values[5], dz + data.progress.values[6]);
                }
                else
                {
                    centerAt(dx + scrollX, dz + scrollY);
                }

                if (leftQueue.x == 0.0F && leftQueue.z == 0.0F)
                {
                    fadeTimer = 40;
                }
                else if (mode == 0 || mode == 5)
                {
                    fadeTimer = 0;
                }

                // Returns true for every inertia frame, even if the position did not change.
                return true;
            }
        }
        else
        {
            buildWidth++;

            if (edgeScroll)
            {
                // An edge scroll moves both the cursor and the view. The cursor keeps a 6-pixel
                // margin from the map's right and bottom edges, and the view is kept inside the
                // map.
                MapGrid map = data.map;
                int xLimit = map.left + map.width;
                int yLimit = map.top + map.height;
                data.progress.values[5] = core.Game.clamp(data.progress.values[5] + deltaX, map.left, xLimit - 6);
                data.progress.values[6] = core.Game.clamp(data.progress.values[6] + deltaY, map.top, yLimit - 6);
                scrollX = core.Game.clamp(deltaX + scrollX, map.left, xLimit - getPercentX());
                scrollY = core.Game.max(scrollY + deltaY, map.top);
                scrollY = core.Game.min(scrollY, yLimit - getPercentY());
            }
            else
            {
                // The first key move after centerPending starts from the centre of the view, not
                // from the old cursor position.
                if (centerPending)
                {
                    data.progress.values[5] = scrollX + getPercentX() / 2;
                    data.progress.values[6] = scrollY + getPercentY() / 2;
                    centerPending = false;
                }

                placeAt(deltaX + data.progress.values[5], deltaY + data.progress.values[6]);
            }

            leftQueue.set(0.0F, 0.0F, 0.0F);
        }

        if (oldX != data.progress.values[5] || oldY != data.progress.values[6])
        {
            changed = true;
        }
        else
        {
            changed = false;
        }

        // fadeTimer restarts at 40 on any cursor move and otherwise counts down to 0.
        if (changed)
        {
            fadeTimer = 40;
        }
        else
        {
            fadeTimer = core.Game.max(fadeTimer - 1, 0);
        }

        return changed;
    }

    private void processCommands()
    {
        // At most one kind 0 or kind 1 command runs per call. Kind 2 entries are applied and the
        // loop goes on. Kind 3 is dropped and ends the call. Any other kind stays at the head and
        // stops the queue.
        while (panel.size > 0)
        {
            int[] cmd = panel.size == 0 ? null : (int[])panel.elements[0];
            int kind = cmd[0];

            if (kind == 1)
            {
                canHandle(Command.fromId(cmd[1]));
                panel.removeAt(0);

                break;
            }

            if (kind == 0)
            {
                data.triggerEvent(cmd[1], data.progress.slots[0], null);
                panel.removeAt(0);

                break;
            }

            if (kind == 2)
            {
                autoMoveFlag = cmd[1] == 1;
                panel.removeAt(0);
            }
            else
            {
                if (kind == 3)
                {
                    panel.removeAt(0);
                }

                break;
            }
        }
    }

    private Square getFocusTile()
    {
        Square result;
        int[] cell = locateCursorCell();

        if (data.map.inBounds(cell[0], cell[1]))
        {
            result = data.map.tiles[cell[1]][cell[0]];
        }
        else
        {
            result = null;
        }

        return result;
    }

    private int[] locateCursorCell()
    {
        int px = data.progress.values[5];
        int py = data.progress.values[6];
        int[] cell = data.map.pixelToGrid(px, py);
        int gx = cell[0];
        int gy = cell[1];
        int[][] offsets = neighbourOffsets;

        // Neighbours are tried in the order (0,1), (1,0), (1,1). The first passable one whose
        // height bonus, added to y, maps the pixel to another cell becomes the cursor cell.
        for (int i = 0; i < offsets.length; i++)
        {
            int nx = offsets[i][0] + gx;
            int ny = offsets[i][1] + gy;

            if (data.map.isPassable(nx, ny))
            {
                int[] neighbor = data.map.pixelToGrid(px, py + data.map.tiles[ny][nx].getTileBonus());

                if (neighbor[0] != gx || neighbor[1] != gy)
                {
                    gx = neighbor[0];
                    gy = neighbor[1];

                    break;
                }
            }
        }

        // Returns the shared spawnSlots array, which the next call overwrites.
        spawnSlots[0] = gx;
        spawnSlots[1] = gy;
        return spawnSlots;
    }

    private int[] getHighlightRect()
    {
        int[] result;

        // A hoverCell of -1 means there is no anchor. Otherwise the anchor is (targetIndex,
        // hoverCell).
        if (hoverCell == -1)
        {
            result = null;
        }
        else
        {
            Square[][] grid = data.map.tiles;
            int cell1x = targetIndex;
            int cell1y = hoverCell;
            int[] cicle = data.map.pixelToGrid(data.progress.values[5], data.progress.values[6]);
            // The cursor cell is clamped into the grid, but the anchor is not.
            int cell2x = core.Game.clamp(cicle[0], 0, grid[0].length - 1);
            int cell2y = core.Game.clamp(cicle[1], 0, grid.length - 1);

            int minX = cell1x < cell2x ? cell1x : cell2x;
            int minY = cell1y < cell2y ? cell1y : cell2y;
            int maxX = cell1x < cell2x ? cell2x : cell1x;
            int maxY = cell1y < cell2y ? cell2y : cell1y;
            // Inclusive bounds become x, y, width, height. An anchor at (2,5) and cursor at (4,3)
            // give (2,3,3,3). The array is the shared expiryTimes.
            expiryTimes[0] = minX;
            expiryTimes[1] = minY;
            expiryTimes[2] = maxX - minX + 1;
            expiryTimes[3] = maxY - minY + 1;
            result = expiryTimes;
        }

        return result;
    }

    private int countOpponentWeight()
    {
        int count2 = 0;

        for (int row = 0; row < eventCodes.length; row++)
        {
            for (int col2 = 0; col2 < eventCodes[row].length; col2++)
            {
                // eventCodes must have the same shape as the tile grid. Each marked cell adds the
                // weight of the active unit, so the result is the count times that weight.
                if (eventCodes[row][col2] >= 0 && data.map.tiles[row][col2].getTileId() != activeIndex)
                {
                    count2 += data.units[activeIndex].weight;
                }
            }
        }

        return count2;
    }

    private void clearSelectionFlag()
    {
        // Mode 3 keeps the active unit selected.
        if (mode != 3)
        {
            if (activeIndex != -1)
            {
                if (data.units[activeIndex].selected)
                {
                    data.units[activeIndex].selected = false;
                }
            }
        }
    }

    private void advanceAnimations()
    {
        // Routes are frozen while values[26] is 2 or 3.
        if (data.progress.values[26] == 2 || data.progress.values[26] == 3)
        {
            return;
        }

        boolean anyEnabled = false;

        for (int i = 0; i < data.map.routeFlags.length; i++)
        {
            if (data.map.routeFlags[i])
            {
                anyEnabled = true;
            }
        }

        // Orders only advance when route 0 is enabled. A flag on any other route alone is not
        // enough.
        if (!(anyEnabled && data.map.routeFlags.length != 0 && data.map.routeFlags[0]))
        {
            return;
        }

        // Three frame dividers. values[24] reaches 3 on every third call, values[58] is above 0 on
        // every call, and values[78] reaches 2 on every second call. Each one that fires bumps its
        // own step counter (23, 57 or 77).
        data.progress.values[24]++;

        boolean advanceHalf = data.progress.values[24] >= 3;
        data.progress.values[58]++;
        boolean advanceFull = data.progress.values[58] > 0;
        data.progress.values[78]++;
        boolean advanceSlow = data.progress.values[78] >= 2;

        if (advanceHalf)
        {
            data.progress.values[24] = 0;
            data.progress.values[23]++;
            // The modulo returns the counter to 0 when it reaches Integer.MAX_VALUE, so it never
            // goes negative.
            data.progress.values[23] %= Integer.MAX_VALUE;
        }

        if (advanceFull)
        {
            data.progress.values[58] = 0;
            data.progress.values[57]++;
            data.progress.values[57] %= Integer.MAX_VALUE;
        }

        if (advanceSlow)
        {
            data.progress.values[78] = 0;
            data.progress.values[77]++;
            data.progress.values[77] %= Integer.MAX_VALUE;
        }

        for (int idx = 0; idx < data.map.routeFlags.length; idx++)
        {
            if (data.map.routeFlags[idx])
            {
                Placement[] section = data.map.sections[idx];

                if (section.length != 0)
                {
                    // Section tile type 34 steps every call, 35 every second call, and any other
                    // type every third call.
                    boolean speedExceeded = section[0].tile.type.id == 34 ? advanceFull : section[0].tile.type.id == 35 ? advanceSlow : advanceHalf;

                    if (speedExceeded)
                    {
                        // Orders are gathered from the last placement to the first, and within a
                        // placement from the last order to the first. queueSteps and cellIndexes
                        // stay parallel and always grow together, 10 at a time.
                        int i_sorter = 0;

                        for (int j = section.length - 1; j >= 0; j--)
                        {
                            for (int k = section[j].cursor.size - 1; k >= 0; k--)
                            {
                                if (i_sorter >= cellIndexes.length)
                                {
                                    queueSteps = core.Game.resize(queueSteps, queueSteps.length + 10);
                                    cellIndexes = core.Game.resize(cellIndexes, queueSteps.length);
                                }

                                queueSteps[i_sorter] = j;
                                cellIndexes[i_sorter] = k;
                                i_sorter++;
                            }
                        }

                        // candidates2 is reallocated only when the lengths differ, so it may hold
                        // orders from earlier ticks beyond i_sorter.
                        if (candidates2.length != cellIndexes.length)
                        {
                            candidates2 = new Order[cellIndexes.length];
                        }

                        for (int j = 0; j < i_sorter; j++)
                        {
                            Placement placement = section[queueSteps[j]];
                            candidates2[j] = (Order)placement.cursor.elements[cellIndexes[j]];
                        }

                        int pending = 0;

                        // Animation entries are read as {route index, placement index, count}. An
                        // order in that placement whose count matches gets flag 1 and is held for
                        // this tick.
                        for (int j = 0; j < animations.size; j++)
                        {
                            int[] aninfo = (int[])animations.elements[j];

                            if (aninfo[0] == idx)
                            {
                                Placement placement = section[aninfo[1]];

                                for (int k = 0; k < placement.cursor.size; k++)
                                {
                                    Order order = (Order)placement.cursor.elements[k];

                                    if (order.count == aninfo[2])
                                    {
                                        order.addFlags(1);
                                        pending++;
                                    }
                                }
                            }
                        }

                        // Start from the first flagged order, if any
                        int offset = 0;

                        if (pending > 0)
                        {
                            for (int j = 0; j < candidates2.length; j++)
                            {
                                if (candidates2[j].hasFlags(1))
                                {
                                    offset = j;

                                    break;
                                }
                            }
                        }

                        boolean prevCandidateHasSpacer = false;
                        int successCount = 0;

                        for (int j = 0; j < i_sorter; j++)
                        {
                            // Orders are visited in gathered order, rotated to start at offset and
                            // wrapping modulo i_sorter. A held order is not advanced but marks the
                            // next one as blocked. A blocked order advances only if isSpacingOk
                            // allows it, otherwise it stays blocked too, so one hold can stall a
                            // whole run of orders.
                            int shiftedJ = (offset + j) % i_sorter;
                            int sectionIndex = queueSteps[shiftedJ];
                            int index = cellIndexes[shiftedJ];
                            Order candidate = candidates2[shiftedJ];
                            Placement placement = section[sectionIndex];

                            if (candidate.hasFlags(1))
                            {
                                candidate.removeFlags(1);
                                prevCandidateHasSpacer = true;
                            }
                            else if (prevCandidateHasSpacer && !data.map.isSpacingOk(idx, sectionIndex, index))
                            {
                                prevCandidateHasSpacer = true;
                            }
                            else
                            {
                                prevCandidateHasSpacer = false;
                                candidate.count++;

                                if (candidate.count >= core.Game.frames[placement.kind].length)
                                {
                                    if (successCount >= dishQueue.length)
                                    {
                                        Order[] grown = new Order[dishQueue.length + 10];
                                        System.arraycopy(dishQueue, 0, grown, 0, successCount);
                                        dishQueue = grown;
                                        doneIndices = core.Game.resize(doneIndices, dishQueue.length);
                                    }

                                    dishQueue[successCount] = candidate;
                                    doneIndices[successCount] = sectionIndex;
                                    successCount++;
                                }
                            }
                        }

                        // Finished orders move on to the next placement of the section
                        for (int next = 0; next < successCount; next++)
                        {
                            int doneIndex = doneIndices[next];
                            Order done = dishQueue[next];
                            section[doneIndex].cursor.remove(done);
                            done.count = 0;
                            section[(doneIndex + 1) % section.length].attach(0, done);
                        }
                    }
                }
            }
        }
    }

    private void updateCursorCell()
    {
        // Caches the cursor cell and recomputes reachability over the highlight rectangle, if
        // there is one.
        int[] cell = data.map.pixelToGrid(data.progress.values[5], data.progress.values[6]);
        cellX = cell[0];
        cellY = cell[1];
        int[] hl = getHighlightRect();

        if (hl != null)
        {
            computeReachable(hl[0], hl[1], hl[2], hl[3], -1);
        }
    }

    @Override
    public final int handleEvent(int eventType, int eventValue)
    {
        return super.handleEvent(eventType, eventValue);
    }

}
