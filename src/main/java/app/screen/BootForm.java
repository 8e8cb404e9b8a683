/*
 * Boot screen that makes sure save data exists, then loads the shared game resources on a
 * background thread while the screen loop animates a progress display. step() prepares input, the
 * screen's own sprite set and the bubble strip, sets mode 0 and starts loaderThread, which runs
 * run(). run() moves mode from 0 to 2 (authentication) or 1 (resource loading), then to 4 after a
 * short wait; any failure sets mode 3 with error and errorMessage. advance() and render() read
 * mode on the screen loop: modes 1 and 2 draw the loading view, mode 3 shows an error, and mode 4
 * hands control to saveData.firstForm. The two threads share mode, frame, waitCount, loadedCount,
 * loadTotal, error, errorMessage and savedBytes.
 */
package app.screen;

import app.model.Companion;
import app.model.Event;
import app.model.Heroine;
import app.model.Proposal;
import app.model.Recipe;
import app.model.Requirement;
import app.model.Scenario;
import app.model.ShopItem;
import app.model.Stage;
import app.model.Staff;
import core.Game;
import game.battle.BattleUnit;
import game.battle.Cell2;
import game.battle.Dish;
import game.battle.MapGrid;
import game.battle.Order;
import game.battle.Placement;
import game.battle.Record;
import game.battle.Square;
import game.battle.Unit;
import extra.ExtraModule;
import ralrarex.android.data.AssetLoader;
import ralrarex.android.data.ResourceStore;
import ralrarex.android.util.Animation;
import ralrarex.android.util.Archive;
import ralrarex.android.util.IoUtil;
import ralrarex.android.util.Language;
import ralrarex.android.util.StringUtil;
import ralrarex.android.ui.Device;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;
import ralrarex.android.ui.Input;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.SpriteSet;
import ralrarex.android.ui.Widget;
import ralrarex.config.UrlConfig;

import java.io.IOException;
import java.io.InputStream;

/**
 * データ読み込み画面
 * ゲームデータ/セーブデータをロードする
 */
public final class BootForm extends BaseScreen implements Runnable {

	// 各クラスのインスタンスを一度だけ生成して保持する
	private static Animation preloaded;

    // 状態ごとの表示パラメータ
    private static final int MODE_PARAMS[][] =
    {
        { 0, 0 },
        { 0, 0 },
        { 0, 0 },
        { 0, 0 },
        { 0, 0 },
    };

    // ゲームループ
    private GameLoop sceneManager;
    // 入力制御
    private Input input;

    /**
     * Sprite set read from load.dat in step(). drawLoadScreen uses group 0 as the top image, group
     * 1 as the floor tile, group 2 as the strip, group 3 for the character poses, group 4 for the
     * bubble frames and group 5 for the faces; advance() calls update() on group 0.
     */
    private SpriteSet background;

    /**
     * Screen state: 0 starting, 1 loading, 2 authenticating, 3 error, 4 done. It is written by
     * setMode() on the loader thread and read by advance() and render() on the screen loop.
     */
    private volatile int mode;
    /**
     * Counter from 0 to 15 kept by advance() and reset by setMode(); render() adds one dot for
     * every full 4 frames, so frame 9 gives two dots.
     */
    private volatile int frame;
    private int tick;
    /**
     * Countdown of 50 ms steps that run() uses before switching to mode 4; while it is non-zero,
     * render() draws no dots.
     */
    private int waitCount;
    /**
     * Strip offset from 0 to 15 pixels. Each time it wraps, the bubbles shift by one slot.
     */
    private int scroll;

    /**
     * Face index held in the character's hand during the pick-up animation, or -1 when nothing is
     * held.
     */
    private int highlight;

    /**
     * Pick-up animation step: -1 while idle, otherwise 0 to 30, as advanced by advance().
     */
    private int phase;

    /**
     * Screen created the first time mode 3 is handled while loadingSprite is set. Once it exists,
     * advance() only processes scenes and watches for the key bit that opens ErrorForm.
     */
    private CookingScreen errorScreen;

    /**
     * Text shown in mode 3. run() sets it before calling setMode(3).
     */
    private volatile String errorMessage;

    /**
     * Number of frames in sprite group 5. It is the exclusive bound for random face indices.
     */
    private int faceCount;

    /**
     * Faces in the 12 strip slots, slot 0 leftmost; -1 marks the slot whose face was taken by the
     * hand.
     */
    private int[] bubbles;


    /**
     * Bytes returned by authenticate(). They are non-null only when mode 2 succeeded, and their
     * second line decides whether the final wait is skipped.
     */
    private byte[] savedBytes;
    /**
     * Exception from the loader thread, handed to ErrorForm.
     */
    private Exception error;

    /**
     * Thread running run(); the finally block of run() sets this field back to null.
     */
    private Thread loaderThread;
    /**
     * Shared Game instance, fetched in step(). The loader thread fills it with sprites and tables.
     */
    private Game saveData;

    /**
     * Draws the 240x240 loading view inside a layer: floor tiles, top image, progress bar, status
     * text with a shadow, and a clipped strip with the character and the scrolling bubbles.
     */
    private void drawLoadScreen(Graphics g, String text, int loaded, int total) {

        g.beginLayer(true, 1, 48, 48);
        // The modulo makes tick wrap to 0 instead of overflowing to a negative value.
        tick = (tick + 1) % java.lang.Integer.MAX_VALUE;

        // 背景描画
        int[] bgsize = background.sprites[1].getFrame(0, 0);
        // Tiles the floor sprite across the whole screen width, using the fifth value of frame
        // (0,0) as the step.
        for (int i = 0; i < Units.width(); i += bgsize[4]) {
            // The y position is Units.height() minus the layer's offset, so the floor stays at the
            // bottom edge of the screen, not of the centered 240 area.
            background.draw(g, i, Units.height() - g.getOffsetY(), 1, 0);
        }
        background.draw(g, 0, 0, 0, 0);

        // ロードバー
        if (total > 0) {
            // Bar width scales to 70 px. During loading loadTotal is 25, and run() increments
            // loadedCount 25 times, so the bar is full when loading ends; with loadedCount at 10 it
            // is 70 * 10 / 25 = 28 px. The total > 0 check avoids dividing by zero before
            // loadTotal is set.
            int barWidth = 70 * loaded / total;
            // A 4 px dark base at y 118 to 121, then four 1 px stripes from y 117 to 120 that get
            // lighter downward; all share barWidth, so the bar grows as one piece.
            g.setColor(Graphics.rgb(47, 7, 5));
            g.fillRect(64, 118, barWidth, 4);
            g.setColor(Graphics.rgb(255, 0, 0));
            g.fillRect(64, 117, barWidth, 1);
            g.setColor(Graphics.rgb(255, 38, 28));
            g.fillRect(64, 118, barWidth, 1);
            g.setColor(Graphics.rgb(255, 86, 63));
            g.fillRect(64, 119, barWidth, 1);
            g.setColor(Graphics.rgb(255, 120, 83));
            g.fillRect(64, 120, barWidth, 1);
        }

        // テキスト描画
        g.setColor(Graphics.rgb(56, 91, 171));
        // The text is drawn first in dark blue one pixel lower and then in the light color at y
        // 97, which leaves a one-pixel shadow under it.
        g.drawString(text, 91, 98, 17);
        g.setColor(Graphics.rgb(249, 244, 233));
        g.drawString(text, 91, 97, 17);

        // Clips x to 45 through 195, so the strip, which starts at scroll - 16, only shows inside
        // that window.
        g.setClip(45, 0, 151, 240);
        for (int x = scroll - 16; x < 240; x += 3) {
            background.draw(g, x, 131, 2, 0);
        }

        // アニメーション段階に応じたフレームを選ぶ
        int poseFrame;
        // Maps the animation step to a pose of group 3. Idle and steps 15 to 19 use pose 0, steps
        // 0–3 use 1, 4–7 use 2, 8–14 use 3 and 20–26 use 4; steps 27 to 30 fall to the default
        // pose 0.
        switch (phase) {
        case -1:
            poseFrame = 0;
            break;
        case 0:
        case 1:
        case 2:
        case 3:
            poseFrame = 1;
            break;
        case 4:
        case 5:
        case 6:
        case 7:
            poseFrame = 2;
            break;
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
            poseFrame = 3;
            break;
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
            poseFrame = 0;
            break;
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
            poseFrame = 4;
            break;
        default:
            poseFrame = 0;
            break;
        }
        background.draw(g, 173, 128, 3, poseFrame);

        // The held face is drawn only while highlight is set and kotHandX() returns a real offset,
        // which is steps 4 to 11. Relative to 173,128 that places it at 160,128 for steps 4–7 and
        // at 166,124 for steps 8–11.
        if (highlight != -1) {
            int handX = kotHandX();
            int handY = kotHandY();

            if (handX != Integer.MAX_VALUE) {
                background.draw(g, 173 + handX, 128 + handY, 5, highlight);
            }
        }

        // Slot i is drawn at scroll + 32 + 16*i, so slot 7, which the hand empties, sits at scroll
        // + 144. A frame is drawn for every slot, and a face only where the slot is not -1.
        int bubbleX = scroll + 32;
        for (int i = 0; i < bubbles.length; i++) {
            background.draw(g, bubbleX, 134, 4, 0);
            if (bubbles[i] != -1) {
                background.draw(g, bubbleX, 134, 5, bubbles[i]);
            }
            bubbleX += 16;
        }

        // Undoes the strip clip and the layer opened at the start, so later drawing in render() is
        // unaffected.
        g.resetClip();
        g.setLayerEnabled(false);
    }

    /**
     * 起動画面の状態を変更する
     * @param newMode 新しい状態
     */
    private void setMode(int newMode) {
        // Sets the status captions from row newMode of MODE_PARAMS, so newMode must be 0 to 4. It
        // then publishes mode and restarts frame so the dot animation begins again for the new
        // state.
        setStatus(Game.captions[MODE_PARAMS[newMode][0]], Game.captions[MODE_PARAMS[newMode][1]]);
        mode = newMode;
        frame = 0;
    }

    /**
     * Passes 0 to BaseScreen. All real setup happens in step().
     */
    public BootForm() {
    	super(0);
    }

    /**
     * 画面の描画を行う
     */
    @Override
    public final void render(Graphics g) {
        // Clears the whole screen, then centers a 240x240 drawing area. For example, a 480x320
        // screen gets its origin at 120,40.
        super.render(g);

        // 背景塗りつぶし
        g.setColor(Graphics.rgb(246, 254, 255));
        g.fillRect(0, 0, Units.width(), Units.height());

        g.setOrigin((Units.width() - 240) / 2, (Units.height() - 240) / 2);

        // Modes 0, 3 and 4 draw only the cleared background. Mode 2 passes 0 for both progress
        // values, so the total > 0 check in drawLoadScreen hides the bar.
        if (mode != 0) {
            if (mode == 1) {
                // データロード画面
                String text = Language.get("ｱﾌﾟﾘ起動中");
                int step = 4;
                // Appends one dot for each 4 frames that have passed. The waitCount check stops
                // the dots during the final wait.
                while (step < frame && waitCount == 0) {
                    text = text + ".";
                    step += 4;
                }
                drawLoadScreen(g, text, loadedCount, loadTotal);
            } else if (mode == 2) {
                // 認証画面
                String text = Language.get("認証中");
                int step = 4;
                while (step < frame && waitCount == 0) {
                    text = text + ".";
                    step += 4;
                }
                drawLoadScreen(g, text, 0, 0);
            }
        }

        g.setOrigin(0, 0);
    }

    /**
     * 初期化処理
     */
    @Override
    public final boolean step() throws IOException {
        // Must run before advance(), which relies on input, sceneManager and background being set
        // here.
        super.step();

        saveData = Game.getInstance();
        input = Input.getInstance();
        sceneManager = GameLoop.getInstance();

        // When no save data exists yet, resource store 0 is opened and verified, committed,
        // reloaded and verified again. The store is closed only if open() succeeded. The data is
        // then initialized and saved before anything reads it.
        if (!saveData.hasData()) {

        	ResourceStore.reset();
        	ResourceStore rs = null;

        	try {
    			rs = ResourceStore.open(0);
    			rs.verify();
    			ResourceStore.commit();
    	    	ResourceStore.reload();
    			rs.verify();
    			rs.verify();
    			rs.verify();
    			rs.verify();
    		} finally {
    			if (rs!=null) {
    				ResourceStore.close();
    			}
    		}

            saveData.initData();
            saveData.save();
        }

        // Clears pending input and sets the key repeat delay and interval for this screen.
        input.clear();
        input.setDelay(10);
        input.setInterval(4);

        background = new SpriteSet();
        background.load(AssetLoader.load(3, false, "load.dat"));

        tick = 0;
        waitCount = 0;

        scroll = 0;
        highlight = -1;
        phase = -1;

        // Must come after background is loaded, because the face count comes from its sprite group
        // 5.
        faceCount = background.sprites[5].getFrameCount();

        bubbles = new int[12];

        for (int i = 0; i < bubbles.length; i++) {
            // Values are drawn using faceCount, the frame count of sprite group 5, which is also used
            // to draw the bubble faces.
            bubbles[i] = Game.random(faceCount);
        }

        // Mode 0 is set before the thread starts, so run() always takes its mode 0 branch first.
        setMode(0);

        errorMessage = null;

        savedBytes = null;
        // The thread starts last, once input, saveData and the cleared errorMessage and savedBytes
        // are in place, because run() reads them.
        loaderThread = new Thread(this);
        loaderThread.start();

        return true;
    }

    /**
     * Runs once per screen tick: updates the top sprite, toggles demo mode, cycles frame, then
     * either handles the error or finished state or animates the strip. It ends with a 50 ms sleep
     * that paces the loop.
     */
    @Override
    public final boolean advance() throws IOException, InterruptedException {
        super.advance();

        // background is null after finish(), so the sprite update is skipped then.
        if (background != null) {
            background.sprites[0].update();
        }

        // Each press of input 2 flips UrlConfig.demo.
        if (input.isPressed(2)) {
            // デモモードON/OFF
            UrlConfig.demo = !UrlConfig.demo;
        }

        if (++frame >= 16) {
            frame = 0;
        }

        // In mode 3 the first path found wins. An existing errorScreen waits for key bit 0x800 to
        // open ErrorForm. Otherwise, if loadingSprite was loaded, a CookingScreen is built, by key
        // when the device type is -1, and replaces the scene. Otherwise a MessageDialog shows
        // errorMessage.
        if (mode == 3) {
            // エラー
            if (errorScreen != null) {
                if ((input.getState() & 0x800) != 0) {
                    sceneManager.replace(null, new ErrorForm(error));
                }
                return sceneManager.process();
            }

            // loadingSprite is set early in mode 1 loading, so a failure after that point takes
            // the CookingScreen path rather than the dialog.
            if (saveData.loadingSprite != null) {
                errorScreen = (Device.getType() == -1 ?
                		CookingScreen.createByKey(errorMessage) :
                		CookingScreen.create(errorMessage));
                return sceneManager.replace(null, errorScreen);
            }

            if (Device.getType() == -1) {
                MessageDialog dialog = new MessageDialog(0, "ｴﾗｰ");
                dialog.setMessage(errorMessage);
                dialog.show();
            } else {
                MessageDialog dialog = new MessageDialog(0, "ｴﾗｰ");
                dialog.setMessage(errorMessage);
                dialog.show();
            	if ((input.getState() & 0x800) != 0) {
                    sceneManager.replace(null, new ErrorForm(error));
                }
            }
            return sceneManager.process();
        }

        // Mode 4 leaves only saveData.firstForm in the scene manager. That is the hand-off out of
        // this screen.
        if (mode == 4) {
            sceneManager.keepOnly(saveData.firstForm);
        } else {
            scroll++;
            // Every 16 ticks the bubbles shift one slot to the right and a new one enters at slot
            // 0. In drawLoadScreen(), the scroll offset slides them smoothly by 16 px over that cycle.
            if (scroll >= 16) {
                scroll = 0;
                for (int i = bubbles.length - 1; i > 0; i--) {
                    bubbles[i] = bubbles[i - 1];
                }
                bubbles[0] = Game.random(faceCount);
            }

            // アニメーション
            if (phase >= 0) {
                phase++;
                if (phase == 4) {
                    highlight = bubbles[7];
                    bubbles[7] = -1;
                }
                if (phase > 30) {
                    phase = -1;
                    highlight = -1;
                }
            } else {
                if (scroll == 8) {
                    phase = 0;
                }
            }
        }

        // ウェイト
        java.lang.Thread.sleep(50);

        return true;
    }

    @Override
    public final boolean finish() {
        // Releases the screen's own sprite set and drops the reference. The sprites loaded into
        // saveData are kept.
        super.finish();

        if (background != null)
            background.release();
        background = null;

        // Return value is true after cleanup.
        return true;
    }

    /**
     * Runs on loaderThread while advance() and render() keep running on the screen loop; the two
     * sides talk only through mode, waitCount, loadTotal, loadedCount, error and errorMessage.
     */
    @Override
    public final void run() {
        // Progress stays at 0 of 0 until mode 1 sets it, so no bar appears during start-up or
        // authentication.
        try {
            // プログレス設定
        	loadTotal = 0;
            loadedCount = 0;

            // preloaded is static and filled only while it is still null, so later BootForm
            // instances reuse the same objects.
            if (preloaded == null) {
            	preloaded = new Animation();
            	preloaded.add(new CookingScreen());
            	preloaded.add(new RankForm());
            	preloaded.add(new Record());
            	preloaded.add(new BattleUnit(true));
            	preloaded.add(new MapGrid());
            	preloaded.add(new Square());
            	preloaded.add(new ExtraModule());
            	preloaded.add(new Widget());
            	preloaded.add(new Record());

            	preloaded.add(new Requirement());
            	preloaded.add(new Staff());
            	preloaded.add(new ShopItem());
            	preloaded.add(new Stage());
            	preloaded.add(new Scenario());
            	preloaded.add(new Event());
            	preloaded.add(new Heroine());
            	preloaded.add(new Companion());
            	preloaded.add(new Recipe());
            	preloaded.add(new Proposal());

            	preloaded.add(new Unit());
            	preloaded.add(new Placement());
            	preloaded.add(new MapGrid());
            	preloaded.add(new Square());
            	preloaded.add(new Dish());
            	preloaded.add(new Cell2(-1, -1));

            	preloaded.add(new Record());
				preloaded.add(new Order());
            }

            // Record value 0 is raised to at least 115 and saved. Record value 5 is decremented
            // and saved on every boot. When it reaches 0 or less, authentication runs and resets
            // it to 30, so authentication happens on every 30th boot after that.
            if (mode == 0) {
                try {
                    if (saveData.record.values[0] < 115) {
                        saveData.record.values[0] = 115;

                        // セーブ
                        saveData.save();
                    }

                    saveData.record.values[5]--;
                    saveData.save();

                    if (saveData.record.values[5] <= 0) {
                        setMode(2);
                    } else {
                        setMode(1);
                    }
                } catch (Exception e) {
                    // error and errorMessage are written before setMode(3) writes the volatile
                    // mode. A screen-loop read that sees mode 3 therefore also sees both values.
                    error = e;
                    errorMessage = "読み込みに失敗しました。";
                    setMode(3);
                    return;
                }
            }

            // Authentication stores the returned bytes for the wait decision, refills the boot
            // counter, saves, and continues into loading. On failure the message comes from
            // Game.getErrorMessage().
            if (mode == 2) {
            	try {
            		savedBytes = saveData.authenticate("-1", "0");
                    saveData.record.values[5] = 30;
                    saveData.save();
            		setMode(1);
            	} catch (Exception e) {
            		error = e;
            		errorMessage = Game.getErrorMessage();
            	    setMode(3);
            	    return;
            	}
            }

            // 初期データロード
            if (mode == 1) {
                try {
                    loadTotal = 25;
                    loadedCount = 0;

                    if (saveData.loadingSprite != null)
                        saveData.loadingSprite.release();
                    // The same set is stored as both icons and loadingSprite.
                    saveData.icons = saveData.loadingSprite = new SpriteSet();
                    saveData.loadingSprite.load(ResourceStore.load(1, 1));

                    loadedCount++;

                    if (saveData.backgroundSprite != null)
                        saveData.backgroundSprite.release();
                    saveData.backgroundSprite = new SpriteSet();
                    saveData.backgroundSprite.load(ResourceStore.load(1, 12));

                    loadedCount++;

                    if (saveData.mapSprite != null)
                        saveData.mapSprite.release();
                    saveData.mapSprite = new SpriteSet();
                    // img.inf lists one map image per line. The first tab field of each line is
                    // the slot index, and the optional second field is the file name. .gif names
                    // are rewritten to .png before use.
                    Archive mapArchive = new Archive(ResourceStore.load(1, 14));
                    String[] lines = StringUtil.split(new String(mapArchive.read("img.inf")), "\n");
                    for (int i = 0; i < lines.length; i++) {
                        // 拡張子を.pngに置き換える
                        lines[i] = StringUtil.replace(lines[i], ".gif", ".png");
                    }
                    saveData.mapImageIds = new int[lines.length];

                    // 最大のインデックスを求める
                    int count = Integer.MIN_VALUE;
                    for (int i = 0; i < lines.length; i++) {
                        int index = Integer.parseInt(StringUtil.split(lines[i], "\t")[0]);
                        if (count < index) {
                            count = index;
                        }
                        saveData.mapImageIds[i] = index;
                    }
                    // The arrays are sized to the largest index plus one. Indices 0, 3 and 5, for
                    // example, give length 6 and leave slots 1, 2 and 4 null.
                    count++;
                    saveData.mapSprite.images = new Image[count];
                    saveData.mapImages = new Image[count];
                    for (int i = 0; i < saveData.mapImageIds.length; i++) {
                        String[] fields = StringUtil.split(lines[i], "\t");
                        String fileName = fields[0];
                        if (1 < fields.length) {
                            fileName = fields[1];
                        }
                        // Without a second field, the first field is used as the file name. The
                        // .opt name replaces the last three characters, so a.png becomes a.opt.
                        saveData.mapImages[saveData.mapImageIds[i]] = new Image(mapArchive.read(fileName));
            			// 付随する.optファイルがあれば適用する
            			String optName = fileName.substring(0,fileName.length()-3)+"opt";
            			if (mapArchive.contains(optName)) {
                        	saveData.mapImages[saveData.mapImageIds[i]].applyOptions(
                        			mapArchive.read(optName) , saveData.mapSprite.images);
                        }
                    }
                    // Slot 0 of the map images also becomes image 0 of mapSprite, so img.inf needs
                    // an entry with index 0.
                    saveData.mapSprite.images[0] = saveData.mapImages[0];
                    saveData.mapSprite.images[0].prepare();
                    // seb.inf names one archive entry per line. Each entry becomes a Sprite in the
                    // same order.
                    String[] spriteNames = StringUtil.split(new String(mapArchive.read("seb.inf")), "\n");
                    saveData.mapSprite.sprites = new Sprite[spriteNames.length];
                    for (int i = 0; i < spriteNames.length; i++) {
                        saveData.mapSprite.sprites[i] = new Sprite(mapArchive.open(spriteNames[i]));
                    }
                    mapArchive.close();

                    if (saveData.overlaySprite != null)
                        saveData.overlaySprite.release();
                    saveData.overlaySprite = new SpriteSet();
                    saveData.overlaySprite.load(ResourceStore.load(1, 15));

                    if (saveData.windowSprites[0] != null)
                        saveData.windowSprites[0].release();
                    saveData.windowSprites[0] = new SpriteSet();
                    saveData.windowSprites[0].load(ResourceStore.load(1, 6));

                    loadedCount++;

                    if (saveData.windowSprites[1] != null)
                        saveData.windowSprites[1].release();
                    saveData.windowSprites[1] = new SpriteSet("img0.inf", null, null, null, null, null, null);
                    saveData.windowSprites[1].load(ResourceStore.load(1, 7));

                    loadedCount++;

                    if (saveData.selectSprite != null)
                        saveData.selectSprite.release();
                    saveData.selectSprite = new SpriteSet();
                    saveData.selectSprite.load(ResourceStore.load(1, 9));

                    loadedCount++;

                    if (saveData.stampSprite != null)
                        saveData.stampSprite.release();
                    saveData.stampSprite = new SpriteSet();
                    saveData.stampSprite.load(ResourceStore.load(1, 13));
                    // For each stamp sprite, the rects of frame 0 are scanned. A rect whose second
                    // value is 0 sets the offset to the negated eighth value. If several match,
                    // the last one wins; if none match, the offset stays 0.
                    saveData.stampOffsets = new int[saveData.stampSprite.sprites.length];
                    for (int i = 0; i < saveData.stampOffsets.length; i++) {
                        int[][] rects = saveData.stampSprite.sprites[i].getRects(0);
               for (int j = 0; j < rects.length; j++) {
                       if (rects[j][1] == 0)
                       saveData.stampOffsets[i] = -rects[j][7];
                       }
                    }

                    loadedCount++;

                    if (saveData.animalSprite != null)
                        saveData.animalSprite.release();
                    saveData.animalSprite = new SpriteSet();
                    saveData.animalSprite.load(ResourceStore.load(1, 11));

                    loadedCount++;

                    if (saveData.standbySprite != null)
                        saveData.standbySprite.release();
                    saveData.standbySprite = new SpriteSet();
                    saveData.standbySprite.load(ResourceStore.load(1, 5));

                    loadedCount++;

                    if (saveData.subSprite != null)
                        saveData.subSprite.release();
                    saveData.subSprite = new SpriteSet();
                    saveData.subSprite.load(ResourceStore.load(1, 10));

                    loadedCount++;

                    if (saveData.cardSprite != null)
                        saveData.cardSprite.release();
                    saveData.cardSprite = new SpriteSet();
                    saveData.cardSprite.load(ResourceStore.load(1, 17));

                    loadedCount++;

                    if (saveData.effectSprite != null)
                        saveData.effectSprite.release();
                    saveData.effectSprite = new SpriteSet();
                    saveData.effectSprite.load(ResourceStore.load(1, 16));

                    loadedCount++;

                    if (saveData.skillSprite != null)
                        saveData.skillSprite.release();
                    saveData.skillSprite = null;

                    saveData.skillSprite = new SpriteSet();
                    // This set comes from Game.resourceData rather than ResourceStore.
                    saveData.skillSprite.load(Game.resourceData[1][4]);

                    // 各要素の状態を初期化
                    for (int i = 0; i < saveData.skillSprite.entries.length; i++) {
                        if (Game.indexOf(Game.unlockedIds, i) == -1) {
                            saveData.skillSprite.entries[i].setState(1);
                        } else {
                            saveData.skillSprite.entries[i].setState(0);
                            saveData.skillSprite.entries[i].setIndex(-1);
                        }
                    }

                    loadedCount++;

                    // Resource (1,0) is an archive holding all the text tables parsed below.
                    byte[] bytes = ResourceStore.load(1, 0);

                    loadedCount++;

                    // テキストデータの読み込み
                    {
                	Archive archive = null;
                    try {
                        archive = new Archive(bytes);
                        InputStream is = null;
                        try {
                            is = archive.open("manual.txt");
                            bytes = IoUtil.readAll(is);
                            // The file is split on "|" into separate texts.
                            saveData.manualTexts = StringUtil.split(new String(bytes), "|");
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }

                        loadedCount++;

                        is = null;
                        try {
                            is = archive.open("talk.txt");
                            bytes = IoUtil.readAll(is);
                            Game.talkTexts = StringUtil.split(new String(bytes), "|");
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }

                        loadedCount++;

                        is = null;
                        try {
                            is = archive.open("news.txt");
                            bytes = IoUtil.readAll(is);
                            // Each "|" record must have at least three tab fields: a numeric id, a
                            // title and a body. A shorter or non-numeric record throws and ends in
                            // mode 3.
                            String[] news = StringUtil.split(new String(bytes), "|");
                            saveData.newsIds = new int[news.length];
                            saveData.newsTitles = new String[news.length];
                            saveData.newsBodies = new String[news.length];
                            for (int i = 0; i < news.length; i++) {
                                String[] parts = StringUtil.split(news[i], "\t");
                                saveData.newsIds[i] = Integer.parseInt(parts[0]);
                                saveData.newsTitles[i] = parts[1];
                                saveData.newsBodies[i] = parts[2];
                            }
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }

                        loadedCount++;

                        // Every line becomes a Requirement in saveData.events. Lines whose first
                        // group starts with 0 are left out of listedEvents. listedEvents keeps
                        // file order, because it is filled from the Animation and not from the
                        // sorted array.
                        Animation events = new Animation();
                        String[] eventLines = StringUtil.readLines(archive, "events.txt", false);
                        saveData.events = new Requirement[eventLines.length];
                        for (int i = 0; i < eventLines.length; i++) {
                            saveData.events[i] = new Requirement(eventLines[i]);

                            boolean skipped = saveData.events[i].groups.length != 0
                                    && saveData.events[i].groups[0][0] == 0;
                            if (!skipped) {
                                events.add(saveData.events[i]);
                            }
                        }

                        saveData.events = (Requirement[]) Game.sort(saveData.events, 2);
                        saveData.listedEvents = new Requirement[events.size];
                        for (int i = 0; i < saveData.listedEvents.length; i++) {
                            saveData.listedEvents[i] = (Requirement) events.items[i];
                        }

                        loadedCount++;

                        is = null;
                        try {
                            is = archive.open("evtmsgs.txt");
                            bytes = IoUtil.readAll(is);
                            saveData.eventMessages = StringUtil.split(new String(bytes), "|");
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }

                        loadedCount++;

                        is = null;
                        try {
                            is = archive.open("strtbl.txt");
                            bytes = IoUtil.readAll(is);
                            // A static table on Requirement, one entry per line.
                            Requirement.names = StringUtil.split(new String(bytes), "\n");
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }

                        loadedCount++;
                        // One Staff per line, built with its line index and then sorted with key
                        // 0. flaggedCharas is built from the sorted array, so it follows sorted
                        // order and keeps only entries with flag 8.
                        saveData.charaLines = StringUtil.readLines(archive, "charas.txt", false);
                        saveData.staffList = new Staff[saveData.charaLines.length];

                        for (int i = 0; i < saveData.charaLines.length; i++) {
                            saveData.staffList[i] = new Staff(i, saveData.charaLines[i]);
                        }
                        saveData.staffList = (Staff[]) Game.sort(saveData.staffList, 0);

                        Animation flagged = new Animation();
                        for (int i = 0; i < saveData.staffList.length; i++) {
                            if (saveData.staffList[i].hasFlag(8)) {
                                flagged.add(saveData.staffList[i]);
                            }
                        }
                        saveData.flaggedCharas = new Staff[flagged.size];
                        for (int i = 0; i < flagged.size; i++) {
                            saveData.flaggedCharas[i] = (Staff) flagged.items[i];
                        }
                        String[] chipLines = StringUtil.readLines(archive, "chips.txt", false);
                        saveData.shopItems = new ShopItem[chipLines.length];
                        for (int i = 0; i < saveData.shopItems.length; i++) {
                            saveData.shopItems[i] = new ShopItem(i, chipLines[i]);
                        }
                        // Null entries in the sorted result are skipped before the flag 512 test,
                        // so they never reach flaggedChips.
                        saveData.shopItems = (ShopItem[]) Game.sort(saveData.shopItems, 1);
                        flagged = new Animation();
                        for (int i = 0; i < saveData.shopItems.length; i++) {
                            if (saveData.shopItems[i] == null) {
                                continue;
                            }
                            if (saveData.shopItems[i].hasFlag(512)) {
                                flagged.add(saveData.shopItems[i]);
                            }
                        }
                        saveData.flaggedChips = new ShopItem[flagged.size];
                        for (int i = 0; i < saveData.flaggedChips.length; i++) {
                            saveData.flaggedChips[i] = (ShopItem) flagged.items[i];
                        }

                        loadedCount++;
                        // Each line of items.txt becomes a Stage, each line of contests.txt a
                        // Scenario and each line of ranking.txt an Event. Each is built with its
                        // line index.
                        String[] itemLines = StringUtil.readLines(archive, "items.txt", false);
                        saveData.stages = new Stage[itemLines.length];
                        for (int i = 0; i < saveData.stages.length; i++) {
                            saveData.stages[i] = new Stage(i, itemLines[i]);
                         }
                        String[] contests = StringUtil.readLines(archive, "contests.txt", false);
                        saveData.contests = new Scenario[contests.length];
                        for (int i = 0; i < saveData.contests.length; i++) {
                            saveData.contests[i] = new Scenario(i, contests[i]);
                        }
                        String[] rankingLines = StringUtil.readLines(archive, "ranking.txt", false);
                        saveData.rankings = new Event[rankingLines.length];
                        for (int i = 0; i < saveData.rankings.length; i++) {
                            saveData.rankings[i] = new Event(i, rankingLines[i]);
                        }

                        loadedCount++;
                        String[] ingredientLines = StringUtil.readLines(archive, "ingredients.txt", false);
                        saveData.heroines = new Heroine[ingredientLines.length];
                        for (int i = 0; i < saveData.heroines.length; i++) {
                            saveData.heroines[i] = new Heroine(i, ingredientLines[i]);
                        }

                        loadedCount++;
                        String[] cookTypeLines = StringUtil.readLines(archive, "cookType.txt", false);
                        saveData.companions = new Companion[cookTypeLines.length];
                        for (int i = 0; i < saveData.companions.length; i++) {
                            saveData.companions[i] = new Companion(i, cookTypeLines[i]);
                            // 料理の具の二列の大きさ（Recipe.enqueue が読む）は行の二つの数から
                            saveData.companions[i].slotCountA = saveData.companions[i].weightA;
                            saveData.companions[i].slotCountB = saveData.companions[i].weightB;
                        }

                        loadedCount++;
                        // regulars.txt gives the recipes and plans.txt the proposals, one per line
                        // with its index, as above.
                        String[] regularLines = StringUtil.readLines(archive, "regulars.txt", false);
                        saveData.recipes = new Recipe[regularLines.length];
                        for (int i = 0; i < saveData.recipes.length; i++) {
                            saveData.recipes[i] = new Recipe(i, regularLines[i]);
                        }

                        loadedCount++;
                        String[] planLines = StringUtil.readLines(archive, "plans.txt", false);
                        saveData.proposals = new Proposal[planLines.length];
                        for (int i = 0; i < saveData.proposals.length; i++) {
                            saveData.proposals[i] = new Proposal(i, planLines[i]);
                        }
                    } finally {
                        // The text archive is closed whether parsing succeeded or threw.
                        if (archive != null) {
                            archive.close();
                        }
                    }

                    // Runs only after every table above has been filled and the archive closed.
                    Game.setupTables();
                    saveData.loadSounds();

                    loadedCount++;
                    }

                    {
                    // セーブデータの不足部分を補完する
                    if (saveData.record.flags[0].length == 0) {
                        // Empty flag arrays in the record get one byte per Staff entry. This must
                        // come after staffList is built.
                        saveData.record.flags[0] = new byte[saveData.staffList.length];
                    }
                    if (saveData.record.flags[1].length == 0) {
                        saveData.record.flags[1] = new byte[saveData.staffList.length];
                    }

                    // Finishes the loaded state and saves it before the wait begins.
                    saveData.continueShop();
                    saveData.refresh();
                    saveData.save();
                    }
                } catch (Exception e) {
                    error = e;
                    errorMessage = "読み込みに失敗しました。";
                    setMode(3);
                    return;
                }
            }

            // 起動待ち (キー入力でスキップ)
            try {
                // Default wait is 5 steps of 50 ms. If authentication ran and the second line of
                // its bytes is a number above 115, for example 116, the wait is skipped. Any parse
                // failure also skips it.
                waitCount = 5;
                if (savedBytes != null) {
                    String[] datas = StringUtil.split(new String(savedBytes), "\n");
                    int verId = Integer.parseInt(datas[1]);
                    if (verId > 115) {
                        waitCount = 0;
                    }
                }
            } catch (Exception e) {
                waitCount = 0;
            }
            // Each step sleeps 50 ms and counts down. Pressing input 1048576 ends the wait at
            // once, and an interrupt only cuts one sleep short.
            while (0 < waitCount) {
                try {
                    java.lang.Thread.sleep(50);
                } catch (InterruptedException se) {
                }
                waitCount--;
                if (input.isPressed(1048576)) {
                    waitCount = 0;
                }
            }
            // mode 4 makes the next advance() hand control to saveData.firstForm.
            setMode(4);
        } finally {
            // Runs on every exit path, including the early returns after setMode(3).
            loaderThread = null;
        }
    }

    /**
     * Progress values set by run() and drawn as the bar while in mode 1.
     */
    private int loadedCount;
    private int loadTotal;


    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object.
     */
    @Override
    public final String toString() {
        // Appends the current mode, for example "BootForm:1".
        return "BootForm:" + mode;
    }

    /**
     * Returns the held face's x offset from the character for the current step: -13 for steps 4–7,
     * -7 for steps 8–11, and Integer.MAX_VALUE otherwise, which drawLoadScreen treats as "do not
     * draw".
     */
    private int kotHandX() {
        int offset = Integer.MAX_VALUE;

        switch (phase) {
        case 4:
        case 5:
        case 6:
        case 7:
            offset = -13;
            break;
        case 8:
        case 9:
        case 10:
        case 11:
            offset = -7;
            break;
        default:
            offset = Integer.MAX_VALUE;
            break;
        }

        return offset;
    }

    /**
     * y counterpart of kotHandX(): 0 for steps 4–7, -4 for steps 8–11, and Integer.MAX_VALUE
     * otherwise. drawLoadScreen checks only the x value for the sentinel.
     */
    private int kotHandY() {
        int offset = Integer.MAX_VALUE;

        switch (phase) {
        case 4:
        case 5:
        case 6:
        case 7:
            offset = 0;
            break;
        case 8:
        case 9:
        case 10:
        case 11:
            offset = -4;
            break;
        default:
            offset = Integer.MAX_VALUE;
            break;
        }

        return offset;
    }
}
