package app.screen;

import game.battle.BattleUnit;
import battle.Creature;
import game.battle.Order;
import game.battle.Square;
import battle.TileContent;
import game.Game;
import ralrarex.android.motion.Easing;
import ralrarex.android.paint.Blend;
import ralrarex.android.ui.ClipStack;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.SpriteSheet;
import ralrarex.android.util.Animation;
import ralrarex.android.util.LayerMask;
import ralrarex.config.UrlConfig;
import app.model.ShopItem;
import app.model.Staff;
import app.render.ButtonPainter;

public final class BoardView extends ScreenBase {
    private static Graphics bgCanvas;
    private static Image overlayImage;
    private static Graphics bottomPanel;
    private static Image bgImage;
    public static int viewWidth = 240;
    public static int viewHeight = 216;
    private static final int[][] neighbourOffsets = {
            { 0, 1 },
            { 1, 0 },
            { 1, 1 } };
    public int zoomPercent;
    public int count;
    public boolean needsRedraw;
    public int elapsedTime;
    public boolean canPlace;
    protected long timestamp;
    public int[][] eventCodes;
    public int[][] eventTargets;
    public boolean[][] marked;
    protected boolean active;
    public int mode;
    private int anchorY;
    private int moveCount;
    private int otherUnitIndex;
    private int[] effectRect;
    private boolean autoMove;
    private int scrollX;
    private int scrollY;
    private int hintCount;
    private int blinkPhase;
    private int pendingCount;
    private int fadeMode;
    private int fadeTimer;
    private int lastMouseY;
    private int debugStep;
    private Command animator;
    private int effectFrame;
    private int activeIndex;
    private int facing;
    private boolean[][] placeable;
    private int[][] costGrid;
    private int bestScore;
    private boolean[][] explored;
    private int targetIndex;
    private int anchorX;
    private int dialogIndex;
    public int cursorX;
    public int cursorY;
    public int buildProgress;
    public BattleUnit targetUnit;
    public Order activeDish;
    public boolean autoTrack;
    public BattleUnit focusUnit;
    public Square focusTile;
    public int col;
    public long startTime;
    public Animation cartItems;
    public boolean suspended;
    public int animFrame;
    public int refreshCounter;
    public Animation pendingItems;
    protected int edgeDelta;
    protected int edgeBar;
    private int[] viewport = new int[4];
    public Animation animations = new Animation();
    int frame = 0;
    protected Animation drawQueue;

    private void renderBoard(Graphics canvas) {
        final boolean bl = this.game.state.values[10] == 1;
        // These are the world-to-screen offsets. The y offset adds the 24-pixel top strip, and
        // every literal 24 in this method is that strip's height.
        final int n = 0 - this.scrollX;
        final int n2 = 24 - this.scrollY;
        // This flag is false while suspended or while a dialog is open. It hides the pointer
        // icons, the message log and the edge bar.
        boolean b = !this.suspended;
        if (this.dialogIndex != -1) {
            b = false;
        }
        // debugStep records the last stage reached in this method and ends at 33. A value stuck
        // below 33 shows where a frame stopped.
        this.debugStep = 3;
        // In range mode with a rarity-3 item, the terrain is redrawn only when bestScore is 0, 10
        // or -5. The increment below keeps bestScore cycling from 0 to 19, so this normally
        // happens twice per 20-frame cycle.
        if (((this.mode == 2 && this.game.items[this.activeIndex].rarity == 3) || (this.mode == 3 && this.otherUnitIndex != -1 && this.game.items[this.otherUnitIndex].rarity == 3)) && this.targetIndex != -1) {
            if (this.bestScore == 0 || this.bestScore == 10 || this.bestScore == -5) {
                this.drawTerrainTiles();
            }
        }
        // The backing images are 100/60 of the screen plus one pixel, so they can hold the view
        // when it is shown at 60 percent. For example, a 240-pixel-wide screen gives 240 * 100 /
        // 60 + 1 = 401.
        final int n3 = this.renderer.screenWidth() * 100 / 60 + 1;
        final int n4 = this.renderer.screenHeight() * 100 / 60 + 1;
        // All four offscreen objects are created together and share one size, so checking bgImage
        // alone decides whether all of them are rebuilt. Each Graphics is disposed before its
        // Image is recycled.
        if (BoardView.bgImage == null || BoardView.bgImage.getWidth() != n3 || BoardView.bgImage.getHeight() != n4) {
            if (BoardView.bgImage != null) {
                BoardView.bgCanvas.dispose();
                BoardView.bgImage.recycle();
                BoardView.bottomPanel.dispose();
                BoardView.overlayImage.recycle();
            }
            BoardView.bgCanvas = (BoardView.bgImage = Image.create(n3, n4, false)).getGraphics();
            BoardView.bgCanvas.setColor(0, 0, 0);
            BoardView.bgCanvas.fillRect(0.0f, 0.0f, (float)n3, (float)n4);
            BoardView.bottomPanel = (BoardView.overlayImage = Image.create(n3, n4, false)).getGraphics();
            BoardView.bottomPanel.setColor(0, 0, 0);
            BoardView.bottomPanel.fillRect(0.0f, 0.0f, (float)n3, (float)n4);
            // New images start out black, so the terrain must be drawn again before anything is
            // composited over them.
            this.drawTerrainTiles();
        }
        if (this.mode == 0 || this.mode == 1 || this.mode == 3 || this.mode == 2 || this.mode == 5 || this.mode == 6 || this.mode == 4) {
            if (this.renderer.isHeld(17)) {
                ButtonPainter.paint(canvas, 17, -1000, -1000, 2000, 2000, 0, Blend.of(1, 1).withAlpha(40));
            }
            else {
                ButtonPainter.paint(canvas, 17, 0, 0 + 24, BoardView.viewWidth, BoardView.viewHeight, 0, Blend.of(1, 1));
            }
            if (this.mode == 0) {
                ButtonPainter.paint(canvas, 4, 0, -200, BoardView.viewWidth, 234, 22, Blend.preset(32));
            }
            // Any exception ends the culling pass silently. Units not yet reached keep the
            // onScreen value from the previous frame.
            try {
                for (int i = 0; i < this.game.units.count; ++i) {
                    final BattleUnit unit = (BattleUnit)this.game.units.elements[i];
                    unit.onScreen = false;
                    if (unit.isActive()) {
                        final int u = unit.hopHeight();
                        unit.drawX = unit.baseX;
                        unit.drawY = unit.baseY - u;
                        // A unit's box is 20 by 32 pixels, anchored 10 left of and 30 above its
                        // raised position. It counts as on screen when it overlaps the view from x
                        // 0 to getPercentX() and y 24 to getPercentY() + 24.
                        final int n5 = (int)unit.x + n - 10;
                        final int n6 = (int)unit.y + n2 - u - 30;
                        if (n5 + 20 >= 0 && 24 <= n6 + 32 && this.getPercentX() + 0 >= n5 && this.getPercentY() + 24 >= n6) {
                            unit.onScreen = true;
                            unit.layout(n, n2);
                        }
                    }
                }
            }
            catch (Exception ex) {}

            final Square e12 = this.getCurrentTile();
            this.game.prepareFrame();
            this.debugStep = 4;
            if (this.renderer.screenWidth() != this.game.screenImage.getWidth() || 24 != this.game.screenImage.getHeight()) {
                this.rebuildCanvas();
            }
            this.drawStatusBar();
            // Dirty rectangles are computed before any layer is flushed. Rectangle i is later used
            // to redraw layer i + 1, so the order of this array matters.
            final int[][] computeDirtyRects = this.computeDirtyRects();
            canvas.drawRegion(this.game.screenImage, 0.0f, 0.0f, 0, 0, this.game.screenImage.getWidth(), 24);
            // The static view size is saved here because the try block overwrites it with the
            // percent size for the offscreen pass. Any code that reads BoardView.viewWidth or
            // viewHeight during that pass sees the percent size.
            final int viewWidth = BoardView.viewWidth;
            final int viewHeigth = BoardView.viewHeight;
            // Falls back to the screen canvas if the offscreen one cannot be bound, so the finally block still unbinds something
            Graphics bgcanvasOf = canvas;
            try {
                bgcanvasOf = CanvasBinder.bgcanvasOf(BoardView.bgCanvas);
                BoardView.viewWidth = this.getPercentX();
                BoardView.viewHeight = this.getPercentY();
                this.debugStep = 5;
                final int viewHeigth2 = BoardView.viewHeight;
                this.debugStep = 6;
                this.viewport[0] = 0;
                this.viewport[1] = 24;
                this.viewport[2] = BoardView.viewWidth;
                this.viewport[3] = BoardView.viewHeight;
                this.drawUnits(this.viewport, computeDirtyRects);

                this.debugStep = 7;
                boolean b2 = e12 != null;
                if (b2) {
                    if (this.mode == 0 || this.mode == 5) {
                        if (!e12.isSelectable()) {
                            b2 = false;
                        }
                        if (this.autoTrack || this.targetUnit != null || this.activeDish != null) {
                            b2 = false;
                        }
                    }
                    else if (this.mode == 1 || (this.mode == 2 && this.game.items[this.activeIndex].rarity == 3) || (this.mode == 3 && this.otherUnitIndex != -1 && this.game.items[this.otherUnitIndex].rarity == 3)) {
                        this.bestScore = (this.bestScore + 1) % 20;
                        this.moveCount = (this.moveCount + 1) % 20;
                    }
                    else if (this.mode == 4) {
                        this.bestScore = (this.bestScore + 1) % 20;
                        this.moveCount = (this.moveCount + 1) % 20;
                    }
                    else if (this.mode == 3) {
                        this.moveCount = (this.moveCount + 1) % 20;
                    }
                }
                this.debugStep = 16;
                final int[] b3 = this.game.state.values;
                if (this.mode == 1 || this.mode == 4 || (this.mode == 2 && this.targetIndex == -1) || (this.mode == 3 && this.targetIndex == -1) || (this.autoMove && this.mode == 5)) {
                    for (int j = 0; j < this.explored.length; ++j) {
                        for (int k = 0; k < this.explored[j].length; ++k) {
                            if (this.explored[j][k]) {
                                final Square square = this.game.map.tiles[j][k];
                                if (square != null) {
                                    final int b4 = square.kind();
                                    if (b4 == 43 || b4 == 6) {
                                        final int[] a3 = this.game.spriteBounds(this.game.sprites.sets[4], square.x + n, square.y + n2, 0);
                                        if (a3[0] + a3[2] >= 0 && 24 <= a3[1] + a3[3] && BoardView.viewWidth + 0 >= a3[0] && BoardView.viewHeight + 24 >= a3[1]) {
                                            int n7 = 4;
                                            int y = square.depth(240);
                                            if (square.kind() == 43) {
                                                // Kind 43 gets 6000 added to its depth so it sorts
                                                // above ordinary tile sprites of the same row.
                                                y += 6000;
                                                if (e12 != null && this.mode == 3 && e12.root() == square.root()) {
                                                    n7 = 5;
                                                }
                                            }
                                            int n9 = square.y + n2;
                                            // Tiles that are not flat carry an item, and the
                                            // sprite is lifted by that item's height.
                                            if (!square.isFlat()) {
                                                n9 -= square.item().height;
                                            }
                                            // The sprite id packs the row and column as row * 100
                                            // + col. For example, row 3, col 7 gives 307, so
                                            // columns must stay below 100 for ids to be unique.
                                            this.game.queueSprite(0, 3, j * 100 + k, y, n7, 0, square.x + n, n9, 0, -1, 255);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                this.debugStep = 17;
                if (b2 && ((this.pendingCount > 0 && b) || this.mode == 3 || this.mode == 1 || this.mode == 2 || this.mode == 4) && e12 != null) {
                    if (this.mode != 1 || this.bestScore >= 10) {
                        int g = e12.y + n2;
                        if (!e12.isFlat()) {
                            g -= e12.item().height;
                        }
                        final Square w = e12.root();
                        if (this.mode == 3) {
                            // Adding 1 to the root depth puts the removal marker just in front of
                            // the tile it belongs to.
                            final int n10 = w.depth(240) + 1;
                            // The sprite frame advances once every 4 animation ticks and wraps at
                            // the frame count.
                            this.game.queueSprite(0, 3, e12.row * 100 + e12.col, n10, 5, this.animFrame / 4 % this.game.sprites.sets[7].frameCount(), e12.x + n, g, 0, -1, 255);
                        }
                        else {
                            final int n11 = w.depth(240);
                            this.game.queueSprite(0, 3, e12.row * 100 + e12.col, n11, 37, this.animFrame / 4 % this.game.sprites.sets[37].frameCount(), e12.x + n, g, 0, -1, 255);
                            if (this.mode == 4 && this.activeIndex == -1) {
                                this.game.queueSprite(0, 3, e12.row * 100 + e12.col, e12.depth(30) - 1, 64, 1, e12.x + n, e12.y + n2 - 5, 0, -1, 255);
                            }
                        }
                    }
                }
                if (this.mode == 6) {
                    // The area effect shows nothing for the first 5 frames. After that,
                    // effectFrame - 5 is used directly as the sprite frame.
                    final int n12 = this.effectFrame - 5;
                    if (n12 >= 0) {
                        // effectRect holds col, row, width and height in tiles. The map is indexed
                        // [row][col].
                        for (int l = 0; l < this.effectRect[3]; ++l) {
                            for (int n13 = 0; n13 < this.effectRect[2]; ++n13) {
                                final int n14 = this.effectRect[0] + n13;
                                final int n15 = this.effectRect[1] + l;
                                final Square square2 = this.game.map.tiles[n15][n14];
                                final int n16 = square2.baseDepth() + 1500;
                                this.game.queueSprite(0, 3, n14 + n15 * 100, n16, 22, n12, square2.x + n, square2.y + n2, 0, -1, 255);
                            }
                        }
                    }
                }
                for (int n17 = 0; n17 < 4; ++n17) {
                    this.game.flushLayer(n17);
                }
                // Each redraw is clipped on both the canvas and ClipStack, and push and pop are
                // kept paired. This keeps ClipStack balanced with the canvas clip.
                if (computeDirtyRects != null) {
                    final Graphics bgcanvasOf2 = CanvasBinder.bgcanvasOf(BoardView.bottomPanel);
                    for (int n18 = 0; n18 < computeDirtyRects.length; ++n18) {
                        bgcanvasOf2.clipRect((float)computeDirtyRects[n18][0], (float)computeDirtyRects[n18][1], (float)computeDirtyRects[n18][2], (float)computeDirtyRects[n18][3]);
                        ClipStack.push(computeDirtyRects[n18][0], computeDirtyRects[n18][1], computeDirtyRects[n18][2], computeDirtyRects[n18][3]);
                        this.game.drawLayer(bgcanvasOf2, n18 + 1, LayerMask.of(-1, 1));
                        bgcanvasOf2.restoreClip();
                        ClipStack.pop();
                    }
                    CanvasBinder.unbind(BoardView.bottomPanel);
                }
                bgcanvasOf.drawRegion(BoardView.overlayImage, 0.0f, 0.0f + 24, 0, 0 + 24, BoardView.viewWidth, BoardView.viewHeight);
                bgcanvasOf.clipRect(0.0f, 0.0f + 24, BoardView.viewWidth, viewHeigth2);
                ClipStack.push(0, 24, BoardView.viewWidth, viewHeigth2);
                this.game.drawLayer(bgcanvasOf, 0, LayerMask.of(-1, 192513));
                if (bl) {
                    // The tinted second pass draws only when state value 10 is 1. The tint is
                    // reset afterwards so later draws are not affected.
                    bgcanvasOf.setTint(1, 96, 159);
                    this.game.drawLayer(bgcanvasOf, 0, 2);
                    bgcanvasOf.setTint(0, 255, 0);
                }
                if (this.mode == 1 || this.mode == 2 || (this.mode == 4 && this.anchorX != -1) || (this.mode == 3 && this.targetIndex != -1)) {
                    // The pulse phase is (moveCount + 14) % 20; for example, moveCount 6 gives
                    // phase 0. Scale grows from 1.1 to 1.48 while alpha eases from 128 down to 0.
                    final int n19 = (this.moveCount + 3 + 11) % 20;
                    int n22 = 0;
                    int n21 = 37;
                    if (this.mode == 3) {
                        n21 = 5;
                        n22 = 1;
                    }
                    final int[] a4 = this.game.sprites.sets[n21].frameRect(n22, 0);
                    final float n23 = 1.1f + n19 * 0.02f;
                    final int a5 = Easing.ease(128, 0, 20, n19, 0);
                    final int n24 = (int)(a4[4] * n23);
                    final int n25 = (int)(n23 * a4[5]);
                    bgcanvasOf.setAlpha(1, a5);
                    final int[] locateCursorCell = this.locateCursorCell();
                    // locateCursorCell returns {col, row}, while tiles is indexed [row][col].
                    Square square3 = this.game.map.tiles[locateCursorCell[1]][locateCursorCell[0]];
                    // While dragging a range, the pulse marks the range start instead of the tile
                    // under the pointer.
                    if (this.mode == 2 || (this.mode == 3 && this.targetIndex != -1)) {
                        square3 = this.getRangeStartTile();
                    }
                    // Entries 4 and 5 of the frame rect are used as width and height. The scaled
                    // frame is re-centred by half the size difference; for example, width 60 at
                    // phase 10 gives 78 pixels, drawn 9 pixels further left.
                    final int n26 = square3.x + n + (a4[4] - n24) / 2;
                    final int n27 = square3.y + n2 - square3.elevation();
                    Game.drawFrame(bgcanvasOf, n26, (a4[5] - n25) / 2 + n27, this.game.sprites.sets[n21], n22, n24, n25);
                    bgcanvasOf.resetAlpha();
                }
                if (b2 && this.activeIndex != -1 && (this.mode == 1 || (this.mode == 4 && this.activeIndex != -1) || (this.mode == 2 && this.game.items[this.activeIndex].rarity == 3)) && this.bestScore < 10 && e12 != null) {
                    final ShopItem x = this.game.items[this.activeIndex];
                    if ((this.mode != 2 || this.targetIndex == -1) && x.rarity != 3) {
                        Staff f = null;
                        if (x.rarity == 4) {
                            f = this.game.staffs[6];
                        }
                        else if (x.kind == 13) {
                            f = this.game.staffs[2];
                        }
                        if (x.hasFlagMask(65536) && e12.layer() == 1) {
                            final ShopItem item = this.game.items[10];
                            final SpriteSheet icons = this.game.cursorIcons[0];
                            icons.draw(bgcanvasOf, (float)(e12.x + n), (float)(e12.y + n2), item.iconIndex, ShopItem.iconFrame());
                        }
                        // When relocating in mode 4, the preview uses the staff of whatever
                        // occupies the anchor tile.
                        if (x.rarity == 4 && this.mode == 4) {
                            final TileContent content = this.game.map.tiles[this.anchorY][this.anchorX].content();
                            if (content.occupant != null) {
                                f = content.occupant.getStaff();
                            }
                        }
                        this.game.drawFacility(bgcanvasOf, x, e12.x + n, e12.y + n2, false, this.facing, false, f, null, this.animFrame);
                    }
                }
                this.debugStep = 20;
                this.game.drawLayer(bgcanvasOf, 0, 192513);
                if (this.mode == 1) {
                    final ShopItem w2 = this.game.items[this.activeIndex];
                    if (e12 != null && w2.hasFlagMask(32)) {
                        this.game.drawLabel(bgcanvasOf, 26, ":", w2.bonus, "", e12.x + 60 + 11 + n, e12.y - 14 + n2, 2, 4);
                    }
                }
                if (this.mode == 3 && e12 != null && e12.kind() == 43 && this.game.state.values[34] > 0) {
                    // State values 5 and 6 are a world position, shifted by n and n2 in the same
                    // way as tiles.
                    this.game.drawShortLabel(bgcanvasOf, 26, ":", this.game.state.values[34], "", this.game.state.values[5] + n + 5, this.game.state.values[6] + n2 - 10, 2);
                }
                this.debugStep = 26;
                if (this.mode == 2 || (this.mode == 3 && this.targetIndex != -1)) {
                    // highlightRect holds col, row, width and height. The four corner offsets
                    // (+30,0), (+60,+15), (0,+15) and (+30,+29) are the top, right, left and
                    // bottom points of the corner tiles' 60-by-30 diamonds.
                    final int[] highlightRect = this.getHighlightRect();
                    if (highlightRect != null) {
                        final int[] p2 = this.game.tileToScreen(highlightRect[0], highlightRect[1]);
                        final int x2 = p2[0] + n + 30;
                        final int y2 = p2[1] + n2;
                        final int[] p3 = this.game.tileToScreen(highlightRect[0] + highlightRect[2] - 1, highlightRect[1]);
                        final int n26 = p3[0] + n + 60;
                        final int n27 = p3[1] + n2 + 15;
                        final int[] p4 = this.game.tileToScreen(highlightRect[0], highlightRect[1] + highlightRect[3] - 1);
                        final int x3 = p4[0] + n;
                        final int y3 = p4[1] + n2 + 15;
                        final int[] p5 = this.game.tileToScreen(highlightRect[0] + highlightRect[2] - 1, highlightRect[1] + highlightRect[3] - 1);
                        final int n28 = p5[0] + n + 30;
                        final int n29 = p5[1] + n2 + 29;
                        // Rarity-3 ranges are outlined in blue and all others in red.
                        if (this.game.items[this.activeIndex].rarity == 3) {
                            bgcanvasOf.setColor(0, 0, 255);
                        }
                        else {
                            bgcanvasOf.setColor(255, 0, 0);
                        }
                        bgcanvasOf.drawLine(x2, y2, n26 - 1, n27 - 1);
                        bgcanvasOf.drawLine(n26 - 1, n27 - 1, n28, n29 - 1);
                        bgcanvasOf.drawLine(x2 - 1, y2, x3, y3 - 1);
                        bgcanvasOf.drawLine(x3, y3 - 1, n28 - 1, n29 - 1);
                    }
                }
                if (this.mode == 0) {
                    this.game.drawOverlay(bgcanvasOf, -n, -n2);
                }
                this.debugStep = 31;
                if (Game.isEnabledFor(this) && !this.autoTrack && b && this.targetUnit != null) {
                    this.game.iconAtlas.draw(bgcanvasOf, this.targetUnit.poses[0][5], this.targetUnit.drawY + n2 - 14, 5, 0);
                }
                if (Game.isEnabledFor(this) && !this.autoTrack && b && this.activeDish != null) {
                    int[] array5 = null;
                    if (this.activeDish.owner != null) {
                        array5 = this.activeDish.owner.positionOf(this.activeDish.slot);
                    }
                    if (array5 != null) {
                        this.game.iconAtlas.draw(bgcanvasOf, array5[0] + n, array5[1] + n2 - 8, 5, 0);
                    }
                }
                if (Game.isEnabledFor(this) && this.pendingCount > 0 && !this.autoTrack && b) {
                    // Frame 1 of the pointer icon marks "no tile" or "not placeable" in modes 1, 3
                    // and 4. While a build is in progress in mode 1, frame 0 is always shown.
                    final int cursorFrame = ((this.mode == 1 || this.mode == 3 || this.mode == 4) && (e12 == null || !this.placeable[e12.row][e12.col])) ? 1 : 0;
                    this.game.iconAtlas.draw(bgcanvasOf, this.game.state.values[5] + n, this.game.state.values[6] + n2, 4, (this.mode == 1 && this.buildProgress > 0) ? 0 : cursorFrame);
                }
                this.debugStep = 32;
                ClipStack.pop();
                bgcanvasOf.restoreClip();
            }
            finally {
                CanvasBinder.unbind(bgcanvasOf);
                BoardView.viewWidth = viewWidth;
                BoardView.viewHeight = viewHeigth;
                canvas.drawScaled(BoardView.bgImage, 0.0f, 0.0f + 24, BoardView.viewWidth, BoardView.viewHeight, 0, 0 + 24, this.getPercentX(), this.getPercentY());
            }
            if (this.game.state.values[45] > 0) {
                this.game.startEffect(2);
            }
            if (this.game.isEffectActive(2)) {
                this.game.iconAtlas.draw(canvas, this.renderer.screenWidth() - 52, 25.0f, 79, 1);
                this.game.drawNumber(canvas, 25, (long)this.game.state.values[45], this.renderer.screenWidth() - 5, 29, 0, 4);
            }
            int n30;
            // The crowd refreshes more often as it grows: every 200 frames below 10 members, 80
            // below 20, 40 below 30, and 20 otherwise.
            if (this.game.crowd.count < 10) {
                n30 = 200;
            }
            else if (this.game.crowd.count < 20) {
                n30 = 80;
            }
            else if (this.game.crowd.count < 30) {
                n30 = 40;
            }
            else {
                n30 = 20;
            }
            if (++this.refreshCounter >= n30) {
                this.game.refreshCrowd();
                this.refreshCounter = 0;
            }
        }
        canvas.clipRect(0.0f, 0.0f + 24, BoardView.viewWidth, BoardView.viewHeight);
        // While button 17 is held in modes 1 to 4, the four arrows stay fully opaque for 20
        // frames, then fade to 0 over the next 20.
        if ((this.mode == 1 || this.mode == 4 || this.mode == 2 || this.mode == 3) && this.renderer.isHeld(17) && !this.needsRedraw && this.active) {
            ++this.elapsedTime;
            int n31 = 255;
            if (this.elapsedTime > 20) {
                n31 = Easing.ease(255, 0, 20, this.elapsedTime - 20, 0);
            }
            if (n31 > 0) {
                canvas.setAlpha(1, n31);
                final int[] locateCursorCell2 = this.locateCursorCell();
                final int[] p6 = this.game.tileToScreen(locateCursorCell2[0], locateCursorCell2[1]);
                // The arrows are placed in zoomed screen space. For example, tile x 100, scrollX
                // 40 and zoom 150 give (100 + 30 - 40) * 150 / 100 = 135.
                final int n32 = (p6[0] + 30 - this.scrollX) * this.zoomPercent / 100 + 0;
                final int n33 = (p6[1] + 15 - this.scrollY) * this.zoomPercent / 100 + 24;
                this.game.sprites.draw(canvas, n32 + 60, n33 - 30, 72, 0);
                this.game.sprites.draw(canvas, n32 + 60, n33 + 30, 72, 1);
                this.game.sprites.draw(canvas, n32 - 60, n33 + 30, 72, 2);
                this.game.sprites.draw(canvas, n32 - 60 - 2, n33 - 30 - 7, 72, 3);
                canvas.resetAlpha();
            }
            final int cameraX = this.renderer.cameraX;
            final int cameraY = this.renderer.cameraY;
            final int viewW = BoardView.viewWidth;
            // The bottom 22 pixels are left out because the footer panel covers them.
            final int viewH = BoardView.viewHeight - 22;
            // The top edge uses 48 rather than 24 so the 24-pixel strip is accounted for.
            if (cameraY < 0 + 24 * 2) {
                Game.drawFrame(canvas, 0, 24, this.game.sprites.sets[70], 0, viewW, -1);
                this.game.sprites.draw(canvas, viewW / 2 + 0, 24.0f, 71, 0);
            }
            if (cameraX > viewW + 0 - 24) {
                Game.drawFrame(canvas, viewW + 0, 24, this.game.sprites.sets[70], 1, -1, viewH);
                this.game.sprites.draw(canvas, viewW + 0, viewH / 2 + 24, 71, 1);
            }
            if (cameraY > viewH + 24 - 24) {
                Game.drawFrame(canvas, 0, viewH + 24, this.game.sprites.sets[70], 2, viewW, -1);
                this.game.sprites.draw(canvas, viewW / 2 + 0, viewH + 24, 71, 2);
            }
            if (cameraX < 24) {
                Game.drawFrame(canvas, 0, 24, this.game.sprites.sets[70], 3, -1, viewH);
                this.game.sprites.draw(canvas, 0.0f, viewH / 2 + 24, 71, 3);
            }
        }
        canvas.restoreClip();
        // n34 is the footer's inner width inside both side margins, and n35 is its right edge used
        // for prices.
        final int fitToScreen = Game.fitToScreen(this.renderer.screenWidth(), this.renderer.sideMargin() * 2 + 240);
        final int u2 = this.renderer.sideMargin();
        final int n34 = fitToScreen - u2 * 2;
        final int n35 = fitToScreen - u2;
        final Graphics beginLayer = this.game.beginLayer(canvas);
        int n36 = 32;
        if (this.mode == 1) {
            final ShopItem shopItem = this.game.items[this.activeIndex];
            final String str = shopItem.name;
            final int zOrder = shopItem.zOrder;
            Game.drawFrame(beginLayer, u2, BoardView.viewHeight + 24 - 22, this.game.sprites.sets[8], 0, n34, -1);
            if (this.buildProgress > 0) {
                final String s = this.formatPair("<0>を建築中です", str);
                beginLayer.setPaint(Graphics.rgb(0, 0, 0));
                beginLayer.drawString(s, u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
            }
            else {
                int n37 = -1;
                int n38 = -1;
                final Square currentTile = this.getCurrentTile();
                if (currentTile != null) {
                    if (this.placeable[currentTile.row][currentTile.col]) {
                        beginLayer.setPaint(Graphics.rgb(0, 0, 0));
                        beginLayer.drawString(this.formatPair("住所(<0>,<1>)", (int)currentTile.col + "\t" + (int)currentTile.row), u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                        n38 = zOrder;
                    }
                    else {
                        n37 = this.costGrid[currentTile.row][currentTile.col];
                    }
                }
                else {
                    // With no tile under the pointer, error code 1 is shown.
                    n37 = 1;
                }
                if (n38 != -1) {
                    final String s = this.formatYen((long)n38);
                    // A price is drawn red when it exceeds funds[0] and blue otherwise. The same
                    // rule applies in every footer.
                    if (n38 > this.game.state.funds[0]) {
                        beginLayer.setPaint(Graphics.rgb(200, 0, 0));
                    }
                    else {
                        beginLayer.setPaint(Graphics.rgb(0, 0, 200));
                    }
                    beginLayer.drawString(s, n35 - 8, BoardView.viewHeight + 24 - 17 + 1, 4);
                }
                if (n37 != -1) {
                    final String s = getErrorMessage(n37);
                    beginLayer.setPaint(Graphics.rgb(0, 0, 0));
                    beginLayer.drawString(s, u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                }
            }
        }
        if (this.mode == 3) {
            Game.drawFrame(beginLayer, u2, BoardView.viewHeight + 24 - 22, this.game.sprites.sets[8], 0, n34, -1);
            final Square currentTile2 = this.getCurrentTile();
            int price;
            if (this.targetIndex == -1) {
                String name;
                if (currentTile2 != null && currentTile2.item() != null && this.placeable[currentTile2.row][currentTile2.col]) {
                    final ShopItem u3 = currentTile2.item();
                    name = u3.name;
                    price = u3.price;
                }
                else {
                    name = null;
                    price = -1;
                }
                if (name != null) {
                    beginLayer.setPaint(Graphics.rgb(0, 0, 0));
                    beginLayer.drawString(this.formatPair("『<0>』を撤去", name), u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                }
            }
            else {
                beginLayer.setPaint(Graphics.rgb(0, 0, 0));
                beginLayer.drawString("どこまで撤去しますか？", u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                // While a removal range is being chosen no price is shown, because price 0 fails
                // the check below.
                price = 0;
            }
            if (price > 0) {
                final String s2 = this.formatYen((long)price);
                if (price > this.game.state.funds[0]) {
                    beginLayer.setPaint(Graphics.rgb(200, 0, 0));
                }
                else {
                    beginLayer.setPaint(Graphics.rgb(0, 0, 200));
                }
                beginLayer.drawString(s2, n35 - 8, BoardView.viewHeight + 24 - 17 + 1, 4);
            }
        }
        if (this.mode == 2) {
            final String str2 = this.game.items[this.activeIndex].name;
            Game.drawFrame(beginLayer, u2, BoardView.viewHeight + 24 - 22, this.game.sprites.sets[8], 0, n34, -1);
            if (this.targetIndex == -1) {
                beginLayer.setPaint(Graphics.rgb(0, 0, 0));
                beginLayer.drawString(this.formatPair("どこから <0> を敷きますか？", str2), u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
            }
            else {
                beginLayer.setPaint(Graphics.rgb(0, 0, 0));
                beginLayer.drawString("どこまで敷きますか？", u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                final int countOpponentWeight = this.countOpponentWeight();
                // A count of -1 means there is no cost to show.
                if (countOpponentWeight != -1) {
                    final String formatPair = this.formatYen((long)countOpponentWeight);
                    if (countOpponentWeight > this.game.state.funds[0]) {
                        beginLayer.setPaint(Graphics.rgb(200, 0, 0));
                    }
                    else {
                        beginLayer.setPaint(Graphics.rgb(0, 0, 200));
                    }
                    beginLayer.drawString(formatPair, n35 - 8, BoardView.viewHeight + 24 - 17 + 1, 4);
                }
            }
        }
        if (this.mode == 4) {
            Game.drawFrame(beginLayer, u2, BoardView.viewHeight + 24 - 22, this.game.sprites.sets[8], 0, n34, -1);
            final Square currentTile3 = this.getCurrentTile();
            int u4;
            if (this.activeIndex == -1) {
                String name = null;
                if (currentTile3 != null && currentTile3.item() != null && this.placeable[currentTile3.row][currentTile3.col]) {
                    name = currentTile3.item().name;
                }
                if (name != null) {
                    beginLayer.setPaint(Graphics.rgb(0, 0, 0));
                    beginLayer.drawString(this.formatPair("『<0>』を配置替え", name), u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                    // Relocating costs a flat 5000. Rotating in place, lanes (layer 3) and the
                    // initial prompt show no price.
                    u4 = 5000;
                }
                else if (currentTile3 != null && currentTile3.layer() == 3) {
                    beginLayer.setPaint(Graphics.rgb(0, 0, 0));
                    beginLayer.drawString("レーンは配置替え出来ません", u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                    u4 = -1;
                }
                else {
                    beginLayer.setPaint(Graphics.rgb(0, 0, 0));
                    beginLayer.drawString("どの施設を配置換えしますか？", u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                    u4 = -1;
                }
            }
            else {
                beginLayer.setPaint(Graphics.rgb(0, 0, 0));
                if (currentTile3.col == this.anchorX && currentTile3.row == this.anchorY) {
                    if (this.facing == currentTile3.direction()) {
                        beginLayer.drawString("どこに移動しますか？", u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                        u4 = -1;
                    }
                    else {
                        beginLayer.drawString("その場で回転します", u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                        u4 = -1;
                    }
                }
                else {
                    beginLayer.drawString("どこに配置しますか？", u2 + 8, BoardView.viewHeight + 24 - 17 + 1, 17);
                    u4 = 5000;
                }
            }
            if (u4 > 0) {
                final String s3 = this.formatYen((long)u4);
                if (u4 > this.game.state.funds[0]) {
                    beginLayer.setPaint(Graphics.rgb(200, 0, 0));
                }
                else {
                    beginLayer.setPaint(Graphics.rgb(0, 0, 200));
                }
                beginLayer.drawString(s3, n35 - 8, BoardView.viewHeight + 24 - 17 + 1, 4);
            }
        }
        if (this.mode == 0 && this.game.selected != null && this.isCurrent()) {
            final Creature selected = this.game.selected;
            final int n40 = BoardView.viewHeight + 24 - 30;
            Game.drawFrame(beginLayer, u2, n40, this.game.sprites.sets[66], 0, n34, -1);
            // Panel positions are in a 240-wide layout, scaled by n41. For example, a 360-pixel
            // inner width gives 1.5.
            final float n41 = n34 / 240.0f;
            final int n42 = n40 + 4 + 2;
            this.game.iconAtlas.drawDefault(beginLayer, u2 + 3.0f * n41, n42, 50);
            if (this.game.list.count > 0) {
                final int[] array6 = (int[])this.game.list.elements[this.game.selectedIndex];
                final int n43 = array6[0];
                final int n44 = array6[1];
                final int n45 = this.game.selected.layout[n43][n44];
                this.game.drawCreature(beginLayer, u2 + (int)(3.0f * n41), n42, this.game.creatureNames[n45], selected.rank, false, this.game.selectedIndex == 0);
                // A pendingHeight of 0 shows a full gauge instead of the pending ratio.
                if (this.game.pendingHeight == 0) {
                    this.game.drawGauge(beginLayer, u2 + (int)(3.0f * n41), n42 + 16, (int)(64.0f * n41), 100, 100);
                }
                else {
                    this.game.drawGauge(beginLayer, u2 + (int)(3.0f * n41), n42 + 16, (int)(64.0f * n41), this.game.pendingWidth, this.game.pendingHeight);
                }
                if (this.game.state.values[10] == 1) {
                    beginLayer.setColor(255, 255, 255);
                    beginLayer.drawTextColored(this.loadAsset("8,,+2"), this.game.creatureNames[n45].label, (int)(44.0f * n41) + u2, n42 + 1, Graphics.rgb(60, 160, 255), 2);
                }
                else {
                    beginLayer.setColor(0, 0, 200);
                    beginLayer.drawText(this.loadAsset("8,,+2"), this.game.creatureNames[n45].label, (int)(44.0f * n41) + u2, n42 + 1, 2);
                }
            }
            int n46 = 0;
            int n47 = 0;
            for (int l2 = 0; l2 < 4; ++l2) {
                final int[] findSlotRect = this.game.findSlotRect(72, 240, 1, l2, 4);
                // A spark timer counts from 1 to 59, wraps to 0 and then stops until a level-up
                // sets it to 1 again.
                if (this.game.sparkTimers[l2] != 0) {
                    this.game.sparkTimers[l2] = (this.game.sparkTimers[l2] + 1) % 60;
                }
                int n48;
                // Drop timer: frames up to 10 raise the icon, 10 to 17 hold it 5 pixels up, 18 to
                // 23 drop it back, and 24 resets it. While the timer is 10 or more, it does not
                // advance until dropCounters reaches 0, so one point moves per frame.
                if (this.game.dropTimers[l2] > 0) {
                    if (this.game.dropTimers[l2] <= 10) {
                        n48 = Easing.ease(n40, n40 - 5, 3, this.game.dropTimers[l2], 90);
                    }
                    else if (this.game.dropTimers[l2] >= 18) {
                        n48 = Easing.ease(n40 - 7, n40, 5, this.game.dropTimers[l2] - 18, -90);
                    }
                    else {
                        n48 = n40 - 5;
                    }
                    if (this.game.dropTimers[l2] >= 10) {
                        if (this.game.dropCounters[l2] > 0) {
                            --this.game.dropCounters[l2];
                            // Levels stop at 30. When points reach pointsToNext, the level rises
                            // and points restart at 0.
                            if (selected.levels[l2] < 30) {
                                ++selected.points[l2];
                                if (selected.points[l2] >= selected.pointsToNext(l2)) {
                                    ++selected.levels[l2];
                                    selected.points[l2] = 0;
                                    this.game.sparkTimers[l2] = 1;
                                    // n46 counts quality-stat level changes and n47 counts the
                                    // others. They are applied after the loop.
                                    if (Creature.isQualityStat(l2)) {
                                        ++n46;
                                    }
                                    else {
                                        ++n47;
                                    }
                                }
                            }
                        }
                        else if (this.game.dropCounters[l2] < 0) {
                            ++this.game.dropCounters[l2];
                            --selected.points[l2];
                            // Losing points below 0 steps down one level with pointsToNext - 1
                            // points. At level 1, points stop at 0 instead.
                            if (selected.points[l2] < 0) {
                                if (selected.levels[l2] <= 1) {
                                    selected.points[l2] = 0;
                                }
                                else {
                                    --selected.levels[l2];
                                    selected.points[l2] = selected.pointsToNext(l2) - 1;
                                    if (Creature.isQualityStat(l2)) {
                                        --n46;
                                    }
                                    else {
                                        --n47;
                                    }
                                }
                            }
                        }
                        else {
                            ++this.game.dropTimers[l2];
                        }
                    }
                    else {
                        ++this.game.dropTimers[l2];
                    }
                    if (this.game.dropTimers[l2] >= 24) {
                        this.game.dropTimers[l2] = 0;
                    }
                }
                else {
                    n48 = n40;
                }
                this.game.iconAtlas.draw(beginLayer, u2 + findSlotRect[0] * n41, n48 + 4, 54, l2);
                final int n49 = findSlotRect[0] + 13;
                final int n50 = findSlotRect[1] - 5;
                final int n51 = n48 + 21;
                this.game.sprites.draw(beginLayer, n49 * n41 + u2, n51, 67, 0);
                // The bar is in thousandths and is full at level 30. For example, 5 points with
                // pointsToNext 11 gives 5 * 1000 / 10 = 500.
                int n52 = 1000;
                if (selected.levels[l2] < 30) {
                    n52 = selected.points[l2] * 1000 / (selected.pointsToNext(l2) - 1);
                }
                this.game.drawBar(beginLayer, (int)(n49 * n41 + u2), n51, this.game.sprites.sets[67], this.game.sprites.texture, 1, n52, 1000);
                this.game.drawNumber(beginLayer, 44, (long)selected.points[l2], u2 + (int)((findSlotRect[0] + 12) * n41), n51 + 7, 0, 68);
                this.game.iconAtlas.drawDigits(beginLayer, u2 + (n50 - 1) * n41, n48 + 9 + 11, 78, selected.levels[l2], 68);
            }
            // Each barStates entry holds a timer, the new value, the old value and a stagger bit.
            // The timer runs from 1 to 59 and then stops at 0.
            for (int l3 = 0; l3 < this.game.barStates.length; ++l3) {
                if (this.game.barStates[l3][0] != 0) {
                    this.game.barStates[l3][0] = (this.game.barStates[l3][0] + 1) % 60;
                }
            }
            if (n46 != 0) {
                this.game.barStates[0][0] = 1;
                this.game.barStates[0][1] = selected.quality + n46;
                this.game.barStates[0][2] = selected.quality;
                this.game.barStates[0][3] = 0;
                // If the other bar is also active, the stagger bit is set opposite to that bar's
                // bit.
                if (this.game.barStates[1][0] != 0) {
                    this.game.barStates[0][3] = (this.game.barStates[1][3] + 1) % 2;
                }
                // The quality change is applied only after the old value has been stored in the
                // bar state.
                selected.quality += n46;
            }
            if (n47 != 0) {
                this.game.barStates[1][0] = 1;
                this.game.barStates[1][1] = selected.priceLevel + n47;
                this.game.barStates[1][2] = selected.priceLevel;
                this.game.barStates[1][3] = 0;
                if (this.game.barStates[0][0] != 0) {
                    this.game.barStates[1][3] = (this.game.barStates[0][3] + 1) % 2;
                }
                selected.priceLevel += n47;
            }
            final int g2 = this.game.bubbleOffset();
            n36 = 32;
            for (int l4 = 0; l4 < this.game.barStates.length; ++l4) {
                final int[] array7 = this.game.barStates[l4];
                if (array7[0] != 0 && array7[1] != array7[2]) {
                    final int n53 = BoardView.viewHeight + 24;
                    int a6;
                    if (array7[1] > array7[2]) {
                        final int a7 = Easing.ease(n53 - 20, n53 - 31, 5, array7[0], 50);
                        // Rising bubbles wobble by one pixel every 4 frames between frames 13 and
                        // 52.
                        if (array7[0] >= 13 & array7[0] < 13 + 40) {
                            a6 = a7 - ((array7[0] - 13) / 4 + 1) % 2;
                        }
                        else {
                            a6 = a7;
                        }
                    }
                    else {
                        a6 = Easing.ease(n53 - 42, n53 - 31, 5, array7[0], 50);
                    }
                    final int n54 = a6 - g2;
                    // n36 tracks the lowest bubble bottom plus 20, starting from 32, and is passed
                    // to beginOverlay.
                    if (n54 + 20 > n36) {
                        n36 = n54 + 20;
                    }
                    if (l4 == 0) {
                        final int n55 = array7[1] - array7[2];
                        int n56 = 39;
                        // A negative change widens the bubble by 10, from 39 to 49 for quality and
                        // from 75 to 85 for price.
                        if (n55 < 0) {
                            n56 += 10;
                        }
                        this.game.drawBubble(beginLayer, (int)(112.0f * n41) + u2, n54, n56);
                        final int n57 = n54 - 15;
                        final int n58 = 112 - n56 / 2;
                        beginLayer.setColor(208, 214, 192);
                        beginLayer.drawText(this.loadAsset("10,-6,+1"), "品質", u2 + n58 * n41, n57 + 1, 17);
                        beginLayer.setColor(34, 78, 87);
                        beginLayer.drawText(this.loadAsset("10,-6,+1"), "品質", u2 + n58 * n41, n57, 17);
                        this.game.iconAtlas.draw(beginLayer, u2 + (n58 + 26) * n41, n57 - 2, 34, (n55 > 0) ? 0 : 1);
                    }
                    else {
                        int a8 = Creature.priceAt(array7[1]) - Creature.priceAt(array7[2]);
                        // When rules value 17 is 1, the price change is divided by 100 and icon
                        // frame 12 is used instead of 11.
                        if (this.game.rules.values[17] == 1) {
                            a8 /= 100;
                        }
                        int n59 = 75;
                        if (a8 < 0) {
                            n59 += 10;
                        }
                        final int n60 = 196;
                        int n61;
                        // The price bubble is centred at 196 but moved left so its right edge
                        // stays at 230 or less. For example, width 85 gives 230 - 42 = 188.
                        if (n59 / 2 + n60 > 230) {
                            n61 = 230 - n59 / 2;
                        }
                        else {
                            n61 = n60;
                        }
                        this.game.drawBubble(beginLayer, (int)(n61 * n41) + u2, n54, n59);
                        final int n62 = n54 - 15;
                        final int n63 = n61 - n59 / 2;
                        beginLayer.setColor(208, 214, 192);
                        beginLayer.drawText(this.loadAsset("10,,+1"), "価格", u2 + n63 * n41, n62 + 1, 17);
                        beginLayer.setColor(34, 78, 87);
                        beginLayer.drawText(this.loadAsset("10,,+1"), "価格", u2 + n63 * n41, n62, 17);
                        this.game.iconAtlas.draw(beginLayer, (n63 + 25) * n41 + u2, n62 + 1, 39, (this.game.rules.values[17] == 0) ? 11 : 12);
                        this.game.drawPlainNumber(beginLayer, 39, (long)Math.abs(a8), u2 + (int)((n63 + 25 + 10) * n41), n62 + 1);
                        this.game.iconAtlas.draw(beginLayer, u2 + (n63 + 25 + 10 + 28) * n41, n62 - 2, 34, (a8 > 0) ? 0 : 1);
                    }
                }
            }
        }
        final Graphics c4 = this.game.beginOverlay(beginLayer, n36);
        if (Game.isEnabledFor(this) && b && (this.mode == 0 || this.mode == 1 || this.mode == 2 || this.mode == 3)) {
            int n64 = -1;
            if (this.mode != 0) {
                n64 = 100;
            }
            // The message area loses 30 pixels for the creature panel in mode 0 and 22 for the
            // footer in modes 1 to 3.
            int n65 = BoardView.viewHeight + 24;
            if (this.mode == 0 && this.game.selected != null) {
                n65 -= 30;
            }
            if (this.mode == 1 || this.mode == 2 || this.mode == 3) {
                n65 -= 22;
            }
            c4.clipRect(0.0f, 24.0f, BoardView.viewWidth, n65 - 24);
            this.game.drawMessages(c4, n65, n64);
            this.game.drawMessageLog(c4, n65, true, n64);
            c4.restoreClip();
        }
        if (Game.isEnabledFor(this) && b && this.edgeBar != -1) {
            int a9 = 23;
            // The edge bar opens over its first 8 frames, stays 23 pixels tall until frame 52,
            // then closes over 8 frames. The clip keeps it vertically centred.
            if (this.edgeBar < 8) {
                a9 = Easing.ease(0, 23, 8, this.edgeBar, 50);
            }
            else if (this.edgeBar > 52) {
                a9 = Easing.ease(23, 0, 8, this.edgeBar - 52, -50);
            }
            if (a9 > 0) {
                c4.clipRect(0.0f, (float)((23 - a9) / 2 + 25), 240.0f, (float)a9);
                this.game.sprites.drawDefault(c4, 1.0f, 25.0f, 53);
                this.game.drawNumber(c4, 83, (long)Math.abs(this.edgeDelta), 54, 30, 0, 4);
                if (this.edgeDelta > 0) {
                    this.game.iconAtlas.draw(c4, 60.0f, 29.0f, 34, 0);
                }
                else if (this.edgeDelta < 0) {
                    this.game.iconAtlas.draw(c4, 55.0f, 29.0f, 34, 1);
                }
                c4.restoreClip();
            }
        }
        // The frame rate is drawn only in testing demo builds while the loop is not stable.
        if (UrlConfig.testing && UrlConfig.demo && !GameLoop.isStable()) {
            c4.setPaint(Graphics.rgb(255, 0, 0));
            this.game.drawPlainNumber(c4, 26, (long)GameLoop.frameRate(), 5, 30);
        }
        this.debugStep = 33;
    }

}
