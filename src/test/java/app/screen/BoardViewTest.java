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

import ralrarex.android.ui.AppView;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.SoundManager;

/** The shop floor: the screen after boot draws the floor and its status strip, and the view follows keys and drags. */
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
}
