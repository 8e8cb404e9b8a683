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

	public static Image create(int w, int h) {
		return new Image(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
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
		return new Graphics(new Canvas(this.bitmap));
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
