package app.screen;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        List<String> texts = new ArrayList<>();
        form.render(new Graphics(new Canvas(Bitmap.createBitmap(480, 400, Bitmap.Config.ARGB_8888))) {
            @Override
            public void drawString(String s, float x, float y) {
                texts.add(s);
            }
        });
        return texts;
    }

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
        press(form, 1 << 16); // left
        assertTrue(shown(form).contains(BaseScreen.formatYen(3000000)));
    }
}
