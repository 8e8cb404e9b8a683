package game.battle;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.model.ShopItem;
import app.model.Staff;
import core.Game;
import ralrarex.android.ui.StageGroup;
import ralrarex.android.ui.SubStage;
import ralrarex.android.util.Animation;

/**
 * People on a 40 x 40 floor: ground 0 outside, a wall ring (2) round columns 15..24, rows 17..26
 * with a door (18) at (15, 21), and floor 10 inside.
 */
public class BattleUnitTest {

    static final int DOOR = 18, REGISTER = 13, STATION = 17, BELT = 22;

    private final Game game = Game.getInstance();
    private ShopItem[] savedItems;
    private StageGroup[] savedGroups;
    private Staff[] savedStaff;
    private MapGrid map;

    /** kind, rarity, sub-stage, size, cost map, group, flags; every other column plain. */
    private static ShopItem item(int kind, int rarity, int stage, int size, String costs, int group, int flags) {
        String[] c = {"" + kind, "k" + kind, "", "" + rarity, "0", "" + stage, "0", "0", "", "" + size, "" + size,
            "", costs, "", "0", "", "" + group, "1", "", "", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0,0",
            "0,0,0,0,0,0,0,0", "1", "", "", "", "-1", "-1", "", "" + flags};
        return new ShopItem(kind, String.join("\t", c));
    }

    private static SubStage stage(int variants) {
        SubStage s = new SubStage();
        s.rows = new int[variants][0][];
        return s;
    }

    private static Staff staff(int id) {
        String[] c = {"s" + id, "s", "0", "1", "100", "5", "10,2,3", "1", "1000", "1", "60", "2", "10", "10", "100",
            "5,0&5,0&5,0&5,0", "0", "", "", "", "", "hi", "", "", "1"};
        Staff s = new Staff(id, String.join("\t", c));
        s.reset();
        return s;
    }

    private static byte[] layout() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(40);
        out.write(40);
        for (int row = 0; row < 40; row++) {
            for (int col = 0; col < 40; col++) {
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

    @Before
    public void setUp() throws IOException {
        savedItems = game.shopItems;
        savedGroups = game.stageGroups;
        savedStaff = game.staffList;
        StageGroup group = new StageGroup();
        group.stages = new SubStage[] {stage(4), stage(12)};
        game.stageGroups = new StageGroup[] {group};
        String flat = "1,1,1&1,1,1&1,1,1";
        game.shopItems = new ShopItem[BELT + 1];
        game.shopItems[0] = item(0, 0, 0, 1, flat, 0, 0);
        game.shopItems[2] = item(2, 0, 0, 1, "0,0,0&0,9,0&0,0,0", 2, 0);
        game.shopItems[10] = item(10, 1, 0, 1, flat, 1, 4);
        game.shopItems[DOOR] = item(DOOR, 1, 0, 1, flat, 1, 4096);
        game.shopItems[REGISTER] = item(REGISTER, 4, 0, 1, flat, 5, 4096);
        game.shopItems[STATION] = item(STATION, 4, 0, 1, "0,0,0&0,9,0&0,0,0", 5, 4096);
        game.shopItems[BELT] = item(BELT, 3, 1, 1, "1,1,1&1,2,1&1,1,1", 3, 4096);
        for (ShopItem s : game.shopItems) {
            if (s != null) {
                s.load();
            }
        }
        game.record.flags = new byte[2][8];
        game.staffList = new Staff[8];
        for (int i = 0; i < game.staffList.length; i++) {
            game.staffList[i] = staff(i);
        }
        Game.setSeed(7);
        map = new MapGrid();
        game.map = map;
        map.read(layout());
    }

    @After
    public void tearDown() {
        for (int i = game.units.size - 1; i >= 0; i--) {
            game.removeUnit((BattleUnit) game.units.items[i]);
        }
        game.map = null;
        game.shopItems = savedItems;
        game.stageGroups = savedGroups;
        game.staffList = savedStaff;
        game.dishes.clear();
        game.dishLists[0].clear();
        game.registrations.clear();
        game.walkers.clear();
    }

    @Test
    public void unitSavedAndLoadedBackIsTheSame() throws IOException {
        Dish dish = new Dish();
        game.dishes.add(dish);
        BattleUnit unit = game.spawnUnit(1, 3);
        unit.posX = 312.0f;
        unit.posY = 540.5f;
        unit.energyPool = 777;
        unit.orderedDish = dish;
        unit.target = new Order(null, dish);
        unit.target.state = 1;
        unit.actionHistory.add(Integer.valueOf(4));
        Cell cell = new Cell(unit);
        cell.sprite = dish;
        cell.stage = 300;
        unit.actionQueue.add(cell);
        unit.commands.add(new int[] {12, -1, 0});
        unit.commands.add(new int[] {7, 20, 1});
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        unit.save(first);

        BattleUnit back = new BattleUnit();
        Order.eventQueue = new Animation();
        back.load(new ByteArrayInputStream(first.toByteArray()));
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        back.save(second);
        assertArrayEquals(first.toByteArray(), second.toByteArray());
        assertEquals(3, back.level);
        assertSame(dish, back.target.dish);
        assertSame(dish, ((Cell) back.actionQueue.items[0]).sprite);
        assertArrayEquals(new int[] {7, 20, 1}, (int[]) back.commands.items[1]);
    }

    /** One frame as the floor screen runs it: every unit acts, then ticks; a false tick removes it. */
    private void frame() {
        for (int i = game.units.size - 1; i >= 0; i--) {
            ((BattleUnit) game.units.items[i]).act();
        }
        for (int i = game.units.size - 1; i >= 0; i--) {
            BattleUnit unit = (BattleUnit) game.units.items[i];
            if (!unit.tick()) {
                game.removeUnit(unit);
            } else {
                unit.smoothPosition();
            }
        }
    }

    private Unit[] beltLoop() {
        int[][] pieces = {{20, 23, 10}, {21, 23, 8}, {21, 24, 11}, {20, 24, 9}};
        Unit[] units = new Unit[4];
        for (int i = 0; i < 4; i++) {
            units[i] = map.placeTile(BELT, pieces[i][0], pieces[i][1], true, pieces[i][2]).getRegion();
        }
        return units;
    }

    @Test
    public void staffAtAStationCooksAndPutsThePlateOnTheLane() {
        game.status.values[26] = 1;
        Dish dish = new Dish();
        Unit[] belt = beltLoop();
        // facing down (variant 3) onto the belt piece at (20, 23)
        Unit station = map.placeTile(STATION, 20, 22, true, 3).getRegion();
        BattleUnit cook = station.target;
        assertNotNull(cook);
        assertSame(station, cook.station);
        Placement lane = belt[0].cargo;
        // with no dish on any list there is nothing to pick, and the cook waits
        for (int i = 0; i < 200; i++) {
            frame();
        }
        assertEquals(0, lane.cursor.size);
        game.dishLists[0].add(dish);
        for (int i = 0; i < 400 && lane.cursor.size == 0; i++) {
            frame();
        }
        assertEquals(1, lane.cursor.size);
        Order plate = (Order) lane.cursor.items[0];
        assertSame(dish, plate.dish);
        assertEquals(0, plate.state);
        assertEquals(1, dish.palette[4]);
        assertEquals(0, station.countOrders());
    }

    /** The centre of the cell (col, row) in floor pixels. */
    private int[] centre(int col, int row) {
        int[] p = game.gridToScreen(col, row);
        return new int[] {p[0] + 30, p[1] + 15};
    }

    /**
     * A 4 x 3 belt loop (columns 18..21, rows 21..23); the straight pieces take seats on the two
     * floor cells inside it.
     */
    private Unit[] seatLoop() {
        int[][] pieces = {{18, 21, 10}, {19, 21, 0}, {20, 21, 0}, {21, 21, 8}, {21, 22, 2}, {21, 23, 11},
            {20, 23, 3}, {19, 23, 3}, {18, 23, 9}, {18, 22, 1}};
        Unit[] units = new Unit[pieces.length];
        for (int i = 0; i < pieces.length; i++) {
            units[i] = map.placeTile(BELT, pieces[i][0], pieces[i][1], true, pieces[i][2]).getRegion();
        }
        return units;
    }

    /** The shop open at noon: the door, the seat loop and the register, which it returns. */
    private Unit openShop() {
        game.status.values[26] = 1;
        game.status.values[4] = 43200;
        map.placeTile(DOOR, 15, 21, true, 0);
        seatLoop();
        return map.placeTile(REGISTER, 17, 19, true, 0).getRegion();
    }

    /** A regular (rank 1) walking down the street past the door at row 21. */
    private BattleUnit regularFromTheStreet() {
        BattleUnit guest = game.spawnUnit(1, 3);
        guest.rank = 1;
        guest.queueTarget(centre(12, 14), 2);
        guest.queueHeal(centre(12, 30));
        return guest;
    }

    @Test
    public void customerFromTheStreetSitsEatsAPlatePaysAndLeaves() {
        Unit register = openShop();
        assertNotNull(register.target);
        Dish dish = new Dish();
        game.dishes.add(dish);
        long funds = game.status.funds[0];
        BattleUnit guest = regularFromTheStreet();

        Order plate = null;
        boolean ate = false;
        for (int i = 0; i < 6000 && game.units.indexOf(guest) != -1; i++) {
            frame();
            if (plate == null && guest.action == 5 && guest.attacker != null) {
                plate = new Order(null, dish);
                plate.removeFlags(2);
                guest.attacker.cargo.insertAt(0, plate);
            }
            // the belt: the plate the guest waits for moves on to the middle of its piece
            if (plate != null && guest.target == plate && plate.source != null && plate.count < plate.source.frameCount() / 2) {
                plate.count++;
            }
            ate |= plate != null && plate.state == 2;
        }
        assertTrue(ate);
        assertEquals(funds + 300, game.status.funds[0]); // the plate's price, paid at the register
        assertEquals(-1, game.units.indexOf(guest));
    }

    /** Frames until the unit is off the floor (at most n); its last position. */
    private float[] runUntilGone(BattleUnit unit, int n) {
        for (int i = 0; i < n && game.units.indexOf(unit) != -1; i++) {
            frame();
        }
        assertEquals(-1, game.units.indexOf(unit));
        return new float[] {unit.posX, unit.posY};
    }

    @Test
    public void peopleSentAlongLeaveTheFloorWhereTheirWalkEnds() {
        game.status.values[26] = 3;
        map.placeTile(DOOR, 15, 21, true, 0);
        // a passer-by from the street gate: put there, walks on, and is gone at the far end
        BattleUnit walker = game.spawnUnit(1, 4);
        walker.queueTarget(centre(12, 14), 2);
        walker.queueHeal(centre(12, 30));
        walker.queueIdle2();
        float[] end = runUntilGone(walker, 2000);
        assertEquals(centre(12, 30)[0], end[0], 2.0f);
        assertEquals(centre(12, 30)[1], end[1], 2.0f);
        // one whose walk (opcode 2, a route planned to the spot) ends past the floor's edge goes the same way
        walker = game.spawnUnit(1, 4);
        walker.queueTarget(centre(12, 14), 2);
        walker.commands.add(new int[] {2, centre(12, 44)[0], centre(12, 44)[1], 0, 0});
        walker.queueIdle2();
        end = runUntilGone(walker, 2000);
        assertEquals(centre(12, 44)[1], end[1], 2.0f);

        // a cook sent out at closing walks out through the door to a gate of the street
        game.status.values[26] = 2;
        BattleUnit cook = map.placeTile(STATION, 20, 22, true, 3).getRegion().target;
        assertSame(cook, game.unitLists[0].items[0]);
        cook.moveToNearest();
        assertTrue(cook.hasFlag(2));
        end = runUntilGone(cook, 4000);
        assertEquals(0, game.unitLists[0].size);
        assertTrue(end[0] > game.gridToScreen(24, 21)[0] || end[1] > game.gridToScreen(21, 26)[1]);
    }

    @Test
    public void aLanePieceTakenAwayToBeTurnedLeavesTheGuestsOnTheNextPiece() {
        Unit[] belt = beltLoop();
        BattleUnit guest = game.spawnUnit(1, 3);
        guest.attacker = belt[1];
        map.roadCheck = false;
        map.removeTile(belt[0].tile, true);
        map.roadCheck = true;
        assertSame(belt[1], guest.attacker);
        assertFalse(guest.hasFlag(2));

        // with the road check on, a piece taken away sends the guests of its neighbours out
        map.removeTile(belt[2].tile, true);
        assertNull(guest.attacker);
        assertTrue(guest.hasFlag(2));
    }

    @Test
    public void aGuestPicksNoTakenSeatHoweverGoodTheFreeOnesAre() {
        java.util.Arrays.fill(game.shopItems[BELT].equipSlots, 3); // the lane's stat for every guest: an affinity of 110
        Unit[] lane = seatLoop();
        BattleUnit guest = game.spawnUnit(1, 3);
        int[] inside = centre(19, 22);
        guest.posX = inside[0];
        guest.posY = inside[1];
        Unit taken = null;
        for (Unit piece : lane) {
            if (piece.getSlotType() != -1) {
                piece.morale = 1000; // a quality bonus that takes every free seat's score below 0
                if (taken == null) {
                    taken = piece;
                    piece.target = game.spawnUnit(1, 3);
                }
            }
        }
        for (int i = 0; i < 20; i++) {
            Unit seat = guest.getSprite();
            assertNotNull(seat);
            assertNotSame(taken, seat);
        }
    }

    @Test
    public void aSeatedGuestWithAPurseBelowTheHighLineAndNothingOnTheLaneLeavesSoon() {
        openShop();
        BattleUnit guest = regularFromTheStreet();
        for (int i = 0; i < 6000 && !(guest.action == 5 && guest.attacker != null); i++) {
            frame();
        }
        guest.energyPool = 200; // below Game.highEnergyLine (300), not below lowEnergyLine (100)
        int frames = 0;
        for (; frames < 1000 && !guest.hasFlag(2) && game.units.indexOf(guest) != -1; frames++) {
            frame();
        }
        // nothing affordable after 60 ticks without a plate, well before the 350 after which anyone leaves
        assertTrue("left after " + frames + " frames", frames < 300);
    }
}
