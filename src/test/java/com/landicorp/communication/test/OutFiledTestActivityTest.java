/*
 * Drives the field-test screen from end to end under Robolectric. A loopback EchoServer stands in
 * for the remote host, and its address goes into the settings the screen reads. The shadow
 * TelephonyManager stands in for the radio. The loop polls the screen's text and switches mobile
 * data to whatever the latest open or close line asked for, until "test end" appears or 60 s pass.
 * The test then checks the cell line, the server's connection count and the tallies in the result
 * log file.
 */
package com.landicorp.communication.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.landicorp.andcomlib.AppStart;
import com.landicorp.communication.EchoServer;
import com.landicorp.file.TestPreference;
import com.landicorp.poslog.LoggerConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OutFiledTestActivityTest {

    /**
     * The result log checked at the end is read from LoggerConfig.getTestLogPath(), which needs
     * the shadow external storage mounted before each test.
     */
    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * The field test row runs its rounds against the server named in the settings; the test plays
     * the radio, bringing mobile data up or down as the screen last asked.
     */
    @Test
    public void fieldTestTalliesRoundsAgainstServerFromSettings() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        ShadowTelephonyManager radio = shadowOf(tm);
        // Registers tm as the manager for the default data subscription, so a lookup by that id
        // gets the same shadowed instance whose fields are set below.
        radio.setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        radio.setNetworkOperator("46000");
        radio.setSimSerialNumber("89860012345678901234");
        GsmCellLocation cell = new GsmCellLocation();
        // The log line asserted later, "460, 00, 4660, 22136", is the operator string split after
        // its third digit, followed by this LAC and CID.
        cell.setLacAndCid(4660, 22136);
        radio.setCellLocation(cell);
        try (EchoServer server = new EchoServer()) {
            TestPreference settings = new TestPreference(app);
            settings.putString("OUT_FIELD_IP", "127.0.0.1");
            // The port comes from the running server, so the screen connects to this process's
            // listener; the settings hold it as a string.
            settings.putString("OUT_FIELD_PORT", "" + server.port());

            Activity screen = AppStart.open(AppStart.tap(AppStart.launch(), "外场测试"));
            String log = "";
            // The 60 s deadline ends the loop even if the screen never logs "test end"; the
            // asserts then print the text collected so far.
            long deadline = System.currentTimeMillis() + 60000;
            while (!log.contains("test end") && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                // Idling the main looper runs the screen's posted UI work, so its log text catches
                // up between polls.
                shadowOf(Looper.getMainLooper()).idle();
                List<String> texts = new ArrayList<String>();
                AppStart.texts(screen.getWindow().getDecorView(), texts);
                log = String.join("\n", texts);
                // Compares the last positions of the two lines: data comes up only if
                // "openMobileData..." was logged after the last "closeMobileData...". With neither
                // line present both indexes are -1, so data stays down.
                boolean up = log.lastIndexOf("openMobileData...") > log.lastIndexOf("closeMobileData...");
                radio.setDataEnabled(up);
                radio.setDataState(up ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED);
            }
            assertTrue(log, log.contains("460, 00, 4660, 22136"));
            // Each round's connections reach the echo server, and the count of 25 matches the
            // TCP连接:25/25 tally below.
            assertEquals(25, server.clients.get());
        }
        // The server is already closed by try-with-resources when the result file is read.
        File file = new File(LoggerConfig.getTestLogPath(), "case_OutFieldTest_result_log.txt");
        String result = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The tallies agree with one another: 25 connections at five sends each make 125, and all
        // 125 were received, which gives 100.0%.
        for (String tally : new String[] {"SIM卡CCID:89860012345678901234", "呼叫:5/5", "TCP连接:25/25",
                "发送:125/125", "接收:125/125", "CloseTcp:25/25", "挂断:5/5", "rcv成功率:100.0%"}) {
            assertTrue(tally + " in " + result, result.contains(tally));
        }
    }
}
