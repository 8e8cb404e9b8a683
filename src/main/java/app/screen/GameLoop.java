/*
 * Singleton scene manager that paces frames. onResume updates the game, waits until one frame time
 * at targetFps has passed, counts frames per second over one-second windows and counts down a
 * timed pause before handing over to the superclass. onStart compares the starting scene with the
 * one that started before to adjust CookingScreen fields. targetFps is stored one above the
 * requested rate, and getFpsLimit subtracts it back.
 */
package app.screen;

import core.Game;
import ralrarex.android.scene.Scene;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.UiManager;
import ralrarex.android.view.Surface;

public final class GameLoop extends SceneManager {

    private static GameLoop instance = null;
    private long lastFrameTime;
    public int frameCount;
    private int targetFps;
    private long windowStart;
    private int framesInWindow;
    private int fps;
    private int pauseState;
    private int pauseRemainingMs;
    private int prevSceneId;
    private int prevMode;
    private boolean throttled;
    private int prevKind;

    protected GameLoop() {
        this.lastFrameTime = System.currentTimeMillis();
        // 21 stored means a limit of 20, the same as setTargetFps(20).
        this.targetFps = 21;
        // Starts at 1, and the window update never lets it drop below 1.
        this.fps = 1;
        this.prevSceneId = -1;
        this.prevMode = -1;
    }

    public static GameLoop getInstance() {
        if (instance == null) {
            instance = new GameLoop();
        }
        return instance;
    }

    public final void setTargetFps(int fps) {
        // Stored one higher: setTargetFps(30) gives a frame time of 1000 / 31 = 32 ms.
        this.targetFps = fps + 1;
    }

    @Override
    public final void suspend() {
        super.suspend();
    }

    @Override
    protected final void onStart() {
        super.onStart();
        Scene current = this.currentScene();
        if (current.getSceneId() == 4) {
            CookingScreen screen = (CookingScreen) current;
            // Fires when scene 4 starts again right after itself, in mode 0 both times, and kind
            // has changed.
            if (current.getSceneId() == this.prevSceneId
                && screen.mode == 0
                && screen.mode == this.prevMode
                && screen.kind != this.prevKind) {
                screen.busyFlag = 5;
            }
            if (this.prevSceneId == 2 && screen.mode == 0) {
                // Coming from scene 2 into mode 0 stamps the click time with the current time.
                screen.lastClickTime = System.currentTimeMillis();
            }
            // Updated only after the comparisons, so they see the previous start's values;
            // prevSceneId is likewise set last.
            this.prevMode = screen.mode;
            this.prevKind = screen.kind;
        }
        this.prevSceneId = current.getSceneId();
    }

    @Override
    protected final void onResume() {
        Game game = Game.getInstance();
        int target = this.targetFps;
        game.update();
        // Integer division: target 21 gives 47 ms.
        int frameTimeMs = 1000 / target;

        // Frame throttling
        if (!this.throttled) {
            try {
                Surface surface = UiManager.getInstance().getSurface();
                // Yields and processes surface events until one frame time has passed since the
                // last frame; any exception ends the wait early.
                while (System.currentTimeMillis() - this.lastFrameTime < frameTimeMs) {
                    Thread.sleep(0);
                    surface.processEvents();
                }
            } catch (Exception e) {}
        }

        long elapsed = System.currentTimeMillis() - this.lastFrameTime;
        this.lastFrameTime = System.currentTimeMillis();
        // A negative gap, when the clock went back, counts as one frame time so the pause
        // countdown never grows.
        if (elapsed < 0) {
            elapsed = frameTimeMs;
        }

        // FPS tracking
        if (System.currentTimeMillis() - this.windowStart >= 1000) {
            this.fps = this.framesInWindow;
            if (this.fps <= 0) {
                this.fps = 1;
            }
            this.framesInWindow = 0;
            this.windowStart = System.currentTimeMillis();
        } else {
            this.framesInWindow++;
        }

        // Pause handling
        if (this.pauseState == 1) {
            UiManager.refresh();
            this.pauseState = 2;
        } else if (this.pauseState == 2) {
            this.pauseRemainingMs = (int)(this.pauseRemainingMs - elapsed);
            if (this.pauseRemainingMs <= 0) {
                UiManager.refresh();
                this.pauseState = 0;
                this.pauseRemainingMs = 0;
            }
        }

        // Wraps to 0 at Integer.MAX_VALUE rather than going negative.
        this.frameCount = (this.frameCount + 1) % Integer.MAX_VALUE;
        super.onResume();
    }

    /**
     * Takes in this frame's input and lets the frame be drawn (true). For a scene that waits inside
     * advance (BootForm's error modes); tick would run that advance again from within itself.
     */
    public final boolean process() {
        ralrarex.android.ui.AppView.syncInput();
        return true;
    }

    /** 描く速さが上限（getFpsLimit）に届いているか */
    public static boolean isStable() {
        // fps holds the count from the last finished one-second window, so this reflects the
        // previous second.
        return getInstance().fps >= getInstance().getFpsLimit();
    }

    public final int getFps() {
        return this.fps;
    }

    public final int getFpsLimit() {
        return this.targetFps - 1;
    }
}
