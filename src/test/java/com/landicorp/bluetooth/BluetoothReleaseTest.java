/*
 * Exercises the release Bluetooth helper. It switches the adapter on, reads the discoverable
 * timeout, scans, and reports found devices as "mac$name" strings, then passes its echo test
 * against a BtPeer. Here bonded devices are listed too, and a device found twice appears once. A
 * device without a name prints as null.
 */
package com.landicorp.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.landicorp.shadows.ShadowRfcommLink;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRfcommLink.class)
public class BluetoothReleaseTest {

    @Test
    public void releaseEnablesScansAndPassesItsEchoTest() {
        BluetoothAdapter adapter = BtPeer.adapter();
        BluetoothRelease release = new BluetoothRelease(BtPeer.app());
        assertTrue(release.bluetoothEnable(true));
        assertTrue(adapter.isEnabled());
        // The shadow adapter takes a Duration while the helper reports whole seconds, so 300 s
        // reads back as 300.
        adapter.setDiscoverableTimeout(Duration.ofSeconds(300));
        assertEquals(300, release.getDiscoverableTimeout());

        release.registerBluetoothReceiver();
        BluetoothDevice pos = adapter.getRemoteDevice("11:11:11:11:11:11");
        BluetoothDevice bonded = adapter.getRemoteDevice("33:33:33:33:33:33");
        shadowOf(pos).setName("POS-0001");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(release.scanBluetoothDevices());
        // The same device reported at -60 and then -50 still yields one entry, and it stays first
        // in the list because it was found first.
        BtPeer.send(BtPeer.found(pos, (short) -60), BtPeer.found(bonded, (short) -40), BtPeer.found(pos, (short) -50));
        assertEquals(Arrays.asList("11:11:11:11:11:11$POS-0001", "33:33:33:33:33:33$null"), release.getScanBluetoothDevice());

        // Started before test() because BtPeer's constructor clears the queue of connected links;
        // only links that connect afterwards are served.
        BtPeer peer = new BtPeer("12:34:56:78:9A:BC");
        assertTrue(release.test("12:34:56:78:9A:BC"));
        peer.close();
        release.unregisteredBluetoothReceiver();
    }
}
