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
		Archive archive = new Archive(data);
		try {
			String[] lines = StringUtil.split(new String(archive.read(this.imageList), "UTF-8").trim(), "\n");
			int count = 0;
			for (String line : lines) {
				count = Math.max(count, Integer.parseInt(StringUtil.split(line.trim(), "\t")[0]) + 1);
			}
			this.images = new Image[count];
			for (String line : lines) {
				String[] fields = StringUtil.split(line.trim(), "\t");
				this.images[Integer.parseInt(fields[0])] = new Image(archive.read(fields.length > 1 ? fields[1] : fields[0]));
			}
			String names = "";
			for (String list : this.spriteLists) {
				if (list != null) {
					names += new String(archive.read(list), "UTF-8").trim() + "\n";
				}
			}
			if (names.length() == 0) {
				names = new String(archive.read("seb.inf"), "UTF-8");
			}
			String[] files = StringUtil.split(names.trim(), "\n");
			this.sprites = new Sprite[files.length];
			this.entries = new Widget[files.length];
			for (int i = 0; i < files.length; i++) {
				this.sprites[i] = new Sprite(archive.open(files[i].trim()));
				this.entries[i] = new Widget();
			}
		} finally {
			archive.close();
		}
	}

	/** 読むところ（組と番号）から読む。 */
	public void loadFrom(ralrarex.android.common.Options option) throws IOException {
		load(ralrarex.android.data.ResourceStore.load(option.set, option.index));
	}

	/** 絵 sprite のコマ frame（update で進んだ分ずらす）を (x, y) に描く。 */
	public void draw(Graphics g, float x, float y, int sprite, int frame) {
		Sprite s = this.sprites[sprite];
		int[][] parts = s.getRects((frame + s.position) % s.getFrameCount());
		drawParts(g, this.images, parts, 0, parts.length, x, y);
	}

	/** 部品 parts の from から to の手前までを、画像 images から (x, y) を基準に描く（目印の部品は描かない）。 */
	public static void drawParts(Graphics g, Image[] images, int[][] parts, int from, int to, float x, float y) {
		for (int i = from; i < to && i < parts.length; i++) {
			int[] p = parts[i];
			if (p[1] >= 0 && p[0] < images.length && images[p[0]] != null) {
				g.drawRegion(images[p[0]], x + p[6], y + p[7], p[2], p[3], p[4], p[5]);
			}
		}
	}

	/**
	 * 数 value を、絵 sprite を字の組（コマ 0..9 が数字、10 が ":"）にして描く。
	 * 基準点: 2 横中央、4 右（ほかは左）、64 下端（ほかは上端）。字は並べた幅だけ進む。
	 */
	public void drawDigits(Graphics g, float x, float y, int sprite, int value, int anchor) {
		drawText(g, x, y, sprite, String.valueOf(value), 0, anchor);
	}

	/** 文字列 text のうち字の組にある字（数字と ":"）を、字の間を spacing あけて drawDigits と同じ基準点で描く。 */
	public void drawText(Graphics g, float x, float y, int sprite, String text, int spacing, int anchor) {
		Sprite s = this.sprites[sprite];
		int width = 0;
		int height = 0;
		for (int i = 0; i < text.length(); i++) {
			int f = "0123456789:".indexOf(text.charAt(i));
			if (f >= 0 && f < s.getFrameCount()) {
				int[] r = bounds(s.getRects(f));
				width += r[2] + spacing;
				height = Math.max(height, r[3]);
			}
		}
		width = Math.max(0, width - spacing);
		float pen = x - (((anchor & 2) != 0) ? width / 2 : ((anchor & 4) != 0) ? width : 0);
		float top = y - (((anchor & 64) != 0) ? height : 0);
		for (int i = 0; i < text.length(); i++) {
			int f = "0123456789:".indexOf(text.charAt(i));
			if (f >= 0 && f < s.getFrameCount()) {
				int[][] parts = s.getRects(f);
				int[] r = bounds(parts);
				drawParts(g, this.images, parts, 0, parts.length, pen - r[0], top - r[1]);
				pen += r[2] + spacing;
			}
		}
	}

	/** 部品の並び（目印を除く）を囲む {x, y, 幅, 高さ}（描く位置からのずれ）。部品がなければすべて 0。 */
	public static int[] bounds(int[][] parts) {
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int[] p : parts) {
			if (p[1] >= 0) {
				left = Math.min(left, p[6]);
				top = Math.min(top, p[7]);
				right = Math.max(right, p[6] + p[4]);
				bottom = Math.max(bottom, p[7] + p[5]);
			}
		}
		return (left > right) ? new int[4] : new int[] {left, top, right - left, bottom - top};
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
