/*
 * Runs the Local Adb screen's whole test against LoopbackFtpServer and checks what it uploads. The
 * server holds LocalAdbTest/debug.apk, and its address is saved under LOCAL_ADB_FTP_SERVER before
 * the screen opens. Clicking row 0 starts the run. The run must download the apk to the SD card,
 * upload it back under the model's folder, and upload a result file with counts and percentages
 * per step. The remote result and the stored names are then cleared so the menu's upload is seen
 * on its own.
 */
package com.landicorp.andcomlib;

import static com.landicorp.fileload.LoopbackFtpServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.file.TestPreference;
import com.landicorp.fileload.LoopbackFtpServer;
import com.landicorp.sdcard.SDCard;
import com.landicorp.testframe.LogView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The "Local Adb" screen: the whole test downloads and uploads over FTP for real, counts the su
 * steps (no /system/bin/su here) as errors, and uploads the result file; the menu uploads it again.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalAdbTestTest {

	/**
	 * The result file name is what both uploads must store on the server.
	 */
	private static final String RESULT = "case_LocalAdbTest_result_log.txt";

	@Rule
	public LoopbackFtpServer ftp = new LoopbackFtpServer();

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void wholeTestRunsTwentyRoundsAndUploadsTheResult() throws Exception {
		ftp.write("LocalAdbTest/debug.apk", "debug apk");
		new TestPreference(RuntimeEnvironment.getApplication()).putString("LOCAL_ADB_FTP_SERVER", ftp.address());
		Activity screen = AppStart.open(AppStart.tap(AppStart.launch(), "Local Adb"));
		ListView rows = (ListView) screen.findViewById(R.id.lv_test_castList);
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

		assertTrue(await(() -> ftp.stored.contains(RESULT)));
		// Each step reads passed/rounds=percent, followed by " ^!^ ": 20 of 20 gives 100.0 for FTP
		// down and up, 0 of 20 gives 0.0 for install and uninstall.
		assertEquals("$LocalAdb$FtpDown:20/20=100.0 ^!^ FtpUp:20/20=100.0 ^!^ Install:0/20=0.0 ^!^ "
				+ "Uninstall:0/20=0.0 ^!^ \r\n", ftp.read("LocalAdbTest/" + Build.MODEL + "/" + RESULT));
		assertEquals("debug apk", ftp.read("LocalAdbTest/" + Build.MODEL + "/debug.apk"));
		assertEquals("debug apk", new String(Files.readAllBytes(Paths.get(new SDCard().getSDCardPath(),
				"LocalAdbTest", "debug.apk")), StandardCharsets.UTF_8));
		// LogView's first child is the TextView holding the messages.
		TextView log = (TextView) ((LogView) screen.findViewById(R.id.lv_test_showMessage)).getChildAt(0);
		assertTrue(await(() -> log.getText().toString().contains("成功上传测试结果")));
		// All twenty install attempts are counted as errors in the log.
		assertTrue(log.getText().toString().contains("pmInstall error:20"));

		// Menu "上传测试结果" uploads the result file again.
		assertTrue(ftp.file("LocalAdbTest/" + Build.MODEL + "/" + RESULT).delete());
		ftp.stored.clear();
		// The menu item with id 1 is clicked through the shadow activity.
		shadowOf(screen).clickMenuItem(1);
		assertTrue(await(() -> ftp.stored.contains(RESULT)));
		assertTrue(ftp.read("LocalAdbTest/" + Build.MODEL + "/" + RESULT).startsWith("$LocalAdb$FtpDown:20/20"));
	}
}
