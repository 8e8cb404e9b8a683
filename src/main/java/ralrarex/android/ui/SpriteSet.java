package ralrarex.android.ui;

/** 画像の組。 */
public class SpriteSet {

	/** 画像 */
	public Image[] images = new Image[0];

	/** 絵 */
	public Sprite[] sprites = new Sprite[0];
}
