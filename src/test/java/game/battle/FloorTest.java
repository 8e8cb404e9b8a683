/*
 * Checks the floor grid against a small world built on the shared Game singleton. setUp saves the
 * game's item and stage tables, installs a handful of test items, loads each one, and only then
 * reads a generated 36 x 38 layout into a fresh MapGrid; tearDown puts the saved tables back. The
 * tests cover placing and removing tiles, route search around footprints, lane pieces chained into
 * a loop that carries plates, a save and load round trip, and rebuilding links and the draw index
 * after cells are written with autoRefresh off.
 */
package game.battle;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.model.ShopItem;
import core.Game;
import ralrarex.android.ui.StageGroup;
import ralrarex.android.ui.SubStage;
import ralrarex.android.util.Animation;

/**
 * A 36 x 38 floor (the save covers columns 14..33, rows 16..35): ground 0, a ring of wall 2 round
 * columns 15..24, rows 17..26, and floor 10 inside it (columns 16..23, rows 18..25).
 */
public class FloorTest {

    /**
     * Item kinds, also used as indexes into game.shopItems, which is sized BELT + 1 so that both
     * fit.
     */
    static final int FACILITY = 20, BELT = 22;

    /**
     * The singleton's map, shopItems, stageGroups and dishes are changed by these tests and
     * restored or cleared in tearDown.
     */
    private final Game game = Game.getInstance();
    private ShopItem[] savedItems;
    private StageGroup[] savedGroups;
    private MapGrid map;

    /** kind, rarity, sub-stage, size, cost map, group, flags; every other column plain. */
    private static ShopItem item(int kind, int rarity, int stage, int size, String costs, int group, int flags) {
        // There are 40 tab-separated columns: size is written twice (positions 9 and 10), the cost
        // map goes at 12, the group at 16 and the flags last.
        String[] c = {"" + kind, "k" + kind, "", "" + rarity, "0", "" + stage, "0", "0", "", "" + size, "" + size,
            "", costs, "", "0", "", "" + group, "1", "", "", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0,0",
            "0,0,0,0,0,0,0,0", "1", "", "", "", "-1", "-1", "", "" + flags};
        return new ShopItem(kind, String.join("\t", c));
    }

    private static SubStage stage(int variants) {
        SubStage s = new SubStage();
        // Gives `variants` entries, each a zero-length array of rows.
        s.rows = new int[variants][0][];
        return s;
    }

    /**
     * Writes a width byte and a height byte, then one byte 0 for each plain ground cell, or 1
     * followed by 0, the tile id and 0 for each ring cell; for example, (15,17) gives 1,0,2,0 and
     * (16,18) gives 1,0,10,0.
     */
    private static byte[] layout(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(width);
        out.write(height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // The ring is the 10 x 10 block; its inner 8 x 8 gets floor 10, so only the outer
                // border is wall 2.
                boolean inRing = col >= 15 && col <= 24 && row >= 17 && row <= 26;
                boolean inside = col >= 16 && col <= 23 && row >= 18 && row <= 25;
                if (!inRing) {
                    out.write(0);
                } else {
                    out.write(1);
                    out.write(0);
                    out.write(inside ? 10 : 2);
                    out.write(0);
                }
            }
        }
        return out.toByteArray();
    }

    private MapGrid newMap() throws IOException {
        MapGrid m = new MapGrid();
        // The grid is set on the game before the layout is read; setUp calls this only after every
        // item is loaded.
        game.map = m;
        m.read(layout(36, 38));
        return m;
    }

    @Before
    public void setUp() throws IOException {
        savedItems = game.shopItems;
        savedGroups = game.stageGroups;
        StageGroup group = new StageGroup();
        // BELT names sub-stage 1, which has 12 variants, so beltLoop can pass variants 8 to 11.
        group.stages = new SubStage[] {stage(1), stage(12)};
        game.stageGroups = new StageGroup[] {group};
        // A cost map is rows split by '&'. Ground and floor are flat; wall and BELT are 3 x 3 with
        // 9 only in the centre, and FACILITY's 4 x 4 has 9 in the middle 2 x 2, matching its size
        // 2.
        String flat = "1,1,1&1,1,1&1,1,1";
        game.shopItems = new ShopItem[BELT + 1];
        game.shopItems[0] = item(0, 0, 0, 1, flat, 0, 0);
        game.shopItems[2] = item(2, 0, 0, 1, "0,0,0&0,9,0&0,0,0", 2, 0);
        game.shopItems[10] = item(10, 1, 0, 1, flat, 1, 4);
        game.shopItems[FACILITY] = item(FACILITY, 5, 0, 2, "0,0,0,0&0,9,9,0&0,9,9,0&0,0,0,0", 5, 4096);
        game.shopItems[BELT] = item(BELT, 3, 1, 1, "0,0,0&0,9,0&0,0,0", 3, 4096);
        // Slots with no test item stay null and are skipped.
        for (ShopItem s : game.shopItems) {
            if (s != null) {
                s.load();
            }
        }
        map = newMap();
    }

    @After
    public void tearDown() {
        game.map = null;
        game.shopItems = savedItems;
        game.stageGroups = savedGroups;
        // floorSavedAndLoadedBackIsTheSame adds a dish to the game, so the list is emptied after
        // every test.
        game.dishes.clear();
    }

    /** The cell the search reached (state bit 8), or null. */
    private static Cell2 reached(Cell2[][] nodes) {
        for (Cell2[] row : nodes) {
            for (Cell2 c : row) {
                // Checks rows in order and returns the first match.
                if ((c.state & 8) != 0) {
                    return c;
                }
            }
        }
        return null;
    }

    private Unit[] beltLoop() {
        // Each entry is {column, row, variant}: a 2 x 2 square of pieces at columns 20..21 and
        // rows 23..24.
        int[][] pieces = {{20, 23, 10}, {21, 23, 8}, {21, 24, 11}, {20, 24, 9}};
        Unit[] units = new Unit[4];
        for (int i = 0; i < 4; i++) {
            // Grid indexes are [row][column], so belt[1] is tiles[23][21].
            units[i] = map.placeTile(BELT, pieces[i][0], pieces[i][1], true, pieces[i][2]).getRegion();
        }
        return units;
    }

    @Test
    public void facilityTakesItsFootprintAndLeavesFloorWhenRemoved() {
        // These are the bounds of the floor-10 block inside the ring.
        assertEquals(16, map.minCol);
        assertEquals(25, map.maxRow);
        // The anchor at column 19, row 21 covers columns 18..19 and rows 20..21, so tiles[20][18]
        // is a follower.
        Square anchor = map.placeTile(FACILITY, 19, 21, true, 0);
        Unit unit = anchor.getRegion();
        assertNotNull(unit);
        assertSame(anchor, unit.tile);
        assertTrue(anchor.isRegionRoot());
        assertTrue(map.tiles[20][18].isRegionFollower());
        assertSame(unit, map.tiles[20][18].getRegion());
        assertEquals(FACILITY, map.tiles[20][18].getTileId());
        // The four cells of the footprint count as a single unit.
        assertEquals(1, map.byType[FACILITY].size);
        // The cell left of the footprint gets -1, while the one below it (tiles[22][18]) keeps the
        // floor cost 10.
        assertEquals(-1, map.tiles[21][17].moveCosts[0][1]); // the floor next to it cannot step in
        assertEquals(10, map.tiles[22][18].moveCosts[0][1]);

        // Removing through a follower cell takes away the whole unit and brings back floor 10
        // under it.
        map.removeTile(map.tiles[20][18]);
        assertNull(anchor.getRegion());
        assertEquals(10, map.tiles[20][18].getTileId());
        assertEquals(0, map.byType[FACILITY].size);
        assertEquals(0, map.segments.size);
        assertEquals(10, map.tiles[21][17].moveCosts[0][1]);
    }

    @Test
    public void aLargerFloorReadIntoTheSameGridIsCheckedToItsEdge() throws IOException {
        // (20,21) lies in the floor block, and (39,39) is the last cell of the new 40 x 40 ground.
        map.read(layout(40, 40));
        assertTrue(map.isPassable(20, 21));
        assertFalse(map.isPassable(39, 39));
    }

    @Test
    public void laneSeatIsRefusedWhereItsBackIsAWall() {
        // variant 0 flows right; its seat side is the cell below
        assertTrue(Unit.isValidPlacement(17, 24, BELT, 0));
        assertFalse(Unit.isValidPlacement(17, 25, BELT, 0)); // wall ring below row 25
        assertFalse(Unit.isValidPlacement(17, 24, FACILITY, 0)); // not a lane piece
    }

    @Test
    public void routeGoesRoundAFacilityAndNoneCrossesAWallOfThem() {
        map.placeTile(FACILITY, 19, 21, true, 0);
        // (17,21) to (21,21): the straight way is blocked, so the shortest route goes down a row
        // and docks on (21,22) below the goal: 5 steps of 10 and one turn (+1)
        Cell2[][] nodes = map.searchRoute(17, 21, 21, 21, -1, false);
        Cell2 end = reached(nodes);
        // Coordinates are (column, row): the search ends on (21,22), 5 x 10 + 1 = 51.
        assertEquals(21, end.cellX);
        assertEquals(22, end.cellY);
        assertEquals(51, end.distance);
        int steps = 0;
        // Walks the parent links back to the start, whose parentX is -1, so the start cell is not
        // counted.
        for (Cell2 c = end; c.parentX != -1; c = nodes[c.parentY][c.parentX]) {
            assertNull(map.tiles[c.cellY][c.cellX].getRegion());
            steps++;
        }
        assertEquals(5, steps);

        // Anchors at columns 17, 19, 21 and 23 give footprints that together span columns 16..23
        // on rows 20..21, sealing row 19 off from row 24.
        for (int col = 17; col <= 23; col += 2) {
            map.placeTile(FACILITY, col, 21, true, 0);
        }
        assertNull(reached(map.searchRoute(17, 19, 17, 24, -1, false)));
    }

    @Test
    public void lanePiecesChainIntoALoopAndKeepPlatesInOrder() {
        Unit[] belt = beltLoop();
        assertEquals(1, map.sections.length);
        assertEquals(4, map.sections[0].length);
        // The four pieces close into a loop: belt[1] looks forward to belt[2] and back to belt[0].
        assertTrue(map.routeFlags[0]);
        Placement p = belt[1].cargo;
        assertSame(belt[2].cargo, p.findForward());
        assertSame(belt[0].cargo, p.findBackward());

        Order a = new Order(), b = new Order(), c = new Order(), d = new Order();
        p.insertAt(10, a);
        p.insertAt(3, b);
        p.insertAt(15, c);
        p.insertAt(3, d);
        // Plates are kept sorted by position, and d, inserted at 3 after b, lands after b; so 3,
        // 3, 10, 15 gives b, d, a, c.
        assertArrayEquals(new Object[] {b, d, a, c}, java.util.Arrays.copyOf(p.cursor.items, 4));
        assertSame(p, d.source);

        // a new plate keeps a gap of 5 from the others, also across the joints with the pieces
        // behind and ahead
        assertFalse(map.isSpaceFree(p.cellX, p.cellY, 7));
        Placement first = belt[0].cargo;
        belt[3].cargo.insertAt(18, new Order());
        // 2 is refused because of the plate at 18 on belt[3] behind, and 19 because of the plate
        // at 3 on belt[1] ahead; 4 clears both.
        assertFalse(map.isSpaceFree(first.cellX, first.cellY, 2));
        assertTrue(map.isSpaceFree(first.cellX, first.cellY, 4));
        assertFalse(map.isSpaceFree(first.cellX, first.cellY, 19));
    }

    @Test
    public void floorSavedAndLoadedBackIsTheSame() throws IOException {
        // This footprint covers columns 17..18 and rows 19..20, which the check on tiles[19][17]
        // and tiles[20][18] relies on.
        map.placeTile(FACILITY, 18, 20, true, 0);
        Unit[] belt = beltLoop();
        Dish dish = new Dish();
        game.dishes.add(dish);
        Order plate = new Order();
        plate.dish = dish;
        belt[1].cargo.insertAt(7, plate);

        ByteArrayOutputStream first = new ByteArrayOutputStream();
        map.save(first);

        map = newMap();
        // A new event queue is set on Order before loading.
        Order.eventQueue = new Animation();
        map.load(new ByteArrayInputStream(first.toByteArray()));
        map.reset();
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        map.save(second);
        // Saving the loaded and reset grid must give the very same bytes as the first save.
        assertArrayEquals(first.toByteArray(), second.toByteArray());

        // One facility plus four belt pieces.
        assertEquals(5, map.segments.size);
        Unit loaded = map.tiles[23][21].getRegion();
        assertEquals(8, loaded.direction);
        Order back = (Order) loaded.cargo.cursor.items[0];
        assertSame(dish, back.dish);
        // The plate comes back at position 7 with its own dish object.
        assertEquals(7, back.count);
        assertSame(map.tiles[19][17].getRegion(), map.tiles[20][18].getRegion());
        assertTrue(map.routeFlags[0]);
    }

    /** How many times the square stands in the draw buckets. */
    private int bucketEntries(Square square) {
        int n = 0;
        for (Animation[] row : map.cells) {
            for (Animation bucket : row) {
                for (int i = 0; i < bucket.size; i++) {
                    // Counts each appearance, so a square listed twice is counted twice.
                    n += bucket.items[i] == square ? 1 : 0;
                }
            }
        }
        return n;
    }

    @Test
    public void squaresChangedWithAutoRefreshOffCountOnceTheLinksAndIndexAreRebuilt() {
        Square square = map.tiles[21][19];
        int entries = bucketEntries(square);
        assertTrue(entries > 0);
        // as the build mode writes its planned cells: straight onto the squares
        map.autoRefresh = false;
        square.setTileAndVariant(2, 0);
        map.tiles[22][19].setTileAndVariant(2, 0);
        map.autoRefresh = true;
        // tiles[21][18] is the cell above the new wall at tiles[21][19].
        assertEquals(10, map.tiles[21][18].moveCosts[0][1]); // not yet seen from next door

        map.rebuildLinks();
        map.rebuildIndex();
        assertEquals(-1, map.tiles[21][18].moveCosts[0][1]);
        assertEquals(-1, map.tiles[22][18].moveCosts[0][1]);
        assertEquals(entries, bucketEntries(square));
        // A second rebuild must not add the square again.
        map.rebuildIndex();
        assertEquals(entries, bucketEntries(square));
    }
}
