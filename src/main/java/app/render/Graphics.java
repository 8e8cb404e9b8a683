/*
 * Holds the one shared ButtonPainter and ImageAtlas as static fields. The private constructor
 * keeps the class from being instantiated.
 */
package app.render;

/** 画面の描画に共通の道具。 */
public final class Graphics {

	/** 画面の大きさとアイコン */
	public static final ButtonPainter painter = new ButtonPainter();

	/** 画像の置き場 */
	public static final ImageAtlas atlas = new ImageAtlas();

	private Graphics() {
	}
}
