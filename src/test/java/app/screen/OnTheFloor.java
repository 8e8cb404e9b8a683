package app.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import net.pelratra.android.sushi_en.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import core.Game;
import game.battle.BattleUnit;
import game.battle.Unit;
import ralrarex.android.ui.IApplication;
import game.battle.Square;
import ralrarex.android.ui.Input;

/** Starts the app on a save still counting down to the licence check and waits for the floor screen. */
public abstract class OnTheFloor {

    protected final Game game = Game.getInstance();
    protected final GameLoop loop = GameLoop.getInstance();
    protected ActivityController<MainActivity> app;
    protected BoardView board;

    @Before
    public void boot() throws Exception {
        Robolectric.buildActivity(IApplication.class).create();
        game.initData();
        java.util.Arrays.fill(game.status.values, 0); // the clock as a new shop's
        game.record.values[5] = 30;
        game.save();
        start();
    }

    /** Launches the app on the save and waits for the floor screen. */
    protected void start() throws Exception {
        int drawn = ((BaseScreen) game.firstForm).frameCounter; // the same screen comes back in each test
        app = Robolectric.buildActivity(MainActivity.class).setup();
        app.windowFocusChanged(true);
        waitFor(() -> loop.currentScene() instanceof BoardView && ((BoardView) loop.currentScene()).frameCounter > drawn + 2);
        board = (BoardView) loop.currentScene();
    }

    @After
    public void stop() throws Exception {
        Input.getInstance().clear();
        app.pause().stop().destroy();
        waitFor(() -> loop.sceneCount() == 0);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("game")) {
                t.join(5000); // the game's thread is done before the next test shares its singletons
            }
        }
    }

    protected static final int CONFIRM = 1 << 20, DOWN = 1 << 19;

    protected void key(int bit) throws InterruptedException {
        int frame = board.frameCounter;
        Input.getInstance().press(bit);
        waitFor(() -> board.frameCounter > frame + 1 || loop.currentScene() != board);
        Input.getInstance().release(bit);
        Thread.sleep(150);
    }

    /** Opens the build window as a tap on the strip does and takes its choice; the floor is then in mode. */
    protected void choose(int choice, int mode) throws InterruptedException {
        game.enqueueScene(4);
        waitFor(() -> loop.currentScene() instanceof CookingScreen);
        for (int i = 0; i < choice; i++) {
            key(DOWN);
        }
        key(CONFIRM);
        waitFor(() -> loop.currentScene() == board && board.mode == mode);
    }

    /** Puts the cursor on the square (col, row) and confirms there. */
    protected void confirmAt(int col, int row) throws InterruptedException {
        Square square = game.map.tiles[row][col];
        game.status.values[5] = square.pixelX + 30;
        game.status.values[6] = square.pixelY + 15;
        key(CONFIRM);
    }

    /** Holds the game between two frames (it waits while its window is hidden) to change the floor. */
    protected void betweenFrames(Runnable change) throws InterruptedException {
        app.windowFocusChanged(false);
        Thread.sleep(300); // the frame under way ends
        int frame = board.frameCounter;
        Thread.sleep(300);
        assertEquals(frame, board.frameCounter);
        change.run();
        app.windowFocusChanged(true);
    }

    /** A guest seated at the seat as command 39 seats one who came in, and already welcomed there (opcode 32); call it between frames. */
    protected BattleUnit seatGuest(Unit seat) {
        BattleUnit g = game.spawnUnit(1, game.staffList[3].slot);
        g.queueTarget(game.gridToScreen(seat.tile.col, seat.tile.row), 0);
        g.baseRange = 1;
        g.flags |= 8;
        g.moveToward(0, seat.tile.col, seat.tile.row, 0, -1);
        g.attacker = g.captor = seat;
        g.attackPower = 0;
        g.servedCount = 1;
        seat.target = g;
        return g;
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 60000);
    }

    protected static void waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long until = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
