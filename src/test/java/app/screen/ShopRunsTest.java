package app.screen;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import net.pelratra.android.sushi_en.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import app.model.Entity;
import app.model.Requirement;
import core.Game;
import ralrarex.android.ui.IApplication;

/** The shop runs on the floor screen's own loop: the clock carries the date, and the events whose conditions hold run. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopRunsTest {

    private final Game game = Game.getInstance();
    private final GameLoop loop = GameLoop.getInstance();
    private ActivityController<MainActivity> app;

    @Before
    public void boot() throws Exception {
        Robolectric.buildActivity(IApplication.class).create(); // a save still counting down to the licence check
        game.initData();
        game.record.values[5] = 30;
        game.save();
        int drawn = ((BaseScreen) game.firstForm).frameCounter;
        app = Robolectric.buildActivity(MainActivity.class).setup();
        app.windowFocusChanged(true);
        waitFor(() -> loop.currentScene() instanceof BoardView && ((BoardView) loop.currentScene()).frameCounter > drawn + 2);
    }

    @After
    public void stop() throws Exception {
        app.pause().stop().destroy();
        waitFor(() -> loop.sceneCount() == 0);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long until = System.currentTimeMillis() + 90000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void theNightEndsTheDayAndTheNextOpeningResetsTheDaysSalesWithTheStaffBack() throws Exception {
        int[] v = game.status.values;
        v[3] = 3; // open, late in the last step of the month
        v[4] = 80000;
        waitFor(() -> v[26] == 3 && v[4] < 30000);
        assertEquals(0, game.unitLists[0].size); // the staff went home
        v[50] = 1200;
        v[51] = 4;
        waitFor(() -> v[2] == 1 && v[26] == 1 && game.unitLists[0].size > 0);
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
        waitFor(() -> game.isEventDone(300));
        Thread.sleep(300);
        assertFalse(game.isEventDone(301)); // its year has not come
        assertFalse(now.isBusy()); // so the loop leaves it alone from now on
    }
}

