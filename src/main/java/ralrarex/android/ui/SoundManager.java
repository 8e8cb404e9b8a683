package ralrarex.android.ui;

import android.media.AudioAttributes;
import android.media.SoundPool;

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

	/** 読み込み済みの効果音 id を鳴らす（0 は何もしない）。 */
	public void play(int soundId) {
		if (soundId != 0 && this.applied[1] > 0f) {
			this.streams[1] = this.pool.play(soundId, this.applied[1], this.applied[1], 1, 0, 1f);
		}
	}
}
