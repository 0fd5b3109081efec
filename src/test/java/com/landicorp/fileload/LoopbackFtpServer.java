/*
 * A JUnit rule that starts an Apache FtpServer before each test, then stops it and deletes its
 * temp folder afterwards. Accounts live in a properties user manager inside the temp folder; every
 * password equals its user name and all accounts share one home folder. An Ftplet sees each
 * command. A STOR whose file name has a positive count in refuse gets a 550 reply and is skipped,
 * and the count goes down by one; each completed upload adds its file name to stored. Tests read
 * port only after before() has run, and use file, read and write to reach the home folder
 * directly.
 */
package com.landicorp.fileload;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.ftpserver.ConnectionConfigFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.rules.ExternalResource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * A real FTP server (Apache FtpServer) on 127.0.0.1 and a free port, home folder in a temp dir, with
 * the accounts the code logs in as ("test", "readCharacteristicNotification", both with write
 * permission) and "guest" (read only). It records the names of the files stored, in order, and can
 * refuse the next STOR of a file name a given number of times.
 */
public class LoopbackFtpServer extends ExternalResource {

	/**
	 * The home folder shared by all three accounts; file(path) resolves against it.
	 */
	public File home;
	/**
	 * Temp root holding home and users.properties; after() deletes all of it.
	 */
	private File root;
	/**
	 * The real port is known only once the server has started, because the listener asks for port
	 * 0.
	 */
	public int port;
	/**
	 * Synchronized because server threads append to it while the test thread reads and clears it.
	 */
	public final List<String> stored = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Maps a file name to the refusals still left; keys are bare names, so the same name is
	 * refused in any folder.
	 */
	public final Map<String, Integer> refuse = new ConcurrentHashMap<String, Integer>();
	private FtpServer server;

	@Override
	protected void before() throws Exception {
		root = Files.createTempDirectory("ftp").toFile();
		home = new File(root, "home");
		home.mkdir();
		File userFile = new File(root, "users.properties");
		// Created empty before the user manager is built on it; the accounts are then added
		// through save.
		userFile.createNewFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port, which is read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		ConnectionConfigFactory connections = new ConnectionConfigFactory();
		// A high login cap and no delay after a failed login keep tests that fail logins or open
		// many connections from stalling.
		connections.setMaxLogins(1000);
		connections.setLoginFailureDelay(0);
		factory.setConnectionConfig(connections.createConnectionConfig());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setFile(userFile);
		UserManager userManager = users.createUserManager();
		addUser(userManager, "test", true);
		addUser(userManager, "readCharacteristicNotification", true);
		addUser(userManager, "guest", false);
		factory.setUserManager(userManager);
		Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
		ftplets.put("record", new DefaultFtplet() {
			@Override
			public FtpletResult beforeCommand(FtpSession session, FtpRequest request)
					throws org.apache.ftpserver.ftplet.FtpException, java.io.IOException {
				if ("STOR".equals(request.getCommand())) {
					// Takes only the last path element, so "/task/dev/mid.txt" matches the key
					// "mid.txt".
					String name = new File(request.getArgument()).getName();
					Integer times = refuse.get(name);
					if (times != null && times > 0) {
						refuse.put(name, times - 1);
						// Writes the 550 reply itself and returns SKIP, so the server never runs
						// the STOR: no file is stored and onUploadEnd is not called.
						session.write(new DefaultFtpReply(550, "refused"));
						return FtpletResult.SKIP;
					}
				}
				return super.beforeCommand(session, request);
			}

			@Override
			public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) {
				// Runs only after a completed upload, so stored lists the successful STORs in the
				// order they finished.
				stored.add(new File(request.getArgument()).getName());
				return FtpletResult.DEFAULT;
			}
		});
		factory.setFtplets(ftplets);
		server = factory.createServer();
		server.start();
		// The cast to DefaultFtpServer is needed to reach the listener and its bound port.
		port = ((DefaultFtpServer) server).getListener("default").getPort();
	}

	private void addUser(UserManager userManager, String name, boolean write) throws Exception {
		BaseUser user = new BaseUser();
		user.setName(name);
		// The password equals the name, which FileLoadTest's load(user) relies on.
		user.setPassword(name);
		user.setHomeDirectory(home.getAbsolutePath());
		List<Authority> authorities = new ArrayList<Authority>();
		if (write) {
			// Without WritePermission the account can list and download, but making folders and
			// storing files are denied; this is the "guest" case.
			authorities.add(new WritePermission());
		}
		user.setAuthorities(authorities);
		userManager.save(user);
	}

	@Override
	protected void after() {
		// Stops the server before deleting, so no session still uses the files.
		server.stop();
		delete(root);
	}

	/**
	 * Deletes depth first, children before their parent, because a folder that is not empty cannot
	 * be deleted; listFiles returns null for a plain file.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** "127.0.0.1:port", as the screens' settings hold it. */
	public String address() {
		return "127.0.0.1:" + port;
	}

	public File file(String path) {
		return new File(home, path);
	}

	public String read(String path) throws Exception {
		return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
	}

	public File write(String path, String text) throws Exception {
		File file = file(path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Runs the main looper until the condition holds; false after 20 s. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		// Idles once before the first check, so a condition that needs only pending looper work
		// passes without sleeping.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}
}
