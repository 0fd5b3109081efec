/*
 * Runs a minimal LandiTestView subclass as an activity and follows the frame's whole life. Start
 * and stop broadcasts surround the case, and the message and end marker appear on screen. On disk
 * it checks a daily log and a result file for the case. Back then brings an exit dialog, and
 * destroying the activity triggers the case's destory callback. The case completes asynchronously,
 * so the test polls with the main looper idled until both broadcasts arrive before checking
 * anything else.
 */
package com.landicorp.testframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.landicorp.poslog.LoggerConfig;
import com.landicorp.system.SystemLib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LandiTestViewTest {

	/** A test case as a caller writes one on the frame. */
	public static class SampleCase extends LandiTestView {
		/**
		 * Counts destory calls, so the test can tell that cancelling the exit does not destroy the
		 * case and that destroying the activity does so exactly once.
		 */
		int destroyed;

		public void init() {
		}

		public void test() {
			showMessage("step one", true);
		}

		public String getCaseName() {
			return "frame_case";
		}

		/**
		 * One group r holding key ok with value true, which the frame writes to the result file as
		 * $r$ok:true ^!^.
		 */
		public LinkedHashMap<String, LinkedHashMap<String, String>> result() {
			LinkedHashMap<String, LinkedHashMap<String, String>> map = new LinkedHashMap<String, LinkedHashMap<String, String>>();
			map.put("r", new LinkedHashMap<String, String>());
			map.get("r").put("ok", "true");
			return map;
		}

		public void destory() {
			destroyed++;
		}
	}

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void frameRunsTheCaseWritesResultsAndAsksBeforeExit() throws Exception {
		final List<String> broadcasts = new ArrayList<String>();
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the action, the start extra and the stop extra, so a missing extra shows
				// up as null in the string.
				broadcasts.add(intent.getAction() + ":" + intent.getStringExtra(LandiTestView.EXTRA_TEST_START)
						+ ":" + intent.getStringExtra(LandiTestView.EXTRA_TEST_STOP));
			}
		}, new IntentFilter(LandiTestView.ACTION_TEST_START) {{ addAction(LandiTestView.ACTION_TEST_STOP); }});
		ActivityController<SampleCase> controller = Robolectric.buildActivity(SampleCase.class).setup();
		SampleCase screen = controller.get();
		// Waits up to 10 s, idling the main looper each round so queued work and broadcasts run.
		long end = System.currentTimeMillis() + 10000;
		while (broadcasts.size() < 2 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The start broadcast names the case only in EXTRA_TEST_START and the stop broadcast only
		// in EXTRA_TEST_STOP; start arrives first.
		assertEquals("[ACTION_LandiTestView_Test_Start:frame_case:null, ACTION_LandiTestView_Test_STOP:null:frame_case]",
				broadcasts.toString());
		assertEquals("frame_case", screen.tv_caseName.getText().toString());
		// The first child of the log view holds the message and then the end marker, each ended by
		// \r\n.
		assertEquals("step one\r\n**********test end***********\r\n",
				((TextView) screen.logView.getChildAt(0)).getText().toString());
		String folder = LoggerConfig.getTestLogPath();
		// The daily log is named SystemLib.getCurrentDate() plus _log.txt. Each line has a prefix
		// ending in a colon, so only the text after the colon is matched.
		String daily = new String(Files.readAllBytes(new File(folder, SystemLib.getCurrentDate() + "_log.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(daily, daily.contains(":step one\r\n") && daily.contains(":**********test end***********\r\n"));
		// The result file is named case_ plus the case name plus _result_log.txt and holds the
		// whole result map on one line.
		assertEquals("$r$ok:true ^!^ \r\n", new String(Files.readAllBytes(
				new File(folder, "case_frame_case_result_log.txt").toPath()), StandardCharsets.UTF_8));

		// Back is consumed and opens a confirmation dialog instead of closing the screen.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button keeps the screen open, and destory has not run.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertEquals(0, screen.destroyed);
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A second back press followed by the positive button finishes the activity once the main
		// looper runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		// destory runs when the activity is destroyed, not when it finishes.
		controller.destroy();
		assertEquals(1, screen.destroyed);
	}
}
