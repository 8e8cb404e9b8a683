package ralrarex.android.ui;

import android.media.AudioAttributes;
import android.media.SoundPool;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import ralrarex.android.util.IoUtil;

/**
 * 音のチャンネル（0: BGM、1: 効果音）の音量と消音を持ち、SoundPool で鳴らす。
 * 音量は 0..255。
 */
public final class SoundManager {

	private static SoundManager instance;

	private final int[] volumes = {255, 255};
	private final boolean[] muted = new boolean[2];

	/** 反映済みの音量（0..1） */
	private final float[] applied = {1f, 1f};

	private final SoundPool pool;

	/** 鳴っているストリーム（チャンネルごと） */
	private final int[] streams = new int[2];

	private SoundManager() {
		this.pool = new SoundPool.Builder().setMaxStreams(4)
				.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build();
	}

	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public void setVolume(int channel, int volume) {
		this.volumes[channel] = volume;
	}

	public void setMuted(int channel, boolean mute) {
		this.muted[channel] = mute;
	}

	/** 音量と消音を鳴っている音に反映する。 */
	public void apply() {
		for (int ch = 0; ch < 2; ch++) {
			this.applied[ch] = this.muted[ch] ? 0f : this.volumes[ch] / 255f;
			if (this.streams[ch] != 0) {
				this.pool.setVolume(this.streams[ch], this.applied[ch], this.applied[ch]);
			}
		}
	}

	public float getVolume(int channel) {
		return this.applied[channel];
	}

	/** 無音（音のファイルがないときの代わり）の id。0 は未読み込み */
	private int silentId;

	/**
	 * アセットの音 name を読み、鳴らすときの id を返す。ファイルがなければ短い無音（0.1 秒）を代わりに読む。
	 * SoundPool はファイルから読むので、アプリのキャッシュに写してから読む。
	 */
	public int load(String name) throws IOException {
		File dir = IApplication.getInstance().getCacheDir();
		java.io.InputStream in;
		try {
			in = IApplication.getInstance().getAssets().open(name);
		} catch (FileNotFoundException e) {
			if (this.silentId == 0) {
				ByteBuffer wav = ByteBuffer.allocate(44 + 1600).order(ByteOrder.LITTLE_ENDIAN);
				wav.put("RIFF".getBytes()).putInt(36 + 1600).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
						.putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
						.put("data".getBytes()).putInt(1600);
				this.silentId = this.pool.load(write(new File(dir, "silent.wav"), wav.array()), 1);
			}
			return this.silentId;
		}
		try {
			return this.pool.load(write(new File(dir, name.replace('/', '_')), IoUtil.readAll(in)), 1);
		} finally {
			in.close();
		}
	}

	private static String write(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file.getPath();
	}

	/** 読み込み済みの効果音 id を鳴らす（0 は何もしない）。 */
	public void play(int soundId) {
		if (soundId != 0 && this.applied[1] > 0f) {
			this.streams[1] = this.pool.play(soundId, this.applied[1], this.applied[1], 1, 0, 1f);
		}
	}
}
