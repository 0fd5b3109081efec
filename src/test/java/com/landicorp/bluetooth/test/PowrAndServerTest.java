/*
 * Drives two Bluetooth workloads under Robolectric with ShadowRfcommLink in place: a soak test
 * whose progress is read from the messages it shows, and a server whose first frame is read back
 * from the client end of a shadow link. Each workload runs on its own thread, while the test
 * thread polls with until for an expected message or byte count, so the checks rest on output
 * rather than on timing. The subclasses override the display or log method to collect output into
 * a CopyOnWriteArrayList, so the worker can add while the test thread reads.
 */
package com.landicorp.bluetooth.test;

import static com.landicorp.bluetooth.BtPeer.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;

import com.landicorp.bluetooth.BtPeer;
import com.landicorp.file.FileCfg;
import com.landicorp.shadows.ShadowRfcommLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommLink.class)
public class PowrAndServerTest {

    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void powrTestPreparesTheLinkAndEchoes() {
        String mac = "12:34:56:78:9A:BC";
        // The sticky battery broadcast gives level 80 of scale 100 and voltage 4000; the ready
        // message waited for below carries exactly these 80 and 4000.
        BtPeer.app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_VOLTAGE, 4000));
        List<String> shown = new CopyOnWriteArrayList<String>();
        AtomicBoolean stop = new AtomicBoolean();
        // showMessage records every message, and once stop is set it throws instead; that throw is
        // how the test ends the soak thread, and the empty handler set on that thread swallows it.
        BluetoothPowrTest soak = new BluetoothPowrTest(BtPeer.app()) {
            @Override
            public void showMessage(String strMsg, boolean isWriteFile) {
                if (stop.get()) {
                    throw new IllegalStateException("soak stopped by the test");
                }
                shown.add(strMsg);
            }
        };
        soak.register();
        BtPeer peer = new BtPeer(mac);
        BluetoothDevice device = BtPeer.adapter().getRemoteDevice(mac);
        // The adapter is off and the device not bonded: both are waited for.
        new Thread(() -> soak.initTest(mac)).start();
        // Besides the message, until is given the STATE_ON adapter state and the BOND_BONDED bond
        // of device, the two things initTest waits for according to the comment above.
        until("ready", () -> shown.contains("当前电量：80 % ;电压:4000"),
                BtPeer.state(BluetoothAdapter.STATE_ON), BtPeer.bond(device, BluetoothDevice.BOND_BONDED));
        assertTrue(shown.contains("环境准备成功"));

        // test keeps looping until showMessage throws, so the thread is a daemon with a no-op
        // handler: the ending exception stays quiet, and a thread still running cannot keep the
        // JVM alive.
        Thread run = new Thread(soak::test);
        run.setDaemon(true);
        run.setUncaughtExceptionHandler((t, e) -> { });
        run.start();
        // Waits for the first round's totals, whose reconnect count is 0; the two asserts after it
        // check messages that the same round has already shown.
        until("a round", () -> shown.contains("重新连接次数次数：0"));
        assertTrue(shown.contains("数据比较成功，3秒后进行下一次测试"));
        assertTrue(shown.contains("数据比较失败次数：0"));
        // stop is set first, so the next message the soak shows ends its thread even while the
        // receiver is being unregistered.
        stop.set(true);
        soak.unreigster();

        // No link yet: the send fails and the recovery connects.
        List<String> noLinkShown = new CopyOnWriteArrayList<String>();
        BluetoothPowrTest noLink = new BluetoothPowrTest(BtPeer.app()) {
            @Override
            public void showMessage(String strMsg, boolean isWriteFile) {
                // the first reconnect's totals end this soak
                if (noLinkShown.contains("重新连接次数次数：1")) {
                    throw new IllegalStateException("soak stopped by the test");
                }
                noLinkShown.add(strMsg);
            }
        };
        // Only mac is set, with no register or initTest call, so this soak starts without a link
        // and its first send has nothing to go through.
        noLink.mac = mac;
        Thread noLinkRun = new Thread(noLink::test);
        noLinkRun.setDaemon(true);
        noLinkRun.setUncaughtExceptionHandler((t, e) -> { });
        noLinkRun.start();
        // By the time the reconnect count of 1 is shown, the failed send checked next has already
        // been shown; the override then throws on the next message.
        until("a reconnect", () -> noLinkShown.contains("重新连接次数次数：1"));
        assertTrue(noLinkShown.contains("发送失败"));
        peer.close();
    }

    @Test
    public void serverSendsFramedPacketsToItsClient() throws Exception {
        List<String> log = new CopyOnWriteArrayList<String>();
        BluetoothTestServer server = new BluetoothTestServer(BtPeer.app()) {
            @Override
            public void writeLog(String message) {
                log.add(message);
            }
        };
        // serverBluetooth1 blocks while listening, so it runs on a daemon thread, and the test
        // waits for the listening log before it simulates a device.
        Thread thread = new Thread(server::serverBluetooth1);
        thread.setDaemon(true);
        thread.start();
        until("listening", () -> log.contains("开始蓝牙侦听..."));
        // The shadow of server.server simulates the given device connecting; the shadow of the
        // returned socket gives the client's far end, which the frame is read from.
        ShadowRfcommLink client = Shadow.extract(
                shadowOf(server.server).deviceConnected(BtPeer.adapter().getRemoteDevice("01:02:03:04:05:06")));
        // 4104 bytes is one full frame: 6 header bytes, 4096 payload bytes, one LRC byte and one
        // end byte (6 + 4096 + 1 + 1).
        until("a packet", () -> available(client) >= 4104);
        assertTrue(log.contains("有设备接入"));
        byte[] frame = new byte[4104];
        assertEquals(4104, client.farIn().read(frame));
        assertArrayEquals(new byte[] {0x02, 0x44, 0x00, 0x01, 0x00, 0x00}, Arrays.copyOf(frame, 6));
        assertArrayEquals(FileCfg.createBuf(4096, 1), Arrays.copyOfRange(frame, 6, 4102));
        // The LRC covers indexes 1 through 4101, that is, everything after the leading 0x02 up to
        // the end of the payload, and excludes the LRC itself and the trailing 0x03.
        assertEquals(FileCfg.getLRC(Arrays.copyOfRange(frame, 1, 4102)), frame[4102]);
        assertEquals(0x03, frame[4103]);
        client.farIn().close();
    }

    /**
     * Turns the checked IOException from available into an AssertionError, so the call can be used
     * inside an until lambda.
     */
    static int available(ShadowRfcommLink far) {
        try {
            return far.farIn().available();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
