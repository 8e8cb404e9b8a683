package ralrarex.android.scene;

import java.io.IOException;

import ralrarex.android.gui.Renderable;
import ralrarex.android.ui.AppView;
import ralrarex.android.ui.Graphics;

/**
 * ゲーム画面を表すクラス。
 *
 */
public abstract class Scene implements Renderable {

	/** ステータスバーに表示する文字列 */
	protected String statusText;

	/** ステータスバーに表示するサブテキスト */
	protected String statusSub;

	/** 状態 */
	protected int state;

	/** 画面ID */
	protected int sceneId;

	/** この画面を管理するマネージャー */
	protected SceneManager manager;

	/** 進行処理の実行回数カウンター */
	protected int stepCount;

	/**
	 * コンストラクタ。
	 * @param sceneId 画面ID
	 */
	public Scene(int sceneId) {
		// These start empty rather than null, because the manager passes them straight to the
		// status bar.
		this.statusText = "";
		this.statusSub = "";
		this.sceneId = sceneId;
	}

	/**
	 * 実行処理。
	 * @throws IOException
	 */
	public abstract boolean step() throws IOException;

	/**
	 * 描画処理。
	 * @param g Graphics
	 */
	public abstract void render(Graphics g);

	/**
	 * 別のScene に差し替える。
	 * @param scene 新しいSceneオブジェクト
	 * @return true:常に
	 */
	public final boolean transitionTo(Scene scene) {
		// Without a manager the scene was never pushed, and nothing happens. Otherwise the new
		// scene goes right above this one, and this one stays on the stack.
		if (this.manager != null) {
			this.manager.replace(this, scene);
		}
		return true;
	}

	/**
	 * 進行処理。
	 * @return true:完了したとき
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public abstract boolean advance() throws IOException, InterruptedException;

	/**
	 * 終了時の処理。
	 */
	public abstract boolean finish();

	/**
	 * ステータスバーの文字列を設定する。
	 * @param text ステータステキスト
	 * @param subText ステータス・サブテキスト
	 */
	public final void setStatus(String text, String subText) {
		// The text is ignored while the scene has no manager or is finished (state 4), and it is
		// not kept for later.
		boolean active = (this.manager == null) ? false : SceneManager.isActive(this);
		if (active) {
			this.statusText = text;
			this.statusSub = subText;
			AppView.getInstance().setStatusText(text, subText);
		}
	}

	/**
	 * この画面をスタックから削除する。
	 * @return 常にtrue
	 */
	public final boolean dismiss() {
		// This only marks the scene finished. The manager removes it on a later tick.
		if (this.manager != null) {
			this.manager.popScene(this);
		}
		return true;
	}

	/**
	 * 画面IDを返す。
	 * @return 画面ID
	 */
	public final int getSceneId() {
		return this.sceneId;
	}

}
