package ralrarex.android.ui;

import java.io.IOException;
import java.io.InputStream;

import ralrarex.android.util.IoUtil;
import ralrarex.android.util.StringUtil;

/**
 * 一つの絵。1 行が 1 コマで、部品を "&" で、値を "," で区切る。
 * 部品: {画像, 種類（負は目印で描かない）, 元 x, 元 y, 幅, 高さ, 描く x, 描く y}。
 */
public class Sprite {

	/** [コマ][部品][値] */
	private final int[][][] frames;

	/** update で進むコマのずれ */
	int position;

	public Sprite(InputStream in) throws IOException {
		String[] lines = StringUtil.split(new String(IoUtil.readAll(in), "UTF-8").trim(), "\n");
		this.frames = new int[lines.length][][];
		for (int f = 0; f < lines.length; f++) {
			String[] parts = StringUtil.split(lines[f].trim(), "&");
			this.frames[f] = new int[parts.length][];
			for (int i = 0; i < parts.length; i++) {
				String[] v = StringUtil.split(parts[i], ",");
				this.frames[f][i] = new int[v.length];
				for (int j = 0; j < v.length; j++) {
					this.frames[f][i][j] = Integer.parseInt(v[j].trim());
				}
			}
		}
	}

	public int getFrameCount() {
		return this.frames.length;
	}

	public int[][] getRects(int frame) {
		return this.frames[frame];
	}

	public int[] getFrame(int frame, int part) {
		return this.frames[frame][part];
	}

	/** コマを一つ進める（描くコマがずれる）。 */
	public void update() {
		this.position = (this.position + 1) % Math.max(1, this.frames.length);
	}
}
