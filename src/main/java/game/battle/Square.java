/*
 * Models one cell of the battle map: its tile item and variant, an optional region (a multi-square
 * Unit whose leader square stands for all its members), a queue of saved {kind, variant} steps
 * that supplies the overlay and later tiles, neighbour links and movement costs. Placing or
 * advancing a tile runs applyTileEffects, which asks the map for exit directions for this square
 * and its four orthogonal neighbours, then marks nearby regions dirty and calls refreshNeighbors
 * to rebuild the neighbour groups. All squares share a Game instance, fetched on first
 * construction, and static scratch buffers used by updateNeighbors, so neighbour updates must run
 * one after another. readFrom and writeTo use the same byte layout.
 */
package game.battle;

import app.model.ShopItem;
import core.Game;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.util.Animation;
import ralrarex.android.util.StreamUtil;

public final class Square {

    /**
     * Two groups of (column, row) steps: group 0 looks left and up, group 1 right and down. The
     * group index also selects the matching group in neighbors and neighborBuffer.
     */
    private static final int[][][] offsets;
    /**
     * Set lazily by the first constructed square; every instance method that reads the map relies
     * on it.
     */
    private static Game game;
    /**
     * Scratch lists shared by all squares while updateNeighbors collects results, 32 slots per
     * group, so a group can hold at most 32 distinct neighbours.
     */
    private static Square[][] neighborBuffer;
    /**
     * Fill count per group of neighborBuffer, reset to 0 at the start of each updateNeighbors.
     */
    private static int[] neighborCount;
    /**
     * Reused result of getCenterOffset; callers get this same array each time, so a later call
     * overwrites earlier results.
     */
    private int[] relativeOffset;
    public int variant;
    /**
     * Grid coordinates kept as bytes, so values outside -128..127 wrap when init casts them.
     */
    public byte col, row;
    /**
     * Item index of the overlay picked by updateOverlayFromPath, or -1 for none; applyTileEffects
     * may swap it for another item index.
     */
    public short overlay;
    /**
     * Variant or exit direction of the overlay; 0 when there is none.
     */
    public short overlayParam;
    public int brightness;
    /**
     * Own tile item; resolveTile(true) prefers the region's type whenever a region is set.
     */
    public ShopItem tile;
    /**
     * Screen coordinates from Game.screenX and Game.screenY, the base for rowToPixel and for the
     * hit test in isPointValid.
     */
    public int pixelX, pixelY;
    public Unit region;
    /**
     * Two neighbour groups matching offsets, rebuilt by updateNeighbors; entries are region
     * leaders or squares without a region.
     */
    public Square[][] neighbors;
    /**
     * Queue of {kind, variant} steps: appendPathStep adds at the end, insertPathStep at the front,
     * advancePath takes from the front. Each change replaces the array and recomputes the overlay.
     */
    private short[][] path;
    /**
     * Per direction of Game.directionOffsets: row 0 is the step cost, row 1 the height cost; both
     * stay -1 until updateMoveCosts runs.
     */
    public short[][] moveCosts;
    /**
     * Mark set while a square sits in neighborBuffer so it is collected once; updateNeighbors
     * clears it again when copying out.
     */
    public boolean queued;
    public boolean flagged;
    /** Markers set on the square (world.Marker); the screen detaches them when the shop closes. */
    public final Animation objects = new Animation(0);

    /**
     * Both constructors allocate relativeOffset before init so getCenterOffset has an array to
     * fill; this one places the square at column 0, row 0.
     */
    public Square() {
        this.relativeOffset = new int[2];
        init(0, 0);

    }

    public Square(int col, int row) {
        this.relativeOffset = new int[2];
        init(col, row);

    }

    /**
     * Adds to neighborBuffer each square one step from (x, y) in each offsets group, after bounds
     * checks and null skipping. A square inside a region is replaced by the region's leader, so a
     * multi-square region is collected once; this square itself and any square already queued are
     * skipped. The queued mark persists across calls, which lets updateNeighbors scan several
     * footprint squares without duplicates.
     */
    private void gatherReachable(int x, int y, Square[][] board) {
        int dr;
        for (dr = 0; dr < offsets.length; dr++) {
            for (int dc = 0; dc < offsets[dr].length; dc++) {
                int newC = x + offsets[dr][dc][0];
                int newR = y + offsets[dr][dc][1];
                // Rows may differ in length, so the column bound is checked against the row
                // actually indexed.
                if (newR < 0 || board.length <= newR || newC < 0 || board[newR].length <= newC) continue;
                Square s = board[newR][newC];
                if (s != null) {
                    // squares belonging to a region are represented by the region's leader
                    Unit r = s.region;
                    if (r != null) {
                        s = r.tile;
                    }
                    if (this != s && !s.queued) {
                        Square.neighborBuffer[dr][Square.neighborCount[dr]] = s;
                        int n = dr;
                        Square.neighborCount[n] = Square.neighborCount[n] + 1;
                        s.queued = true;
                    }
                }
            }
        }
    }

    /**
     * Converts a row offset to a scaled y value: pixelY 20 and i 3 give (20 + 3) * 100 - 10 =
     * 2290. getPixelYBottom is the same formula with i fixed at 15.
     */
    public final int rowToPixel(int i) {
        return (pixelY + i) * 100 - 10;
    }

    /**
     * Resets all per-square state for (col, row): full brightness 255, no overlay, two empty
     * neighbour groups and a 2x4 moveCosts table filled with -1, meaning not yet computed.
     */
    private void init(int col, int row) {
        if (game == null) {
            game = Game.getInstance();
        }
        this.col = (byte) col;
        this.row = (byte) row;
        this.pixelX = Game.screenX(col, row);
        this.pixelY = Game.screenY(col, row);
        this.brightness = 255;
        this.overlay = -1;
        this.overlayParam = 0;
        this.neighbors = new Square[2][0];
        this.moveCosts = new short[2][4];
        for (int i = 0; i < this.moveCosts.length; ++i) {
            for (int j = 0; j < this.moveCosts[i].length; ++j) {
                this.moveCosts[i][j] = -1;
            }
        }
    }

    public static void init() {
    }

    /**
     * Level of the resolved item (the region type if any) at the current variant.
     */
    public final int levelOf() {
        return resolveTile(true).levelOf(getVariant());
    }

    /**
     * Unavailable items never qualify; kind 43 needs at least two squares of tile type 2 near its
     * footprint; kind 27 fails while any unit in unitLists[0] with an overlay aims at this
     * square's region, a check skipped when effectList is null; every other kind qualifies.
     */
    public final boolean isTargetable() {
        ShopItem def = resolveTile(true);
        if (!def.isAvailable()) {
            return false;
        }
        if (def.kind == 43) {
            // count the squares of type 2 around the footprint, corners excluded
            Square s = getRegionLeader();
            // The leader sits at the bottom-right of the footprint, so the box starts one square
            // left of and above it. With width 2, height 1 and the leader at column 5, row 4: l =
            // 3, t = 3, and the 4 by 3 box covers columns 3 to 6, rows 3 to 5. The map is indexed
            // without bounds checks, so the box must lie on the map.
            int l = s.col - (def.width - 1) - 1;
            int t = s.row - (def.height - 1) - 1;
            int width = def.width + 2;
            int height = def.height + 2;
            int count = 0;
            for (int i = 0; i < height; ++i) {
                for (int j = 0; j < width; ++j) {
                    // Only the four box corners are excluded; every other cell of the box,
                    // footprint cells included, counts when its tile type is 2.
                    if ((i != 0 && i != height - 1 || j != 0 && j != width - 1) && Square.game.map.tiles[t + i][l + j].getTileType() == 2) {
                        ++count;
                    }
                }
            }
            return count >= 2;
        }
        if (def.kind != 27 || game.effectList == null) {
            return true;
        }
        Unit other = region;
        // Each entry is cast to BattleUnit, so unitLists[0] must hold only that type.
        for (int i = 0; i < Square.game.unitLists[0].size; ++i) {
            BattleUnit unit = (BattleUnit) Square.game.unitLists[0].items[i];
            if (!unit.hasOverlay() || unit.mainTarget != other) continue;
            return false;
        }
        return true;
    }

    public final boolean isMovable() {
        // Needs flag 16 on the resolved item; items of group 3 also need a variant that maps to a
        // slot type other than -1.
        return hasTileFlag(16) && (resolveTile(true).groupId != 3 || ShopItem.toSlotType(getVariant()) != -1);
    }

    public final int getOffsetX() {
        return resolveTile(true).getOffsetX(getVariant());
    }

    public final int getOffsetY() {
        return resolveTile(true).getOffsetY(getVariant());
    }

    public final int getWidth() {
        resolveTile(true);
        this.getVariant();
        return ShopItem.zero();
    }

    /**
     * Gives this square's position inside its region's footprint, counted from the footprint's
     * top-left, with the leader taken as the bottom-right and the item's offsets as the span.
     * Leader column 6 with offset X 3 makes l = 4, so a square at column 5 yields 1. A lone square
     * yields (0, 0) when both offsets are 1.
     */
    public final int[] getCenterOffset() {
        Square s = getRegionLeader();
        int l = s.col - (this.getOffsetX() - 1);
        int t = s.row - (this.getOffsetY() - 1);
        this.relativeOffset[0] = this.col - l;
        this.relativeOffset[1] = this.row - t;
        return this.relativeOffset;
    }

    public final ShopItem getTile() {
        return resolveTile(true);
    }

    /**
     * With region true and a region set, returns the region's type; otherwise the square's own
     * tile, which may be null.
     */
    public final ShopItem resolveTile(boolean region) {
        return region && this.region != null ? this.region.type : this.tile;
    }

    /**
     * Kind -1 selects item 0. Nothing happens when item and variant are both unchanged, and a
     * redraw is requested only outside map loading and with autoRefresh on.
     */
    public final void setTileAndVariant(int kind, int newVariant) {
        ShopItem newTile = Square.game.shopItems[kind == -1 ? 0 : kind];
        if (newTile != this.tile || newVariant != variant) {
            this.tile = newTile;
            this.variant = newVariant;
            if (!Square.game.map.loading && Square.game.map.autoRefresh) {
                Square.game.view.requestRedraw();
            }
        }
    }

    /**
     * Puts {kind, variant} at the front of the path by copying the path into a buffer, inserting
     * and copying back, then refreshes the overlay.
     */
    public final void insertPathStep(int kind, int variant, int i) {
        Animation buf = new Animation();
        int j;
        if (this.path != null) {
            for(j = 0; j < this.path.length; ++j) {
                buf.add(this.path[j]);
            }
        }

        buf.insert(new short[]{(short)kind, (short)variant}, 0);
        this.path = new short[buf.size][];

        for(j = 0; j < this.path.length; ++j) {
            this.path[j] = (short[]) buf.items[j];
        }

        this.updateOverlayFromPath();
    }

    /**
     * Attaching a region saves a tile that has flag 4 as the last path step, so the covered tile
     * survives in the path, then resets the own tile to item 0 and always asks for a redraw.
     * Passing null only clears the field.
     */
    public final void setRegion(Unit r) {
        this.region = r;
        if (this.region != null) {
            if (this.tile != null && this.tile.hasFlag(4)) {
                this.appendPathStep(this.tile.kind, this.variant);
            }

            this.setTileAndVariant(-1, 0);
            Square.game.view.requestRedraw();
        }

    }

    /**
     * Reads the layout writeTo produces: short kind, byte variant, byte step count, then a short
     * kind and a byte variant per step. The variant is stored before setTileAndVariant, so that
     * call redraws only when the item differs. The old path is dropped and each step re-appended,
     * which recomputes the overlay; a count read as a negative byte adds no steps.
     */
    public final void readFrom(InputStream stream) throws IOException {
        short kind = StreamUtil.readShort(stream);
        this.variant = StreamUtil.readByte(stream);
        this.setTileAndVariant(kind, this.variant);
        this.path = null;
        byte count = StreamUtil.readByte(stream);

        for(int k = 0; k < count; ++k) {
            this.appendPathStep(StreamUtil.readShort(stream), (short)StreamUtil.readByte(stream));
        }

    }

    /**
     * A null tile is written as kind -1, which readFrom maps back to item 0. Variant, step count
     * and step variants are cut to one signed byte, so they round-trip only within -128..127.
     */
    public final void writeTo(OutputStream stream) throws IOException {
        StreamUtil.writeShort(stream, this.tile != null ? (short)this.tile.kind : (short)-1);
        StreamUtil.writeByte(stream, (byte)this.variant);
        StreamUtil.writeByte(stream, (byte)this.getPathLength());

        for(int i = 0; i < this.getPathLength(); ++i) {
            short[] step = this.path[i];
            StreamUtil.writeShort(stream, step[0]);
            StreamUtil.writeByte(stream, (byte)step[1]);
        }

    }

    /**
     * Tests the mask against the resolved item's flags; false when there is no item.
     */
    public final boolean hasTileFlag(int mask) {
        ShopItem tile = resolveTile(true);
        return tile != null && (tile.flags & mask) != 0;
    }

    public final int getTileId() {
        ShopItem tile = resolveTile(true);
        return tile == null ? -1 : tile.kind;
    }

    public final void appendPathStep(int kind, int variant) {
        Animation buf = new Animation();
        int j;
        if (this.path != null) {
            for(j = 0; j < this.path.length; ++j) {
                buf.add(this.path[j]);
            }
        }

        buf.add(new short[]{(short)kind, (short)variant});
        this.path = new short[buf.size][];

        for(j = 0; j < this.path.length; ++j) {
            this.path[j] = (short[]) buf.items[j];
        }

        this.updateOverlayFromPath();
    }

    /**
     * True when the path is non-empty and its first step has this kind.
     */
    public final boolean startsWithStep(int kind) {
        return this.getPathLength() != 0 && kind == this.path[0][0];
    }

    public final int getTileType() {
        ShopItem tile = this.resolveTile(true);
        return tile == null ? -1 : tile.groupId;
    }

    /**
     * When the resolved item is in group 1 the tile itself is replaced. Otherwise the first path
     * step whose item is in group 1 is overwritten in place and the overlay recomputed; false when
     * no step qualifies.
     */
    public final boolean replaceFirstStepOfType(int kind, int newVariant) {
        if (this.getTileType() != 1) {
            int length = this.getPathLength();

            for(int i = 0; i < length; ++i) {
                short[] s = this.path[i];
                if (Square.game.shopItems[s[0]].groupId == 1) {
                    s[0] = (short)kind;
                    s[1] = (short)newVariant;
                    this.updateOverlayFromPath();
                    return true;
                }
            }

            return false;
        } else {
            this.setTileAndVariant(kind, newVariant);
            return true;
        }
    }

    /**
     * Returns the stored step array itself, so writes to it change the path; i must be below
     * getPathLength.
     */
    public final short[] getPathStep(int i) {
        return this.path[i];
    }

    public final Unit getRegion() {
        return this.region;
    }

    /**
     * Hit-tests a screen point against the item's allow map for the current variant, which has 3x3
     * sub-cells per footprint square; a null map accepts every point. A point 30 right of and 15
     * below pixelX, pixelY gives cellX = (30 + 30 - 30) * 3 / 60 = 1 and cellY = (15 - 15 + 15) *
     * 3 / 30 = 1, the middle sub-cell.
     */
    public final boolean isPointValid(int tx, int ty) {
        int[][] map = getTileAllowMap();
        if (map != null) {
            int[] off = getCenterOffset();
            int baseX = off[0] * 3;
            int baseY = off[1] * 3;
            int dx = tx - pixelX;
            int dy = ty - pixelY;
            // map the point onto one of the 3x3 isometric sub-cells of this square
            int cellX = Game.clamp((dy * 30 / 15 + dx - 30) * 3 / 60, 0, 2);
            int cellY = Game.clamp((dy - dx * 15 / 30 + 15) * 3 / 30, 0, 2);
            return map[baseY + cellY][baseX + cellX] == 1;
        }
        return true;
    }

    /**
     * A region's direction overrides the square's own variant.
     */
    public final int getVariant() {
        return this.region != null ? this.region.direction : this.variant;
    }

    /**
     * Items with flag 64 ask the map for an exit direction: -1 keeps the item's kind at variant 0,
     * any other direction switches to the item named by cooldown with that direction as variant.
     * Flag 4096 applies this to the region instead, so such items need a region. The same rule
     * updates a permitted overlay and the four orthogonal neighbours, where -1 switches to the
     * duration item unless that is -1. Neighbours change only through setTileAndVariant, so the
     * effect reaches one square out.
     */
    public final void applyTileEffects() {
        ShopItem tile = resolveTile(true);
        if (tile != null) {
            int exitDir;
            if (this.hasTileFlag(64)) {
                exitDir = Square.game.map.pickExit(this.col, this.row, this.getTileId());
                if (this.hasTileFlag(4096)) {
                    Unit region = this.region;
                    if (exitDir == -1) {
                        region.setTypeAndDirection(tile.kind, 0);
                    } else {
                        region.setTypeAndDirection(tile.cooldown, exitDir);
                    }
                } else if (exitDir == -1) {
                    this.setTileAndVariant(tile.kind, 0);
                } else {
                    this.setTileAndVariant(tile.cooldown, exitDir);
                }
            }

            // A kind-10 overlay with parameter 0 on a flag-65536 item has its group-1 step
            // rewritten with kind 10.
            if (this.hasTileFlag(65536) && this.overlay == 10 && this.overlayParam == 0) {
                this.replaceFirstStepOfType(10, this.getWidth());
            }

            if (this.hasOverlayPermission() && this.overlay != -1 && Square.game.shopItems[this.overlay].hasFlag(64)) {
                exitDir = Square.game.map.pickExit(this.col, this.row, this.overlay);
                if (exitDir == -1) {
                    this.overlayParam = 0;
                } else {
                    this.overlay = (short) Square.game.shopItems[this.overlay].cooldown;
                    this.overlayParam = (short)exitDir;
                }
            }

            MapGrid grid = Square.game.map;
            Square[][] tiles = grid.tiles;
            // Up, right, down, left as (column, row) steps.
            int[][] dirs = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

            // update the four orthogonal neighbours as well
            for(int k = 0; k < dirs.length; ++k) {
                int nx = this.col + dirs[k][0];
                int ny = this.row + dirs[k][1];
                if (grid.inBounds(nx, ny)) {
                    Square s = tiles[ny][nx];
                    if (s != null) {
                        ShopItem t = s.resolveTile(true);
                        if (s.hasTileFlag(64)) {
                            int tileExit = grid.pickExit(nx, ny, t.kind);
                            if (tileExit == -1) {
                                if (t.duration != -1) {
                                    s.setTileAndVariant(t.duration, 0);
                                }
                            } else {
                                s.setTileAndVariant(t.cooldown, tileExit);
                            }
                        }

                        if (s.hasOverlayPermission() && s.overlay != -1 && Square.game.shopItems[s.overlay].hasFlag(64)) {
                            int exit = grid.pickExit(nx, ny, s.overlay);
                            if (exit == -1) {
                                if (Square.game.shopItems[s.overlay].duration != -1) {
                                    s.overlay = (short) Square.game.shopItems[s.overlay].duration;
                                    s.overlayParam = 0;
                                }
                            } else {
                                s.overlay = (short)Square.game.shopItems[s.overlay].cooldown;
                                s.overlayParam = (short)exit;
                            }
                        }
                    }
                }
            }

            // While the map is loading, the area refresh, region marking and neighbour rebuild are
            // all skipped.
            if (!Square.game.map.loading) {
                Square.game.map.refreshArea(this.col, this.row, 1, 1);
                this.markNearbyRegions();
            }

            if (!Square.game.map.loading) {
                this.refreshNeighbors();
            }

        }
    }

    /**
     * Flags every region covering a square within two columns and two rows, a 5x5 window. A region
     * enters dirtySegments only while its moved flag is false, and the flag is then set, so it is
     * listed once until that flag is reset.
     */
    public final void markNearbyRegions() {
        Square[][] tiles = Square.game.map.tiles;

        int dc;
        for(int dr = -2; dr <= 2; ++dr) {
            for(dc = -2; dc <= 2; ++dc) {
                int nc = this.col + dc;
                int nr = this.row + dr;
                if (nr >= 0 && tiles.length > nr && nc >= 0 && tiles[nr].length > nc && tiles[nr][nc] != null) {
                    Unit region = tiles[nr][nc].region;
                    if (region != null) {
                        if (!region.moved) {
                            Square.game.map.dirtySegments.add(region);
                        }

                        region.moved = true;
                    }
                }
            }
        }

    }

    /**
     * Old neighbours recompute first from the current board, then this square rebuilds its own
     * groups, then the new neighbours recompute so they see this square. Each call uses the shared
     * static buffers, so the calls run strictly one after another.
     */
    public final void refreshNeighbors() {
        for(int i = 0; i < this.neighbors.length; ++i) {
            for(int j = 0; j < this.neighbors[i].length; ++j) {
                if (this.neighbors[i][j] != null) {
                    this.neighbors[i][j].updateNeighbors();
                }
            }
        }

        this.updateNeighbors();
        for(int i = 0; i < this.neighbors.length; ++i) {
            for(int j = 0; j < this.neighbors[i].length; ++j) {
                if (this.neighbors[i][j] != null) {
                    this.neighbors[i][j].updateNeighbors();
                }
            }
        }

    }

    /**
     * Takes the next step from the path and places it on the map, or resets to item 0 when the
     * path is empty, then runs applyTileEffects. The region link is cleared directly, without
     * setRegion. An item with flag 8192 first centres the view on this square when the map is
     * enabled.
     */
    public final void advancePath() {
        ShopItem def = this.resolveTile(true);
        if (Square.game.map.enabled && def != null && def.hasFlag(8192)) {
            Square.game.centerOn(this.pixelX, this.pixelY);
        }

        this.region = null;
        if (this.getPathLength() > 0) {
            short[] step = this.path[0];
            // A kind-10 step is always placed with variant 0; the step array is changed in place.
            if (step[0] == 10 && step[1] != 0) {
                step[1] = 0;
            }

            Square.game.map.placeTile(step[0], this.col, this.row, true, step[1]);
            Animation buf = new Animation();
            int j;
            if (this.path != null) {
                for(j = 0; j < this.path.length; ++j) {
                    buf.add(this.path[j]);
                }
            }

            buf.removeAt(0);
            this.path = new short[buf.size][];

            for(j = 0; j < this.path.length; ++j) {
                this.path[j] = (short[]) buf.items[j];
            }

            this.updateOverlayFromPath();
        } else {
            this.setTileAndVariant(0, 0);
        }

        this.applyTileEffects();
    }

    /**
     * 1 while the square's region is being built, 3 while a person is attached to it, else 0.
     */
    public final int getState() {
        if (this.region == null) {
            return 0;
        }
        return this.region.delayTicks > 0 ? 1 : this.region.target != null ? 3 : 0;
    }

    /**
     * Busy means a region whose delayTicks is still positive.
     */
    public final boolean isRegionBusy() {
        return this.region != null && this.region.delayTicks > 0;
    }

    public final int[] getScreenPosition() {
        int[] off = Square.game.gridToScreen(this.col, this.row);
        ShopItem t = this.tile;
        ShopItem rt = this.region == null ? this.tile : this.region.type;
        return off;
    }

    /**
     * A busy region yields 0; otherwise the resolved item's bonus.
     */
    public final int getTileBonus() {
        return this.isRegionBusy() ? 0 : 0 + this.resolveTile(true).bonus;
    }

    /**
     * Same as rowToPixel(15).
     */
    public final int getPixelYBottom() {
        return (pixelY + 15) * 100 - 10;
    }

    /**
     * Needs a non-null tile when no region is set.
     */
    public final boolean isEmptyGround() {
        return this.region == null && this.tile.kind == 0;
    }

    /**
     * The overlay becomes the first path step whose item is not main; with none, it is cleared to
     * -1 and 0.
     */
    public final void updateOverlayFromPath() {
        this.overlay = -1;
        this.overlayParam = 0;
        for(int i = 0; i < this.getPathLength(); ++i) {
            short[] step = this.path[i];
            if (!Square.game.shopItems[step[0]].isMain()) {
                this.overlay = step[0];
                this.overlayParam = step[1];
                break;
            }
        }
    }

    public final int getPathLength() {
        return this.path == null ? 0 : this.path.length;
    }

    /**
     * Per-variant cost grid of the resolved item; updateMoveCosts reads it around a centre at (1,
     * 1) plus the footprint offset.
     */
    public final int[][] getTileCostMap() {
        return resolveTile(true).cellPages[getVariant()];
    }

    /**
     * Per-variant allow grid read by isPointValid.
     */
    public final int[][] getTileAllowMap() {
        return resolveTile(true).cellPagesAlt[getVariant()];
    }

    /**
     * Any region member other than its leader.
     */
    public final boolean isRegionFollower() {
        return region != null && region.tile != this;
    }

    /**
     * True only for the leader of a region; a square with no region is neither root nor follower.
     */
    public final boolean isRegionRoot() {
        return region != null && region.tile == this;
    }

    /**
     * Rebuilds both neighbour groups. A follower keeps empty groups, since its leader holds the
     * region's links. Otherwise neighbours are gathered around every other footprint square and
     * then this square, each region once through its leader. Arrays are reallocated only when a
     * group's count changes, and the queued marks are cleared while copying.
     */
    public final void updateNeighbors() {
        int dc;
        if (isRegionFollower()) {
            for (dc = 0; dc < neighbors.length; dc++) {
                // An empty group is left as is, so no new array is made.
                if (neighbors[dc].length > 0) {
                    neighbors[dc] = new Square[0];
                }
            }
            return;
        }
        Square[][] m = game.map.tiles;
        for (dc = 0; dc < neighborCount.length; dc++) {
            neighborCount[dc] = 0;
        }
        Unit r = this.region;
        Square s;
        int dr;
        if (r != null) {
            for (dc = 0; dc < r.tiles.length; dc++) {
                for (dr = 0; dr < r.tiles[dc].length; dr++) {
                    s = r.tiles[dc][dr];
                    if (s != null && s != this) {
                        // Footprint squares resolve to this leader in gatherReachable and so never
                        // list each other.
                        gatherReachable(s.col, s.row, m);
                    }
                }
            }
        }
        gatherReachable(this.col, this.row, m);
        for (dc = 0; dc < neighbors.length; dc++) {
            if (neighborCount[dc] != neighbors[dc].length) {
                neighbors[dc] = new Square[neighborCount[dc]];
            }
            for (dr = 0; dr < neighbors[dc].length; dr++) {
                neighbors[dc][dr] = neighborBuffer[dc][dr];
                neighborBuffer[dc][dr].queued = false;
            }
        }
    }

    /**
     * For each direction, moveCosts[0] is the step cost: 10 passable, -1 blocked, -2 off board.
     * moveCosts[1] is a height cost. Only 4 columns exist, so Game.directionOffsets must not have
     * more entries. Any exception ends the update silently, and later directions keep their old
     * values.
     */
    public final void updateMoveCosts() {
        if (moveCosts.length != 0) {
            try {
                Square[][] m = game.map.tiles;
                Unit r = this.region;
                int[][] src = this.getTileCostMap();
                int xbase = 1;
                int ybase = 1;
                if (r != null) {
                    // Offsets into the cost grid: a lone square reads around (1, 1); a region
                    // square adds its distance from the region's first tile, tiles[0][0].
                    xbase = this.col - r.tiles[0][0].col + 1;
                    ybase = this.row - r.tiles[0][0].row + 1;
                }
                for (int i = 0; i < Game.directionOffsets.length; ++i) {
                    // -2: outside the board, -1: blocked
                    this.moveCosts[0][i] = -2;
                    this.moveCosts[1][i] = -2;
                    int nx = this.col + Game.directionOffsets[i][0];
                    int ny = this.row + Game.directionOffsets[i][1];
                    if (ny < 0 || m.length <= ny || nx < 0 || m[ny].length <= nx || m[ny][nx] == null)
                        continue;
                    Square snb = m[ny][nx];
                    ShopItem nb = snb.resolveTile(true);
                    this.moveCosts[0][i] = -1;
                    this.moveCosts[1][i] = -1;
                    int height = this.resolveTile(true).displayHeight;
                    // Own side: centre value minus the cell toward the neighbour; 0 or 1 lets the
                    // move continue, and overlay 11 forces -1 to block it.
                    int diff = src[ybase][xbase] - src[ybase + Game.directionOffsets[i][1]][xbase + Game.directionOffsets[i][0]];
                    if (this.hasOverlayPermission() && this.overlay == 11) {
                        diff = -1;
                    }
                    if (diff == 0 || diff == 1) {
                        Unit otherR = snb.region;
                        height = nb.displayHeight;
                        // When either side is busy, the height falls back to item 1's
                        // displayHeight and the move is allowed only within the same region.
                        boolean nflag = this.isRegionBusy() || snb.isRegionBusy();
                        if (nflag) {
                            height = game.shopItems[1].displayHeight;
                        }
                        if (!nflag || r != null && r == otherR) {
                            int[][] dest = snb.getTileCostMap();
                            int xdes = 1;
                            int ydes = 1;
                            if (otherR != null) {
                                xdes = snb.col - otherR.tiles[0][0].col + 1;
                                ydes = snb.row - otherR.tiles[0][0].row + 1;
                            }
                            // Neighbour side: its centre minus the cell pointing back, where 0 or
                            // -1 passes and overlay 11 forces -2. Own centre 2 and toward-cell 1
                            // give 1, neighbour centre 1 and back-cell 2 give -1, so the step
                            // costs 10.
                            diff = dest[ydes][xdes] - dest[ydes - Game.directionOffsets[i][1]][xdes - Game.directionOffsets[i][0]];
                            if (snb.hasOverlayPermission() && snb.overlay == 11) {
                                diff = -2;
                            }
                            if (diff == 0 || diff == -1) {
                                // Height cost is the larger startLevel of the neighbour item and
                                // its permitted overlay, times 10: startLevel 3 gives 30, or 31
                                // when the square below the neighbour has tile type 2.
                                int minJump = -1;
                                if (snb.hasOverlayPermission() && snb.overlay != -1) {
                                    minJump = game.shopItems[snb.overlay].startLevel;
                                }
                                if (minJump < nb.startLevel) {
                                    minJump = nb.startLevel;
                                }
                                this.moveCosts[0][i] = 10;
                                this.moveCosts[1][i] = (short) (minJump * 10);
                                if (snb.row + 1 < m.length && m[snb.row + 1][snb.col] != null && m[snb.row + 1][snb.col].getTileType() == 2) {
                                    this.moveCosts[1][i]++;
                                }
                                continue;
                            }
                        }
                    }
                    // A blocked direction keeps step cost -1 and stores a height cost from this
                    // square's height, or from the neighbour or busy height once the first check
                    // passed.
                    this.moveCosts[1][i] = (short) (height * 10);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Leader of the region, or this square when it has none.
     */
    public final Square getRegionLeader() {
        return this.region != null ? this.region.tile : this;
    }

    /**
     * Whether the resolved item allows an overlay at the current variant; overlay rules in
     * applyTileEffects and updateMoveCosts apply only then.
     */
    public final boolean hasOverlayPermission() {
        return resolveTile(true).isSlotOpen(getVariant());
    }

    public final boolean isOverlayBlocked() {
        return resolveTile(true).isSlotLocked(getVariant());
    }


    /**
     * Drops references; neighbors and moveCosts become null, so the square must not be used
     * afterwards.
     */
    public final void release() {
        tile = null;
        region = null;
        if (path != null) {
            for (int i = 0; i < path.length; i++) {
                path[i] = null;
            }
        }
        path = null;
        for (int i = 0; i < neighbors.length; i++) {
            neighbors[i] = null;
        }
        neighbors = null;
        if (moveCosts != null) {
            for (int i = 0; i < moveCosts.length; i++) {
                moveCosts[i] = null;
            }
        }
        moveCosts = null;
    }

    static {
        // Shared scratch space: 32 slots per neighbour group.
        neighborBuffer = new Square[2][32];
        neighborCount = new int[2];
        offsets = (new int[][][]{{{-1, 0}, {0, -1}}, {{1, 0}, {0, 1}}});
    }

}
