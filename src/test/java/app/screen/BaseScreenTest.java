/*
 * Checks the static money and quantity formatters under the Japanese and US default locales, then
 * drives a screen's applySetting and getSetting under Robolectric. The Game singleton is shared
 * across tests, so restore puts back the default locale and zeroes option 17 and status value 11;
 * without that, later tests would see dollars or a changed status value.
 */
package app.screen;

import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import core.Game;
import ralrarex.android.ui.AppView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.SoundManager;

@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

    /**
     * Captured when JUnit creates the instance for each test, before the test changes the default.
     */
    private final Locale saved = Locale.getDefault();
    private final Game game = Game.getInstance();

    @After
    public void restore() {
        Locale.setDefault(saved);
        game.options.values[17] = 0;
        game.status.values[11] = 0;
    }

    @Test
    public void moneyAndQuantitiesInBothLanguages() {
        Locale.setDefault(Locale.JAPAN);
        assertEquals("1,234,567\u5186", BaseScreen.formatYen(1234567));
        assertEquals("\\-1,500", BaseScreen.formatMoney("\\", -1500));
        assertEquals("12\u4e07", BaseScreen.formatQuantity("\u4e07", 12));

        Locale.setDefault(Locale.US);
        assertEquals("\u00A5250,000", BaseScreen.formatYen(250000));
        assertEquals("\u00A550k", BaseScreen.formatMoney("\u4e07", 5));
        assertEquals("70k", BaseScreen.formatQuantity("\u4e07\u4eba", 7));
        assertEquals("7", BaseScreen.formatQuantity("\u4eba", 7));

        // Option 17 shows dollars in either language.
        game.options.values[17] = 1;
        // With option 17 set, 250,000 shows as $2,500, a division by 100.
        assertEquals("$2,500", BaseScreen.formatYen(250000));
        assertEquals("$12.3k", BaseScreen.formatMoney("\u4e07\u5186", 123));
        assertEquals("3\u500b", BaseScreen.formatMoney("\u500b", 300));
    }

    @Test
    public void settingsAreAppliedAndReadBack() throws Exception {
        // The orientation assertion at the end reads back from this activity.
        IApplication app = Robolectric.buildActivity(IApplication.class).setup().get();
        new AppView(app);
        BaseScreen screen = new BaseScreen(2) { };
        screen.step();
        SoundManager sound = SoundManager.getInstance();

        // Writing 3 reads back as 3 and sets the channel 0 volume to 0.6; writing 0 silences the
        // channel.
        screen.applySetting(0x80003, 3);
        assertEquals(3, screen.getSetting(0x80000, 0));
        assertEquals(0.6f, sound.getVolume(0), 0.001f);
        screen.applySetting(0x80000, 0);
        assertEquals(0f, sound.getVolume(0), 0f);

        // Primed to 100 so the reset to -1 caused by this setting is visible.
        game.cache.shownFunds = 100;
        screen.applySetting(0xA0000, 1);
        assertEquals(1, screen.getSetting(0xA0000, 0));
        assertEquals(-1L, game.cache.shownFunds);

        screen.applySetting(0x70000, 1);
        assertEquals(1, game.status.values[11]);
        // A -1 reads back unchanged and also becomes the activity's requested orientation.
        screen.applySetting(0xB0000, -1);
        assertEquals(-1, screen.getSetting(0xB0000, 0));
        assertEquals(-1, app.getRequestedOrientation());
        assertEquals(0, screen.getSetting(0x30000, 0));
    }
}
