/*
 * Covers the logging helpers with a mounted SD card. TestLogger appends lines to a daily file in
 * the folder that LoggerConfig names, while Log.i reaches only logcat. OutputRet writes one result
 * file per case id, and LogcatBackUp captures logcat into a daily file until it is stopped. File
 * names join SystemLib.getCurrentDate() or the case id with fixed suffixes, so the tests build the
 * same names to read results back.
 */
package com.landicorp.poslog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Environment;

import com.landicorp.system.SystemLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	static List<String> lines(File file) throws Exception {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	@Test
	public void testLogAndResultsGoToTheTestLogFolder() throws Exception {
		String folder = LoggerConfig.getTestLogPath();
		assertEquals("TestLog_" + Build.BRAND + "_" + Build.MODEL, new File(folder).getName());
		assertTrue(TestLogger.testLog("tag_a", "hello"));
		Log.i("tag_b", "only logcat");
		List<String> daily = lines(new File(folder, SystemLib.getCurrentDate() + "_log.txt"));
		// The last line of the daily file ends with "]tag_a:hello", which is a prefix closed by
		// ']' followed by tag, colon and message.
		assertTrue(daily.get(daily.size() - 1), daily.get(daily.size() - 1).endsWith("]tag_a:hello"));
		assertEquals("only logcat", ShadowLog.getLogsForTag("tag_b").get(0).msg);
		// the folder stays on the SD card while the card is not mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// getDefaultPath still resolves under the external storage directory with the same folder
		// name, even with the card unmounted.
		assertEquals(new File(Environment.getExternalStorageDirectory(), new File(folder).getName()).getPath(),
				TestLogger.getDefaultPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		LinkedHashMap<String, LinkedHashMap<String, String>> map = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		map.put("t1", new LinkedHashMap<String, String>());
		map.get("t1").put("a", "1");
		map.get("t1").put("b", "2");
		assertTrue(OutputRet.writeOutputResult("id_aaa", map, false));
		File result = new File(folder, "case_id_aaa_result_log.txt");
		// Each map entry becomes "$name$", then each key:value followed by " ^!^ ", then CRLF, so
		// {t1:{a:1,b:2}} gives "$t1$a:1 ^!^ b:2 ^!^ \r\n".
		assertEquals("$t1$a:1 ^!^ b:2 ^!^ \r\n", new String(Files.readAllBytes(result.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void resultFileAppendsOrStartsAfreshAndRefusesNoMap() throws Exception {
		LinkedHashMap<String, LinkedHashMap<String, String>> map = new LinkedHashMap<String, LinkedHashMap<String, String>>();
		map.put("n", new LinkedHashMap<String, String>());
		map.get("n").put("k", "v");
		File result = new File(LoggerConfig.getTestLogPath(), "case_rules_result_log.txt");
		// Passing false starts the file afresh and true appends: false then true gives 2 lines,
		// and another false brings it back to 1. A null or empty map returns false and leaves the
		// file as it was.
		OutputRet.writeOutputResult("rules", map, false);
		OutputRet.writeOutputResult("rules", map, true);
		assertEquals(2, lines(result).size());
		OutputRet.writeOutputResult("rules", map, false);
		assertEquals(1, lines(result).size());
		assertFalse(OutputRet.writeOutputResult("rules", null, true));
		assertFalse(OutputRet.writeOutputResult("rules", new LinkedHashMap<String, LinkedHashMap<String, String>>(), true));
		assertEquals(1, lines(result).size());
	}

	@Test
	public void backUpCaptureEndsTheProcessOfEachStart() throws Exception {
		LogcatBackUp capture = new LogcatBackUp();
		capture.setLogcatPath(LoggerConfig.getTestLogPath() + "/backup");
		File file = new File(capture.getLogcatPath(), SystemLib.getCurrentDate() + "_logcat.txt");
		// Starts capture twice, then waits up to 10 s for at least two lines in the daily file.
		// After stopping it waits 1.5 s for the last output to settle, and a further 1.5 s without
		// new lines shows no capture is still running.
		capture.startLogcat();
		capture.startLogcat();
		long end = System.currentTimeMillis() + 10000;
		while ((!file.exists() || lines(file).size() < 2) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		capture.stopLogcat();
		Thread.sleep(1500);
		int stopped = lines(file).size();
		assertTrue(stopped >= 2);
		Thread.sleep(1500);
		assertEquals(stopped, lines(file).size());
	}
}
