package app.screen;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.model.Entity;
import app.model.Requirement;
import game.battle.BattleUnit;
import game.battle.Dish;
import game.battle.Order;
import game.battle.Unit;

/** The shop runs on the floor screen's own loop: the clock carries the date, the events whose conditions hold run, and customers are served. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopRunsTest extends OnTheFloor {

    @Test
    public void theNightEndsTheDayAndTheNextOpeningResetsTheDaysSalesWithTheStaffBack() throws Exception {
        int[] v = game.status.values;
        v[3] = 3; // open, late in the last step of the month
        v[4] = 80000;
        waitFor(() -> v[26] == 3 && v[4] < 30000, 90000);
        assertEquals(0, game.unitLists[0].size); // the staff went home
        v[50] = 1200;
        v[51] = 4;
        waitFor(() -> v[2] == 1 && v[26] == 1 && game.unitLists[0].size > 0, 90000);
        assertEquals(0, v[3]);
        assertEquals(0, v[50]);
        assertEquals(0, v[51]);
        assertEquals(1, v[15]); // one month change counted
    }

    @Test
    public void anEventWhoseConditionsHoldRunsOnceAndIsMarkedDone() throws Exception {
        Requirement later = new Requirement("301\tlater\t1\t0\t3,5\t");
        Requirement now = new Requirement("300\tnow\t1\t0\t2,1000&3,0\t");
        game.actorGroups[1] = new Entity[] {later, now};
        waitFor(() -> game.isEventDone(300), 90000);
        Thread.sleep(300);
        assertFalse(game.isEventDone(301)); // its year has not come
        assertFalse(now.isBusy()); // so the loop leaves it alone from now on
    }

    @Test
    public void aSeatedCustomerTakesAPlateFromTheLaneAndPaysForItAtTheRegister() throws Exception {
        int[] v = game.status.values;
        v[2] = 3; // the first month: no orders at the counter, only plates from the lane
        v[4] = 11 * 3600; // opening time
        waitFor(() -> v[26] == 1 && game.dishLists[1].size > 0); // the owner's standard dishes are on the menu
        long funds = game.status.funds[0];
        Unit seat = game.map.tiles[31][28].getRegion(); // a seat the cook's plates reach only late in the day
        BattleUnit[] guest = new BattleUnit[1];
        betweenFrames(() -> guest[0] = seatGuest(seat));
        waitFor(() -> guest[0].attackPhase >= 50); // seated, watching the lane
        betweenFrames(() -> seat.cargo.insertAt(0, new Order(null, (Dish) game.dishLists[1].items[0])));
        waitFor(() -> v[51] == 1); // the plate eaten: the day's sales count it
        assertEquals(600, v[50]);
        assertEquals(funds, game.status.funds[0]);
        betweenFrames(() -> v[4] = 11 * 3600); // the clock back to the morning: the register clerk is there till closing
        waitFor(() -> game.status.funds[0] > funds, 40000); // paid at the register
        assertEquals(funds + 600, game.status.funds[0]);
    }
}
