/*
 * Reads one asset file res/set/name into a byte array, optionally preferring the copy kept by
 * ResourceStore.
 */
package ralrarex.android.data;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.IoUtil;

/** アプリのアセット res/組/名前 を読む。 */
public final class AssetLoader {

	private AssetLoader() {
	}

	/** fromStore が真ならリソースの控え（ResourceStore）を先に見る。 */
	public static byte[] load(int set, boolean fromStore, String name) throws IOException {
		String path = "res/" + set + "/" + name;
		if (fromStore) {
			byte[] copy = ResourceStore.read(path);
			if (copy != null) {
				return copy;
			}
		}
		// Example: set 3 and name 7.dat open res/3/7.dat from the packaged assets; the stream is
		// closed even when reading fails.
		InputStream in = IApplication.getInstance().getAssets().open(path);
		try {
			return IoUtil.readAll(in);
		} finally {
			in.close();
		}
	}
}
