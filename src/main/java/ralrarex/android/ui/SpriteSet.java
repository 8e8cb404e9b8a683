package ralrarex.android.ui;

import java.io.IOException;

import ralrarex.android.util.Archive;
import ralrarex.android.util.StringUtil;

/**
 * 画像の組。load は zip の書庫を読む: 画像の一覧（既定 img.inf、1 行 "番号[\t名前]"）、
 * 絵の一覧（既定 seb.inf、1 行に絵のファイル名）と、その画像と絵。
 */
public class SpriteSet {

	/** 画像 */
	public Image[] images = new Image[0];

	/** 絵 */
	public Sprite[] sprites = new Sprite[0];

	/** 絵ごとの状態 */
	public Widget[] entries = new Widget[0];

	private final String imageList;
	private final String[] spriteLists;

	public SpriteSet() {
		this("img.inf");
	}

	/** 画像の一覧と絵の一覧の名前（null は使わない、一つもなければ seb.inf）。 */
	public SpriteSet(String imageList, String... spriteLists) {
		this.imageList = imageList;
		this.spriteLists = spriteLists;
	}

	public void load(byte[] data) throws IOException {
		Archive a = new Archive(data);
		try {
			String[] lines = StringUtil.split(new String(a.read(this.imageList), "UTF-8").trim(), "\n");
			int count = 0;
			for (String line : lines) {
				count = Math.max(count, Integer.parseInt(StringUtil.split(line.trim(), "\t")[0]) + 1);
			}
			this.images = new Image[count];
			for (String line : lines) {
				String[] f = StringUtil.split(line.trim(), "\t");
				this.images[Integer.parseInt(f[0])] = new Image(a.read(f.length > 1 ? f[1] : f[0]));
			}
			String names = "";
			for (String list : this.spriteLists) {
				if (list != null) {
					names += new String(a.read(list), "UTF-8").trim() + "\n";
				}
			}
			if (names.length() == 0) {
				names = new String(a.read("seb.inf"), "UTF-8");
			}
			String[] files = StringUtil.split(names.trim(), "\n");
			this.sprites = new Sprite[files.length];
			this.entries = new Widget[files.length];
			for (int i = 0; i < files.length; i++) {
				this.sprites[i] = new Sprite(a.open(files[i].trim()));
				this.entries[i] = new Widget();
			}
		} finally {
			a.close();
		}
	}

	/** 読むところ（組と番号）から読む。 */
	public void setOption(ralrarex.android.common.Options option) throws IOException {
		load(ralrarex.android.data.ResourceStore.load(option.set, option.index));
	}

	/** 絵 sprite のコマ frame（update で進んだ分ずらす）を (x, y) に描く。 */
	public void draw(Graphics g, int x, int y, int sprite, int frame) {
		Sprite s = this.sprites[sprite];
		int[][] parts = s.getRects((frame + s.position) % s.getFrameCount());
		for (int[] p : parts) {
			if (p[1] >= 0 && p[0] < this.images.length && this.images[p[0]] != null) {
				g.drawRegion(this.images[p[0]], p[2], p[3], p[4], p[5], x + p[6], y + p[7]);
			}
		}
	}

	public void release() {
		for (Image img : this.images) {
			if (img != null) {
				img.dispose();
			}
		}
		this.images = new Image[0];
		this.sprites = new Sprite[0];
	}
}
