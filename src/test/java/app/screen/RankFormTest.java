/*
 * Checks the ranking form two ways. The first test builds a RankForm over fresh data, renders it
 * into a bitmap while recording every drawn string, and steps it with key presses fed through
 * Input. The second launches MainActivity on a save and moves the clock to the end of year 15. It
 * then presses keys until the ranking appears, and again until the first form returns. Both tests
 * use the Game singleton.
 */
package app.screen;

import static app.screen.OnTheFloor.waitFor;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.pelratra.android.sushi_en.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import core.Game;
import ralrarex.android.data.ResourceStore;
import ralrarex.android.ui.AppView;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.SpriteSet;

@RunWith(RobolectricTestRunner.class)
public class RankFormTest {

    private final Game game = Game.getInstance();

    /** The texts one frame of the form shows. */
    private static List<String> shown(RankForm form) {
        // The anonymous Graphics overrides only drawString, so each string is collected in draw
        // order instead of being drawn; all other drawing goes into the 480 x 400 bitmap and is
        // dropped.
        List<String> texts = new ArrayList<>();
        form.render(new Graphics(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888))) {
            @Override
            public void drawString(String s, float x, float y) {
                texts.add(s);
            }
        });
        return texts;
    }

    /**
     * Press and sync come before advance, with the key released between them, so each call is one
     * press seen by a single advance. The closing sync follows the release, so repeating the key
     * starts again from up.
     */
    private static void press(RankForm form, int key) throws Exception {
        Input.getInstance().press(key);
        Input.getInstance().sync();
        Input.getInstance().release(key);
        form.advance();
        Input.getInstance().sync();
    }

    @Test
    public void pagesShowTheBestValuesFromTheSaveAndSwitchWithLeftAndRight() throws Exception {
        IApplication app = Robolectric.buildActivity(IApplication.class).setup().get();
        new AppView(app);
        game.initData();
        // Record 1 appears on the first page as formatQuantity("P", 4200). Record 2 appears on the
        // second page as formatYen(3000000), beside names[1].
        game.record.values[1] = 4200;
        game.record.values[2] = 3000000;
        game.record.names[1] = "すし太郎";
        game.icons = new SpriteSet();
        game.icons.load(ResourceStore.load(1, 1));
        RankForm form = new RankForm();
        form.step();

        List<String> page = shown(form);
        assertTrue(page.toString(), page.contains("最高クリアポイント"));
        assertTrue(page.toString(), page.contains(BaseScreen.formatQuantity("P", 4200)));

        press(form, 1 << 18); // right
        page = shown(form);
        assertTrue(page.toString(), page.contains(BaseScreen.formatYen(3000000)));
        assertTrue(page.toString(), page.contains("すし太郎"));

        press(form, 1 << 18); // right again: back round to the first page
        assertTrue(shown(form).contains(BaseScreen.formatQuantity("P", 4200)));
        // Left from the first page reaches the second, so paging wraps both ways.
        press(form, 1 << 16); // left
        assertTrue(shown(form).contains(BaseScreen.formatYen(3000000)));
    }

    /** Presses key (a fresh press each time) until done holds. */
    private static void pressUntil(int key, BooleanSupplier done) throws InterruptedException {
        // Here the form runs on the app's own loop, not through advance, so each key stays down
        // 150 ms and up 150 ms. The main looper is idled each round, and the wait fails after 60
        // s.
        long until = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            Input.getInstance().press(key);
            Thread.sleep(150);
            Input.getInstance().release(key);
            Thread.sleep(150);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The year-15 ending on the floor: its window, then the ranking with the funds recorded; key 2 goes back. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theYear15EndingLeadsToTheRankingAndKey2GoesBack() throws Exception {
        GameLoop loop = GameLoop.getInstance();
        Robolectric.buildActivity(IApplication.class).create();
        game.initData();
        game.record.values[5] = 30; // behind the licence check
        game.save();
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        app.windowFocusChanged(true);
        try {
            // The first form has drawn at least three frames before the clock is moved.
            waitFor(() -> loop.currentScene() == game.firstForm && ((BaseScreen) game.firstForm).frameCounter > 2);
            game.status.values[12] = 0;
            game.status.values[1] = 15; // the last day of month 2 of year 15, just before its end
            game.status.values[2] = 2;
            game.status.values[3] = 3;
            game.status.values[4] = 86000;
            waitFor(() -> loop.currentScene() instanceof CookingScreen);
            // The ending window is a CookingScreen in mode 13.
            assertEquals(13, ((CookingScreen) loop.currentScene()).mode);
            pressUntil(1 << 20, () -> loop.currentScene() instanceof RankForm); // the window closes
            // Reaching the ranking has stored the current funds as record 2, the value the first
            // test shows in yen.
            assertEquals((int) game.status.funds[0], game.record.values[2]);
            pressUntil(2, () -> loop.currentScene() == game.firstForm);
        } finally {
            // Runs even when an assertion fails, so no key stays down and no scene is left on the
            // shared loop.
            Input.getInstance().clear();
            app.pause().stop().destroy();
            waitFor(() -> loop.sceneCount() == 0);
        }
    }
}
