/*
 * Starts several small demo screens under Robolectric and checks what each one shows, logs or
 * draws. The handler-thread test points the screen's settings at a local server socket. It waits
 * for the screen to connect and for its worker thread to log, then quits that thread through the
 * list. The second test builds layouts made in code, shows a dialog whose text view logs a fixed
 * message, and draws a view on a recording canvas.
 */
package com.landicorp.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.Environment;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landicorp.andcomlib.R;
import com.landicorp.file.TestPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void handlerThreadScreenReachesTheServerFromTheSettings() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 1 is enough for the one
		// connection expected; the socket listens only on the loopback address.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			// Makes accept() below throw after 10 s instead of hanging when the screen never
			// connects.
			server.setSoTimeout(10000);
			TestPreference settings = new TestPreference(RuntimeEnvironment.getApplication());
			// Written before the activity is built, so the screen finds this server's host and
			// port when it starts.
			settings.putString("TCP_SERVER_IP", "127.0.0.1");
			settings.putString("TCP_SERVER_PORT", String.valueOf(server.getLocalPort()));
			THandlerThread screen = Robolectric.buildActivity(THandlerThread.class).setup().get();
			Socket client = server.accept();
			client.close();
			// The awaited message comes from another thread, so the test polls every 20 ms for up
			// to 5 s rather than checking once.
			long end = System.currentTimeMillis() + 5000;
			while (!ShadowLog.getLogsForTag("landi_tag_THandlerThread").toString().contains("age is 20, name isJhon")
					&& System.currentTimeMillis() < end) {
				Thread.sleep(20);
			}
			assertTrue(ShadowLog.getLogsForTag("landi_tag_THandlerThread").toString().contains("age is 20, name isJhon"));
			// the first row quits the handler thread
			screen.listView.performItemClick(null, 0, 0);
			// join waits up to 5 s for the thread to end; isAlive then shows whether the click
			// really stopped it.
			screen.handlerThread.join(5000);
			assertFalse(screen.handlerThread.isAlive());
		} finally {
			// Closing in finally frees the port even when an assertion fails.
			server.close();
		}
	}

	@Test
	public void codeBuiltScreensDialogAndView() {
		CodeLayout codeLayout = Robolectric.buildActivity(CodeLayout.class).setup().get();
		assertEquals("DEBUG", codeLayout.tv_caseName.getText().toString());
		// The message text view must be the scroll view's direct child at index 0.
		assertEquals(codeLayout.tv_showMessage, codeLayout.sv_showMessage.getChildAt(0));
		// The first child of the content frame is the root layout that CodeView set; child 1 of
		// that layout is the button.
		LinearLayout codeView = (LinearLayout) ((android.view.ViewGroup) Robolectric.buildActivity(CodeView.class)
				.setup().get().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("OK", ((Button) codeView.getChildAt(1)).getText().toString());
		// the button takes the row beside the space
		assertEquals(codeView.getWidth(), codeView.getChildAt(1).getWidth());
		// Guards the equality above, since two zero widths would also match when nothing was laid
		// out.
		assertTrue(codeView.getWidth() > 0);
		assertFalse(Robolectric.buildActivity(LayoutTest.class).setup().get().isFinishing());

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		DialogTest dialog = new DialogTest(host);
		dialog.show();
		((TextView) dialog.findViewById(R.id.enableBluetooth)).performClick();
		// The click logs under the tag with nothing after its prefix, and this is the first
		// message under it.
		assertEquals("&&&&DDDDDDDDDDDDDDD&&&&&&&&&&&&&&&&&", ShadowLog.getLogsForTag("landi_tag_").get(0).msg);

		MyView myView = new MyView(host);
		// x sets the circle's centre. The shadow canvas records circles instead of painting them,
		// so the centre and radius can be read back.
		myView.x = 50;
		Canvas canvas = new Canvas();
		myView.draw(canvas);
		ShadowCanvas drawn = Shadow.extract(canvas);
		assertEquals(50f, drawn.getDrawnCircle(0).centerX, 0f);
		assertEquals(10f, drawn.getDrawnCircle(0).radius, 0f);
	}
}
