package app.screen;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.IApplication;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        IApplication a = Robolectric.buildActivity(IApplication.class).setup().windowFocusChanged(true).get();
        assertTrue(a.hasWindowFocus());
    }
}
