package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.InputStream;

/** android.graphics.Bitmap の画像。 */
public class Image {

	/** 画素 */
	public final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/** PNG などの中身から作る。読めなければ IllegalArgumentException。 */
	public Image(byte[] data) {
		this(BitmapFactory.decodeByteArray(data, 0, data.length));
		if (this.bitmap == null) {
			throw new IllegalArgumentException("not an image");
		}
	}

	/** 付随する .opt（1 行 "番号\tx\ty\t幅\t高さ"）の切り出しを slots[番号] に置く。 */
	public void applyOptions(byte[] opt, Image[] slots) {
		for (String line : ralrarex.android.util.StringUtil.split(new String(opt).trim(), "\n")) {
			String[] v = ralrarex.android.util.StringUtil.split(line.trim(), "\t");
			slots[Integer.parseInt(v[0])] = new Image(Bitmap.createBitmap(this.bitmap, Integer.parseInt(v[1]),
					Integer.parseInt(v[2]), Integer.parseInt(v[3]), Integer.parseInt(v[4])));
		}
	}

	/** 描く前の準備をしておく。 */
	public void prepare() {
		this.bitmap.prepareToDraw();
	}

	public static Image create(int w, int h) {
		return new Image(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}

	/** 透明な画素を持つ（alpha）か、持たない（不透明）画像を作る。 */
	public static Image create(int w, int h, boolean alpha) {
		Image image = create(w, h);
		image.bitmap.setHasAlpha(alpha);
		return image;
	}

	/** アプリのアセットから読む。見つからなければ null。 */
	public static Image load(String name) {
		try {
			InputStream in = IApplication.getInstance().getAssets().open(name);
			try {
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				return (bitmap == null) ? null : new Image(bitmap);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public Graphics getGraphics() {
		return new Graphics(new Canvas(this.bitmap), this.bitmap);
	}

	public int getWidth() {
		return this.bitmap.getWidth();
	}

	public int getHeight() {
		return this.bitmap.getHeight();
	}

	public void dispose() {
		this.bitmap.recycle();
	}
}
