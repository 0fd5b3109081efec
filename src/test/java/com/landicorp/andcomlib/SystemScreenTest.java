/*
 * Opens the system screen and drives its buttons, the number dialogs behind them, and the alarm
 * and screen broadcasts they depend on. enter clicks a button, types into the latest AlertDialog's
 * EditText and presses Yes. alarms reads the alarms scheduled through Robolectric's AlarmManager
 * shadow. The goSleep test runs ten sleep and wake cycles. In each one it waits for a new receiver
 * of the alarm action, sends screen-off, fires the 3 s alarm and sends screen-on. It then polls
 * the screen's log tag for the separator line the run writes at its end.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemScreenTest {

	/**
	 * This is the action of the receiver the screen registers for its own alarm;
	 * waitForNewAlarmReceiver matches receivers on it.
	 */
	static final String ALARM_SET = "com.landicorp.andcomlib.ActionAlarmSet";

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Each call launches the app again and taps the system test row, so every test gets a fresh
	 * screen.
	 */
	static SystemActivity open() throws Exception {
		return (SystemActivity) AppStart.open(AppStart.tap(AppStart.launch(), "系统测试"));
	}

	/**
	 * Runs everything posted to the main looper, so clicks, dialogs and broadcasts finish before
	 * the next check.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button that asks for a number, types it and answers Yes. */
	static void enter(Button button, String number) {
		button.performClick();
		// Only the most recent dialog is used, so the button must open a new one on each click.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(number);
		// The Yes button makes the screen parse the number, and idle then lets any work it posted
		// run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static ShadowAlarmManager alarms() {
		// The manager is fetched again on each call, and its shadow keeps the alarms scheduled
		// across the whole test.
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void systemScreenButtons() throws Exception {
		SystemActivity screen = open();
		screen.btn_getSystemInfo.performClick();
		idle();
		String shown = screen.resultView.getText().toString();
		// The model and SDK come from Robolectric's emulated build; the whole text is used as the
		// failure message.
		assertTrue(shown, shown.contains("设备型号：robolectric\r\n") && shown.contains("SDK 版本：35\r\n"));

		// The dialog takes seconds, so 30 is read back as 30000 ms.
		enter(screen.btn_setScrOffTimeout, "30");
		screen.btn_getScrOffTimeout.performClick();
		idle();
		assertTrue(screen.resultView.getText().toString().endsWith("30000 ms后进休眠\r\n"));

		screen.btn_disableKeyguard.performClick();
		// The lock is read from the private keyguardLock field of screen.wake, so renaming that
		// field breaks this test.
		KeyguardManager.KeyguardLock lock = ReflectionHelpers.getField(screen.wake, "keyguardLock");
		assertFalse(shadowOf(lock).isEnabled());
		screen.btn_enableKeyguard.performClick();
		assertTrue(shadowOf(lock).isEnabled());

		// the alarm lights the screen when it goes off
		long before = SystemClock.elapsedRealtime();
		enter(screen.btn_setAlarmTime, "10");
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		// The alarm is set at some moment during enter, so its trigger time must fall between the
		// clock before the call plus 10000 ms and the clock after it plus 10000 ms.
		assertTrue(alarm.getTriggerAtMs() >= before + 10000 && alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime() + 10000);
		// Firing the alarm delivers its broadcast, and idling lets the screen take its wake lock.
		alarms().fireAlarm(alarm);
		idle();
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(wakeLock.isHeld());
		screen.btn_releaseWakeLock.performClick();
		assertFalse(wakeLock.isHeld());

		enter(screen.btn_setAlarmTime, "10");
		// A fresh 10 s alarm is set first, so cancelling must leave no scheduled alarm at all.
		screen.btn_cancelAlarm.performClick();
		idle();
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	@Test
	public void numberDialogsShowTextThatIsNoInt() throws Exception {
		SystemActivity screen = open();
		// Text that is not a number, a value past the int range of 2147483647, and digits followed
		// by a letter are each echoed with an error prefix, one line per entry.
		enter(screen.btn_setScrOffTimeout, "abc");
		enter(screen.btn_setAlarmTime, "99999999999");
		enter(screen.btn_goSleep, "1x");
		assertEquals("输入错误：abc\r\n输入错误：99999999999\r\n输入错误：1x\r\n", screen.resultView.getText().toString());
		// The rejected alarm time must not schedule anything.
		assertEquals(0, alarms().getScheduledAlarms().size());
	}

	/** The goSleep button runs ten cycles: screen off, then the alarm wakes it 3 s later. */
	@Test
	public void goSleepRunsTenSleepWakeCycles() throws Exception {
		SystemActivity screen = open();
		// 0 is the screen-off timeout the run uses; it must still be set when the ten cycles end.
		enter(screen.btn_goSleep, "0");
		Object receiver = null;
		for (int cycle = 0; cycle < 10; cycle++) {
			// Each cycle registers a new receiver. Waiting for one that is not the previous one
			// ensures the test acts on this cycle's receiver and not the last.
			receiver = waitForNewAlarmReceiver(receiver);
			screen.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			idle();
			long end = System.currentTimeMillis() + 5000;
			// The alarm is scheduled off the test thread after the screen-off broadcast, so the
			// test polls for it for up to 5 s.
			while (alarms().peekNextScheduledAlarm() == null && System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
			// The exact match holds only while Robolectric's clock does not move between
			// scheduling and this check.
			assertEquals(SystemClock.elapsedRealtime() + 3000, alarm.getTriggerAtMs());
			alarms().fireAlarm(alarm);
			idle();
			// Firing the alarm must wake the screen, so the newest wake lock is held.
			assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
			screen.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			idle();
		}
		long end = System.currentTimeMillis() + 5000;
		// The separator line is logged after the tenth cycle; the test waits up to 5 s for it and
		// then expects it as the tag's second entry.
		while (!ShadowLog.getLogsForTag("landi_tag_andcomlib_systemActivity").toString().contains("--------------------")
				&& System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertTrue(ShadowLog.getLogsForTag("landi_tag_andcomlib_systemActivity").get(1).msg.equals("--------------------"));
		assertEquals(0, screen.wake.getSrcOffTimeout());

		// -1 keeps the screen on: the ten calls return at once
		enter(screen.btn_goSleep, "-1");
		end = System.currentTimeMillis() + 5000;
		// The -1 run adds one more separator, so the test waits for a third log entry under the
		// tag.
		while (ShadowLog.getLogsForTag("landi_tag_andcomlib_systemActivity").size() < 3 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals("--------------------", ShadowLog.getLogsForTag("landi_tag_andcomlib_systemActivity").get(2).msg);
		assertEquals(-1, screen.wake.getSrcOffTimeout());
	}

	/**
	 * Scans the application's registered receivers every 20 ms for up to 5 s. It returns the first
	 * one whose filter has the alarm action and which is not the given previous receiver, compared
	 * by identity. A null previous matches any receiver. The test fails if none shows up in time.
	 */
	static Object waitForNewAlarmReceiver(Object previous) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				if (wrapper.getIntentFilter().hasAction(ALARM_SET) && wrapper.getBroadcastReceiver() != previous) {
					return wrapper.getBroadcastReceiver();
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no alarm receiver registered");
	}
}
