/*
 * Clicks FtpSimpleTestActivity's buttons in order against LoopbackFtpServer, after typing the
 * server's "ip:port" into the address field. After each click, await idles the main looper until
 * the expected result text appears in the output field. At the end, a folder named after
 * Build.MODEL exists in the server home: the upload step made it even though its local file was
 * missing.
 */
package com.landicorp.fileload;

import static com.landicorp.fileload.LoopbackFtpServer.await;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.widget.EditText;

import com.landicorp.andcomlib.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** FtpSimpleTestActivity: each button's result is appended to the screen, against the typed server. */
@RunWith(RobolectricTestRunner.class)
public class FtpSimpleTestActivityTest {

	@Rule
	public LoopbackFtpServer ftp = new LoopbackFtpServer();

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void buttonsConnectLoginUploadLogoutDisconnect() throws Exception {
		// setup() runs create, start and resume, so the views exist before findViewById.
		Activity screen = Robolectric.buildActivity(FtpSimpleTestActivity.class).setup().get();
		EditText show = (EditText) screen.findViewById(R.id.et_ftp_simple_test_show);
		((EditText) screen.findViewById(R.id.et_ftp_simple_test_ip)).setText(ftp.address());

		// Each button pairs with results[i]; the check uses contains because the output field
		// gathers every result.
		int[] buttons = {R.id.btn_ftp_simple_test_connect, R.id.btn_ftp_simple_test_login,
				R.id.btn_ftp_simple_test_upload, R.id.btn_ftp_simple_test_logout,
				R.id.btn_ftp_simple_test_disconnect};
		// The upload's local file is the device's /mnt/sdcard/tt.exe, which the host lacks (7), after
		// the remote folder is made.
		String[] results = {"connect:0", "Login:true", "upload:7", "Logout:true", "disconnect:true"};
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			final String result = results[i];
			// await idles the main looper for up to 20 s, so work the click posted has run before
			// the text is checked.
			assertTrue(show.getText().toString(), await(() -> show.getText().toString().contains(result)));
		}
		// The Build.MODEL folder in the home shows the upload made its remote folder before it
		// failed on the local file.
		assertTrue(ftp.file(Build.MODEL).isDirectory());
	}
}
