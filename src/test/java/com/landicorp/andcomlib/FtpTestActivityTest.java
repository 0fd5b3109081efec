/*
 * Exercises the FTP test screen against LoopbackFtpServer, a JUnit rule that gives each test a
 * fresh local server. The first test logs a line and puts a file in a folder, fills in the server
 * fields and presses Start. It expects the day's log file under task/0000000/ and the model, then
 * the folder's file under readCharacteristicNotification/ and the model. The screen must show
 * upload result 0 and zero errors, and show the typed fields again when reopened. The second test
 * checks that the Wi-Fi button turns Wi-Fi on and adds the TCS11 network, and that connection
 * shows once Wi-Fi is marked connected.
 */
package com.landicorp.andcomlib;

import static com.landicorp.fileload.LoopbackFtpServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.widget.EditText;

import com.landicorp.fileload.LoopbackFtpServer;
import com.landicorp.poslog.TestLogger;
import com.landicorp.sdcard.SDCard;
import com.landicorp.system.SystemLib;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

/** The "FTP测试" screen: Start uploads the test-log folder and the typed file to the typed server; Wi-Fi connect. */
@RunWith(RobolectricTestRunner.class)
public class FtpTestActivityTest {

	@Rule
	public LoopbackFtpServer ftp = new LoopbackFtpServer();

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private static String text(Activity screen, int id) {
		return ((EditText) screen.findViewById(id)).getText().toString();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void startUploadsTheTestLogFolderAndTheTypedFolderToTheTypedServerAndKeepsTheFields() throws Exception {
		TestLogger.testLog("FtpTestActivityTest", "line to upload");
		Activity screen = AppStart.open(AppStart.tap(AppStart.launch(), "FTP测试"));
		String file = new SDCard().getSDCardPath() + "FTP_UPLOAD";
		new File(file).mkdirs();
		Files.write(new File(file, "typed.txt").toPath(), "typed folder".getBytes("UTF-8"));
		type(screen, R.id.edt_ftp_ip, "127.0.0.1");
		type(screen, R.id.edt_ftp_port, String.valueOf(ftp.port));
		type(screen, R.id.edt_ftp_user, "test");
		type(screen, R.id.edt_ftp_password, "test");
		// The folder path is typed into the file field, and its one file, typed.txt, must reach
		// the server.
		type(screen, R.id.edt_ftp_file, file);
		screen.findViewById(R.id.btn_ftp_start).performClick();

		// The log file name is the current date plus _log.txt, the file TestLogger.testLog wrote
		// to above.
		final String log = SystemLib.getCurrentDate() + "_log.txt";
		assertTrue(await(() -> ftp.stored.contains(log)));
		String remote = ftp.read("task/0000000/" + Build.MODEL + "/" + log);
		assertTrue(remote, remote.contains("line to upload"));
		// Then the typed folder, and its result on the screen.
		assertTrue(await(() -> text(screen, R.id.et_ftp_show).contains("上传结果：0")));
		// The file lands under readCharacteristicNotification/ and the model, not under the local
		// folder's name.
		assertEquals("typed folder", ftp.read("readCharacteristicNotification/" + Build.MODEL + "/typed.txt"));
		assertTrue(await(() -> text(screen, R.id.et_ftp_show).contains("上传错误总次数：0")));

		// A new instance opened by a plain intent must show the values typed earlier, so the
		// screen keeps its fields between instances.
		Activity again = AppStart.open(new Intent(screen, FtpTestActivity.class));
		assertEquals("127.0.0.1", text(again, R.id.edt_ftp_ip));
		assertEquals(file, text(again, R.id.edt_ftp_file));
	}

	@Test
	public void wifiConnectTurnsWifiOnAndJoinsTcs11() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi starts off, so the later isWifiEnabled check shows the button turned it on.
		wifi.setWifiEnabled(false);
		Activity screen = AppStart.open(new Intent(app, FtpTestActivity.class));
		screen.findViewById(R.id.btn_ftp_wifi_connect).performClick();

		assertTrue(await(() -> {
			for (WifiConfiguration network : wifi.getConfiguredNetworks()) {
				// Configured SSIDs carry literal double quotes, hence the escaped quotes around
				// TCS11.
				if (network.SSID.equals("\"TCS11\"")) {
					return true;
				}
			}
			return false;
		}));
		assertTrue(wifi.isWifiEnabled());
		// The network comes up: the screen sees it connected.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
				ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// The connected line appears only after the shadow network info reports Wi-Fi connected.
		assertTrue(await(() -> text(screen, R.id.et_ftp_show).contains("连接WIFI：true")));
		assertTrue(text(screen, R.id.et_ftp_show).contains("打开WIFI：true"));
	}
}
