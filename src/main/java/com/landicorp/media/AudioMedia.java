/*
 * Plays one local audio file at a time through a single MediaPlayer. startAudioPlay creates it
 * lazily or reuses it, and stopAudioPlay releases it.
 */
package com.landicorp.media;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.landicorp.poslog.Log;

/**
 * 音频播放: call startAudioPlay to play a local file, stopAudioPlay when done.
 */
public class AudioMedia {

	private static final String TAG = "landi_tag_andcomlib_AudioMedia";
	private MediaPlayer mediaPlayer;

	/**
	 * 开始播放音频
	 * @param path 音频文件的绝对路径
	 * @param loopPlay 是否循环播放
	 * @return true:播放成功、false:播放失败
	 */
	public boolean startAudioPlay(String path, boolean loopPlay) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();
		}
		// reset returns a reused player to the idle state, which is the only state in which
		// setDataSource is accepted.
		mediaPlayer.reset();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		try {
			mediaPlayer.setDataSource(path);
			// prepare is synchronous, so start can follow at once. A bad path or format throws in
			// this block and the method returns false, leaving the player for the next call to
			// reset.
			mediaPlayer.prepare();
			mediaPlayer.start();
			mediaPlayer.setLooping(loopPlay);
			Log.i(TAG, "startAudioPlay success:" + path);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "startAudioPlay error:" + path);
			return false;
		}
	}

	/**
	 * 结束播放音频
	 */
	public void stopAudioPlay() {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			// Clearing the field makes the next startAudioPlay build a fresh player instead of
			// touching the released one.
			mediaPlayer = null;
			Log.i(TAG, "stopAudioPlay");
		}
	}
}
