/*
 * Runs the FTP utility screen's five rows in list order against LoopbackFtpServer. The server's
 * address is saved in TestPreference under FTP_UTILS_SERVER before the screen opens. Each row's
 * label is checked, then the row is clicked and the test waits for its line in the result field
 * before the next click. The list step must name the apk placed under app/, and the mkDir step
 * must leave the nested folder test/adb/debug/dddd/asd/vb on the server.
 */
package com.landicorp.andcomlib;

import static com.landicorp.fileload.LoopbackFtpServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.landicorp.file.TestPreference;
import com.landicorp.fileload.LoopbackFtpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The "FTP" row's screen: its rows run FtpUtils steps against the server from the settings. */
@RunWith(RobolectricTestRunner.class)
public class FtpUtilsTestActivityTest {

	@Rule
	public LoopbackFtpServer ftp = new LoopbackFtpServer();

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void rowsConnectLoginListMakeFoldersLogout() throws Exception {
		// The apk file name is what the fileList row must print.
		ftp.write("app/AndComLib_V1.0Build20190909.apk", "apk");
		new TestPreference(RuntimeEnvironment.getApplication()).putString("FTP_UTILS_SERVER", ftp.address());
		Activity screen = AppStart.open(AppStart.tap(AppStart.launch(), "FTP"));
		ListView rows = (ListView) screen.findViewById(R.id.lv_test_list_show_castList);
		EditText result = (EditText) screen.findViewById(R.id.et_test_list_show_showResult);

		String[] expected = {"__ftpConnect:0", "__ftpLogin:true", "AndComLib_V1.0Build20190909.apk",
				"mkDirAndChangeWorkDir:true", "logout:true"};
		for (int i = 0; i < expected.length; i++) {
			// each row is labelled with the step it runs
			assertEquals(new String[] {"connect", "login", "fileList", "mkDir", "logout"}[i], rows.getAdapter().getItem(i));
			rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
			final String line = expected[i];
			// The failure message carries the whole result text, so a wrong step's output shows.
			assertTrue(result.getText().toString(), await(() -> result.getText().toString().contains(line)));
		}
		assertTrue(ftp.file("test/adb/debug/dddd/asd/vb").isDirectory());
	}
}
