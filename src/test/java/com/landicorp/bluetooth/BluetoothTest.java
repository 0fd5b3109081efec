/*
 * Checks the classic Bluetooth helper: scanning, automatic answers to pairing requests, and RFCOMM
 * traffic against the BtPeer echo device. Found and pairing broadcasts are fed by hand and the
 * main looper is idled, so results can be read right after BtPeer.send. The socket test runs the
 * test() round, then a service-record connection with send and reads, then a blocking close on
 * another thread, then a socket opened by channel. Each time it checks which connect type the
 * helper recorded.
 */
package com.landicorp.bluetooth;

import static com.landicorp.bluetooth.BtPeer.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.landicorp.file.FileCfg;
import com.landicorp.shadows.ShadowRfcommLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommLink.class)
public class BluetoothTest {
    static final String MAC = "12:34:56:78:9A:BC";

    @Test
    public void scanListsUnbondedDevicesOnceWithTheirLatestRssi() {
        BluetoothAdapter adapter = BtPeer.adapter();
        Bluetooth bluetooth = new Bluetooth(BtPeer.app());
        bluetooth.registerBluetoothReceiver();
        BluetoothDevice pos = adapter.getRemoteDevice("11:11:11:11:11:11");
        BluetoothDevice phone = adapter.getRemoteDevice("22:22:22:22:22:22");
        BluetoothDevice bonded = adapter.getRemoteDevice("33:33:33:33:33:33");
        shadowOf(pos).setName("POS-0001");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(bluetooth.scanBluetoothDevices());
        // Four broadcasts: pos twice, at -70 and then -55, plus one phone and one bonded device.
        // The expected result has two entries, pos first with its later RSSI of -55, and leaves
        // out the bonded device.
        BtPeer.send(BtPeer.found(pos, (short) -70), BtPeer.found(phone, (short) -80),
                BtPeer.found(bonded, (short) -40), BtPeer.found(pos, (short) -55));
        List<Map<String, String>> found = bluetooth.getScanBluetoothDevice();
        assertEquals(2, found.size());
        assertEquals("11:11:11:11:11:11", found.get(0).get(Bluetooth.EXTRA_MAC));
        assertEquals("POS-0001", found.get(0).get(Bluetooth.EXTRA_NAME));
        assertEquals("-55", found.get(0).get(Bluetooth.EXTRA_RSSI));
        // The device objects come back in the same order as the maps, without the bonded device.
        assertEquals(Arrays.asList(pos, phone), bluetooth.getScanBluetoothDevices());
        assertEquals("0001", bluetooth.getLandiPin("POS-0001"));
        // A new scan empties the earlier results, so with no new broadcasts the list is empty.
        bluetooth.scanBluetoothDevices();
        assertTrue(bluetooth.getScanBluetoothDevice().isEmpty());
    }

    @Test
    public void autoPinAnswersPairingRequests() {
        BluetoothAdapter adapter = BtPeer.adapter();
        Bluetooth bluetooth = new Bluetooth(BtPeer.app());
        bluetooth.registerBluetoothReceiver();
        BluetoothDevice pin = adapter.getRemoteDevice("11:11:11:11:11:11");
        BluetoothDevice confirm = adapter.getRemoteDevice("22:22:22:22:22:22");
        bluetooth.setPinCode("4321");
        bluetooth.enableAutoSetPin(true);
        // Variant 0 is answered with the pin set above, and variant 2 with a pairing confirmation;
        // both answers are recorded on the shadow devices.
        BtPeer.send(pairing(pin, 0), pairing(confirm, 2));
        assertArrayEquals("4321".getBytes(), shadowOf(pin).getPin());
        assertEquals(Boolean.TRUE, shadowOf(confirm).getPairingConfirmation());
    }

    @Test
    public void echoRoundsReadsAndBlockingClose() throws Exception {
        shadowOf(BtPeer.adapter()).setEnabled(true);
        Bluetooth bluetooth = new Bluetooth(BtPeer.app());
        bluetooth.registerBluetoothReceiver();
        // Already on, not bonded: nothing to wait for.
        assertTrue(bluetooth.bluetoothEnable(true, true));
        assertTrue(bluetooth.disBondDevice(MAC, true));
        // Started before test() so its link is served; BtPeer's constructor clears the queue of
        // connected links.
        BtPeer peer = new BtPeer(MAC);
        assertTrue(bluetooth.test(MAC, FileCfg.createBuf(100, 1)));
        // When test() closes its socket, BtPeer queues an ACL-disconnected broadcast, which
        // until() delivers on a later turn; only then does the helper report the link down.
        until("first link down", bluetooth::getAclDisConnectState);

        BluetoothSocket socket = bluetooth.connectBluetooth(MAC);
        assertEquals(Bluetooth.CONNECT_TYPE.CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET_TO_SERVICE_RECORD,
                bluetooth.getCurrentConnectType());
        byte[] buf = new byte[20];
        assertTrue(bluetooth.send(socket, "hello".getBytes()));
        // Asked for 20, given 5: the read keeps what came when the time is up.
        assertEquals(5, bluetooth.read(socket, buf, 20, 300));
        // The echo sends the 10 bytes back, and the read with no length or timeout returns all 10.
        assertTrue(bluetooth.send(socket, FileCfg.createBuf(10, 1)));
        assertEquals(10, bluetooth.read(socket, buf));
        // A null socket yields -1 rather than an exception.
        assertEquals(-1, bluetooth.read(null, buf));

        AtomicBoolean closed = new AtomicBoolean();
        // The close passed true may wait for the link-down broadcast, so it runs on its own thread
        // while until() keeps delivering BtPeer's queued broadcasts on this one.
        Thread closer = new Thread(() -> closed.set(bluetooth.closeBluetoothSocket(socket, true)));
        closer.start();
        until("closed", () -> !closer.isAlive());
        assertTrue(closed.get());

        // Opens by channel number instead of service record, and the helper records the other
        // connect type.
        BluetoothSocket channel = bluetooth.createInsecureRfcommSocket(MAC, 6, 0);
        assertTrue(channel.isConnected());
        assertEquals(Bluetooth.CONNECT_TYPE.CONNECT_TYPE_CREATE_INSECURE_RF_COMM_SOCKET, bluetooth.getCurrentConnectType());
        assertTrue(bluetooth.closeBluetoothSocket(channel));
        peer.close();
    }

    /**
     * Builds the pairing request from its action string; the variant extra tells the receiver
     * which kind of answer the device expects.
     */
    static Intent pairing(BluetoothDevice device, int variant) {
        return new Intent("android.bluetooth.device.action.PAIRING_REQUEST")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra("android.bluetooth.device.extra.PAIRING_VARIANT", variant);
    }
}
