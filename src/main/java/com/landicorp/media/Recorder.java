/*
 * Records microphone audio to a file with the default format and encoder. Each startRecorder
 * reconfigures the recorder, and stopRecorder releases it and clears the field, so the next start
 * builds a new one.
 */
package com.landicorp.media;

import android.media.MediaRecorder;

import com.landicorp.poslog.Log;

import java.io.IOException;

public class Recorder {
	private final String TAG = "landi_tag_andcomlib_recorder";
	MediaRecorder recorder = null;

	public void startRecorder(String path) {
		Log.i(TAG, "startRecorder...");
		init(path);
		if (recorder != null) {
			recorder.start();
		}
	}

	/**
	 * MediaRecorder needs this setter order: source, then output format, then encoder and file,
	 * then prepare. Out of order, it throws IllegalStateException.
	 */
	private void init(String path) {
		if (recorder == null) {
			recorder = new MediaRecorder();
		}

		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		recorder.setOutputFile(path);
		// If prepare fails, the recorder is released and startRecorder does not start it.
		try {
			recorder.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			recorder = null;
		}
	}

	/**
	 * Does nothing when no recorder exists, e.g. after a failed prepare.
	 */
	public void stopRecorder() {
		if (recorder != null) {
			Log.i(TAG, "stopRecorder...");
			recorder.stop();
			recorder.release();
			recorder = null;
		}
	}

}
