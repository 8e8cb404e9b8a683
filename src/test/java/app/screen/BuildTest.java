package app.screen;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import game.battle.Square;
import ralrarex.android.ui.Input;

/** Building on the floor through the build window (scene 4): place, lay a lane, remove, turn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuildTest extends OnTheFloor {

    private Square find(int kind) {
        for (Square[] row : game.map.tiles) {
            for (Square square : row) {
                if (square != null && square.getTileId() == kind) {
                    return square;
                }
            }
        }
        return null;
    }

    @Test
    public void placingAFacilityTakesItsCostAndPutsItOnTheFloor() throws Exception {
        long funds = game.status.funds[0];
        choose(1, 1); // the register
        confirmAt(28, 30);
        waitFor(() -> game.map.tiles[30][28].getTileId() == 13);
        assertEquals(funds - game.shopItems[13].zOrder, game.status.funds[0]);
    }

    @Test
    public void placingWhereItDoesNotFitGivesTheMessageAndChangesNothing() throws Exception {
        long funds = game.status.funds[0];
        choose(1, 1);
        Square lane = find(12);
        confirmAt(lane.col, lane.row);
        waitFor(() -> loop.currentScene() instanceof CookingScreen);
        assertEquals("\u305d\u3053\u306b\u306f\u5efa\u3066\u3089\u308c\u307e\u305b\u3093", ((CookingScreen) loop.currentScene()).text); // errorText(1)
        assertEquals(12, lane.getTileId());
        assertEquals(funds, game.status.funds[0]);
    }

    private int lanes() {
        int count = 0;
        for (Square[] row : game.map.tiles) {
            for (Square square : row) {
                count += square != null && square.getTileId() == 12 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void layingALaneRangeLinksItsPieces() throws Exception {
        long funds = game.status.funds[0];
        int before = lanes();
        choose(0, 2);
        confirmAt(25, 33);
        confirmAt(28, 33);
        waitFor(() -> game.map.tiles[33][28].getTileId() == 12);
        Square[] row = game.map.tiles[33];
        for (int col = 25; col <= 28; col++) {
            assertEquals(12, row[col].getTileId());
        }
        // a straight run: the two middle pieces alike, each end its own piece
        assertEquals(row[26].getVariant(), row[27].getVariant());
        assertNotEquals(row[26].getVariant(), row[25].getVariant());
        assertNotEquals(row[26].getVariant(), row[28].getVariant());
        // each square laid costs the lane's weight (a one-square-wide run is laid two wide)
        int laid = lanes() - before;
        assertEquals(8, laid);
        assertEquals(funds - laid * game.shopItems[12].weight, game.status.funds[0]);
    }

    /** Places a waiting bench (which turns: facings 0 and 1) at (28, 30) and lets it be built. */
    private Square benchBuilt() throws InterruptedException {
        choose(2, 1);
        confirmAt(28, 30);
        key(2);
        waitFor(() -> board.mode == 0 && game.map.tiles[30][28].getTileId() == 14 && game.map.tiles[30][28].getState() == 0);
        return game.map.tiles[30][28];
    }

    @Test
    public void turningChangesTheFacing() throws Exception {
        int facing = benchBuilt().getVariant();
        choose(7, 4);
        confirmAt(28, 30);
        Input.getInstance().press(8); // the turn key, for one frame (a held key turns every frame)
        Input.getInstance().release(8);
        waitFor(() -> board.facing != facing);
        confirmAt(28, 30); // on its own square: turned in place
        waitFor(() -> game.map.tiles[30][28].getTileId() == 14 && game.map.tiles[30][28].getVariant() != facing);
    }

    @Test
    public void removingGivesTheSquareBack() throws Exception {
        benchBuilt();
        choose(6, 3);
        confirmAt(28, 30);
        waitFor(() -> game.map.tiles[30][28].getTileId() == 11); // the floor under it
    }

    @Test
    public void aFacilitysWindowTakesItsMove() throws Exception {
        Square station = find(17);
        long funds = game.status.funds[0];
        confirmAt(station.col, station.row); // select on the cooking station in play
        waitFor(() -> loop.currentScene() instanceof CookingScreen);
        assertEquals(game.shopItems[17].name, ((CookingScreen) loop.currentScene()).title);
        key(CONFIRM); // its move: picked as mode 4 picks it
        waitFor(() -> board.mode == 4);
        game.status.values[5] = game.status.values[6] = -3000; // the cursor off the floor: no square under it
        int frame = board.frameCounter;
        waitFor(() -> board.frameCounter > frame + 2);
        confirmAt(28, 30); // put down there
        waitFor(() -> game.map.tiles[30][28].getTileId() == 17);
        assertEquals(funds - 5000, game.status.funds[0]);
    }
}
