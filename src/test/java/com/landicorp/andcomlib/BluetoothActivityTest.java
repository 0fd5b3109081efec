/*
 * Walks the Bluetooth test screen through each button against Robolectric's Bluetooth shadows, in
 * the order a user would. It switches the adapter off and on, bonds, reads the state, scans,
 * unbonds, runs the 50-round communication test against a BtPeer echo device, serves a client,
 * opens the signal screen and leaves. After each click it waits with BtPeer.until for the text the
 * screen writes, so every step relies on the state the previous one left. ShadowRfcommLink gives
 * each connected socket a far end whose streams the test writes and reads.
 */
package com.landicorp.andcomlib;

import static com.landicorp.bluetooth.BtPeer.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Environment;
import android.widget.EditText;

import com.landicorp.bluetooth.BtPeer;
import com.landicorp.bluetooth.test.BluetoothTestServer;
import com.landicorp.bluetooth.test.BtSignalTest;
import com.landicorp.shadows.ShadowRfcommLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommLink.class)
public class BluetoothActivityTest {
    /**
     * The MAC typed into the screen; the bond, state, unbond and communication steps all act on
     * this device.
     */
    static final String MAC = "66:55:44:33:22:11";

    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void bluetoothScreenRunsEachButton() throws Exception {
        BluetoothAdapter adapter = BtPeer.adapter();
        // The adapter is enabled and given a local address up front; the state step later looks
        // for that address in the output.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("AA:BB:CC:DD:EE:FF");
        // The state output is expected to report this 120-second discoverable timeout.
        adapter.setDiscoverableTimeout(Duration.ofSeconds(120));
        ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class,
                AppStart.tap(AppStart.launch(), "蓝牙测试")).setup();
        BluetoothActivity screen = controller.get();
        EditText result = screen.findViewById(R.id.bluetoothResultView);
        ((EditText) screen.findViewById(R.id.et_deviceMac)).setText(MAC);
        BluetoothDevice target = adapter.getRemoteDevice(MAC);

        // Off and on again: the system reports each final state.
        screen.findViewById(R.id.disableBluetooth).performClick();
        // Each until call names a step, the text it waits for, and optionally the system event
        // that BtPeer builds for that step.
        until("off", () -> has(result, "蓝牙关闭:true"), BtPeer.state(BluetoothAdapter.STATE_OFF));
        assertFalse(adapter.isEnabled());
        screen.findViewById(R.id.enableBluetooth).performClick();
        until("on", () -> has(result, "蓝牙打开:true"), BtPeer.state(BluetoothAdapter.STATE_ON));

        // Bond to the typed MAC; the state then shows it bonded.
        screen.findViewById(R.id.bondDevice).performClick();
        until("bond", () -> has(result, "配对：true"), BtPeer.bond(target, BluetoothDevice.BOND_BONDED));
        // The shadow's bond state is also set directly, so the state query that follows reads the
        // device as bonded.
        shadowOf(target).setBondState(BluetoothDevice.BOND_BONDED);
        screen.findViewById(R.id.stateBluetooth).performClick();
        until("state", () -> has(result, "Local Mac:AA:BB:CC:DD:EE:FF"));
        String state = result.getText().toString();
        assertTrue(state, state.contains("蓝牙是否打开:true") && state.contains("蓝牙可被检测到超时时间:120")
                && state.contains("蓝牙正在搜索:false") && state.contains("蓝牙和设备已经配对:true"));

        // Scan: the devices found are listed on cancel, the bonded target among them or not.
        BluetoothDevice pos = adapter.getRemoteDevice("12:34:56:78:9A:BC");
        shadowOf(pos).setName("POS-1234");
        screen.findViewById(R.id.scanBluetooth).performClick();
        // The click must have started discovery before the found-device events are sent.
        assertTrue(adapter.isDiscovering());
        // Two found-device events, one for the named POS device and one for the target, with
        // values -60 and -50.
        BtPeer.send(BtPeer.found(pos, (short) -60), BtPeer.found(target, (short) -50));
        screen.findViewById(R.id.cancelDiscovery).performClick();
        until("list", () -> has(result, "Name:POS-1234 ; mac: 12:34:56:78:9A:BC"));
        assertFalse(adapter.isDiscovering());

        screen.findViewById(R.id.disBondDevice).performClick();
        until("unbond", () -> has(result, "取消蓝牙配对：true"), BtPeer.bond(target, BluetoothDevice.BOND_NONE));

        // Communication test against an echo device: 50 rounds, all good.
        BtPeer peer = new BtPeer(MAC);
        screen.findViewById(R.id.communicationTest).performClick();
        until("50 rounds", () -> has(result, "success = 50/50"));
        peer.close();
        assertFalse(has(result, "连接蓝牙失败"));

        // Server: a client connects, its bytes come back, it leaves and the server listens again.
        screen.findViewById(R.id.serverBluetooth).performClick();
        until("listening", () -> has(result, "开始蓝牙侦听"));
        // The listening socket is read out of BluetoothTestServer by reflection, so the test can
        // connect a client to it.
        BluetoothServerSocket server = server(screen.bluetoothTestServer);
        BluetoothDevice client = adapter.getRemoteDevice("01:02:03:04:05:06");
        // deviceConnected makes the client arrive and returns the server-side socket; its
        // ShadowRfcommLink exposes the client's end of the streams.
        ShadowRfcommLink far = Shadow.extract(shadowOf(server).deviceConnected(client));
        byte[] sent = com.landicorp.file.FileCfg.createBuf(300, 1);
        OutputStream toServer = far.farOut();
        toServer.write(sent);
        // Waits until all 300 bytes have come back before reading, so the single read below gets
        // them in one call.
        until("echo", () -> available(far) == 300);
        byte[] echo = new byte[300];
        assertEquals(300, far.farIn().read(echo));
        assertArrayEquals(sent, echo);
        // Closing the client's output ends the connection, after which the screen is expected to
        // write its listening line again.
        toServer.close();
        // Splitting on the listening marker gives three pieces once it appears twice with text
        // after the second: the first listen plus one re-listen.
        until("listening again", () -> result.getText().toString().split("开始蓝牙侦听").length == 3);
        assertTrue(has(result, "有设备接入") && has(result, "接收到长度为 300 长度数据"));

        screen.findViewById(R.id.discoveryBluetooth).performClick();
        // This button only starts BtSignalTest; the check reads the Intent the shadow recorded.
        assertEquals(BtSignalTest.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Leaving stops the server: the next client is served once, then the loop ends.
        controller.pause().stop().destroy();
        // The last client connects to the same server socket, which was read before the screen was
        // destroyed.
        BluetoothSocket last = shadowOf(server).deviceConnected(client);
        ((ShadowRfcommLink) Shadow.extract(last)).farOut().close();
        until("server closed", () -> !last.isConnected());
    }

    /**
     * A substring check on the whole accumulated result text, so lines from earlier steps still
     * match later. Each wait therefore needs text that differs between steps.
     */
    static boolean has(EditText view, String text) {
        return view.getText().toString().contains(text);
    }

    static int available(ShadowRfcommLink far) {
        try {
            // Bytes ready at the client's end. An IOException is rethrown as AssertionError so the
            // lambda passed to until needs no throws clause.
            return far.farIn().available();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    static BluetoothServerSocket server(BluetoothTestServer testServer) throws Exception {
        // Relies on BluetoothTestServer keeping a field named server of type
        // BluetoothServerSocket; a rename makes getDeclaredField throw NoSuchFieldException.
        Field field = BluetoothTestServer.class.getDeclaredField("server");
        field.setAccessible(true);
        return (BluetoothServerSocket) field.get(testServer);
    }
}
