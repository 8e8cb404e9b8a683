/*
 * Keeps copies of the packaged res/ assets under the app's files directory. open picks the store
 * directory that commit writes to. verify walks the asset tree and queues each file whose stored
 * copy differs in byte length, and commit writes that queue and empties it. read and load look
 * only in store 0 and fall back to the packaged asset through AssetLoader. The queue is static, so
 * it is shared by every instance.
 */
package ralrarex.android.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ralrarex.android.ui.IApplication;
import ralrarex.android.util.IoUtil;

/**
 * リソースの控え。出荷時のアセット res/組/番号.dat を、アプリのファイル（store番号/）に写して持つ。
 * verify で足りないものや大きさの違うものを集め、commit で書き込む。load は控えを読み、なければアセットを読む。
 */
public final class ResourceStore {

	/** 開いている控え */
	private static ResourceStore opened;

	/** 書き込み待ち（パス → 中身） */
	private static final Map<String, byte[]> pending = new HashMap<String, byte[]>();

	/** 控えの場所 */
	private final File dir;

	private ResourceStore(int id) {
		this.dir = new File(IApplication.getInstance().getFilesDir(), "store" + id);
	}

	/** 控えを消す（次の verify と commit で作り直す）。 */
	public static void reset() {
		// Only store 0 is deleted; the queue is emptied too so an earlier verify is not committed
		// afterwards.
		delete(new ResourceStore(0).dir);
		pending.clear();
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, so the recursion stops there
		// and deletes the file itself.
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	public static ResourceStore open(int id) {
		opened = new ResourceStore(id);
		return opened;
	}

	/** アセットの res/ を控えと比べ、違うものを書き込み待ちにする。 */
	public void verify() throws IOException {
		verify("res");
	}

	private void verify(String path) throws IOException {
		// A path that lists no children is read as a file; otherwise each child is checked in
		// turn.
		String[] names = IApplication.getInstance().getAssets().list(path);
		if (names.length == 0) {
			InputStream in = IApplication.getInstance().getAssets().open(path);
			try {
				byte[] data = IoUtil.readAll(in);
				// A missing copy has length 0, so for example a 100-byte asset with no stored copy
				// is queued; only sizes are compared, not contents.
				if (new File(this.dir, path).length() != data.length) {
					pending.put(path, data);
				}
			} finally {
				in.close();
			}
			return;
		}
		for (String name : names) {
			verify(path + "/" + name);
		}
	}

	/** 書き込み待ちを控えに書く。 */
	public static void commit() throws IOException {
		for (Map.Entry<String, byte[]> e : pending.entrySet()) {
			// Files go under the store last passed to open, so open must have been called first.
			File f = new File(opened.dir, e.getKey());
			// Creates the res/set directories that the asset path needs inside the store.
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			try {
				out.write(e.getValue());
			} finally {
				out.close();
			}
		}
		pending.clear();
	}

	/** 書き込み待ちを捨てる（以後の load は控えのファイルを読む）。 */
	public static void reload() {
		pending.clear();
	}

	public static void close() {
		opened = null;
	}

	/** 控え 0 のファイル。なければ null。 */
	static byte[] read(String path) throws IOException {
		File f = new File(new ResourceStore(0).dir, path);
		if (!f.isFile()) {
			return null;
		}
		FileInputStream in = new FileInputStream(f);
		try {
			return IoUtil.readAll(in);
		} finally {
			in.close();
		}
	}

	/** 組 set の番号 index のリソース。 */
	public static byte[] load(int set, int index) throws IOException {
		return AssetLoader.load(set, true, index + ".dat");
	}
}
