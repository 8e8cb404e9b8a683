package ralrarex.android.ui;

/** 画面（アプリに一つ）。 */
public final class Screen {

	private static final Screen instance = new Screen();

	private Screen() {
	}

	public static Screen getInstance() {
		return instance;
	}
}
