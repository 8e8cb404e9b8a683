/*
 * Builds the game's Activity: a view whose GUI manager draws the shared GameLoop, with the loop
 * also serving as the settings stack. It pushes the boot screen and drives the loop on its own
 * "game" thread until no screens remain, running queued tasks between frames.
 */
package net.pelratra.android.sushi_en;

import android.os.Bundle;

import app.screen.BootForm;
import app.screen.GameLoop;
import core.Game;
import ralrarex.android.gui.GuiManager;
import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.AppView;
import ralrarex.android.ui.IApplication;

/** アプリの Activity。画面（AppView）を作り、起動画面を積んで、ゲームのスレッドでループを回す。 */
public class MainActivity extends IApplication implements Runnable {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppView view = new AppView(this);
		view.setGuiManager(new GuiManager(GameLoop.getInstance()));
		view.getGuiManager().getActors().addElement(app.render.Graphics.painter.effectLayer);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		this.scenes = GameLoop.getInstance();
		setContentView(view);
		view.requestFocus();
		GameLoop.getInstance().pushScene(new BootForm());
		// Started after pushScene so the loop's sceneCount check sees the boot screen instead of
		// ending at once.
		new Thread(this, "game").start();
	}

	/** 画面がなくなるまで（アプリが終われば tick が画面を片付ける）、頼まれた仕事を（いちばん上の画面が始まっていれば）してから 1 フレームずつ進め、残った仕事をして終わる。 */
	public void run() {
		GameLoop loop = GameLoop.getInstance();
		try {
			while (loop.sceneCount() > 0) {
				// Queued tasks wait while the top screen has not started; they run before a later
				// frame instead.
				for (Runnable task; SceneManager.isStarted(loop.currentScene()) && (task = this.tasks.poll()) != null;) {
					task.run();
				}
				loop.tick();
			}
			for (Runnable task; (task = this.tasks.poll()) != null;) { // 終わる前に残った仕事（裏に回ったときの保存）
				task.run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached both when the stack empties and after an exception has been printed.
		quit();
	}

	@Override
	protected void save() throws java.io.IOException {
		Game.getInstance().save();
	}
}
