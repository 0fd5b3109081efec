/*
 * Every FileLoad here is built with the loopback server's port and a user whose password equals
 * its name. As a result "test" can write, "guest" can only read, and any other password fails at
 * login. The tests cover a transfer round trip and listing, and the EM_RETURN code for each stage
 * that can fail: refused connect, connect timeout, login, folder creation, store, and missing
 * local or remote file. They also check the order of a folder upload with its single retry, and
 * how updateApp picks the highest version on the server.
 */
package com.landicorp.fileload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.apache.commons.net.ftp.FTPFile;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** FileLoad and FtpUtils against a real FTP server on 127.0.0.1, as a caller uses them. */
@RunWith(RobolectricTestRunner.class)
public class FileLoadTest {

	@Rule
	public LoopbackFtpServer ftp = new LoopbackFtpServer();
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void mountSdCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * The password equals the user name, matching how LoopbackFtpServer creates its accounts.
	 */
	private FileLoad load(String user) {
		return new FileLoad(new FtpParam("127.0.0.1", ftp.port, user, user));
	}

	/**
	 * Writes the text as UTF-8 under the temp folder, making the parent folders first, and returns
	 * the file.
	 */
	private File local(String path, String text) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void uploadsDownloadsAndListsFiles() throws Exception {
		FileLoad load = load("test");
		File local = local("hello.txt", "hello ftp");
		// The remote folders /up/a do not exist yet, so this success shows uploadFile creates them
		// before storing.
		assertEquals(EM_RETURN.EM_SUCCESS, load.uploadFile(local.getPath(), "/up/a/hello.txt", 3000));
		assertEquals("hello ftp", ftp.read("up/a/hello.txt"));

		File back = new File(tmp.getRoot(), "back/hello.txt");
		// The local back/ folder does not exist either, yet the download succeeds and writes the
		// file there.
		assertEquals(EM_RETURN.EM_SUCCESS, load.downLoadFile(back.getPath(), "/up/a/hello.txt", 3000));
		assertEquals("hello ftp", read(back));

		FTPFile[] files = load.getFtpFiles("/up/a", 3000);
		assertEquals("hello.txt", files[0].getName());
		assertEquals(1, files.length);

		// one connection: two downloads, a list, then a relative path from the root
		FtpUtils utils = new FtpUtils(false);
		// __ftpConnect returns 0 on success and __ftpLogin returns true; both calls come before
		// any transfer on this FtpUtils.
		assertEquals(0, utils.__ftpConnect("127.0.0.1", ftp.port, 3000));
		assertTrue(utils.__ftpLogin("test", "test"));
		assertEquals(0, utils.downLoadFile(back.getPath(), "/up/a/hello.txt"));
		assertEquals(0, utils.downLoadFile(back.getPath(), "/up/a/hello.txt"));
		assertEquals("hello.txt", utils.getFtpFiles("/up/a")[0].getName());
		// Moves back to "/" after the listing, so the relative path rel/b/hello.txt resolves from
		// the home folder.
		assertTrue(utils.changeWorkingDirectory("/"));
		assertEquals(0, utils.upLoadFile(local.getPath(), "rel/b/hello.txt"));
		assertEquals("hello ftp", ftp.read("rel/b/hello.txt"));
	}

	@Test
	public void returnCodesOfEachFailure() throws Exception {
		String local = local("x.txt", "x").getPath();
		// Binds and then closes a listener to get a port where nothing listens; the connect is
		// refused, which maps to EM_CONNECT_ERROR.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		closed.close();
		assertEquals(EM_RETURN.EM_CONNECT_ERROR,
				new FileLoad("127.0.0.1", closed.getLocalPort(), "test", "test").uploadFile(local, "/x.txt", 1000));

		// A listener whose backlog is full never answers: the connect times out.
		ServerSocket full = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		List<Socket> queued = new ArrayList<Socket>();
		try {
			// Fills the backlog of 1 by connecting until one attempt times out after 300 ms, at
			// most ten times. Every socket is kept so the finally block can close it.
			for (int i = 0; i < 10; i++) {
				Socket socket = new Socket();
				queued.add(socket);
				try {
					socket.connect(new InetSocketAddress("127.0.0.1", full.getLocalPort()), 300);
				} catch (SocketTimeoutException e) {
					break;
				}
			}
			// With the backlog full, uploadFile's own 300 ms connect also times out, which gives
			// EM_CONNECT_TIMEOUT rather than a refusal.
			assertEquals(EM_RETURN.EM_CONNECT_TIMEOUT,
					new FileLoad("127.0.0.1", full.getLocalPort(), "test", "test").uploadFile(local, "/x.txt", 300));
		} finally {
			for (Socket socket : queued) {
				socket.close();
			}
			full.close();
		}

		// A wrong password yields EM_LOGIN_ERROR from uploadFile, and getFtpFiles returns null for
		// the same failure.
		assertEquals(EM_RETURN.EM_LOGIN_ERROR,
				new FileLoad("127.0.0.1", ftp.port, "test", "wrong").uploadFile(local, "/x.txt", 3000));
		assertNull(new FileLoad("127.0.0.1", ftp.port, "test", "wrong").getFtpFiles("/", 3000));
		// guest has no write permission. A new remote folder fails first, with EM_MK_DIR_ERROR; in
		// the root folder the store itself fails, with EM_UPLOAD_ERROR.
		assertEquals(EM_RETURN.EM_MK_DIR_ERROR, load("guest").uploadFile(local, "/new/x.txt", 3000));
		assertEquals(EM_RETURN.EM_UPLOAD_ERROR, load("guest").uploadFile(local, "/x.txt", 3000));
		// A missing local source and a missing remote file both yield EM_FILE_NO_FIND, and listing
		// a missing folder returns null.
		assertEquals(EM_RETURN.EM_FILE_NO_FIND,
				load("test").uploadFile(new File(tmp.getRoot(), "none.txt").getPath(), "/x.txt", 3000));
		assertEquals(EM_RETURN.EM_FILE_NO_FIND,
				load("test").downLoadFile(new File(tmp.getRoot(), "d/none.txt").getPath(), "/none.txt", 3000));
		assertNull(load("test").getFtpFiles("/none", 3000));
		// A transfer on a connection that is not open is an I/O error.
		assertEquals(EM_RETURN.EM_DOWNLOAD_ERROR,
				new FtpUtils(false).downLoadFile(new File(tmp.getRoot(), "d/y.txt").getPath(), "/x.txt"));
	}

	@Test
	public void uploadPathSendsSmallestFirstAndRetriesOnceAfterNewLogin() throws Exception {
		// The sizes are 31, 20 and 10 bytes, and small.txt sits in a subfolder, so uploadPath
		// walks subfolders and sends the smallest first.
		local("logs/big.txt", "0123456789012345678901234567890");
		local("logs/mid.txt", "01234567890123456789");
		local("logs/sub/small.txt", "0123456789");
		String folder = new File(tmp.getRoot(), "logs").getPath();

		FileLoad load = load("test");
		// The server refuses mid.txt's first STOR. uploadPath retries it, so all three files
		// arrive and getReUploadTime reports one retry.
		ftp.refuse.put("mid.txt", 1);
		assertEquals(EM_RETURN.EM_SUCCESS, load.uploadPath(folder, "/task/dev", 3000));
		assertEquals(Arrays.asList("small.txt", "mid.txt", "big.txt"), ftp.stored);
		assertEquals(1, load.getReUploadTime());
		assertEquals("01234567890123456789", ftp.read("task/dev/mid.txt"));

		// Refused twice: the folder upload stops at that file.
		ftp.stored.clear();
		// Two refusals use up the single retry: the upload stops after small.txt, and big.txt is
		// never sent.
		ftp.refuse.put("mid.txt", 2);
		assertEquals(EM_RETURN.EM_UPLOAD_ERROR, load.uploadPath(folder, "/task/dev", 3000));
		assertEquals(Arrays.asList("small.txt"), ftp.stored);

		// A file path given in place of a folder yields EM_ERROR.
		assertEquals(EM_RETURN.EM_ERROR, load.uploadPath(new File(folder, "big.txt").getPath(), "/task", 3000));
	}

	@Test
	public void updateAppDownloadsTheNewestMatchingVersion() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		FileLoad load = load("test");
		// With no app folder on the server the result is EM_ERROR. With only another app's apk it
		// is EM_FILE_NO_FIND, and with the installed version present it is EM_LAST_VERSION.
		assertEquals(EM_RETURN.EM_ERROR, load.updateApp(app, false));
		ftp.write("app/Other_V9.9Build20990101.apk", "other");
		assertEquals(EM_RETURN.EM_FILE_NO_FIND, load.updateApp(app, false));
		// The app is AndComLib 1.0.
		ftp.write("app/AndComLib_V1.0Build20190909.apk", "v1.0");
		assertEquals(EM_RETURN.EM_LAST_VERSION, load.updateApp(app, false));

		// versions compare part by part as numbers; a name without one is never the newest
		ftp.write("app/AndComLib_X.apk", "x");
		assertEquals(EM_RETURN.EM_LAST_VERSION, load.updateApp(app, false));
		// 1.10 beats 1.9 because 10 > 9 as numbers, although "1.10" sorts before "1.9" as text.
		ftp.write("app/AndComLib_V1.10Build20200202.apk", "v1.10");
		ftp.write("app/AndComLib_V1.9Build20200101.apk", "v1.9");
		// With true, the newest apk is saved under getFtpAppDownLoadPath() and an ACTION_VIEW
		// intent with its file URI is started.
		assertEquals(EM_RETURN.EM_SUCCESS, load.updateApp(app, true));
		File apk = new File(FileLoad.getFtpAppDownLoadPath() + "AndComLib_V1.10Build20200202.apk");
		assertEquals("v1.10", read(apk));
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The apk lies outside the temporary folder, so it is removed here by hand.
		assertTrue(apk.delete());
	}
}
