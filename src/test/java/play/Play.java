package play;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import app.screen.BootForm;
import core.Game;
import app.screen.GameLoop;
import net.pelratra.android.sushi_en.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ralrarex.android.ui.AppView;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.Input;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the game on this host (not part of the test run; see README):
 * mvn -B test -Dtest=Play -Dsurefire.failIfNoSpecifiedTests=false [-Dplay.seconds=8] [-Dplay.script=FILE]
 * Screenshots of the view go to target/play/ every play.every ms (default 1000), at each new frame
 * of the boot screen and at each "shot".
 * The save data is kept in target/play/save.dat between runs.
 * Script lines: "wait MS", "key CODE [MS]" (game key code, held MS, default 100), "tap X Y",
 * "drag X1 Y1 X2 Y2 [MS]" (view coordinates), "pinch X Y GAP1 GAP2 [MS]" (two fingers around (X, Y)),
 * "shot NAME", "date YEAR MONTH WEEK SECONDS" (sets the game's date, status values 1-4), "menu N" (chooses the
 * N-th item, 1 the first, of the activity's options menu), "ok" (presses the shown dialog's positive button); "#" starts a
 * comment. A shown dialog (an Android AlertDialog such as MessageDialog's) is printed: its title and message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

    private final File out = new File("target/play");
    private long nextShot;
    private int shots;
    private Bitmap last;
    private AlertDialog dialog;

    @Test
    public void play() throws Exception {
        out.mkdirs();
        File save = new File(out, "save.dat");
        File appSave = new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.dat");
        if (save.isFile()) {
            Files.copy(save.toPath(), appSave.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // A try begins behind the licence check: a new save counts down play.counter launches.
            Robolectric.buildActivity(IApplication.class).create();
            Game.getInstance().initData();
            Game.getInstance().record.values[5] = Integer.getInteger("play.counter", 30);
            Game.getInstance().save();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        long every = Long.getLong("play.every", 1000);
        long end = System.currentTimeMillis() + 1000 * Long.getLong("play.seconds", 8);
        String script = System.getProperty("play.script");
        if (script != null && !script.isEmpty()) {
            for (String line : Files.readAllLines(new File(script).toPath())) {
                String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
                switch (w[0]) {
                    case "wait": run(Long.parseLong(w[1]), every); break;
                    case "key":
                        Input.getInstance().press(Integer.decode(w[1]));
                        run(w.length > 2 ? Long.parseLong(w[2]) : 100, every);
                        Input.getInstance().release(Integer.decode(w[1]));
                        break;
                    case "tap": drag(f(w[1]), f(w[2]), f(w[1]), f(w[2]), 50, every); break;
                    case "drag": drag(f(w[1]), f(w[2]), f(w[3]), f(w[4]), w.length > 5 ? Long.parseLong(w[5]) : 300, every); break;
                    case "pinch": pinch(f(w[1]), f(w[2]), f(w[3]), f(w[4]), w.length > 5 ? Long.parseLong(w[5]) : 300, every); break;
                    case "shot": shot(w[1]); break;
                    case "menu": menu(controller.get(), Integer.parseInt(w[1])); break;
                    case "ok": ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); break;
                    case "date": for (int i = 1; i <= 4; i++) Game.getInstance().status.values[i] = Integer.parseInt(w[i]); break;
                    default: break;
                }
            }
        }
        run(Math.max(0, end - System.currentTimeMillis()), every);
        shot("last");
        controller.pause().stop().destroy();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("game")) {
                t.join(5000);
            }
        }
        if (appSave.isFile()) {
            Files.copy(appSave.toPath(), save.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Opens the options menu as Android's window does (create, prepare, select), prints it and chooses item n (1 the first). */
    private static void menu(Activity activity, int n) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu " + (i + 1) + ": " + menu.getItem(i).getTitle() + (i == n - 1 ? "  <- chosen" : ""));
        }
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(n - 1));
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    /**
     * Lets the game run for ms, handling the main thread's messages and taking timed screenshots,
     * and one of each new frame while the boot screen is up (it shows for well under a second).
     */
    private void run(long ms, long every) throws Exception {
        long until = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            if (ShadowAlertDialog.getLatestAlertDialog() != dialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
                dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
            }
            if (System.currentTimeMillis() >= nextShot
                    || GameLoop.getInstance().currentScene() instanceof BootForm && !frame().sameAs(last)) {
                nextShot = System.currentTimeMillis() + every;
                shot(String.format("%03d", shots++));
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < until);
    }

    private void drag(float x1, float y1, float x2, float y2, long ms, long every) throws Exception {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 5; i++) {
            run(ms / 6, every);
            touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
        }
        run(ms / 6, every);
        touch(down, MotionEvent.ACTION_UP, x2, y2);
    }

    /** Two fingers around (x, y), their gap going from d1 to d2 (view pixels) in ms. */
    private void pinch(float x, float y, float d1, float d2, long ms, long every) throws Exception {
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x - d1 / 2, y);
        touch2(down, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, d1);
        for (int i = 1; i <= 5; i++) {
            run(ms / 6, every);
            touch2(down, MotionEvent.ACTION_MOVE, x, y, d1 + (d2 - d1) * i / 5);
        }
        run(ms / 6, every);
        touch2(down, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, x, y, d2);
        touch(down, MotionEvent.ACTION_UP, x - d2 / 2, y);
    }

    private static void touch2(long down, int action, float x, float y, float d) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i].x = x + (i == 0 ? -d / 2 : d / 2);
            c[i].y = y;
        }
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
        AppView.getInstance().dispatchTouchEvent(e);
        e.recycle();
    }

    private static void touch(long down, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        AppView.getInstance().dispatchTouchEvent(e);
        e.recycle();
    }

    private void shot(String name) throws Exception {
        last = frame();
        try (FileOutputStream o = new FileOutputStream(new File(out, "shot-" + name + ".png"))) {
            last.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** The view as it shows now. */
    private static Bitmap frame() {
        AppView view = AppView.getInstance();
        Bitmap b = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }
}
