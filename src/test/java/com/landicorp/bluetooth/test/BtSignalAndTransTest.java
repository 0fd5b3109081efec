/*
 * Runs the two test screens as Robolectric activities and reads their output from the log TextView
 * and the library's log tag. The signal screen scans in rounds and logs, for each round, whether a
 * given device was found and its RSSI; it stops when the activity is destroyed. The transfer
 * screen is driven by tapping rows of its list: connect, send, read, a 100-round echo with a
 * BtPeer, close and bond. Both tests check that a library Bluetooth receiver is registered while
 * the screen is up and gone after destroy.
 */
package com.landicorp.bluetooth.test;

import static com.landicorp.bluetooth.BtPeer.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.landicorp.andcomlib.R;
import com.landicorp.bluetooth.BtPeer;
import com.landicorp.file.FileCfg;
import com.landicorp.shadows.ShadowRfcommLink;
import com.landicorp.testframe.LandiTestView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommLink.class)
public class BtSignalAndTransTest {

    /**
     * Set before each test so the screens see external storage as mounted.
     */
    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void signalTestRoundsFindTheDeviceWithItsRssiUntilTheScreenIsLeft() {
        BluetoothAdapter adapter = BtPeer.adapter();
        shadowOf(adapter).setEnabled(true);
        ActivityController<BtSignalTest> controller = Robolectric.buildActivity(BtSignalTest.class).setup();
        // Walks the view tree by position: the content view's first child holds the title TextView
        // at index 0 and, at index 1, a container whose first child is the log.
        ViewGroup frame = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        TextView log = (TextView) ((ViewGroup) frame.getChildAt(1)).getChildAt(0);
        assertTrue(listening());

        // Round 1: the device answers the scan.
        until("scan 1", adapter::isDiscovering);
        BtPeer.send(BtPeer.found(adapter.getRemoteDevice("00:18:32:FD:A8:DA"), (short) -57));
        until("round 1", () -> log.getText().toString().contains("excuseTime1######### 00:18:32:FD:A8:DA rssi:-57"));
        assertEquals("蓝牙信号稳定性测试", ((TextView) frame.getChildAt(0)).getText().toString());
        // Round 2: the scan ends without it.
        until("scan 2", adapter::isDiscovering);
        // Cancelling discovery ends round 2's scan without the device having been reported.
        adapter.cancelDiscovery();
        until("round 2", () -> log.getText().toString().contains("excuseTime2######### 00:18:32:FD:A8:DA not found"));
        // Destroying the activity ends the rounds, after which the "test end" line is logged and
        // the stop broadcast is sent.
        controller.pause().stop().destroy();
        until("test end", () -> log.getText().toString().contains("test end"));
        // The screen announces its start and stop by broadcast, and the start carries the screen
        // title.
        List<Intent> sent = shadowOf(BtPeer.app()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> LandiTestView.ACTION_TEST_START.equals(i.getAction())
                && "蓝牙信号稳定性测试".equals(i.getStringExtra(LandiTestView.EXTRA_TEST_START))));
        assertTrue(sent.stream().anyMatch(i -> LandiTestView.ACTION_TEST_STOP.equals(i.getAction())));
        assertFalse(listening());
    }

    @Test
    public void transTestConnectsSendsReadsAndBonds() throws Exception {
        String mac = "8C:DE:52:3C:6D:8B";
        shadowOf(BtPeer.adapter()).setEnabled(true);
        // Marks the bond request as succeeding, which the bond row (5) relies on.
        shadowOf(BtPeer.adapter().getRemoteDevice(mac)).setCreatedBond(true);
        // Clears earlier links so the poll after connecting returns this screen's own link.
        ShadowRfcommLink.CONNECTED.clear();
        ActivityController<BluetoothTransTest> controller = Robolectric.buildActivity(BluetoothTransTest.class,
                new Intent().setClassName(BtPeer.app(), BluetoothTransTest.class.getName())).setup();
        Activity screen = controller.get();
        TextView log = (TextView) ((ViewGroup) screen.findViewById(R.id.lv_test_showMessage)).getChildAt(0);
        assertTrue(listening());

        tap(screen, 0);
        until("connect", () -> log.getText().toString().contains("connect true"));
        BluetoothSocket link = ShadowRfcommLink.CONNECTED.poll();
        // The test is the device: it reads what the screen sends and feeds what it receives.
        ShadowRfcommLink far = Shadow.extract(link);
        tap(screen, 2);
        // Waits until all 512 bytes written by the send row have reached the far end.
        until("512 bytes", () -> available(far) == 512);
        byte[] got = new byte[512];
        assertEquals(512, far.farIn().read(got));
        assertArrayEquals(FileCfg.createBuf(512, 1), got);
        // 100 zero bytes for the read row, which it reports as "receive length:100".
        far.farOut().write(new byte[100]);
        tap(screen, 3);
        until("read", () -> logs("receive length:100") == 1);

        // Then an echo device answers 100 rounds of send and receive.
        BtPeer peer = new BtPeer(mac);
        // BtPeer's constructor cleared the queue, so the open link is put back for it to serve.
        ShadowRfcommLink.CONNECTED.add(link);
        tap(screen, 4);
        // The earlier read plus 100 echo rounds gives 101 "receive length:" lines.
        until("100 rounds", () -> logs("receive length:") == 101);
        // Each round logs a send followed by a 512-byte receive, and no send may have failed.
        assertTrue(log.getText().toString().contains("send data true\r\nreceive length 512"));
        assertFalse(log.getText().toString().contains("send data false"));

        tap(screen, 1);
        // Row 1 closes the socket; waiting for the link to drop lets BtPeer leave its echo loop
        // before close().
        until("closed", () -> !link.isConnected());
        peer.close();
        tap(screen, 5);
        until("bond", () -> logs("bondDevice(" + mac + ") = true") == 1);
        controller.pause().stop().destroy();
        assertFalse(listening());
    }

    /**
     * performItemClick with a row view taken from the adapter runs the screen's item listener as a
     * real tap would.
     */
    static void tap(Activity screen, int row) {
        ListView list = screen.findViewById(R.id.lv_test_castList);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static int available(ShadowRfcommLink far) {
        try {
            return far.farIn().available();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Log lines of the Bluetooth library that start with text. */
    static long logs(String text) {
        // Counts prefix matches over every log line of this tag recorded so far in the test.
        return ShadowLog.getLogsForTag("landi_tag_andcomlib_BluetoothBase").stream()
                .filter(l -> l.msg.startsWith(text)).count();
    }

    /** Whether a Bluetooth receiver of the library is registered. */
    static boolean listening() {
        for (ShadowApplication.Wrapper w : shadowOf(BtPeer.app()).getRegisteredReceivers()) {
            // Matches by package prefix, so any receiver class of the library counts, anonymous
            // ones included.
            if (w.broadcastReceiver.getClass().getName().startsWith("com.landicorp.bluetooth.")) {
                return true;
            }
        }
        return false;
    }
}
