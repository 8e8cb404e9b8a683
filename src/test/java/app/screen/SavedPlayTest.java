package app.screen;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import game.battle.BattleUnit;
import game.battle.Dish;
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
            game.heroines[0].unlockedFlags[3] = true; // the side (heroine 3) unlocked for the first topping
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
        assertTrue(game.heroines[0].unlockedFlags[3]);

        stop();
        boot(); // a new save
        assertEquals(500000L, game.status.funds[0]);
        assertEquals(0, game.unitLists[1].size);
        assertNotEquals(13, game.map.tiles[30][28].getTileId());
    }

    @Test
    public void aDevelopmentAndTheContestsEntryGoOnAfterTheNextLaunch() throws Exception {
        game.dishLists[0].insert(Dish.create(0, new int[][] {{0}, {3}}), 0); // the menu
        choose(5, 1); // the development room
        confirmAt(28, 30);
        key(2);
        waitFor(() -> game.activeCook != null && game.goalValue > 0);
        stop(); // saved as the app leaves
        int goal = game.goalValue, events = game.pendingEvents.size;
        game.resetJobs(); // as a new process's game
        game.playerDish = null;
        start();
        Object product = game.dishLists[0].items[0];
        assertNotNull(game.activeCook); // its cook is still in the room
        assertSame(product, game.activeCook.getProduct());
        assertSame(product, game.selected);
        assertSame(product, game.playerDish);
        assertTrue(game.goalValue >= goal);
        assertTrue(game.pendingEvents.size <= events && game.pendingEvents.size > 0);
    }
}
