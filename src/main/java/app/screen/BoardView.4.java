package app.screen;

import app.model.ShopItem;

import core.Game;
import game.battle.BattleUnit;
import game.battle.Dish;
import game.battle.Square;
import game.battle.Unit;
import ralrarex.android.geom.Rects;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.Bits;

public final class BoardView extends BaseScreen {
    public BattleUnit targetUnit;
    public BattleUnit focusUnit;

    // ---- Mode state ----
    public int mode;

    private int animFrame;
    private int animCounter2;
    private int activeIndex;

    private int targetIndex;

    public Square focusTile;
    public int[][] eventCodes;

    // ---- Screen scroll / viewport ----
    private int scrollX;
    private int scrollY;
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    private int[] viewport = new int[4];

    private int otherUnitIndex;

    // ---- Flags ----
    private boolean cancelled;
    public boolean autoMoveFlag;

    public boolean needsRedraw;

    // Issues one draw for every direction bit set in dirBits.
    private void drawSprite(int dirBits, int alpha, int spawnTile, int mapId,
            int paletteId, int row, int col, int unused,
            int opacity, int layerIdx) {
        // Bit d selects direction d, so dirBits 5 draws directions 0 and 2.
        for (int d = 0; d < 4; d++) {
            if (Bits.has(dirBits, 1 << d)) {
                data.addDraw(d, alpha, spawnTile, mapId, paletteId, row, col, unused, 0, -1, layerIdx);
            }
        }
    }

    private void drawSpriteLayer(int dirBits, int alpha, int spawnTile, int mapId,
            int paletteId, int row, int col, int unused, int unused2,
            int opacity, int layerIdx) {
        for (int d = 0; d < 4; d++) {
            if (Bits.has(dirBits, 1 << d)) {
                data.addDraw(d, alpha, spawnTile, mapId, paletteId, row, col, unused, unused2,
                        opacity, layerIdx);
            }
        }
    }

    private void drawUnitStep(int type, int value, int height, int spawnTile, Square tile, int frame, int subframe,
            int[][] activeType, int[] target, int paletteId2) {
        if (frame != -1) {
            ShopItem unit = data.shopItems[frame];
            int mirrored = (unit.flags & 2) > 0 ? 1 : 0;
            // Sheet and sprite are packed into maxLevel as sheet * 1000 + sprite, so 2017 selects
            // sprite 17 of sheet 2.
            Sprite sprite = data.sheets[unit.maxLevel / 1000].sprites[unit.maxLevel % 1000];
            int[] originalBounds = data.getBounds(sprite, type, value, subframe);

            if (unit.kind == 6 && (subframe == 6 || subframe == 7)) {
                Game.prepare();
                int layerVal = overlaps(target, originalBounds);
                if (layerVal != 0) {
                    int offsetY = unit.orderedSlots[subframe][0][1] + height;

                    // Subframe 6 takes the brightness of the cell one row up and one column right,
                    // and subframe 7 the cell one row down and one column left, so the tile must
                    // not sit on those board edges.
                    int layerIforB2v = subframe == 6
                            ? data.board.grid[tile.row - 1][tile.col + 1].brightness
                            : subframe == 7
                                ? data.board.grid[tile.row + 1][tile.col - 1].brightness
                                : paletteId2;

                    // The draw key packs kind, row and col as kind * 10000 + row * 100 + col, so
                    // kind 6 at row 3, col 12 gives 60312. It stays unique only while row and col
                    // are below 100.
                    drawSpriteLayer(layerVal, 2, unit.kind * 10000 + tile.row * 100 + tile.col, offsetY,
                            unit.maxLevel, subframe, type, value, 0,
                            196612, paletteId2);
                    // The second layer uses offsetY + 1 so that it follows the first one in the
                    // draw order.
                    offsetY++;
                    drawSpriteLayer(layerVal, 2, unit.kind * 10000 + tile.row * 100 + tile.col, offsetY,
                            unit.maxLevel, subframe, type, value, 0,
                            262149, layerIforB2v);
                }
            } else {
                for (int i2 = 0; i2 < unit.orderedSlots[subframe].length; i2++) {
                    int x = unit.orderedSlots[subframe][i2][1];
                    int layerIforB = paletteId2;
                    int layerVal;
                    // Items with flag bit 2 always use the mask test, whatever the slot offset.
                    if (mirrored != 0) {
                        layerVal = overlapMask(activeType, originalBounds);
                    } else if (x > -99900) {
                        layerVal = overlaps(target, originalBounds);
                    } else {
                        // Offsets at or below -99900 carry a -101500 bias and use the mask test
                        x += 101500;
                        if (unit.kind == 6 && (subframe == 3 || subframe == 2)) {
                            Game.prepare();
                            if (subframe == 3) {
                                // Subframe 3 needs a column to the left and subframe 2 a row
                                // above, so col and row must be at least 1 here.
                                layerIforB = data.board.grid[tile.row][tile.col - 1].brightness;
                            } else if (subframe == 2) {
                                layerIforB = data.board.grid[tile.row - 1][tile.col].brightness;
                            }
                        }
                        layerVal = overlapMask(activeType, originalBounds);
                    }
                    if (layerVal != 0) {
                        drawSpriteLayer(layerVal, 2,
                                unit.kind * 10000 + tile.row * 100 + tile.col,
                                x + height,
                                unit.maxLevel, subframe, type, value, 0,
                                unit.orderedSlots[subframe][i2][0],
                                layerIforB);
                    }
                }
            }
        }
    }

    /**
     * The banner position comes from view params 5 and 6. autoTrack is set after setMode and stays
     * true in mode 5.
     */
    private void attachUnit(BattleUnit unit) {
        targetUnit = unit;
        activeDish = null;
        focusUnit = unit;
        focusTile = null;
        animFrame = 0;
        this.bannerX = data.view.params[5];
        this.bannerY = data.view.params[6];
        setMode(5);
        autoTrack = true;
    }

    private int bannerX;
    private int bannerY;

    private void drawTerrainTiles(Square tile, SpriteSheet image, int spawnTile,
            int mapId, int paletteId, int row, int col, int unused, int unused2,
            int opacity, int layerIdx) {
        if (tile != null) {
            int[][] l = image.sprites[row].getParts(col);
            if (l.length > 0) {
                // The layer depends on the sheet and the checks run in order, so a sheet that is
                // both unitSheet and sheets[0] gets layer 3. Sheets not listed get layer 4.
                int layer = 4;
                if (image == data.unitSheet) layer = 3;
                else if (image == data.objectSheet) layer = 6;
                else if (image == data.sheets[0]) layer = 5;

                // Parts start on the tile's bottom pixel row until a -9 part moves the base line.
                int y = 0 + tile.getPixelYBottom();
                for (int i = 0; i < l.length; i++) {
                    // A part marked -9 moves the base line to another row
                    if (l[i][1] == -9) {
                        int[] ll = image.sprites[row].getPart(col, i);
                        y = 0 + tile.rowToPixel(ll[7]);
                    } else {
                        drawSpriteLayer(spawnTile, layer, layerIdx, y, row, col, mapId, paletteId, 0, i, opacity);
                    }
                }
            }
        }
    }

    public Dish activeDish;

    public boolean autoTrack;

    private void drawUnits(int[] target, int[][] activeType) {
        Game.prepare();
        int[] viewports = data.view.params;
        int xOffset = 0 - scrollX;
        // Screen content starts 24 pixels down, matching the viewport top set before the flush.
        int yOffset = 24 - scrollY;

        boolean autoMove = autoMoveFlag;
        boolean current = isCurrent();
        boolean isDraw = current && (mode == 0 || mode == 5);
        // Filtering applies only during the first 10 blink phases, and only when the item in use
        // has category 3. In mode 2 that is the active item, and in mode 3 the other item, which
        // must be set.
        boolean isDrawAttackable = (target != null && targetIndex != -1 && blinkPhase < 10)
                && (((mode == 2) && (data.shopItems[activeIndex].category == 3))
                        || ((mode == 3) && (otherUnitIndex != -1) && (data.shopItems[otherUnitIndex].category == 3)));

        drawVisibleScene(target, activeType);
        debugStep = 13;

        for (int i = 0; i < data.unitList.count; i++) {
            BattleUnit unit = (BattleUnit) data.unitList.elements[i];
            if (!unit.active) continue;

            // While a target is chosen, skip units whose cell or region is marked
            if (isDrawAttackable) {
                int[] location = data.board.toCell((int) unit.posX, (int) unit.posY);
                Square tile = data.board.grid[location[1]][location[0]];
                // A unit is drawn only if its own cell is coded -1 and every cell of its region is
                // -1 too. Any other code hides it.
                if (eventCodes[tile.row][tile.col] == -1) {
                    Unit region = tile.getRegion();
                    boolean isallie = true;
                    if (region != null) {
                        for (int r = 0; r < region.tiles.length; r++) {
                            for (int c = 0; c < region.tiles[r].length; c++) {
                                Square t = region.tiles[r][c];
                                if (eventCodes[t.row][t.col] != -1) {
                                    isallie = false;
                                    break;
                                }
                            }
                            if (!isallie) break;
                        }
                    }
                    if (!isallie) {
                        continue;
                    }
                } else {
                    continue;
                }
            }

            int[] location = data.board.toCell((int) unit.posX, (int) unit.posY);
            int b = data.board.grid[location[1]][location[0]].brightness;
            for (int i2 = 0; i2 < unit.historyCount; i2++) {
                int[] t = unit.counters[i2];
                // An unset owner slot is filled with this unit's list index. The change stays in
                // counters, so later frames keep that index.
                if (t[1] == -1) {
                    t[1] = i;
                }
                data.addDraw(0, t[0], t[1], t[2], t[3], t[4], t[5], t[6], 0, t[8], b);
            }
            if (current) {
                if (unit.lastAction != -1) {
                    int afx = unit.labelX + xOffset;
                    int afy = unit.baseY + yOffset - 2 - 4;
                    // With a buff or burn active the label moves up 8 pixels.
                    if (unit.buffTicks > 0 || unit.burnTurns > 0) afy -= 8;
                    data.addDraw(0, 0, -1, unit.counters[0][2] + 1, 9, unit.lastAction, afx, afy, 0, unit.expGained, 255);
                    // expGained acts as the label's frame counter. The label is cleared once it
                    // reaches kills.
                    unit.expGained++;
                    if (unit.expGained >= unit.kills) {
                        unit.lastAction = -1;
                    }
                } else if (unit.hitCount != -1 && unit.cooldownTick <= 0 && mode == 0) {
                    int afx = unit.labelX + xOffset;
                    int afy = unit.baseY + yOffset - 2 - 4;
                    if (unit.buffTicks > 0 || unit.burnTurns > 0) afy -= 8;

                    // Hit code 38 draws as kind 12 and passes the action history count.
                    if (unit.hitCount == 38) {
                        data.addDraw(0, 12, unit.actionHistory.count, unit.counters[0][2] + 1, 9, unit.hitCount, afx, afy, 0, unit.frame, 255);
                    } else {
                        data.addDraw(0, 0, -1, unit.counters[0][2] + 1, 9, unit.hitCount, afx, afy, 0, unit.frame, 255);
                    }
                }

                if (isDraw) {
                    if (unit.baseRange == 1 && unit.burnTurns > 0) {
                        int afx = unit.labelX + xOffset;
                        int afy = unit.baseY + yOffset - 2 - 5;
                        int[] b2 = data.getBounds(data.iconSheet.sprites[52], afx, afy, 0);
                        // The icon bounds are widened by 10 pixels on each side before the
                        // viewport test, so icons partly off screen are still drawn.
                        if (Rects.intersects(0, 24, viewWidth, viewHeight, b2[0] - 10, b2[1], b2[2] + 20, b2[3])) {
                            data.addDraw(0, 17, i, unit.counters[0][2] + 1000, 0, 0, afx, afy, 0, -1, 255);
                        }
                    } else {
                        boolean highlighted = (unit.baseRange == 1) && (unit.buffTicks > 0 || targetUnit == unit);
                        if (highlighted) {
                            int afx = unit.labelX + xOffset;
                            int afy = unit.baseY + yOffset - 2 - 5;
                            int[] b2 = data.getBounds(data.iconSheet.sprites[52], afx, afy, 0);
                            if (Rects.intersects(0, 24, viewWidth, viewHeight, b2[0] - 10, b2[1], b2[2] + 20, b2[3])) {
                                data.addDraw(0, 13, i, unit.counters[0][2] + 1000, 0, 0, afx, afy, 0, -1, 255);
                            }
                        } else if (unit.aura > 0) {
                            int afx = unit.labelX + xOffset;
                            int afy = unit.baseY + yOffset - 2 - 5;
                            int[] b2 = data.getBounds(data.iconSheet.sprites[52], afx, afy, 0);
                            if (Rects.intersects(0, 24, viewWidth, viewHeight, b2[0] - 10, b2[1], b2[2] + 20, b2[3])) {
                                data.addDraw(0, 14, i, unit.counters[0][2] + 1000, 0, 0, afx, afy, 0, -1, 255);
                            }
                        }

                        int[] w = unit.getCommand();
                        if ((w != null) && (w[0] == 25) && unit.hitCount == -1
                                && unit.lastAction == -1) {
                            if (unit.armorItem != null) {
                                // The armor icon shows while w[1] is below 60, or at any value for
                                // the targeted unit.
                                if ((w[1] < 60) || (targetUnit == unit)) {
                                    int afx = unit.labelX + xOffset;
                                    int afy = unit.baseY + yOffset - 2 + 0;
                                    if (highlighted) {
                                        // When the highlight icon is also shown, the armor icon
                                        // moves up 10 pixels, and for the targeted unit also 14
                                        // pixels left.
                                        if (targetUnit == unit) afx -= 14;
                                        afy -= 10;
                                    }
                                    if (Rects.intersects(0, 24, viewWidth, viewHeight, afx - 30, afy - 20, afx + 60, afy + 40)) {
                                        data.addDraw(0, 15, i, unit.counters[0][2] + 1000, 0, w[1], afx, afy, 0, -1, 255);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // This second pass draws units of kind 1 with a non-empty action history that are carried
        // by a captor of category 3.
        for (int i = 0; i < data.unitList.count; i++) {
            BattleUnit unit = (BattleUnit) data.unitList.elements[i];
            if (unit.kind != 1) continue;
            if ((unit.actionHistory == null) || (unit.actionHistory.count == 0)) continue;
            if ((unit.captor == null) || (unit.captor.type.category != 3)) continue;
            Unit captor = unit.captor;

            int dir = captor.getCarryIndex();
            if (dir != -1) {
                Square tile = captor.tile;
                int[] size = captor.getAnchor();

                int x;
                int y;
                int diff;
                int diffR;
                int px;
                int py;

                // Directions 1 and 2 step 2 pixels and the others 4. For example, offset (1, 1) in
                // direction 0 gives x = 8 - 12 = -4 and y = 4 - 6 = -2.
                int dirPixel = 4;
                if ((dir == 2) || (dir == 1)) {
                    dirPixel = 2;
                }
                x = (Game.directionOffsets[dir][0]) * dirPixel * 2;
                y = dirPixel * (Game.directionOffsets[dir][1]) * 1;
                if (dir == 0) {
                    x -= 12;
                    y -= 6;
                } else if (dir == 3) {
                    x += 12;
                    y -= 6;
                } else if (dir == 2) {
                    x -= 14;
                    y -= 7;
                } else if (dir == 1) {
                    x += 14;
                    y -= 7;
                }

                px = tile.pixelX + xOffset + size[0] + x;
                py = tile.pixelY + yOffset + size[1] + y - 10;

                // The history count is clamped to the frames that sprite 55 has.
                int temp = Game.clamp(unit.actionHistory.count, 0, data.unitSheet.sprites[55].getFrameCount() - 1);
                int[] b2 = data.getBounds(data.unitSheet.sprites[55], px, py, temp);
                diffR = b2[0] - 10;
                diff = b2[1];
                // This is the same widened viewport test, written out inline.
                if (b2[2] + diffR + 20 >= 0 && 24 <= b2[3] + diff && viewWidth + 0 >= diffR && viewHeight + 24 >= diff) {
                    // The sort key is the pixel y times 100, minus 10. For example, y 50 gives
                    // 4990, and 5990 in directions 1 and 2, which adds 1000 so those draws sort
                    // later.
                    temp = tile.pixelY + size[1] + y;
                    temp *= 100;
                    temp += -10;
                    if ((dir == 2) || (dir == 1)) {
                        temp += 1000;
                    }
                    data.addDraw(0, 11, i, temp, 0, 0, px, py, 0, -1, 255);
                }
            }
        }

        viewport[0] = 0;
        viewport[1] = 24;
        viewport[2] = viewWidth;
        viewport[3] = viewHeight;

        data.flushDraws(xOffset, yOffset, viewport);
    }

    /**
     * Flag 128 on the item selects mode 2 and any other item mode 1. The target, hover, blink and
     * move state is reset. cancelled is cleared only when isVisible is true. The method always
     * returns true.
     */
    private boolean selectUnit(int num, boolean isVisible, Square l, int gridX) {
        ShopItem unit = data.shopItems[num];
        activeIndex = num;
        int fx = Game.facingOf(gridX, 0);
        facing = fx;
        targetIndex = -1;
        hoverCell = -1;
        if (isVisible) cancelled = false;
        if (Bits.has(unit.flags, 128)) {
            setMode(2);
        } else {
            setMode(1);
        }
        updateGrids(l);
        blinkPhase = 0;
        targetUnit = null;
        activeDish = null;
        autoTrack = false;
        focusUnit = null;
        moveCount = 0;
        needsRedraw = false;
        return true;
    }

    private int hoverCell;
    private int debugStep;

    int frame = 0;

    /**
     * Rectangles are x, y, width, height. Only the strict comparisons reject, so rectangles whose
     * edges just touch still return 1. The result is used as direction bits, so a hit draws
     * direction 0 only.
     */
    private static int overlaps(int[] l1, int[] l2) {
        if ((l1[0] > l2[0] + l2[2]) || (l1[1] > l2[1] + l2[3])
                || (l1[0] + l1[2] < l2[0]) || (l1[1] + l1[3] < l2[1])) {
            return 0;
        }

        return 1;
    }

    public int frameCount;

    /**
     * updateButton runs before mode is assigned, so this.mode still holds the previous mode during
     * that call. Every mode change also clears pendingRequest, animCounter2 and needsRedraw, and
     * autoMoveFlag is true only in mode 6.
     */
    private void setMode(int modeIn) {
        updateButton(modeIn);
        this.animCounter2 = 0;
        this.pendingRequest = null;
        this.mode = modeIn;
        if (this.mode == 6) {
            autoMoveFlag = true;
        } else {
            autoMoveFlag = false;
        }
        needsRedraw = false;
    }

    private int moveCount;

    private int blinkPhase;
    private int facing;
}
