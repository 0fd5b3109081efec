/*
 * Covers home rows that act in place and return no intent. The GPS row starts logcat capture into
 * the day's _logcat.txt under the path set in AndComLib, and the Dial row stops it. The MMS row
 * deletes the test-log folder and toasts the result. lines reads a file and treats a missing one
 * as empty. waitLines polls that every 100 ms. The capture test checks stopping twice: once with
 * lines already flowing, and once just after a restart.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.landicorp.config.AndComLib;
import com.landicorp.poslog.LoggerConfig;
import com.landicorp.poslog.TestLogger;
import com.landicorp.system.SystemLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** The home rows that act in place: logcat capture (GPS/Dial) and deleting the test log (MMS). */
@RunWith(RobolectricTestRunner.class)
public class LogRowsTest {

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static List<String> lines(File file) throws Exception {
		// A missing file counts as no lines, so waiting can begin before the capture creates it.
		return file.exists() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
				: Collections.<String>emptyList();
	}

	/** Waits (10 s at most) until the file holds at least n lines. */
	static List<String> waitLines(File file, int n) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (lines(file).size() < n && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		return lines(file);
	}

	@Test
	public void gpsRowCapturesLogcatAndDialRowStopsIt() throws Exception {
		Activity home = AppStart.launch();
		// the path set is the main capture's; the others keep the test-log folder
		String folder = new File(LoggerConfig.getTestLogPath()).getParent() + "/capture";
		AndComLib.getInstance().setLogcatPath(folder);
		// getLogcatPath returns the set path with a separator added.
		assertEquals(folder + File.separator, AndComLib.getInstance().getLogcatPath());
		File main = new File(folder, SystemLib.getCurrentDate() + "_logcat.txt");
		// The radio capture is started directly, not by a row, and writes into the test-log folder
		// with the buffer name in the file name.
		File radio = new File(LoggerConfig.getTestLogPath(), SystemLib.getCurrentDate() + "_radio_logcat.txt");
		// A null intent shows the row acted in place instead of opening a screen.
		assertNull(AppStart.tap(home, "GPS测试"));
		AndComLib.getInstance().startLogcat("radio");
		List<String> mainLines = waitLines(main, 3);
		List<String> radioLines = waitLines(radio, 3);
		assertNull(AppStart.tap(home, "Dial测试"));
		assertTrue(mainLines.toString(), mainLines.size() >= 3 && mainLines.get(0).contains("[main/time]"));
		// each capture reads its own buffer
		assertTrue(radioLines.toString(), radioLines.size() >= 3 && radioLines.get(0).contains("[radio/time]"));
		// Line counts taken after the Dial tap must be the same 1.5 s later, so both captures,
		// including the radio one, have stopped.
		int stopped = lines(main).size() + lines(radio).size();
		Thread.sleep(1500);
		assertEquals(stopped, lines(main).size() + lines(radio).size());

		// stopped in the second after logcat starts
		assertTrue(main.delete());
		AppStart.tap(home, "GPS测试");
		waitLines(main, 1);
		AppStart.tap(home, "Dial测试");
		// Waits, counts, waits again; an unchanged count shows the restarted capture was stopped
		// too.
		Thread.sleep(1500);
		stopped = lines(main).size();
		Thread.sleep(1500);
		assertEquals(stopped, lines(main).size());
	}

	@Test
	public void mmsRowDeletesTheTestLogFolder() throws Exception {
		TestLogger.testLog("tag", "line");
		File folder = new File(LoggerConfig.getTestLogPath());
		assertTrue(folder.isDirectory());
		Activity home = AppStart.launch();
		assertNull(AppStart.tap(home, "MMS测试"));
		assertEquals("delete result :true", ShadowToast.getTextOfLatestToast());
		assertFalse(folder.exists());
		// The second tap finds no folder, so the toast reports false.
		AppStart.tap(home, "MMS测试");
		assertEquals("delete result :false", ShadowToast.getTextOfLatestToast());
	}
}
