package ralrarex.android.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** zip 形式のデータの書庫。名前でファイルを読む。 */
public final class Archive {

	/** 名前 → 中身 */
	private HashMap<String, byte[]> files = new HashMap<String, byte[]>();

	public Archive(byte[] data) throws IOException {
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data));
		try {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				if (!e.isDirectory()) {
					this.files.put(e.getName(), IoUtil.readAll(in));
				}
			}
		} finally {
			in.close();
		}
	}

	public boolean contains(String name) {
		return this.files.containsKey(name);
	}

	/** 中身を返す。なければ IOException。 */
	public byte[] read(String name) throws IOException {
		byte[] data = this.files.get(name);
		if (data == null) {
			throw new IOException("no " + name + " in archive");
		}
		return data;
	}

	public InputStream open(String name) throws IOException {
		return new ByteArrayInputStream(read(name));
	}

	public void close() {
		this.files.clear();
	}
}
