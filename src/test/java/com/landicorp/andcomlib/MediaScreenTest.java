/*
 * Checks that the multimedia screen's start and stop buttons start and stop playback on its video
 * surface view. The shadow media player needs media info for a source before it can play it. So
 * the video path is registered with a 5000 ms duration before the screen opens.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaScreenTest {

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void mediaScreenStartsAndStopsTheVideo() throws Exception {
		// the test video a device holds on its SD card: 5 s long
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/mnt/sdcard/int_test_video.avi"),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		// The cast gives access to the screen's buttons and video surface view.
		MediaActivity screen = (MediaActivity) AppStart.open(AppStart.tap(AppStart.launch(), "多媒体测试"));
		screen.btn_startVideo.performClick();
		assertTrue(screen.video_surfaceView.isVideoPlaying());
		screen.btn_stopVideo.performClick();
		assertFalse(screen.video_surfaceView.isVideoPlaying());
	}
}
