package app.screen;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import game.battle.BattleUnit;
import ralrarex.android.ui.AppView;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.SoundManager;

/**
 * The shop floor: the screen after boot draws the floor and its status strip, the view follows keys and drags, and
 * select on what the cursor finds opens its window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardViewTest extends OnTheFloor {

    private static int pixel(Bitmap b, int x, int y) {
        return b.getPixel(x, y) & 0xFFFFFF;
    }

    @Test
    public void afterBootTheFloorAndItsStatusStripAreDrawn() {
        assertSame(game.firstForm, board);
        AppView view = AppView.getInstance();
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        assertEquals(0xF5EBCD, pixel(shot, 150, 21)); // the status strip's bar
        // the shop's floor (its colour in the floor pictures) somewhere on the screen's middle row
        boolean floor = false;
        for (int x = 0; x < shot.getWidth(); x++) {
            floor |= pixel(shot, x, shot.getHeight() / 2 + 60) == 0xE6D2AA;
        }
        assertTrue(floor);
    }

    /** Opens the activity's options menu as Android's window does and chooses item i (0 the first); returns the menu. */
    private Menu menu(int i) {
        Menu menu = new RoboMenu(app.get());
        app.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        app.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        app.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
        return menu;
    }

    @Test
    public void theOptionsMenuSwitchesTheCurrencyAndStepsAVolumeRound() throws Exception {
        assertEquals("通貨: 円", menu(4).getItem(4).getTitle().toString());
        waitFor(() -> game.options.values[17] == 1);
        assertTrue(BaseScreen.formatYen(game.status.funds[0]).startsWith("$")); // as the strip shows the funds
        int frame = board.frameCounter;
        waitFor(() -> board.frameCounter > frame + 1);
        game.options.values[17] = 0;
        assertTrue(game.hasData()); // the save holds the choice
        assertEquals(1, game.options.values[17]);

        for (int i = 0; i < 3; i++) {
            menu(2); // BGM: 3, 4, 5, round to 0
        }
        waitFor(() -> game.options.values[3] == 0);
        assertEquals(0f, SoundManager.getInstance().getVolume(0), 0f);
    }

    @Test
    public void aDirectionKeyAndADragMoveTheView() throws Exception {
        int x = board.scrollX;
        Input.getInstance().press(1 << 18); // right
        waitFor(() -> board.scrollX > x);
        Input.getInstance().release(1 << 18);

        // a drag to the left: the floor follows the finger, so the view moves right
        int dragged = board.scrollX;
        long down = SystemClock.uptimeMillis();
        AppView view = AppView.getInstance();
        for (int i = 0; i <= 5; i++) {
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(),
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 250 - 30 * i, 300, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
            Thread.sleep(60);
        }
        MotionEvent up = MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 300, 0);
        view.dispatchTouchEvent(up);
        up.recycle();
        waitFor(() -> board.scrollX > dragged);
    }

    /** A guest (kind 1) drawn well inside the view that the cursor can pick (busy), or null. */
    private BattleUnit guestInView() {
        for (int i = 0; i < game.unitLists[1].size; i++) {
            BattleUnit unit = (BattleUnit) game.unitLists[1].items[i];
            int[] c = unit.counters[0];
            if (unit.visible && unit.isBusy() && 40 < c[5] && c[5] < 280 && 80 < c[6] && c[6] < 400) {
                return unit;
            }
        }
        return null;
    }

    private static void touch(long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        AppView.getInstance().dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void selectOnATrackedGuestOpensTheirDetails() throws Exception {
        game.status.values[4] = 11 * 3600; // opening time: guests come in
        BattleUnit[] guest = new BattleUnit[1];
        waitFor(() -> (guest[0] = guestInView()) != null);
        // a touch held where the guest is drawn: the cursor there picks them; let go, the tracking starts (its hint)
        int[] c = guest[0].counters[0];
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, c[5], c[6] - 12);
        waitFor(() -> board.targetUnit == guest[0]);
        touch(down, MotionEvent.ACTION_UP, c[5], c[6] - 12);
        waitFor(() -> loop.currentScene() instanceof CookingScreen);
        key(CONFIRM);
        waitFor(() -> loop.currentScene() == board && board.mode == 0 && board.autoTrack);
        key(CONFIRM); // select on the tracked guest
        waitFor(() -> loop.currentScene() instanceof CookingScreen);
        CookingScreen window = (CookingScreen) loop.currentScene();
        assertEquals(35, window.mode);
        assertEquals(guest[0].getStaff().name, window.title);
    }
}
