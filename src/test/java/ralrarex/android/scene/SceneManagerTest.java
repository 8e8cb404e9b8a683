/*
 * Checks SceneManager's stack order and numeric scene states, using Probe scenes that log each
 * call to step, advance and finish. The tests show that replace places a scene above an anchor in
 * state 2 and resets it to 0, and that keepOnly puts the kept scene on top with state 0 and sets
 * all others to 4. They also show that popScene sets the top scene to 4 and brings a state-3 scene
 * back to 1, and that tick removes scenes in state 4 through finish, steps a state-0 scene to 1
 * and then advances the top scene to 3.
 */
package ralrarex.android.scene;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ralrarex.android.ui.AppView;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;

@RunWith(RobolectricTestRunner.class)
public class SceneManagerTest {

    /** Records the calls the manager makes, in order. */
    static final StringBuilder calls = new StringBuilder();

    static class Probe extends Scene {
        final String name;
        Probe(String name) { super(9); this.name = name; }
        public boolean step() { calls.append(name).append(".step "); return true; }
        public void render(Graphics g) { }
        public boolean advance() { calls.append(name).append(".advance "); return true; }
        public boolean finish() { calls.append(name).append(".finish "); return true; }
        public int getSetting(int key, int index) { return 0; }
        public void applySetting(int key, int value) { }
    }

    SceneManager manager;
    Probe a, b, c;

    @Before
    public void setUp() {
        // An activity and an AppView are built before any manager is created.
        IApplication app = Robolectric.buildActivity(IApplication.class).setup().windowFocusChanged(true).get();
        new AppView(app);
        // An empty anonymous subclass stands in for the manager.
        manager = new SceneManager() { };
        a = new Probe("A");
        b = new Probe("B");
        c = new Probe("C");
        calls.setLength(0);
    }

    private String order() {
        StringBuilder s = new StringBuilder();
        // Index 0 is the first scene pushed, so pushing A and then C gives "AC".
        for (int i = 0; i < manager.sceneCount(); i++) {
            s.append(((Probe) manager.sceneAt(i)).name);
        }
        return s.toString();
    }

    @Test
    public void replaceInsertsAboveALiveAnchorAndMovesAKnownScene() {
        manager.pushScene(a);
        manager.pushScene(c);
        a.state = 2;
        manager.replace(a, b);
        assertEquals("ABC", order());
        assertEquals(0, b.state);
        // An anchor in state 0 is ignored: the scene goes on top, moved rather than duplicated.
        b.state = 2;
        a.state = 0;
        manager.replace(a, b);
        assertEquals("ACB", order());
        assertEquals(2, b.state);
    }

    @Test
    public void keepOnlyFinishesEveryOtherSceneAndPopRevivesTheHighestLiveOne() {
        manager.pushScene(a);
        manager.pushScene(b);
        manager.pushScene(c);
        manager.keepOnly(a);
        assertEquals("BCA", order());
        assertEquals(4, b.state);
        assertEquals(4, c.state);
        assertEquals(0, a.state);

        // A fresh manager keeps the pop check apart from the keepOnly result.
        manager = new SceneManager() { };
        manager.pushScene(a);
        manager.pushScene(b);
        a.state = 3;
        manager.popScene(null);
        assertEquals(4, b.state);
        assertEquals(1, a.state);
    }

    @Test
    public void tickRemovesFinishedScenesThenStepsNewOnesThenAdvancesTheTop() throws Exception {
        manager.pushScene(a);
        manager.pushScene(b);
        a.state = 4;
        // The first tick drops A, which is in state 4, calling finish on it; the second steps B
        // from 0 to 1.
        assertFalse(manager.tick());
        assertEquals("B", order());
        assertFalse(manager.tick());
        assertEquals(1, b.state);
        assertFalse(manager.tick());
        assertEquals("A.finish B.step B.advance ", calls.toString());
        // advance returned true without changing the state: the scene has finished advancing.
        assertEquals(3, b.state);
    }
}
