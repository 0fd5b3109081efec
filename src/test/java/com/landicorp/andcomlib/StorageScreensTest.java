/*
 * Opens the SD card, U-disk and file screens from the home list and checks the text each one
 * writes. The SD card test registers StatFs numbers for the external storage path before the
 * screen reads them. The U-disk test sends media mount and unmount broadcasts to the application
 * and clears the status view between reports. The file test types a run count and polls until the
 * background write reports its end. It then reads the written file from the host file system and
 * deletes it.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The SD card, U-disk and file test screens, opened from their home rows. */
@RunWith(RobolectricTestRunner.class)
public class StorageScreensTest {

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Each call launches the app again, so every screen opens from a new home screen.
	 */
	static Activity openRow(String row) throws Exception {
		return AppStart.open(AppStart.tap(AppStart.launch(), row));
	}

	@Test
	public void sdCardScreenShowsMountPathAndSizes() throws Exception {
		// The trailing separator must match the exact path the screen queries, or StatFs would not
		// find the registered stats.
		String sd = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
		// 1,000,000 blocks of 4096 bytes, 500,000 of them free
		ShadowStatFs.registerStats(sd, 1000000, 500000, 500000);
		SDCardActivity screen = (SDCardActivity) openRow("SD卡测试");
		// 1,000,000 × 4096 bytes is 4,096,000,000, which divided by 1,048,576 gives 3906.25, shown
		// as 3906 MB; the 500,000 free blocks give 1953.125, shown as 1953 MB. The outer SD card
		// path is read from the environment, and is printed as "null" when the variable is unset.
		assertEquals("is SD card mount: true\r\nSD card path : " + sd + "\r\ntotal size : 3906 MB\r\n"
				+ "available size : 1953 MB\r\nouter SD card path : " + System.getenv("SECONDARY_STORAGE") + "\r\n",
				screen.promt.getText().toString());
	}

	@Test
	public void uDiskScreenFollowsTheStorageBroadcasts() throws Exception {
		UDiskActivity screen = (UDiskActivity) openRow("U盘测试");
		// Before any broadcast, neither OTG nor U-disk is seen as mounted and both paths are null.
		screen.udiskTestStart.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("is OTG mount: false\r\nis Udisk mount: false\r\nthis OTG path : null\r\nthis UDisk path : null\r\n",
				screen.udiskStatus.getText().toString());
		// The screen shows each mounted path with a trailing slash added.
		send(Intent.ACTION_MEDIA_MOUNTED, "/mnt/udisk");
		send(Intent.ACTION_MEDIA_MOUNTED, "/mnt/udiskotg");
		// The status view is cleared so the next assert sees only the new report.
		screen.udiskStatus.setText("");
		screen.udiskTestStart.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("is OTG mount: true\r\nis Udisk mount: true\r\nthis OTG path : /mnt/udiskotg/\r\nthis UDisk path : /mnt/udisk/\r\n",
				screen.udiskStatus.getText().toString());
		// an unmount takes the disk away; another volume's event changes nothing
		send(Intent.ACTION_MEDIA_UNMOUNTED, "/mnt/udisk");
		// A mount of a path that is neither U-disk path must leave both flags as they were.
		send(Intent.ACTION_MEDIA_MOUNTED, "/storage/sdcard1");
		screen.udiskStatus.setText("");
		screen.udiskTestStart.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("is OTG mount: true\r\nis Udisk mount: false\r\nthis OTG path : /mnt/udiskotg/\r\nthis UDisk path : null\r\n",
				screen.udiskStatus.getText().toString());
	}

	static void send(String action, String path) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("file://" + path)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void fileScreenWritesTheTypedCount() throws Exception {
		// This is a fixed path on the host file system; deleting it first makes sure the content
		// check sees only this run's writes.
		File debug = new File("/mnt/sdcard/fileTest/debug.txt");
		debug.delete();
		FileActivity screen = (FileActivity) openRow("文件测试");
		// With the count field empty, the click only shows the toast and starts no writes.
		screen.btn_fileTest.performClick();
		assertEquals("请输入正确的执行次数", ShadowToast.getTextOfLatestToast());
		screen.et_fileTestTime.setText("3");
		screen.btn_fileTest.performClick();
		EditText state = screen.et_fileTestState;
		// The writes run off the main thread and post their state lines back to it. The loop polls
		// every 20 ms for up to 10 s and idles the looper each time so those updates land.
		long end = System.currentTimeMillis() + 10000;
		while (!state.getText().toString().contains("end") && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("writeTest start:3\r\nwriteTest end:3\r\n", state.getText().toString());
		String written = new String(Files.readAllBytes(debug.toPath()), StandardCharsets.UTF_8);
		String expected = "";
		// For a count of 3 the file must hold exactly three markers, numbered 1 to 3, with no
		// separators between them.
		for (int i = 1; i <= 3; i++) {
			expected += "#########excuseTime:" + i + "#############";
		}
		assertEquals(expected, written);
		assertTrue(debug.delete());
		// The directory deletes succeed only when the directories are empty; their results are
		// ignored.
		debug.getParentFile().delete();
		new File("/mnt/sdcard").delete();
	}
}
