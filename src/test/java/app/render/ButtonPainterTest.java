package app.render;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.input.TouchEvent;
import ralrarex.android.paint.Blend;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Input;

/** Touches on a placed area come back as the floor's TouchEvents: down, moves with their step, up and release. */
@RunWith(RobolectricTestRunner.class)
public class ButtonPainterTest {

    @After
    public void clear() {
        ButtonPainter.flush(-1);
        Input.getInstance().clear();
    }

    @Test
    public void aDragStartedOnAnAreaBecomesThatAreasEventsAndTouchesElsewhereAreDropped() {
        ButtonPainter painter = new ButtonPainter();
        Graphics g = new Graphics(new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
        g.setOrigin(0, 24);
        ButtonPainter.paint(g, 17, 0, 0, 100, 100, 0, Blend.of(1, 1));
        ButtonPainter.paint(g, 4, 0, -24, 240, 24, 22, Blend.preset(32));
        Input input = Input.getInstance();
        input.touch(0, 150, 150);
        input.touch(2, 50, 50);
        input.touch(1, 50, 50);
        input.touch(0, 10, 30);
        input.touch(2, 14, 27);

        TouchEvent down = painter.nextEvent();
        assertEquals(0, down.action);
        assertEquals(17, down.source.type);
        assertEquals(0, down.source.id);
        TouchEvent move = painter.nextEvent();
        assertEquals(8, move.action);
        assertEquals(4, move.dx);
        assertEquals(-3, move.dy);
        assertTrue(painter.isHeld(17));
        assertEquals(14, painter.touchX);
        assertNull(painter.nextEvent());

        input.touch(1, 14, 27);
        assertEquals(1, painter.nextEvent().action);
        assertEquals(5, painter.nextEvent().action);
        assertFalse(painter.isHeld(17));

        input.touch(0, 200, 10);
        assertEquals(22, painter.nextEvent().source.id);
    }
}
