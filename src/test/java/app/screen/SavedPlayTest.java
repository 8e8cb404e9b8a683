package app.screen;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import game.battle.BattleUnit;
import game.battle.Unit;

/** Leaving the app saves the play; the next launch goes on with that shop, and a new save starts the new shop. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavedPlayTest extends OnTheFloor {

    @Test
    public void theNextLaunchGoesOnWithTheSavedShop() throws Exception {
        int[] v = game.status.values;
        choose(1, 1); // the register
        confirmAt(28, 30);
        waitFor(() -> game.map.tiles[30][28].getTileId() == 13);
        betweenFrames(() -> {
            seatGuest(game.map.tiles[31][28].getRegion());
            v[1] = 2; // year 3, May, its third week
            v[2] = 4;
            v[3] = 2;
        });
        stop(); // saved as the app leaves
        long funds = game.status.funds[0];
        java.util.Arrays.fill(v, 0);
        start();
        assertEquals(funds, game.status.funds[0]);
        assertArrayEquals(new int[] {2, 4, 2}, java.util.Arrays.copyOfRange(v, 1, 4));
        assertEquals(13, game.map.tiles[30][28].getTileId());
        Unit seat = game.map.tiles[31][28].getRegion();
        BattleUnit guest = (BattleUnit) game.unitLists[1].items[0];
        assertSame(seat, guest.attacker);
        assertSame(guest, seat.target);

        stop();
        boot(); // a new save
        assertEquals(500000L, game.status.funds[0]);
        assertEquals(0, game.unitLists[1].size);
        assertNotEquals(13, game.map.tiles[30][28].getTileId());
    }
}
