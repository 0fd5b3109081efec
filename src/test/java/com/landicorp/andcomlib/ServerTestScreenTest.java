/*
 * Opens the plain Test screen, then the ServerTest screen, and clicks the first four rows of its
 * command list, idling the main looper after each click so posted work and service callbacks run.
 * Robolectric's application shadow then must show one start, one stop and one unbind of
 * MyTestServer. The screen's log tag must show the connection callback first.
 */
package com.landicorp.andcomlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.landicorp.server.test.MyTestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerTestScreenTest {

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void testScreenOpensAndServerRowsDriveMyTestServer() throws Exception {
		// Opening the Test screen checks only that its button was found after inflation.
		TestActivity test = (TestActivity) AppStart.open(AppStart.tap(AppStart.launch(), "Test"));
		assertNotNull(test.btn);

		// A fresh launch gives a new home screen to tap from.
		ServerTestActivity screen = (ServerTestActivity) AppStart.open(AppStart.tap(AppStart.launch(), "ServerTest"));
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		String server = MyTestServer.class.getName();
		for (int row = 0; row < 4; row++) {
			// performItemClick takes the view, the position and the id; no row view is needed, so
			// null is passed and the id equals the position.
			screen.lv_cmdSend.performItemClick(null, row, row);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// getNextStartedService and getNextStoppedService take the intent off the shadow's queue,
		// so each can be checked only once.
		assertEquals(server, app.getNextStartedService().getComponent().getClassName());
		assertEquals(server, app.getNextStoppedService().getComponent().getClassName());
		// The first recorded unbind must use the screen's own connection object, compared by
		// equality.
		assertEquals(screen.myConnect, app.getUnboundServiceConnections().get(0));
		assertEquals("onServiceConnected", ShadowLog.getLogsForTag("landi_tag_andcomlib_ServerTestActivity").get(0).msg);
		// a second unbind finds nothing bound and is ignored
		screen.lv_cmdSend.performItemClick(null, 3, 3);
	}
}
