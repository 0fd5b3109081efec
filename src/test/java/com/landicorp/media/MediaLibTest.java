/*
 * Drives four media helpers in one Robolectric test against shadow framework objects. It follows
 * the recorder through record and release, then audio playback of a known source and of one that
 * throws. After that it feeds headset plug broadcasts and checks the detection flag, and ends with
 * the video dialog's replacement and stop.
 */
package com.landicorp.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaLibTest {

	@Test
	public void recorderAudioHeadsetAndVideoDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Recorder recorder = new Recorder();
		// State and output path are read from the shadow of recorder.recorder, and stopping must
		// release that recorder and also set the field to null.
		recorder.startRecorder("/sdcard/rec.amr");
		ShadowMediaRecorder recording = shadowOf(recorder.recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recording.getState());
		assertEquals("/sdcard/rec.amr", recording.getOutputPath());
		recorder.stopRecorder();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
		assertNull(recorder.recorder);

		// The shadow player plays only sources it has media info for, here with a 3000 ms duration
		// and no preparation delay, so startAudioPlay returns true.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/a.aac"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		AudioMedia audio = new AudioMedia();
		assertTrue(audio.startAudioPlay("/sdcard/a.aac", true));
		audio.stopAudioPlay();
		// a file the player cannot open
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/missing.aac"), new java.io.IOException("missing"));
		assertFalse(audio.startAudioPlay("/sdcard/missing.aac", false));

		// isDetect is true only when the latest broadcast has both state and microphone set to 1:
		// (1,1) gives true and (1,0) gives false. An unplug (0,1) after a fresh (1,1) also gives
		// false.
		HeadsetPlug headset = new HeadsetPlug(activity);
		headset.registerHeadsetPlug();
		plug(activity, 1, 1);
		assertTrue(headset.isDetect());
		plug(activity, 1, 0);
		assertFalse(headset.isDetect());
		plug(activity, 1, 1);
		plug(activity, 0, 1);
		assertFalse(headset.isDetect());
		headset.unRegisterHeadsetPlug();

		Video_VideoView video = new Video_VideoView(activity);
		video.startVideo("/sdcard/v.mp4");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(video.isPlaying());
		// a second start replaces the first video and its dialog
		video.startVideo("/sdcard/w.mp4");
		assertFalse(dialog.isShowing());
		dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		video.stopVideo();
		assertFalse(dialog.isShowing());
		assertFalse(video.isPlaying());
	}

	/**
	 * Sends a headset-plug broadcast with the two extras and idles the main looper, so registered
	 * receivers run before the caller asserts.
	 */
	static void plug(Activity activity, int state, int microphone) {
		activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state).putExtra("microphone", microphone));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
