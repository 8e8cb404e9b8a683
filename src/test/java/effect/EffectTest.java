/*
 * Checks that an effect added through the painter is drawn by GuiManager.drawForeground once the
 * painter's effect layer is among its actors. The effect is then removed from game.effects 400 ms
 * after it starts. Time is advanced by moving startTime back instead of sleeping.
 */
package effect;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.render.ButtonPainter;
import app.screen.GameLoop;
import core.Game;
import ralrarex.android.gui.GuiManager;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;

@RunWith(RobolectricTestRunner.class)
public class EffectTest {

    @Test
    public void aPulseIsDrawnOverTheScenesAndGoneAfter400Ms() {
        ButtonPainter painter = app.render.Graphics.painter;
        GuiManager gui = new GuiManager(GameLoop.getInstance());
        gui.getActors().addElement(painter.effectLayer);
        Graphics g = new Graphics(new Canvas(Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888)));
        Game game = Game.getInstance();
        // Cleared first, so the new pulse is at index 0.
        game.effects.clear();

        Effect pulse = painter.addEffect(0, 20, 30, -1, null);
        pulse.payload = new Object[] {Image.create(8, 8), new float[] {8, 8, 0, 0, 8, 8}};
        gui.drawForeground(g);
        assertSame(pulse, game.effects.items[0]);

        // At 300 ms the pulse is still listed; after 100 ms more, 400 in all, the next draw
        // removes it.
        pulse.startTime -= 300;
        gui.drawForeground(g);
        assertEquals(1, game.effects.size);
        pulse.startTime -= 100;
        gui.drawForeground(g);
        assertEquals(0, game.effects.size);
    }
}
