package app.screen;

import core.Game;
import java.io.IOException;
import java.lang.reflect.Array;
import ralrarex.android.anim.Easing;
import ralrarex.android.res.AssetLoader;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.ui.TextPanel;
import ralrarex.android.util.Animation;
import app.model.Entity;
import app.model.Scenario;
import app.render.ButtonPainter;
import game.battle.BattleUnit;
import game.battle.Dish;
import game.battle.MapGrid;
import game.battle.Square;

public final class BoardView extends BaseScreen {

    public static int viewWidth = 240;
    public static int viewHeight = 216;
    public int mode;
    public int cursorX;
    public int energy;
    public int[][] eventCodes;
    public BattleUnit targetUnit;
    public boolean autoTrack;
    public BattleUnit focusUnit;
    public Animation panel;
    public int frameCount;
    private int moveCount;
    public Animation cartItems;
    public int dateAnimFrame;
    public boolean needsRedraw;
    public int status;
    private int bestScore;
    private static Image bgImage;
    private int debugStep;
    protected int scrollX2;
    protected int scrollY2;
    private int[] finalScores;
    private int[][] bonusSlots;
    private int[][] judgeFlags;
    private int[] candidateIds;
    private int roundTotal;
    private int cellCount;
    private int nextStage;
    private int selectedSlot;
    private int lastIndex;
    private int pendingLevel;
    private int[][] contestantMarks;
    private int[][] judgeStates;
    private Dish[] contestants;
    private TextPanel headerView;
    private Animation[] characters;
    private int anchorX;
    private int anchorY;
    private boolean cancelled;
    protected long startTime;
    protected long elapsedTime;
    private int activeIndex;
    private CookingScreen animator;
    private int animCounter2;
    private int fadeMode;
    private int animTick;
    private boolean[][] blocked;
    private boolean[][] cellBurnt;
    private int[][] costGrid;

    @Override
    public final void render(Graphics canvas) {
        super.render(canvas);
        viewWidth = Units.width() + 0;
        // The top 24 pixels hold the header strip drawn below, so the background area starts at y
        // 24.
        viewHeight = Units.height() - 24;
        bestScore = 2;
        debugStep = 0;
        // Keeps cursorX between getPanelHeight() and 240. setZoom runs only when the value
        // actually had to change.
        int zoom = Game.clamp(this.cursorX, this.getPanelHeight(), 240);
        if (zoom != this.cursorX) {
            this.setZoom(zoom);
        }

        try {
            if (this.mode == 7) {
                // The background is rebuilt at 100/60 of the screen size, plus one pixel. For
                // example, a 240-wide screen gives 100*240/60+1 = 401.
                int bgWidth = 100 * Units.width() / 60 + 1;
                int bgHeight = 100 * Units.height() / 60 + 1;
                // A missing or wrongly sized background is rebuilt by briefly running the mode 0
                // renderer. Mode 7 is restored afterwards even if that render fails.
                if (bgImage == null || bgImage.getWidth() != bgWidth || bgImage.getHeight() != bgHeight) {
                    this.mode = 0;

                    try {
                        this.render2(canvas);
                    } catch (Exception e) {
                        // the background is optional; the contest view is drawn anyway
                    }

                    this.mode = 7;
                }

                try {
                    canvas.setBlend(0, 128, 0);
                    canvas.drawImageRegion(data.headerImage, 0.0F, 0.0F, 0, 0, data.headerImage.getWidth(), 24);
                    canvas.drawScaledImage(bgImage, 0.0F, 24.0F, viewWidth, viewHeight, 0, 24, this.getPercentX(), this.getPercentY());
                    canvas.setBlend(0, 255, 0);
                } catch (Exception e) {
                }
                // Centres a 240x240 contest area on the screen. For example, a 320-wide screen
                // gives an origin x of (320-240)/2 = 40.
                canvas.setOrigin((Units.width() - 240) / 2, (Units.height() - 240) / 2);
                canvas.setColor(0, 0, 0);
                // Extends one pixel past the 240 square on every side, so a black border surrounds
                // the panel.
                canvas.fillRect(-1.0F, -1.0F, 242.0F, 242.0F);
                Scenario scenario = data.scenarios[data.state.values[40]];
                canvas.setColor(0, 0, 0);
                canvas.fillRect(0.0F, 0.0F, 240.0F, 240.0F);
                data.uiSheet.drawPanel(canvas, 0.0F, 0.0F, 0);
                canvas.setColor(255, 255, 255);
                canvas.drawOutlinedString(scenario.title, 120.0F, 6.0F, Graphics.rgb(0, 76, 255), 2);
                canvas.setClip(78.0F, 40.0F, 80.0F, 51.0F);
                // The current contestant's dish shows in stage 3 once roundTotal reaches 20, and
                // in stages 4 and 5. The cellCount bound stops the lookup once every contestant
                // has been handled.
                if (this.cellCount < this.contestants.length && (this.nextStage == 3 && this.roundTotal >= 20 || 4 <= this.nextStage && this.nextStage <= 5)) {
                    Dish dish = this.contestants[this.cellCount];
                    data.drawDish(canvas, 118, 66, dish.categoryId, dish.variant, true, 0);
                }

                // From stage 8 on, the chosen slot's dish is shown instead, and its row is
                // highlighted in the list below.
                if (this.nextStage >= 8) {
                    Dish dish = this.contestants[this.selectedSlot];
                    data.drawDish(canvas, 118, 66, dish.categoryId, dish.variant, true, 0);
                }

                canvas.setBlend(1, 50, 205);
                canvas.setColor(255, 255, 255);
                canvas.fillRect(78.0F, 40.0F, 80.0F, 51.0F);
                canvas.setBlend(0, 255, 0);
                canvas.clearClip();
                // Each cell flips between two images every 15 frames. The +6, +4 and +13 offsets
                // keep the four cells from switching on the same frame.
                data.uiSheet.drawCell(canvas, 0.0F, this.frameCount / 15 % 2 + 156, 2, 2);
                data.uiSheet.drawCell(canvas, 0.0F, (this.frameCount + 6) / 15 % 2 + 156, 2, 3);
                data.uiSheet.drawCell(canvas, 0.0F, (this.frameCount + 4) / 15 % 2 + 150, 2, 0);
                data.uiSheet.drawCell(canvas, 0.0F, (this.frameCount + 13) / 15 % 2 + 150, 2, 1);
                data.uiSheet.drawCell(canvas, 0.0F, 148.0F, 5, 0);
                // lastIndex -1 draws no speaker, -2 draws a fixed cell, and any other value draws
                // that character.
                if (this.lastIndex != -1) {
                    if (this.lastIndex == -2) {
                        data.uiSheet.drawCell(canvas, 12.0F, 186.0F, 1, 1);
                    } else {
                        data.drawCharacter(canvas, 12, 186, 1, 2, this.lastIndex, 0, -1, this.pendingLevel, null);
                    }
                }

                if (this.lastIndex != -1) {
                    data.uiSheet.drawCell(canvas, 0.0F, 148.0F, 5, 1);
                    if (this.headerView != null) {
                        this.headerView.draw(canvas, 28.0F, 151.0F);
                    }
                }

                data.uiSheet.drawCell(canvas, 0.0F, 186.0F, 4, 0);

                for (int row = 0; row < this.finalScores.length; ++row) {
                    int rowY = 191 + row * 16;
                    boolean highlighted = false;
                    if (this.cellCount == row && this.nextStage >= 2) {
                        highlighted = true;
                    }

                    if (this.nextStage >= 8 && row == this.selectedSlot) {
                        highlighted = true;
                    }

                    if (highlighted) {
                        data.uiSheet.drawCell(canvas, 0.0F, 186.0F, 4, row + 1);
                    }

                    canvas.setColor(255, 255, 255);
                    if (highlighted) {
                        canvas.setColor(0, 0, 0);
                    }

                    data.numberFont.drawNumber(canvas, 46.0F, rowY + 11, 71, row + 1, 64);
                    canvas.drawString(data.members[this.candidateIds[row]].name, 62.0F, rowY, 17);
                    // A score of -1 is shown as "-".
                    if (this.finalScores[row] == -1) {
                        canvas.drawString("-", 185.0F, rowY, 4);
                    } else {
                        canvas.drawString(String.valueOf(this.finalScores[row]), 185.0F, rowY, 4);
                    }
                }

                // Each sprite is an int array: {kind, x, y, depth, param, value[, characterId,
                // bonus]}. A depth of Integer.MAX_VALUE means "use y", which is resolved before
                // sorting.
                Animation sprites = new Animation();
                sprites.add(new int[] {0, 0, 0, 0, 3, 0});
                sprites.add(new int[] {0, 161, 0, 0, 3, 1});
                sprites.add(new int[] {0, 145, 0, Integer.MAX_VALUE, 1, 0});

                for (int judge = 0; judge < scenario.weights.length; ++judge) {
                    int judgeId = scenario.weights[judge];
                    int bonus = -1;
                    int judgeX = 180 + judge * 22;
                    int[] judgeState = this.judgeStates[judge];
                    int frame = 0;
                    int pose = 12;
                    if (judgeState != null) {
                        int stateKind = judgeState[0];
                        int stateTime = judgeState[1];
                        if (stateKind == 1) {
                            // Each step of the judge animation lasts 5 ticks, or 10 for the last
                            // candidate. The nine steps run through frames 0,2,3,4,5,4,5,4,5, so
                            // the animation takes 45 or 90 ticks before returning to pose 12.
                            int step = 10;
                            if (this.cellCount != this.candidateIds.length - 1) {
                                step = 5;
                            }

                            pose = 24;
                            int limit = 0 + step;
                            if (stateTime < limit) {
                                frame = 0;
                            } else if (stateTime < (limit += step)) {
                                frame = 2;
                            } else if (stateTime < (limit += step)) {
                                frame = 3;
                            } else if (stateTime < (limit += step)) {
                                frame = 4;
                            } else if (stateTime < (limit += step)) {
                                frame = 5;
                            } else if (stateTime < (limit += step)) {
                                frame = 4;
                            } else if (stateTime < (limit += step)) {
                                frame = 5;
                            } else if (stateTime < (limit += step)) {
                                frame = 4;
                            } else if (stateTime < (limit += step)) {
                                frame = 5;
                            } else {
                                frame = 0;
                                pose = 12;
                            }
                        } else if (stateKind == 2 && stateTime >= 0 && this.cellCount < this.judgeFlags.length) {
                            sprites.add(new int[] {2, judgeX, -35, 2, 26, this.judgeFlags[this.cellCount][judge]});
                            bonus = this.bonusSlots[this.cellCount][judge];
                        }
                    }

                    sprites.add(new int[] {1, judgeX, -5, 1, pose, frame, judgeId, bonus});
                    if (this.judgeStates[judge] != null) {
                        int kind = this.judgeStates[judge][0];
                        if (kind == 0 || kind == 1) {
                            // Judge state 0 draws the icon and the badge (value 1). State 1 draws
                            // the icon only (value 0).
                            sprites.add(new int[] {4, judgeX - 10, -7, 2, this.cellCount, kind == 0 ? 1 : 0});
                        }
                    }
                }

                for (int slot = 0; slot < this.candidateIds.length; ++slot) {
                    int candidateId = this.candidateIds[slot];
                    int pose = 7;
                    int frame = 0;
                    if (this.characters[slot].count > 0) {
                        // Only the first queued action of each contestant affects this frame.
                        int[] action = (int[]) this.characters[slot].items[0];
                        int actionKind = action[0];
                        int actionTime = action[1];
                        int markX = this.contestantMarks[slot][0] + 5;
                        int iconX = this.contestantMarks[slot][0] + 5;
                        if (actionKind == 0) {
                            if (actionTime == 0) {
                                sprites.add(new int[] {5, markX, -10, 9, 39, 0});
                                pose = 7;
                                frame = 0;
                            } else if (actionTime < 30) {
                                pose = 81;
                                frame = actionTime / 3 % 2;
                                if (actionTime < 6) {
                                    frame = 0;
                                }

                                if (frame == 1) {
                                    sprites.add(new int[] {3, this.contestantMarks[slot][0], this.contestantMarks[slot][1], 10, 81, 2, candidateId, -1});
                                }

                                sprites.add(new int[] {5, markX, -10, 9, 39, frame});
                            } else {
                                // After tick 30 there are 4 ticks of the rest pose, then two
                                // 4-tick frames of pose 51. Pose 51 then loops frames 2 and 3
                                // every 4 ticks while the icon is shown.
                                int elapsed = actionTime - 30;
                                if (elapsed < 4) {
                                    sprites.add(new int[] {5, markX, -10, 9, 39, 0});
                                    pose = 7;
                                    frame = 0;
                                } else if (elapsed < 8) {
                                    frame = 0;
                                    pose = 51;
                                } else if (elapsed < 12) {
                                    frame = 1;
                                    pose = 51;
                                } else {
                                    elapsed -= 12;
                                    frame = elapsed / 4 % 2 + 2;
                                    sprites.add(new int[] {4, iconX, -8, 9, slot, 0});
                                    pose = 51;
                                }
                            }
                        } else if (actionKind == 1) {
                            if (actionTime < 10) {
                                pose = 59;
                                frame = 1;
                            } else {
                                frame = 0;
                                pose = 7;
                            }

                            sprites.add(new int[] {4, iconX, -8, 9, slot, 1});
                        } else if (actionKind == 2) {
                            // The contestant faces the target x in action[2]: pose 4 when the
                            // target lies to the left, otherwise pose 3.
                            int offset = action[2] - this.contestantMarks[slot][0];
                            pose = offset < 0 ? 4 : 3;
                            frame = data.frameFor(pose, actionTime);
                        } else if (actionKind == 3) {
                            // The contestant holds the rest pose for the first 5 ticks and again
                            // from tick 20.
                            if (actionTime >= 5) {
                                if (actionTime < 10) {
                                    pose = 6;
                                    frame = data.frameFor(6, actionTime);
                                } else if (actionTime < 20) {
                                    pose = 58;
                                    frame = 0;
                                }
                            }
                        } else if (actionKind == 5) {
                            pose = 83;
                            frame = data.frameFor(83, actionTime);
                            // The effect is only drawn over the last contestant, for the first 40
                            // ticks, and only when action[2] is -1.
                            if (action[2] == -1 && slot == this.candidateIds.length - 1 && actionTime < 40) {
                                sprites.add(new int[] {6, this.contestantMarks[slot][0], this.contestantMarks[slot][1] - 35, 100, 19, frame, candidateId, -1});
                                pose = 83;
                            }
                        } else if (actionKind == 6) {
                            pose = 84;
                            frame = 1;
                        } else if (actionKind == 4) {
                            pose = 82;
                            frame = data.frameFor(82, actionTime);
                            if (action[2] == -1 && slot == this.candidateIds.length - 1 && actionTime < 40) {
                                sprites.add(new int[] {6, this.contestantMarks[slot][0], this.contestantMarks[slot][1] - 35, 100, 32, frame, candidateId, -1});
                            }
                        }
                    }

                    sprites.add(new int[] {3, this.contestantMarks[slot][0], this.contestantMarks[slot][1], Integer.MAX_VALUE, pose, frame, candidateId, -1});
                }

                for (int index = 0; index < sprites.count; ++index) {
                    int[] sprite = (int[]) sprites.items[index];
                    // Sprites left at MAX_VALUE take their y as depth, so lower sprites are drawn
                    // on top.
                    if (sprite[3] == Integer.MAX_VALUE) {
                        sprite[3] = sprite[2];
                    }
                }

                // sort the sprites by their depth (element 3)
                for (int pass = 0; pass < sprites.count - 1; ++pass) {
                    for (int index = sprites.count - 1; index > pass; --index) {
                        int[] previous = (int[]) sprites.items[index - 1];
                        int[] current = (int[]) sprites.items[index];
                        if (previous[3] > current[3]) {
                            Game.swap(sprites, index, index - 1);
                        }
                    }
                }

                canvas.setClip(0.0F, 0.0F, 240.0F, 140.0F);

                for (int index = 0; index < sprites.count; ++index) {
                    int[] sprite = (int[]) sprites.items[index];
                    int spriteX = sprite[1];
                    // Sprite y values are relative to a baseline at 120 inside the 140-pixel clip.
                    int spriteY = sprite[2] + 120;
                    int param = sprite[4];
                    int value = sprite[5];
                    Dish dish = null;
                    switch (sprite[0]) {
                        case 0: {
                            data.uiSheet.drawCell(canvas, spriteX, spriteY, param, value);
                            break;
                        }
                        case 1: {
                            int characterId = sprite[6];
                            int bonus = sprite[7];
                            // The dish is passed only while cellCount still indexes a contestant;
                            // after that the character is drawn with null.
                            if (this.cellCount < this.contestants.length) {
                                dish = this.contestants[this.cellCount];
                            }

                            data.drawCharacter(canvas, spriteX, spriteY, param, value, characterId, 0, -1, bonus, dish);
                            break;
                        }
                        case 2: {
                            data.drawBubble(canvas, spriteX, spriteY, 5);
                            data.drawScore(canvas, param, (long) value, spriteX, spriteY - 15, 0, 2);
                            break;
                        }
                        case 3: {
                            int characterId = sprite[6];
                            int bonus = sprite[7];
                            if (this.cellCount < this.contestants.length) {
                                dish = this.contestants[this.cellCount];
                            }

                            data.drawCharacter(canvas, spriteX, spriteY, param, value, characterId, 0, -1, bonus, dish);
                            break;
                        }
                        case 4: {
                            Dish target = this.contestants[param];
                            // Value 1 draws both the icon and the badge, 0 the icon only, and 2
                            // the badge only.
                            if (value == 0 || value == 1) {
                                data.iconSheet.drawIcon(canvas, spriteX, spriteY, 9, target.iconId);
                            }

                            if (value == 1 || value == 2) {
                                data.drawDishBadge(canvas, spriteX, spriteY, target.categoryId, target.variant, true);
                            }
                            break;
                        }
                        case 5: {
                            data.iconSheet.drawIcon(canvas, spriteX, spriteY, param, value);
                            break;
                        }
                        case 6: {
                            data.drawEffect(canvas, spriteX, spriteY, param, value);
                        }
                    }
                }

                if (this.cartItems != null) {
                    for (int index = 0; index < this.cartItems.count; ++index) {
                        int[] item = (int[]) this.cartItems.items[index];
                        data.uiSheet.drawCell(canvas, item[0], item[1], 6, item[2]);
                    }
                }

                canvas.clearClip();
                ButtonPainter.flush(2);
                canvas.setOrigin(0, 0);
            } else {
                this.render2(canvas);
            }
        } catch (Exception e) {
            throw e;
        }

        if (this.fadeMode != -1) {
            int alpha;
            if (this.fadeMode == 1) {
                // fadeMode 1 darkens to black over 20 ticks. Any other mode except -1 fades out of
                // black. A zero alpha skips the overlay entirely.
                alpha = Easing.interpolate(0, 255, 20, this.animTick, 0);
            } else {
                alpha = Easing.interpolate(255, 0, 20, this.animTick, 0);
            }

            if (alpha != 0) {
                canvas.setBlend(1, alpha, 255 - alpha);
                canvas.setColor(0, 0, 0);
                canvas.fillRect(0.0F, 0.0F, Units.width(), Units.height());
                canvas.setBlend(0, 255, 0);
            }
        }

        bestScore = -1;
    }

    @Override
    public final boolean step() throws IOException {
        super.step();
        // A pending reset (flag 1) settles each busy entity outside group 0, then clears the
        // timeline and effects. It runs once, because the flag is cleared afterwards.
        if (data.state.values[0] == 1) {
            for (int group = 1; group < data.entities.length; ++group) {
                Entity[] entities = data.entities[group];

                for (int index = 0; index < entities.length; ++index) {
                    Entity entity = entities[index];
                    if (entity.isBusy()) {
                        entity.canAct();
                    }
                }
            }

            data.timeline.clear();
            data.effects.clear();
            data.state.values[0] = 0;
        }

        if (data.sheets[1] != null) {
            data.sheets[1].dispose();
        }

        // Cleared after disposal, so a failing SpriteSheet constructor does not leave a disposed
        // sheet in the slot.
        data.sheets[1] = null;
        // The sheet is reloaded on every call, chosen from state value 2.
        data.sheetId = Game.sheetNumber(data.state.values[2]);
        data.sheets[1] = new SpriteSheet("img" + data.sheetId + ".inf", null, null, null, null, null, null);
        data.sheets[1].load(AssetLoader.open(1, 7));
        this.cursorX = 100;
        this.energy = 120;
        this.rebuildCanvas();
        // The animator is created once and reused by later calls.
        if (this.animator == null) {
            this.animator = new CookingScreen(2, 5, 25);
        }

        this.placeAt(data.state.values[5], data.state.values[6]);
        this.dateAnimFrame = Integer.MAX_VALUE;
        this.frameCount = 0;
        this.animCounter2 = 0;
        this.fadeMode = -1;
        this.panel = new Animation();
        data.effects.clear();
        this.setMode(0);
        data.grid.refresh();
        this.scrollX2 = 0;
        this.scrollY2 = -1;
        data.refreshView();
        app.configure(data.settings.values[16]);
        super.applySetting(393216, super.getSetting(393216, 0));
        return true;
    }

    /**
     * The selected argument is not passed on. The unit is always selected with its facility level.
     */
    public final boolean selectItem(int index, boolean selected) {
        return this.selectUnit(index, true, null, data.facilities[index].level);
    }

    public final boolean computeMoveRange(Square square) {
        MapGrid grid = data.grid;
        int columns = grid.getColumns();
        int rows = grid.getRows();
        // The grid arrays are reallocated only when the map size changes. Otherwise they are
        // reused and overwritten. Array.newInstance with {rows, columns} yields a rows x columns
        // array of false or 0.
        if (this.blocked == null || this.blocked.length != rows || this.blocked[0].length != columns) {
            int[] dimensions = new int[]{rows, columns};
            this.blocked = (boolean[][]) Array.newInstance(Boolean.TYPE, dimensions);
        }

        if (this.costGrid == null || this.costGrid.length != rows || this.costGrid[0].length != columns) {
            int[] dimensions = new int[]{rows, columns};
            this.costGrid = (int[][]) Array.newInstance(Integer.TYPE, dimensions);
        }

        // With no square, the blocked map is rebuilt and the anchor and active index are set to
        // -1.
        if (square == null) {
            for (int row = 0; row < this.blocked.length; ++row) {
                for (int column = 0; column < this.blocked[row].length; ++column) {
                    this.blocked[row][column] = false;
                    Square cell = grid.cells[row][column];
                    // A cell is blocked when it has flag 2048 and its state is neither 1 nor 3. A
                    // type 27 cell is exempt while data.specialObject is set.
                    if (cell != null && (cell.getType() != 27 || data.specialObject == null) && cell.hasFlag(2048) && cell.getState() != 1 && cell.getState() != 3) {
                        this.blocked[row][column] = true;
                    }
                }
            }

            if (this.cellBurnt == null || this.cellBurnt.length != rows || this.cellBurnt[0].length != columns) {
                int[] dimensions = new int[]{rows, columns};
                this.cellBurnt = (boolean[][]) Array.newInstance(Boolean.TYPE, dimensions);
            }

            for (int row = 0; row < this.cellBurnt.length; ++row) {
                for (int column = 0; column < this.cellBurnt[row].length; ++column) {
                    // cellBurnt starts each pass as a copy of blocked.
                    this.cellBurnt[row][column] = this.blocked[row][column];
                }
            }

            this.anchorX = -1;
            this.anchorY = -1;
            this.activeIndex = -1;
        } else {
            // The anchor is taken from the square's origin rather than the square itself. The
            // origin's type and value select the unit.
            Square origin = square.getOrigin();
            this.anchorX = origin.x;
            this.anchorY = origin.y;
            this.activeIndex = origin.getType();
            this.selectUnit(this.activeIndex, false, origin, origin.getValue());
            this.cancelled = false;
        }

        // Both branches end in mode 4 with tracking, focus, the move count and the redraw flag
        // reset.
        this.setMode(4);
        this.targetUnit = null;
        this.autoTrack = false;
        this.focusUnit = null;
        this.moveCount = 0;
        this.needsRedraw = false;
        return true;
    }
}
