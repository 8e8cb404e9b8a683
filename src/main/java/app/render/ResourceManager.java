/*
 * Holds one instance, created when the class loads, which keeps the ButtonPainter most recently
 * handed to bind. getInstance always returns that instance.
 */
package app.render;

/** 描画に使う ButtonPainter を、画面が入れ替わるたびに結び直す。 */
public final class ResourceManager {

	private static final ResourceManager instance = new ResourceManager();

	private ButtonPainter painter;

	private ResourceManager() {
	}

	public static ResourceManager getInstance() {
		return instance;
	}

	public void bind(ButtonPainter painter) {
		this.painter = painter;
	}
}
