/*
 * Checks that Input touches reach a BaseScreen as events of the touch area the touch began on.
 * ButtonPainter.paint registers the areas as it draws. The screen's canHandle records each event
 * and returns false. One advance handles every touch queued since the last.
 */
package app.screen;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.render.ButtonPainter;
import ralrarex.android.input.TouchEvent;
import ralrarex.android.paint.Blend;
import ralrarex.android.ui.AppView;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Input;

/** A drag begun on a touch area reaches the screen as that area's events; touches begun elsewhere do not. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {

    /**
     * Runs even after a failure, so the shared painter and Input keep no areas or touches from
     * this test.
     */
    @After
    public void clear() {
        ButtonPainter.flush(-1);
        Input.getInstance().takeTouches();
    }

    @Test
    public void aDragOnAnAreaBecomesThatAreasEvents() throws Exception {
        new AppView(Robolectric.buildActivity(IApplication.class).setup().get());
        final List<TouchEvent> got = new ArrayList<TouchEvent>();
        BaseScreen screen = new BaseScreen(2) {
            public boolean canHandle(TouchEvent event) {
                got.add(event);
                return false;
            }
        };
        screen.step();
        ButtonPainter painter = app.render.Graphics.painter;
        Graphics g = new Graphics(new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
        g.setOrigin(0, 24);
        ButtonPainter.paint(g, 17, 0, 0, 100, 100, 0, Blend.of(1, 1));
        ButtonPainter.paint(g, 4, 0, -24, 240, 24, 22, Blend.preset(32));
        Input input = Input.getInstance();
        // Drains touches queued earlier, so the advance sees only the five below.
        input.takeTouches();

        // This touch begins outside both areas. Its move and release at (50, 50) therefore give no
        // event, though that point lies inside area 17's 100 x 100 rectangle.
        input.touch(0, 150, 150);
        input.touch(2, 50, 50);
        input.touch(1, 50, 50);
        input.touch(0, 10, 30);
        input.touch(2, 14, 27);
        screen.advance();
        assertEquals(2, got.size());
        assertEquals(0, got.get(0).action);
        assertEquals(17, got.get(0).source.type);
        assertEquals(8, got.get(1).action);
        // dx and dy are the move from where the touch began: 14 - 10 = 4 and 27 - 30 = -3.
        assertEquals(4, got.get(1).dx);
        assertEquals(-3, got.get(1).dy);
        assertTrue(painter.isHeld(17));
        assertEquals(14, painter.touchX);

        input.touch(1, 14, 27);
        screen.advance();
        assertEquals(1, got.get(2).action);
        assertEquals(5, got.get(3).action);
        assertFalse(painter.isHeld(17));

        input.touch(0, 200, 10);
        screen.advance();
        assertEquals(22, got.get(4).source.id);
    }
}
