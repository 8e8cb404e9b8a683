package app.screen;

import static app.screen.OnTheFloor.waitFor;
import static org.junit.Assert.*;

import android.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.pelratra.android.sushi_en.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import core.Game;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Input;

/** The start: the Activity boots through BootForm to Game.firstForm, or ends in its errors. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {

    private final Game game = Game.getInstance();
    private final GameLoop loop = GameLoop.getInstance();
    private ActivityController<MainActivity> app;
    private Process stub;

    @After
    public void stop() throws Exception {
        Input.getInstance().clear();
        if (app != null) {
            app.pause().stop().destroy();
            waitFor(() -> loop.sceneCount() == 0);
        }
        if (stub != null) {
            stub.destroy();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        app.windowFocusChanged(true);
    }

    /** A save whose launches-until-authentication counter is the given value. */
    private void saveWithCounter(int counter) throws Exception {
        Robolectric.buildActivity(IApplication.class).create(); // the save goes to this app's files
        game.initData();
        game.record.values[5] = counter;
        game.save();
    }

    @Test
    public void bootsToTheFirstFormWithTheTablesLoaded() throws Exception {
        saveWithCounter(30);
        start();
        waitFor(() -> loop.currentScene() == game.firstForm);
        assertEquals(9, game.staffList.length);
        assertEquals("店長", game.staffList[0].name);
        assertEquals(4, game.flaggedCharas.length); // flag 8
        assertEquals(12, game.shopItems[12].kind); // indexed by kind
        assertEquals(4, game.shopItems[4].kind);
        assertEquals(2, game.stages.length);
        assertEquals(1, game.contests.length);
        assertEquals(4, game.heroines.length);
        assertEquals(3, game.events.length);
        assertEquals(2, game.listedEvents.length); // the third's conditions start with code 0: not listed
        assertEquals(9, game.record.flags[0].length); // save filled in for every staff member
        assertEquals(13, game.stageGroups[0].stages.length); // the item pictures, one a kind drawn
        // the save counted 30 launches before the check, and this launch counted one
        assertTrue(game.hasData());
        assertEquals(115, game.record.values[0]);
        assertEquals(29, game.record.values[5]);
        // the sounds are loaded (a silent one for each missing file) and the saved volumes (3 of 5) reach the channels
        assertNotEquals(0, game.sounds.ids[13]);
        assertEquals(0.6f, ralrarex.android.ui.SoundManager.getInstance().getVolume(1), 0.001f);
    }

    @Test
    public void aRefusedAuthenticationEndsInTheError() throws Exception {
        stub = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/LicenceServer.java", "0").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", line.substring(line.lastIndexOf(' ') + 1));
        saveWithCounter(1);
        game.loadingSprite = null; // nothing loaded yet: the plain dialog
        start();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Game.getErrorMessage(), shadowOf(dialog));
        assertTrue(Game.getErrorMessage().contains("no licence"));
        // the counter is not reset: the next launch asks again
        game.hasData();
        assertEquals(0, game.record.values[5]);
        // the key that leads on (0x800) takes the dialog to ErrorForm
        Input.getInstance().press(0x800);
        waitFor(() -> {
            AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            if (shown.isShowing()) {
                shown.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
            return loop.currentScene() instanceof ErrorForm;
        });
    }

    private static String shadowOf(AlertDialog dialog) {
        return String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage());
    }

    @Test
    public void aBrokenDataFileEndsInTheErrorPage() throws Exception {
        saveWithCounter(10);
        File text = new File(RuntimeEnvironment.getApplication().getFilesDir(), "store0/res/1/0.dat");
        text.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(text))) {
            zip.putNextEntry(new ZipEntry("manual.txt"));
            zip.write("broken".getBytes());
        }
        start();
        waitFor(() -> loop.currentScene() instanceof CookingScreen && loop.currentScene() != game.firstForm);
        assertEquals("読み込みに失敗しました。", ((CookingScreen) loop.currentScene()).text);
    }
}
