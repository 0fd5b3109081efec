/*
 * Runs GetConfigAdapter's audio adaptation end to end under Robolectric and checks both what it
 * reports and what it leaves on disk. Each test starts with reset transports, a plugged reader and
 * a fresh FTP server on a loopback address whose home is a new temp folder. adaptsAndUploads
 * points the adapter at that server and waits for the output folder to show up there.
 * rerunsAndFailures runs without upload and reaches the error paths by unplugging the reader and
 * muting the music stream. Outcomes reach the test thread only through the queue in Adapter.
 */
package com.landicorp.landiMposAduioCheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;

import com.landicorp.test.mpaylib.MpayLibTest;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Audio adaptation on AudioNative against the stand-in reader, uploading to an FTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class GetConfigAdapterTest {
    Context ctx;
    FtpServer server;
    int port;
    File ftpRoot;

    @Before
    public void setUp() throws Exception {
        // The storage is reported mounted before anything else runs, so code that checks the
        // external storage state finds it usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Transports are reset before the reader is plugged, so no reader state from an earlier
        // test carries over into this one.
        MpayLibTest.resetTransports();
        ctx = RuntimeEnvironment.getApplication();
        MpayLibTest.plugReader(ctx, true);

        ftpRoot = Files.createTempDirectory("ftp").toFile();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port, and the bound port is read back after start().
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
        // The clear-text encryptor makes the saved password compare exactly as the adapter sends
        // it.
        users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
        UserManager userManager = users.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("tester");
        user.setPassword("secret");
        user.setHomeDirectory(ftpRoot.getAbsolutePath());
        // Write permission lets the upload create the BackUploadAdapter folder and its files under
        // the home directory.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        userManager.save(user);
        factory.setUserManager(userManager);
        server = factory.createServer();
        server.start();
        // The listener only holds its real port once start() has bound it, so this read must come
        // after start().
        port = ((DefaultFtpServer) server).getListener("default").getPort();
    }

    @After
    public void tearDown() {
        // Stopping the server releases its port, while the temp home folder is left on disk.
        server.stop();
    }

    /**
     * Records each final callback as one queue entry: onSuccess adds the message as given, and
     * onError adds "code message", so error -2 with its text becomes "-2 " followed by that text.
     * Progress from showMessage is dropped.
     */
    static class Adapter extends GetConfigAdapter {
        final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

        Adapter(Context context) {
            super(context);
        }

        public void showMessage(String msg) {
        }

        public void onSuccess(String msg) {
            results.add(msg);
        }

        public void onError(int errorcode, String msg) {
            results.add(errorcode + " " + msg);
        }

        /**
         * Waits at most 5 s for the next outcome, so a run that never reports fails the test with
         * "adapter reports" instead of hanging.
         */
        String result() throws InterruptedException {
            String result = results.poll(5, TimeUnit.SECONDS);
            assertNotNull("adapter reports", result);
            // onComplete stops the calibration on a thread of its own: let it land before a next run.
            Thread.sleep(100);
            return result;
        }
    }

    /**
     * Reads a whole file as UTF-8, so the comparisons below include the Chinese result texts.
     */
    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void adaptsAndUploads() throws Exception {
        Adapter adapter = new Adapter(ctx);
        adapter.setFtp("127.0.0.1", port);
        adapter.setUserInfo("tester", "secret");
        File params = new File(ctx.getFilesDir(), "M15CommParams.xml");
        adapter.setSavePath(params.getPath());
        // After this no-argument start the test expects the output folder on the FTP server,
        // whereas the other test passes false and sets no server.
        adapter.startAdapter();
        assertEquals("适配成功", adapter.result());

        // The XML at CONFIG_NAME_XML must carry the running device's Build.MODEL in
        // audio/phone/@model, and the copy named adapter.xml in the files dir must match it
        // character for character.
        String xml = read(GetConfigAdapter.CONFIG_NAME_XML);
        Document doc = DocumentHelper.parseText(xml);
        assertEquals(Build.MODEL, doc.getRootElement().element("audio").element("phone").attributeValue("model"));
        assertEquals(xml, read(ctx.getFilesDir() + "/adapter.xml"));
        // The text result file records the outcome after "adapterResult:", followed by the " ^!^ "
        // separator.
        assertTrue(read(GetConfigAdapter.CONFIG_NAME_TXT).contains("adapterResult:success ^!^ "));
        assertTrue(read(params.getPath()).contains("<audio class=\"com.landicorp.robert.comm.setting.AudioCommParam\">"));

        File remote = new File(ftpRoot, "BackUploadAdapter/" + Build.MODEL);
        File[] local = new File(GetConfigAdapter.CONFIG_NAME_PATH).listFiles();
        // The upload can finish after the callback, so this polls up to 100 times at 50 ms (about
        // 5 s), and the assert then repeats the check to fail with a clear message.
        for (int i = 0; i < 100 && !uploaded(remote, local); i++) {
            Thread.sleep(50);
        }
        assertTrue("folder uploaded", uploaded(remote, local));
    }

    /**
     * Compares file sizes only, so it is true once every local file has a remote file of the same
     * length. A remote file that is not there reads as length 0, and an empty local list gives
     * true at once.
     */
    private static boolean uploaded(File remote, File[] local) {
        for (File file : local) {
            if (new File(remote, file.getName()).length() != file.length()) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void rerunsAndFailures() throws Exception {
        Adapter adapter = new Adapter(ctx);
        adapter.setSavePath(new File(ctx.getFilesDir(), "params.xml").getPath());
        // Two runs on the same adapter must both succeed, and result() pauses between them so the
        // first run's stop has landed.
        adapter.startAdapter(false);
        assertEquals("适配成功", adapter.result());
        adapter.startAdapter(false);
        assertEquals("适配成功", adapter.result());
        // adapter.xml stays one XML document after a second run.
        DocumentHelper.parseText(read(ctx.getFilesDir() + "/adapter.xml"));

        // With the reader unplugged the run ends in error -2, and the same failure text is written
        // to the text result file after "adapterResult:".
        MpayLibTest.plugReader(ctx, false);
        adapter.startAdapter(false);
        assertEquals("-2 获取适配失败，设备没接入", adapter.result());
        assertTrue(read(GetConfigAdapter.CONFIG_NAME_TXT).contains("adapterResult:获取适配失败，设备没接入 ^!^ "));

        MpayLibTest.plugReader(ctx, true);
        ((AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        adapter.startAdapter(false);
        assertEquals("-1 获取适配失败，没有兼容性参数", adapter.result());
    }
}
