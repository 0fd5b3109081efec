/*
 * Drives the BLE debug helper through one life cycle against Robolectric's shadow GATT: it enables
 * the adapter, connects, discovers services, writes, receives a notification and disconnects. The
 * first device offers only an unrelated service, so the first write fails. The write succeeds once
 * the library's service is added to the same connection and discovered again. Incoming bytes come
 * back through the overridden onReceive hook, which collects them in a list.
 */
package com.landicorp.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeDebugTest {

    @Test
    public void leDebugConnectsDiscoversWritesAndReceives() {
        shadowOf(BtPeer.adapter()).setEnabled(true);
        List<byte[]> received = new ArrayList<byte[]>();
        // The anonymous subclass replaces onReceive so that each notification payload lands in
        // received, in arrival order.
        BluetoothLeDebug debug = new BluetoothLeDebug(BtPeer.app()) {
            @Override
            public void onReceive(byte[] receive) {
                received.add(receive);
            }
        };
        // Paired with the unregister call at the end, so the helper's receiver is registered only
        // while the test runs.
        debug.registerBluetoothReceiver();
        // Already on: no request goes out, so there is no callback to wait for.
        BtPeer.bounded(() -> assertTrue(debug.setBluetoothEnable(true, true)));

        // A device without the library's service: discovery works, writing has nowhere to go.
        String mac = "8C:DE:52:3C:6D:8B";
        // gattDevice installs an interceptor, so the service shows up on whatever connection
        // connectDevice opens to this device.
        BtPeer.gattDevice(BtPeer.adapter().getRemoteDevice(mac), UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        BluetoothGatt gatt = debug.connectDevice(mac, false);
        assertTrue(debug.discoverServices(gatt));
        assertFalse(debug.writeCharacteristic(gatt, new byte[] {1}, true));

        BluetoothGattService service = BtPeer.service(BluetoothLeBase.SERVER_UUID);
        // Adding the library's service to the live connection and discovering again is what turns
        // the failed write into a successful one.
        shadowOf(gatt).addDiscoverableService(service);
        assertTrue(debug.discoverServices(gatt));
        assertTrue(debug.writeCharacteristic(gatt, new byte[] {1, 2, 3}, true));
        assertArrayEquals(new byte[] {1, 2, 3}, shadowOf(gatt).getLatestWrittenBytes());
        BluetoothGattCharacteristic notify = service.getCharacteristic(BluetoothLeManagerBase.READ_UUID);
        notify.setValue(new byte[] {7, 8});
        // Invoking the callback the helper registered simulates the device notifying on the read
        // characteristic.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        assertArrayEquals(new byte[] {7, 8}, received.get(0));

        // Disconnecting must also close the GATT object, and the shadow records that it did.
        assertTrue(debug.disConnectDevice(gatt));
        assertTrue(shadowOf(gatt).isClosed());
        debug.unregisteredBluetoothReceiver();
    }
}
