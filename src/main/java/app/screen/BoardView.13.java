package app.screen;

import common.MathUtil;

import game.battle.BattleUnit;
import game.battle.Effect;
import game.battle.MapGrid;
import game.battle.Square;

import java.io.IOException;
import java.lang.reflect.Array;

import ralrarex.android.geom.Rect;
import ralrarex.android.input.InputSource;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.math.vector.Vector3;
import ralrarex.android.ui.Browser;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Image;
import ralrarex.android.util.BitFlags;
import ralrarex.android.util.ObjectList;

public final class BoardView extends BaseScreen
{
    public int scale;
    public int pinchScale;
    public boolean tileSelected;
    public int touchStartX;
    public int touchStartY;
    public boolean tapPending;
    public int touchCounter;
    public boolean dragged;
    public boolean centerPending;
    public boolean refreshPending;
    protected long startTime;
    protected long elapsedTime;
    public int[][] eventCodes;
    protected boolean isReady;
    protected boolean active;
    public int mode;
    private int anchorY;
    private int moveCount;
    private int lastCursorX;
    private int lastCursorY;
    private int scrollX;
    private int scrollY;
    private int fadeTimer;
    private int hintCount;
    private int bannerTick;
    private int bannerX;
    private int bannerY;
    private int updatePhase;
    private int debugStep;
    private Command animator;
    private int animTick;
    private int activeIndex;
    private int facing;
    private boolean[][] blocked;
    private int[][] costGrid;
    private boolean[][] cellBurnt;
    private int targetIndex;
    private int targetSubIndex;
    private int anchorX;
    private int fadeMode;
    private int buildingType;
    public int viewState;
    public BattleUnit targetUnit;
    public Effect activeDish;
    public boolean autoTrack;
    public BattleUnit focusUnit;
    public Square focusTile;
    public int selectedIndex;
    public int cursorCellX;
    public int cursorCellY;
    public int cookLimit;
    public long lastTime;
    public boolean autoMoveFlag;
    public int frameCount;
    public int stepCount;
    protected int scoreDelta;
    protected int deltaTimer;
    int cycleFrame = 0;
    protected Vector3 velocity;
    protected Vector3 inertia;
    protected ObjectList dragHistory;

    // Returns false when the touch event was consumed here, true when it comes from another source.
    @Override
    public final boolean canHandle(TouchEvent event)
    {
        boolean unhandled;
        if (event.source.type == 17)
        {
            int action = event.action;
            int sourceId = event.source.id;
            InputSource source = event.source;
            // touch position in map coordinates
            int worldX = scrollX + event.x * 100 / scale;
            int worldY = scrollY + (event.y - 24) * 100 / scale;
            float moveX = event.dx * 100 / scale;
            float moveY = event.dy * 100 / scale;
            switch (action)
            {
                case 0:
                {
                    // A new touch drops the previous drag history and fling velocity so they do
                    // not carry into this gesture.
                    dragHistory.clear();
                    velocity.set(0.0F, 0.0F, 0.0F);
                    isReady = true;
                    active = false;
                    fadeTimer = 40;
                    touchStartX = event.x;
                    touchStartY = event.y;
                    tileSelected = false;
                    tapPending = true;
                    touchCounter = 0;
                    if (mode == 0)
                    {
                        data.state.values[5] = worldX;
                        data.state.values[6] = worldY;
                        centerPending = true;
                        int touchX = data.state.values[5];
                        int touchY = data.state.values[6];
                        // nearest touched unit
                        BattleUnit nearest = null;
                        int nearestDistance = Integer.MAX_VALUE;
                        for (int index = 0; index < data.units.size; index++)
                        {
                            BattleUnit unit = (BattleUnit) data.units.items[index];
                            // The hit box is 22 wide and 34 tall above the unit's feet, raised by
                            // z. The distance is measured to a point 15 above the base. A tie
                            // keeps the earlier unit because the test uses a strict less-than.
                            if (unit.isVisible() && unit.state == 1 && Rect.contains(touchX, touchY, (int) unit.x - 11,
                                    (int) (unit.y - 34.0F - unit.z), 22, 34))
                            {
                                int dx = (int) (unit.x - touchX);
                                int dy = (int) (unit.y - 15.0F - touchY);
                                int distance = dx * dx + dy * dy;
                                if (distance < nearestDistance)
                                {
                                    nearest = unit;
                                    nearestDistance = distance;
                                }
                            }
                        }
                        Effect nearbyEffect = findNearestCart(worldX, worldY, 10);
                        // When nothing is hit, the current selection stays unless the cursor cell
                        // has flag 16 or hintCount has run out.
                        if (nearest == null && nearbyEffect == null)
                        {
                            if (targetUnit == null && activeDish == null)
                            {
                                break;
                            }
                            int[] cursor = locateCursorCell();
                            if (data.map.contains(cursor[0], cursor[1]) && data.map.cells[cursor[1]][cursor[0]].hasFlag(16))
                            {
                                targetUnit = null;
                                activeDish = null;
                            }
                            if (hintCount <= 0)
                            {
                                targetUnit = null;
                                activeDish = null;
                            }
                            break;
                        }
                        // A newly touched unit takes priority over an effect. Touching the unit
                        // that is already selected falls through to the effect check.
                        if (nearest != null && targetUnit != nearest)
                        {
                            targetUnit = nearest;
                            hintCount = 6;
                            autoTrack = false;
                            renderer.addEffect(2, 0, 0, -1, null).target = targetUnit;
                            break;
                        }
                        if (nearbyEffect != null && activeDish != nearbyEffect)
                        {
                            activeDish = nearbyEffect;
                            hintCount = 6;
                            autoTrack = false;
                            renderer.addEffect(4, 0, 0, -1, null).target = activeDish;
                        }
                        break;
                    }
                    // Only modes 1 to 4 have a draggable cursor.
                    if (mode != 1 && mode != 2 && mode != 3 && mode != 4)
                    {
                        break;
                    }
                    active = false;
                    int[] touchedCell = data.map.toCell(worldX, worldY);
                    int[] cursor = locateCursorCell();
                    if (touchedCell[0] != cursor[0] || touchedCell[1] != cursor[1])
                    {
                        // the cursor can still be grabbed a little around its cell
                        int[] touchScreen = data.toScreen(worldX, worldY);
                        // The margin is 2000 / scale map units, which stays about 20 screen pixels
                        // at any zoom: 20 units at scale 100, 10 at scale 200.
                        int margin = 2000 / scale;
                        int[] cursorWorld = data.cellToWorld(cursor[0], cursor[1]);
                        cursorWorld[0] += 30;
                        int[] topLeft = data.toScreen(cursorWorld[0], cursorWorld[1] - margin);
                        int[] bottomRight = data.toScreen(cursorWorld[0], margin + (cursorWorld[1] + 30));
                        if (!Rect.contains(touchScreen[0], touchScreen[1], topLeft[0], topLeft[1],
                                bottomRight[0] - topLeft[0], bottomRight[1] - topLeft[1]))
                        {
                            break;
                        }
                    }
                    active = true;
                    isReady = false;
                    if (mode == 2 && targetIndex == -1)
                    {
                        // This seed entry makes dragHistory non-empty, so the release in case 5 is
                        // not treated as a tap.
                        dragHistory.add(new int[]{0, 0});
                        uiManager.trigger(1048576);
                    }
                    break;
                }
                case 1:
                    if (dragHistory.size > 0 && isReady)
                    {
                        // On release, the fling velocity is the current move minus the newest
                        // stored move. It applies only while panning (isReady), not while dragging
                        // the cursor.
                        int[] last = (int[]) dragHistory.items[0];
                        velocity.set((int) moveX - last[0], 0.0F, (int) moveY - last[1]);
                        inertia.set(0.0F, 0.0F, 0.0F);
                    }
                    isReady = false;
                    break;
                case 5:
                    // Any recorded move turns the release into the end of a drag, so tap handling
                    // runs only when the history is empty.
                    if (dragHistory.size == 0)
                    {
                        if (mode == 0)
                        {
                            if (targetUnit != null)
                            {
                                if (autoTrack)
                                {
                                    int touchX = scrollX + event.x * 100 / scale;
                                    int touchY = scrollY + (event.y - 24) * 100 / scale;
                                    // This hit box, 26 by 38, is a little larger than the one used
                                    // for picking (22 by 34).
                                    if (targetUnit.isVisible() && Rect.contains(touchX, touchY, (int) targetUnit.x - 13,
                                            (int) (targetUnit.y - 38.0F - targetUnit.z), 26, 38))
                                    {
                                        uiManager.trigger(1048576);
                                    }
                                }
                                else
                                {
                                    data.state.values[5] = scrollX + getViewWidth() / 2;
                                    data.state.values[6] = scrollY + getViewHeight() / 2;
                                    trackUnit(targetUnit);
                                    // the tracking hint is shown only once
                                    if (!BitFlags.isSet(data.state.values[7], 512))
                                    {
                                        runCommand(Command.message(0, "\u4eba\u306e\u8ffd\u8de1\u3092\u958b\u59cb\u3057\u307e\u3059\u3002<br>\u3053\u306e\u3042\u3068\u3001\u3082\u3046\u4e00\u56de\u4eba\u3092\u30bf\u30c3\u30c1\u3059\u308b\u3068\u8a73\u3057\u3044\u60c5\u5831\u3082\u898b\u308c\u307e\u3059\u3002",
                                                ""));
                                        data.state.values[7] |= 0x200;
                                    }
                                }
                            }
                            else
                            {
                                uiManager.trigger(1048576);
                            }
                        }
                        if (active)
                        {
                            uiManager.trigger(1048576);
                            Square tile = getFocusTile();
                            // In mode 4 a marker is placed only when activeIndex and anchorX are
                            // set and the walkable tile differs from the anchor cell.
                            boolean movedFromAnchor = mode == 4 && activeIndex != -1 && anchorX != -1 && tile != null
                                    && blocked[tile.cellY][tile.cellX]
                                    && (tile.cellX != anchorX || tile.cellY != anchorY);
                            if (mode == 1 && tile != null && blocked[tile.cellY][tile.cellX] || mode == 4 && movedFromAnchor)
                            {
                                int[] cursor = locateCursorCell();
                                renderer.addEffect(3, 0, 0, -1, null).target = new int[]{cursor[0], cursor[1], activeIndex, facing};
                            }
                            break;
                        }
                        if (mode != 1 && mode != 2 && mode != 3 && mode != 4)
                        {
                            break;
                        }
                        int touchX = scrollX + event.x * 100 / scale;
                        int touchY = scrollY + (event.y - 24) * 100 / scale;
                        int[] cell = data.map.toCell(touchX, touchY);
                        data.state.values[5] = scrollX + getViewWidth() / 2;
                        data.state.values[6] = scrollY + getViewHeight() / 2;
                        Square tile = data.map.cells[cell[1]][cell[0]];
                        targetUnit = null;
                        focusUnit = null;
                        focusTile = tile;
                        bannerTick = 0;
                        bannerX = data.state.values[5];
                        bannerY = data.state.values[6];
                        autoTrack = false;
                        tileSelected = true;
                    }
                    break;
                case 8:
                {
                    // small movements right after touching down still count as a tap
                    if (tapPending && Math.abs(touchStartX - event.x) < 4 && Math.abs(touchStartY - event.y) < 4)
                    {
                        break;
                    }
                    tapPending = false;
                    if (isReady)
                    {
                        if (centerPending)
                        {
                            placeAt(scrollX + getViewWidth() / 2, scrollY + getViewHeight() / 2);
                            centerPending = false;
                        }
                        // 625 is 25 squared, so a single move longer than 25 map units marks the
                        // frame as dragged. update() then runs only one step.
                        if (moveX * moveX + moveY * moveY > 625.0F)
                        {
                            dragged = true;
                        }
                        fadeTimer = 0;
                        // Outside modes 1 to 4 the view scrolls. In those modes the stored point
                        // in state values 5 and 6 is moved instead.
                        if (mode != 1 && mode != 2 && mode != 3 && mode != 4)
                        {
                            centerAt(scrollX - (int) moveX, scrollY - (int) moveY);
                        }
                        else
                        {
                            placeAt(data.state.values[5] - (int) moveX, data.state.values[6] - (int) moveY);
                        }
                    }
                    if (active)
                    {
                        data.state.values[5] = worldX;
                        data.state.values[6] = worldY;
                        centerPending = true;
                    }
                    if (mode == 1 || mode == 2 || mode == 3 || mode == 4)
                    {
                        fadeTimer = 40;
                    }
                    // keeps the last five moves, newest first
                    int[] entry;
                    // Once five entries are kept, the oldest array is reused for the new move
                    // instead of allocating a new one.
                    if (dragHistory.size < 5)
                    {
                        entry = new int[]{(int) moveX, (int) moveY};
                    }
                    else
                    {
                        entry = (int[]) dragHistory.last();
                        entry[0] = (int) moveX;
                        entry[1] = (int) moveY;
                        dragHistory.removeAt(dragHistory.size - 1);
                    }
                    dragHistory.insert(entry, 0);
                    break;
                }
                case 12:
                {
                    active = false;
                    pinchScale = MathUtil.clamp(pinchScale + event.pinch, getMinScale(), 240);
                    int zoom = pinchScale;
                    // Pinch scale runs from getMinScale() to 240, and above 100 it has a 40-point
                    // dead band: a pinch scale of 100 to 140 gives zoom 100, and 240 gives zoom
                    // 200.
                    if (zoom > 100)
                    {
                        zoom -= 40;
                        zoom = MathUtil.max(zoom, 100);
                    }
                    setZoom(zoom);
                    isReady = false;
                    break;
                }
                default:
                    break;
            }
            unhandled = false;
        }
        else
        {
            unhandled = true;
        }
        return unhandled;
    }

    @Override
    public final void applySetting(int version, int category)
    {
        super.applySetting(version, category);
    }

    public final void selectTile(Square tile)
    {
        // A null tile is ignored. Otherwise the selection switches to the tile and the mode
        // changes to 5.
        if (tile != null)
        {
            targetUnit = null;
            activeDish = null;
            focusUnit = null;
            focusTile = tile;
            bannerTick = 0;
            bannerX = data.state.values[5];
            bannerY = data.state.values[6];
            setMode(5);
            autoTrack = false;
        }
    }

    @Override
    public final boolean update() throws IOException, InterruptedException
    {
        boolean result = true;
        updatePhase = 1;
        debugStep = 0;
        super.update();
        if (pendingRequest != null)
        {
            try
            {
                // A pending request with result 100 opens a market page for the package name minus
                // its last character. The finally block clears the request on this early return
                // too.
                if (pendingRequest.result == 100)
                {
                    loop.pause();
                    String packageName = IApplication.a().getPackageName();
                    Browser.open("market://details?id=" + packageName.substring(0, packageName.length() - 1));
                    return result;
                }
            }
            finally
            {
                pendingRequest = null;
            }
        }
        // Speed is 3 in mode 7, 2 while state value 43 is positive, otherwise 1.
        int speed = mode == 7 ? 3 : data.state.values[43] > 0 ? 2 : 1;
        data.setSpeed(speed);
        // Mode 0 with state value 11 equal to 1 runs two steps per frame. A drag on the last frame
        // forces one step. The second step runs only if canRunExtraStep() allows it.
        int steps = mode == 0 && data.state.values[11] == 1 ? 2 : 1;
        boolean wasDragged = dragged;
        dragged = false;
        if (wasDragged)
        {
            steps = 1;
        }
        if (data.isScene(4))
        {
            updatePhase = -1;
            result = runCommand(animator);
        }
        else if (data.isScene(3))
        {
            updatePhase = -1;
            result = runCommand(new Command(10));
        }
        else
        {
            debugStep = 2020;
            if (fadeMode != -1)
            {
                // Each fade phase lasts 20 ticks. Phase 1 switches to the mode stored in
                // buildingType. Phase 2 ends the fade and makes update() return false.
                if (++animTick > 20)
                {
                    animTick = 0;
                    if (fadeMode == 1)
                    {
                        fadeMode = 2;
                        setMode(buildingType);
                        buildingType = -1;
                    }
                    else
                    {
                        fadeMode = -1;
                        autoMoveFlag = false;
                        updateButton(mode);
                        result = false;
                    }
                }
            }
            else
            {
                for (int step = 0; step < steps; step++)
                {
                    if (step == 0 || canRunExtraStep())
                    {
                        tick(step, wasDragged);
                    }
                }
                // After the total changes, the score delta is kept for 60 frames, then deltaTimer
                // goes back to -1.
                if (deltaTimer != -1)
                {
                    deltaTimer++;
                    if (deltaTimer > 60)
                    {
                        deltaTimer = -1;
                    }
                }
                data.updateUnits();
                // State value 63 holds the total from the previous frame. The difference between
                // it and the new total becomes scoreDelta.
                if (data.state.values[63] != data.getTotal())
                {
                    scoreDelta = data.getTotal() - data.state.values[63];
                    deltaTimer = 0;
                    data.state.values[63] = data.getTotal();
                }
                updatePhase = -1;
                // frameCount wraps to 0 before it can overflow. cycleFrame runs from 0 to 299.
                frameCount = (frameCount + 1) % Integer.MAX_VALUE;
                this.cycleFrame = (this.cycleFrame + 1) % 300;
                if (refreshPending)
                {
                    data.refresh(true);
                    refreshPending = false;
                }
            }
        }
        return result;
    }

    @Override
    public final boolean isFinished()
    {
        // Clears effects, queue, units, state and map, then releases the app. It always reports
        // finished.
        super.isFinished();
        data.clearEffects();
        data.queue.clear();
        data.resetUnits();
        data.resetState();
        data.map.clear();
        app.release();
        return true;
    }

    public final void resetCursor()
    {
        // Integer.MAX_VALUE cannot match a real cursor position, so the next comparison always
        // sees a change.
        lastCursorY = Integer.MAX_VALUE;
        lastCursorX = Integer.MAX_VALUE;
    }

    public final void rebuildCanvas()
    {
        // The old canvas and its graphics are disposed before being replaced.
        if (data.canvasImage != null)
        {
            data.canvasGraphics.dispose();
            data.canvasImage.dispose();
        }
        // The canvas is as wide as the screen and 24 high, the same strip that the y offsets skip.
        data.canvasImage = Image.create(renderer.getScreenWidth(), 24);
        data.canvasGraphics = data.canvasImage.getGraphics();
        // -1 marks these cached values as unset.
        cursorCellX = -1;
        cursorCellY = -1;
        cookLimit = -1;
        lastTime = -1L;
        selectedIndex = -1;
        Graphics graphics = data.canvasGraphics;
        graphics.setColor(Graphics.rgb(255, 255, 255));
        graphics.fillRect(0.0F, 0.0F, data.canvasImage.getWidth(), data.canvasImage.getHeight());
        resetCursor();
    }

    public final boolean resetMap()
    {
        setMode(3);
        targetIndex = -1;
        targetSubIndex = -1;
        MapGrid grid = data.map;
        int columns = grid.getColumns();
        int rows = grid.getRows();
        // The grids are reallocated only when the map size has changed. Otherwise they are reused
        // and refilled below.
        if (blocked == null || blocked.length != rows || blocked[0].length != columns)
        {
            int[] dimensions = {rows, columns};
            blocked = (boolean[][]) Array.newInstance(boolean.class, dimensions);
        }
        if (costGrid == null || costGrid.length != rows || costGrid[0].length != columns)
        {
            int[] dimensions = {rows, columns};
            costGrid = (int[][]) Array.newInstance(int.class, dimensions);
        }
        for (int y = 0; y < blocked.length; y++)
        {
            for (int x = 0; x < blocked[y].length; x++)
            {
                blocked[y][x] = false;
                Square tile = grid.cells[y][x];
                if (tile != null)
                {
                    // blocked ends up true for walkable tiles and false for null cells.
                    blocked[y][x] = tile.isWalkable();
                }
            }
        }
        if (cellBurnt == null || cellBurnt.length != rows || cellBurnt[0].length != columns)
        {
            int[] dimensions = {rows, columns};
            cellBurnt = (boolean[][]) Array.newInstance(boolean.class, dimensions);
        }
        for (int y = 0; y < cellBurnt.length; y++)
        {
            for (int x = 0; x < cellBurnt[y].length; x++)
            {
                // cellBurnt starts as a copy of blocked.
                cellBurnt[y][x] = blocked[y][x];
            }
        }
        targetUnit = null;
        activeDish = null;
        autoTrack = false;
        focusUnit = null;
        moveCount = 0;
        tileSelected = false;
        return true;
    }

    public final int getOffsetX()
    {
        return 0 - scrollX;
    }

    public final int getOffsetY()
    {
        // The y offset includes the 24-pixel top strip.
        return 24 - scrollY;
    }

    @Override
    public final String toString()
    {
        // Shows mode, update phase and debug step.
        return "GamemForm:" + mode + "," + updatePhase + "," + debugStep;
    }
}
