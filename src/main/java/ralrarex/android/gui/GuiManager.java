/*
 * Holds the Actor list and the scene stack, and splits a frame into background, underlay, overlay
 * and foreground steps. Only background, underlay and foreground draw anything. Actors are drawn
 * in list order, so later ones cover earlier ones.
 */
package ralrarex.android.gui;

import java.util.Vector;

import ralrarex.android.scene.SceneManager;
import ralrarex.android.ui.Graphics;

/**
 * 画面の部品（Actor）と、シーンの描画順（背景、シーン、前景）をまとめる。
 */
public class GuiManager {

	/** 部品 */
	private final Vector actors = new Vector();

	/** 描画するシーン */
	private final SceneManager scenes;

	public GuiManager(SceneManager scenes) {
		this.scenes = scenes;
	}

	public Vector getActors() {
		return this.actors;
	}

	public void update() {
	}

	public void handleInput() {
	}

	public void flush() {
	}

	public void beginDraw() {
	}

	public void drawBackground(Graphics g) {
		g.setOrigin(0, 0);
		g.resetClip();
	}

	/** シーンのスタックを下から描く。 */
	public void drawUnderlay(Graphics g) {
		this.scenes.drawAll(g);
	}

	public void drawOverlay(Graphics g) {
	}

	/** 部品をシーンの上に描く。 */
	public void drawForeground(Graphics g) {
		// Origin and clip are reset so actors draw in screen coordinates whatever the scenes left
		// set.
		g.setOrigin(0, 0);
		g.resetClip();
		for (int i = 0; i < this.actors.size(); i++) {
			((Actor) this.actors.elementAt(i)).draw(g);
		}
	}
}
