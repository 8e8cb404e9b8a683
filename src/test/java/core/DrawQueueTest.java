/*
 * Checks the layer draw queue using two 4 x 4 solid images, red and blue, and two sprites. Sprites
 * queued across two prepareFrame calls are flushed and drawn together by depth and kind mask.
 * After that draw, the next prepareFrame leaves the layer empty.
 */
package core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.util.LayerMask;

/** The floor's draw queue: what BoardView queues is drawn by depth, filtered by kind, and darkened by brightness. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawQueueTest {

    /**
     * The colour has no alpha byte, yet the expected pixel 0xFFFF0000 shows the fill is opaque.
     */
    private static Image solid(int rgb) throws Exception {
        Image image = Image.create(4, 4);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, 4, 4);
        return image;
    }

    private static Sprite sprite(String frames) throws Exception {
        return new Sprite(new ByteArrayInputStream(frames.getBytes("UTF-8")));
    }

    @Test
    public void queuedSpritesAreDrawnByDepthAndKindMaskThenClearedForTheNextFrame() throws Exception {
        Game game = Game.getInstance();
        SpriteSet set = new SpriteSet();
        set.images = new Image[] {solid(0xFF0000), solid(0x0000FF)};
        set.sprites = new Sprite[] {sprite("0,0,0,0,4,4,0,0"), sprite("1,0,0,0,4,4,0,0")};
        game.sprites = set;

        Game.prepareFrame();
        game.queueSprite(0, 3, -1, 200, 0, 0, 2, 2, 0, -1, 255);
        game.queueSprite(0, 3, -1, 100, 1, 0, 0, 0, 0, -1, 128);
        // The two sprites queued above survive this call, since both are still drawn below.
        Game.prepareFrame();
        game.queueSprite(0, 0, -1, 300, 1, 0, 6, 6, 0, -1, 255);
        game.flushLayer(0);
        Image screen = Image.create(10, 10);
        game.drawLayer(screen.getGraphics(), 0, LayerMask.of(-1, 1));

        // the deeper red square lies over the blue one, which is drawn at half brightness
        assertEquals(0xFFFF0000, screen.bitmap.getPixel(2, 2));
        int halfBlue = screen.bitmap.getPixel(0, 0);
        // Red and green must be 0, and blue within 2 of 128, the brightness passed for the second
        // sprite, to allow for rounding.
        assertEquals(0, halfBlue & 0xFFFF00);
        assertTrue(Integer.toHexString(halfBlue), Math.abs((halfBlue & 0xFF) - 128) <= 2);
        // kind 0 is masked out
        assertEquals(0, screen.bitmap.getPixel(7, 7));

        Game.prepareFrame();
        Image next = Image.create(10, 10);
        // Even with mask -1 nothing is at (2, 2), so the earlier draw and this prepareFrame left
        // no queued sprite.
        game.drawLayer(next.getGraphics(), 0, -1);
        assertEquals(0, next.bitmap.getPixel(2, 2));
    }
}
