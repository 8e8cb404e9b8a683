/*
 * Keeps a stack of Scene objects, index 0 at the bottom, and drives them one frame per tick call
 * through a numeric state on each scene: 0 until its first step, 4 once marked to finish, with 1
 * to 3 cycling the top scene through onStart and advance. replace, keepOnly and popScene only
 * reorder the stack and set states, and tick does the work. Each tick finishes at most one state-4
 * scene, or else steps at most one state-0 scene, or else advances the top scene, and it draws
 * through the GuiManager only when none of these ran. activeScene names the scene whose callback
 * is running, so getActiveScene can report it.
 */
package ralrarex.android.scene;

import android.app.KeyguardManager;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.gui.Actor;
import ralrarex.android.gui.GuiManager;
import ralrarex.android.ui.AppView;
import ralrarex.android.ui.Device;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.util.Animation;

/**
 * 現在の画面（scene）と、
 * 呼び出し元の履歴をとる画面取得スタックを保持し、
 * すべてのゲーム画面の描画処理、実行、
 * 及び制御を行うクラス。
 *
 */
public class SceneManager implements Runnable {

	/** 別スレッドで描画する画面 */
	protected Scene current;

	/** 最前面に描画する画面 */
	protected Scene overlay;

	/** 画面取得スタック */
	protected Animation stack;

	/** 実行スレッド */
	protected Thread thread;

	/** 中断中かどうか（背景にした時） */
	protected boolean stopped;

	/** 再描画フラグ */
	protected boolean dirty;

	/** 画面描画をスキップするかどうか */
	protected boolean skipDraw;

	/** 起動直後かどうかのフラグ */
	protected boolean firstRun;

	/** 「終了」要求が出ているかどうか */
	protected boolean exitRequested;

	/** 一時停止中かどうか */
	protected boolean paused;

	/**
	 * コンストラクタ。
	 */
	protected SceneManager() {

		// 画面取得スタックの初期化
		this.stack = new Animation();

		// 変数群の初期化
		this.closed = false;
		this.stopped = false;
		// dirty starts true so the first drawAll renders every scene, and firstRun lets onResume
		// prepare the frame only once.
		this.dirty = true;
		this.skipDraw = false;
		this.firstRun = true;
		this.needsRedraw = false;
	}

	/**
	 * 画面の進行処理を始める前に呼ばれる。
	 */
	protected void onStart() {
	}

	/**
	 * 描画前の準備を行う。
	 */
	protected void onResume() {
		AppView appView = AppView.getInstance();

		// prepareFrame runs on the first call only; input sync and event processing run every
		// time.
		if (this.firstRun) {
			appView.prepareFrame();
		}
		this.firstRun = false;
		AppView.syncInput();
		appView.processEvents();
	}

	/**
	 * 画面のスタック上の位置を返す。
	 * @param scene 画面
	 * @return 画面位置（見つからなければ-1）
	 */
	public final int indexOf(Scene scene) {
		return stack.indexOf(scene);
	}

	/**
	 * 現在有効な画面をSceneManagerに設定する。
	 * @param scene 画面
	 * @return 常にtrue
	 */
	public final boolean pushScene(Scene scene) {
		// With no old scene, replace appends the new scene on top.
		return this.replace(null, scene);
	}

	/**
	 * 画面スタックに画面を設定する。
	 * @param oldScene 設定前の画面（見つからなければスタックの一番上に設定）
	 * @param newScene 新しく現在の画面にする画面
	 * @return 常にtrue
	 */
	public final boolean replace(Scene oldScene, Scene newScene) {
		if (this.closed) {
			return true;
		}
		// An existing entry is removed first, so a scene is never listed twice and oldScene's
		// index is read after the removal.
		int newSceneIndex = stack.indexOf(newScene);
		if (newSceneIndex != -1) {
			stack.removeAt(newSceneIndex);
		}
		int oldSceneIndex = -1;
		// Only an old scene that has been stepped and is not finishing serves as an anchor;
		// otherwise the new scene is appended on top.
		if (((oldScene != null) && (oldScene.state != 0)) && (oldScene.state != 4)) {
			oldSceneIndex = stack.indexOf(oldScene);
		}
		// A scene already on the stack keeps its state; only a newly added one starts at 0, so
		// tick will step it.
		if (newSceneIndex == -1) {
			newScene.state = 0;
		}
		if (oldSceneIndex != -1) {
			// The old scene stays in place: replacing A in [A, B] with C gives [A, C, B], and the
			// status bar still shows B.
			stack.insert(newScene, oldSceneIndex + 1);
		} else {
			stack.add(newScene);
		}
		this.dirty = true;
		// The status is blanked when the stack holds one scene or the bottom one is finishing,
		// before the top scene's status is applied.
		if ((stack.size == 1) || (((Scene) stack.items[0]).state == 4)) {
			AppView.getInstance().setStatusText("", "");
		}
		Scene topScene = this.currentScene();
		AppView.getInstance().setStatusText(topScene.statusText, topScene.statusSub);
		// manager is set last, so setStatus on the new scene has no effect until this point.
		newScene.manager = this;
		return true;
	}

	/**
	 * 指定された場所の画面を返す。
	 * @param index 画面位置
	 * @return 画面
	 */
	public final Scene sceneAt(int index) {
		return (Scene) stack.items[index];
	}

	/**
	 * 中断状態にする（ホームボタンが押された時など）。
	 */
	public void suspend() {
		// Only sets the flag; the next foreground tick clears it and returns without scene work
		// for that frame.
		this.stopped = true;

		AppView appView = AppView.getInstance();
		GuiManager guiManager = appView.getGuiManager();
		if (guiManager != null) {
			guiManager.flush();
		}
		appView.redraw();
	}

	/**
	 * 指定の画面以外をすべて終了させ、指定の画面を最前面にする。
	 * @param scene 画面
	 * @return 常にtrue
	 */
	public final boolean keepOnly(Scene scene) {
		if (this.closed) {
			return true;
		}
		int index = stack.indexOf(scene);
		if (index != -1) {
			stack.removeAt(index);
		}
		// Every other scene is marked 4, so later ticks finish and remove them one per call.
		for (int i = 0; i < stack.size; i++) {
			((Scene) stack.items[i]).state = 4;
		}
		// A scene not yet on the stack goes through replace and starts at state 0; one already
		// present keeps its state and moves to the top.
		if (index == -1) {
			this.replace(null, scene);
		} else {
			stack.add(scene);
			AppView.getInstance().setStatusText(scene.statusText, scene.statusSub);
		}
		return true;
	}

	/**
	 * 指定の画面を終了状態にする。
	 * @param scene 画面（nullなら現在の画面）
	 * @return 常にtrue
	 */
	public final boolean popScene(Scene scene) {
		if (this.stack.size == 0) {
			return true;
		}
		if (scene == null) {
			scene = (Scene) stack.last();
		}
		scene.state = 4;
		this.dirty = true;
		// With other scenes present, the highest one not finishing takes over the status bar, and
		// if it had completed an advance (state 3) it returns to 1, so tick starts it again.
		if (this.stack.size > 1) {
			AppView appView = AppView.getInstance();
			for (int j = this.stack.size - 1; j >= 0; j--) {
				Scene topScene = (Scene) this.stack.items[j];
				if (topScene.state != 4) {
					appView.setStatusText(topScene.statusText, topScene.statusSub);
					if (topScene.state == 3) {
						topScene.state = 1;
					}
					break;
				}
			}
		}
		return true;
	}

	/**
	 * 現在の画面を終了状態にする。
	 * @return 常にtrue
	 */
	public final boolean popTop() {
		return this.popScene(null);
	}

	/**
	 * 再描画フラグを立てる。
	 */
	public final void markDirty() {
		this.dirty = true;
	}

	/**
	 * スタック上の画面の個数を返す。
	 * @return スタック上の画面の個数
	 */
	public final int sceneCount() {
		return this.stack.size;
	}

	/**
	 * 現在の画面を返す。
	 * @return 現在の画面
	 */
	public final Scene currentScene() {
		return (this.stack.size == 0) ? null : (Scene) stack.last();
	}

	/**
	 * スタック上のすべての画面を終了状態にする。
	 * @return 常にtrue
	 */
	public final boolean clearStack() {
		// Scenes are only marked; tick calls finish and removes them on later frames.
		for (int i = 0; i < this.stack.size; i++) {
			((Scene) this.stack.items[i]).state = 4;
		}
		return true;
	}

	/**
	 * 終了要求を出す。
	 */
	public final void requestExit() {
		this.exitRequested = true;
	}

	/**
	 * 終了要求が出ているかどうかを返す。
	 * @return 終了要求が出ているかどうか
	 */
	public final boolean isExitRequested() {
		return this.exitRequested;
	}

	/**
	 * 一時停止中かどうかを返す。
	 * @return 一時停止中かどうか
	 */
	public final boolean isPaused() {
		return this.paused;
	}

	/** 一時停止する（画面は進まず描くだけ）。アプリが裏に回って戻ると続きを進める。 */
	public final void pause() {
		this.paused = true;
	}

	// ======================================================================= tick
	public static boolean isActive(Scene scene) {
		// Any state but 4 counts as active, including a scene not yet stepped.
		return scene.state != 4;
	}

	/** 積んだ画面が最初の step を終えたかどうか（それまでは設定を読み書きできない） */
	public static boolean isStarted(Scene scene) {
		return scene.state != 0;
	}

	/** マネージャーが終了済みかどうか */
	private boolean closed;

	/** 実行中のScene */
	private Scene activeScene;

	/**
	 * 現在実行中のSceneを返す。
	 * @return 実行中のSceneオブジェクト
	 */
	public final Scene getActiveScene() {
		// While drawAll or tick runs a scene callback, this is that scene; otherwise it is the top
		// of the stack.
		return (this.activeScene == null) ? this.currentScene() : this.activeScene;
	}

	/**
	 * 1フレーム分の描画を行う。
	 * @param g Graphics
	 */
	public final void drawAll(Graphics g) {
		try {
			for (int i = 0; i < this.stack.size; i++) {
				Scene scene = (Scene) this.stack.items[i];
				// When nothing marked the frame dirty, only the top scene renders; lower scenes
				// redraw only after a stack change or markDirty.
				if ((!this.dirty) && (i != this.stack.size - 1)) {
					continue;
				}
				try {
					this.activeScene = scene;
					if (scene.state == 0) {
						continue;
					}
					if (scene.state == 4) {
						continue;
					}
					scene.render(g);
				} finally {
					this.activeScene = null;
				}
			}

		} catch (Exception ex) {
		}
		// Cleared even when rendering failed, so the next call draws only the top scene unless
		// something marks it again.
		this.dirty = false;
	}

	/**
	 * 1フレーム分の処理を行う。
	 * @return true:フレームの処理を終えたとき / false:画面の終了・実行・進行処理を行ったとき
	 */
	public final boolean tick() throws IOException, InterruptedException {
		AppView ui = AppView.getInstance();
		IApplication app = IApplication.getInstance();

		if (this.stack.size == 0) {
			return true;
		}

		// A quitting application empties the stack without calling finish on any scene.
		if (app.isQuitting()) { // 終了要求
			this.stack.clear();
			return true;
		}

		// 画面ロック中やバックグラウンドにある時は待つ
		Device device = Device.getInstance();
		// While the screen is locked or the app is in the background, paused is cleared and the
		// loop idles in 100 ms sleeps; this is the only place a pause ends.
		if (((KeyguardManager) app.getSystemService("keyguard")).inKeyguardRestrictedInputMode()
				|| !app.isForeground()) {
			device.setInactive();
			this.paused = false;
			IApplication.sleep(100);
			return true;
		}

		// ウインドウが隠れていないかチェックする
		if (!app.hasWindowFocus()) {
			IApplication.sleep(100);
			return true;
		}
		device.setActive();

		GuiManager guiManager = ui.getGuiManager();

		if (this.stopped) { // 中断状態を解除する
			Scene topScene = (Scene) this.stack.last();
			try {
				this.activeScene = topScene;
				this.stopped = false;
			} finally {
				this.activeScene = null;
			}
			return false;
		}

		// 終了処理: リストから消す
		for (int j = this.stack.size - 1; j >= 0; j--) {
			// Searched from the top, and only the first state-4 scene is handled per call; if
			// finish sets another state, the scene stays on the stack.
			Scene scene = (Scene) this.stack.items[j];
			if (scene.state != 4)
				continue;
			try {
				this.activeScene = scene;
				scene.finish();

				if (scene.state == 4) {
					this.stack.removeAt(j);
				}
			} finally {
				this.activeScene = null;
			}
			if (guiManager != null) {
				Vector entries = guiManager.getActors();
				for (int k = 0; k < entries.size(); k++) {
					Actor actor = (Actor) entries.elementAt(k);
					if (actor.isDirty()) {
						actor.refresh();
					}
				}
			}
			ui.redraw();
			return false;
		}

		// ステップ実行: リストを下から見て最初に見つかった画面だけを処理する
		for (int j = 0; j < this.stack.size; j++) {
			// Searched from the bottom, so lower scenes are stepped before those above them, one
			// per tick.
			Scene scene = (Scene) this.stack.items[j];
			if (scene.state != 0)
				continue;
			// Input stays disabled while step runs and is re-enabled in finally, even if step
			// throws.
			app.setInputEnabled(false);
			try {
				this.activeScene = scene;
				scene.step();
				if (scene.state == 0) {
					scene.state = 1;
				}
			} finally {
				app.setInputEnabled(true);
				this.activeScene = null;
			}

			if (guiManager != null) {
				Vector entries = guiManager.getActors();
				for (int k = 0; k < entries.size(); k++) {
					Actor actor = (Actor) entries.elementAt(k);
					if (actor.isDirty()) {
						actor.refresh();
					}
				}
			}
			ui.redraw();
			return false;
		}

		// 別スレッドで描画していた画面を終了する
		if (this.current != null) {
			if(this.thread == null && this.current != null) {
				try {
					this.current.finish();
				} catch(Exception ex) {
				}
			}
			this.current = null;
			if(this.current != null) {
				try {
					this.current.step(); // ステップを実行する
				} catch(Exception ex) {
				}
			}
		}

		// 終了要求
		if (app.isQuitting()) {
			this.stack.clear();
			return true;
		}

		// 終了確認
		if (this.exitRequested) {
			// A YES answer closes the manager and marks every scene finished.
			MessageDialog dlg = new MessageDialog(3, "確認");
			dlg.setMessage("ゲームを終了します");
			int result = dlg.show();
			this.exitRequested = false;
			if (result == MessageDialog.YES) {
				this.closed = true;
				this.clearStack();
				return true;
			}
		}

		if (guiManager != null) {
			guiManager.update();
		}

		if (guiManager != null) {
			guiManager.handleInput();
		}

		if (guiManager != null) {
			guiManager.update();
		}

		// 一時停止中でなければ下の画面の状態をリセットし、一番上の画面の進行処理を行う
		if (!this.paused) {
			// Lower scenes have stepCount reset on every unpaused tick, so only the top scene's
			// count grows.
			for (int j = 0; j < this.stack.size - 1; j++) {
				Scene scene = (Scene) this.stack.items[j];
				scene.stepCount = 0;
			}

			Scene topScene = (Scene) this.stack.last();
			if (topScene.state == 1) {
				this.onStart();
				topScene.state = 2;
			}
			if (topScene.state == 2) {
				try {
					this.activeScene = topScene;
					// A false result keeps state 2, so the next tick calls advance again; true
					// with the state untouched gives 3, which lets the next tick reach the drawing
					// part below.
					if (!topScene.advance()) {
					} else if (topScene.state == 2) { // advance中にstateを変更しない場合は終了と判定する
						topScene.state = 3;
					}
				} finally {
					this.activeScene = null;
				}
				topScene.stepCount += 1;
				return false;
			}
		}

		// Reached only while paused or when the top scene is in state 3, since earlier passes
		// returned for states 0, 1, 2 and 4.
		this.onResume();

		if (guiManager != null) {
			guiManager.update();
		}

		if (guiManager != null) {
			guiManager.flush();
		}

		if (!(this.skipDraw)) {
			if (guiManager != null) {
				guiManager.beginDraw();
			}

			long start = System.currentTimeMillis();
			Graphics g = ui.getGraphics();
			if (g != null) {
				// 画面再描要求がある場合は強制描画
				if (this.needsRedraw) {
					this.dirty = true;
					this.needsRedraw = false;
				}

				// Layers go back to front: background, underlay, this manager's overlay scene, the
				// GUI overlay, then foreground.
				if (guiManager != null) {
					guiManager.drawBackground(g);
				}

				if (guiManager != null) {
					guiManager.drawUnderlay(g);
				}

				if (this.overlay != null) {
					this.drawOverlay(g);
				}

				if (guiManager != null) {
					guiManager.drawOverlay(g);
				}

				if (guiManager != null) {
					guiManager.drawForeground(g);
				}

				ui.flushGraphics();

				// 描画に時間がかかっている場合は描画キャッシュをリセットする
				long end = System.currentTimeMillis();
				long span = end - start;
				// Any frame under 100 ms clears the recovery count, so the one-minute interval
				// below lasts only while every frame stays slow.
				if (span < 100) {
					this.slowRecoveries = 0;
				}

				long checkInterval;
				if (this.slowRecoveries >= 2) { // 2回以上あった
					// イレギュラーパターンなので１分空ける
					checkInterval = 1 * 60 * 1000;
				} else {
					// 通常では4秒空ける
					checkInterval = 4 * 1000;
				}
				// lastSlowTime starts at 0, so the first frames are always checked; after a reset,
				// frames within the interval are not counted.
				if ((end - this.lastSlowTime) > checkInterval) { // 前回のリセットから一定時間以上経っているときだけ判定する

					if (span >= 100) {
						// Checked frames of 120, 150 and 110 ms in a row trigger the reset below,
						// but a 90 ms frame between them restarts the count.
						this.slowFrameCount += 1; // 100ミリ秒以上描画に時間がかかっている場合カウントする
					} else {
						this.slowFrameCount = 0;
					}
					if (this.slowFrameCount >= 3) { //3回以上描画に時間がかかってる
						try {
							// 対策1
							ui.setDrawingCacheEnabled(false);
							ui.setDrawingCacheEnabled(true);
							ui.buildDrawingCache();
							ui.destroyDrawingCache();
							ui.setDrawingCacheEnabled(false);
							System.gc();
							// 対策2
							java.lang.Thread.sleep(50);
							java.lang.Thread.yield();
						} catch (Exception ex) {
						}
						// Recording the time starts the waiting interval, which grows from 4
						// seconds to one minute after two resets.
						this.lastSlowTime = end;
						this.slowRecoveries += 1;
						this.slowFrameCount = 0;
					}
				}
			}
		}

		// 一番上の画面を実行待ちに戻す
		Scene topScene;
		topScene = (Scene) this.stack.last();
		// After a drawn frame the top scene returns to 1, so the next unpaused tick calls onStart
		// and advance again.
		if ((topScene.state != 0) && (topScene.state != 4)) {
			topScene.state = 1;
		}

		this.skipDraw = false;

		if (app.isQuitting()) { // 終了要求
			this.stack.clear();
		}

		if (guiManager != null) {
			guiManager.update();
		}
		return true;
	}

	// ======================================================================= animation thread

	/** 次の描画までのミリ秒 */
	private static final int FRAME_INTERVAL_MS = 1 * 50;

	/** 前回描画キャッシュをリセットした時刻 */
	protected long lastSlowTime;

	/** 描画に時間がかかったフレームの数 */
	protected int slowFrameCount;

	/** 描画キャッシュをリセットした回数 */
	protected int slowRecoveries;

	/** 再描画要求 */
	protected boolean needsRedraw;

	/** 再描画を要求する */
	public final void requestRedraw() {
		this.needsRedraw = true;
	}

	/**
	 * Origin and clip are reset first, so the overlay scene draws in full-screen coordinates
	 * whatever earlier layers left set.
	 */
	private void drawOverlay(Graphics g) {
		g.setOrigin(0, 0);
		g.resetClip();

		try {
			this.overlay.render(g);
		} catch (Exception e) {
		}
	}

	/**
	 * スレッドが実行される時に呼び出されるメソッドです。
	 */
	@Override
	public void run() {
		// The scene is captured so that finish is called on the one that ran, even after
		// current changes. A pass that throws still waits its 50 ms before the next.
		Scene scene = this.current;
		// Each pass renders current and any overlay, flushes, then sleeps 50 ms, so it draws at
		// most about 20 times a second until current becomes null.
		while (this.current != null) {
			try {

				AppView ui = AppView.getInstance();
				Graphics g = ui.getGraphics();

				this.current.render(g);
				if (this.overlay != null) {
					this.drawOverlay(g);
				}

				ui.flushGraphics();

				Thread.sleep(FRAME_INTERVAL_MS);

			} catch (Exception e) {
				try {
					Thread.sleep(FRAME_INTERVAL_MS);
				} catch (InterruptedException ie) {
				}
			}
		}

		if (scene != null) {
			try {
				scene.finish();
			} catch(Exception ex) {
			}
		}

		// This is cleared last, so tick sees the thread as ended only after finish.
		this.thread = null;
	}
}
