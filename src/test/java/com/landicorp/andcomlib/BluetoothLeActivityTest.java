/*
 * Drives the BLE test screen through its list rows under Robolectric and checks each step on the
 * shadow adapter, the shadow GATT connection, the result field and the screen's log tag. The first
 * test runs the whole cycle in order: power on, scan, stop, connect, enable notification, write,
 * disconnect and power off. It then destroys the activity and expects no receivers left
 * registered. The second test offers a device with a different service and expects enable and
 * write to report false. Rows are addressed by fixed list position, so reordering the screen's
 * rows breaks these tests.
 */
package com.landicorp.andcomlib;

import static com.landicorp.bluetooth.BtPeer.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import com.landicorp.bluetooth.BluetoothLeManagerBase;
import com.landicorp.bluetooth.BtPeer;
import com.landicorp.file.FileCfg;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLeActivityTest {

    @Before
    public void mountSdCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void bleScreenConnectsEnablesNotifyWritesAndDisconnects() throws Exception {
        BluetoothAdapter adapter = BtPeer.adapter();
        BluetoothDevice device = adapter.getRemoteDevice("8C:DE:52:3C:6D:8B");
        // The device is registered as a GATT peer offering BluetoothLeManagerBase.SERVER_UUID; the
        // second test passes another UUID instead.
        BtPeer.gattDevice(device, BluetoothLeManagerBase.SERVER_UUID);
        // The intent is the one the home screen fires for its "BLE" row, and setup runs create,
        // start and resume.
        ActivityController<BluetoothLeActivity> controller = Robolectric.buildActivity(BluetoothLeActivity.class,
                AppStart.tap(AppStart.launch(), "BLE")).setup();
        BluetoothLeActivity screen = controller.get();
        EditText result = screen.findViewById(R.id.et_test_list_show_showResult);

        tap(screen, 0);
        until("on", () -> has(result, "打开蓝牙：true"), BtPeer.state(BluetoothAdapter.STATE_ON));
        tap(screen, 2);
        until("scan", () -> has(result, "扫描：true"));
        // One LE scan callback exists while scanning and none after the stop row, so stop removes
        // the callback that start added.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        tap(screen, 3);
        until("stop", () -> has(result, "取消扫描"));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        tap(screen, 11);
        until("connect", () -> has(result, "连接成功"));
        // Index 0 is the connection the connect row made, read back to inspect what was written on
        // it.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // Both run on the UI thread; the device answers inside each request.
        BtPeer.bounded(() -> tap(screen, 9));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        BtPeer.bounded(() -> tap(screen, 10));
        // The expected bytes come from a fresh FileCfg.createBuf(20, 1) call, so the test follows
        // that buffer if it changes.
        assertArrayEquals(FileCfg.createBuf(20, 1), shadowOf(gatt).getLatestWrittenBytes());
        assertTrue(logged("enable:true") && logged("write:true"));

        tap(screen, 12);
        until("disconnect", () -> has(result, "disConnectDevice:"));
        // The disconnect row must also close the GATT object.
        assertTrue(shadowOf(gatt).isClosed());
        tap(screen, 1);
        until("off", () -> has(result, "关闭蓝牙：true"), BtPeer.state(BluetoothAdapter.STATE_OFF));
        controller.pause().stop().destroy();
        assertTrue(shadowOf(BtPeer.app()).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void bleScreenDoesNotEnableADeviceWithoutTheService() throws Exception {
        shadowOf(BtPeer.adapter()).setEnabled(true);
        BtPeer.gattDevice(BtPeer.adapter().getRemoteDevice("8C:DE:52:3C:6D:8B"),
                UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        ActivityController<BluetoothLeActivity> controller = Robolectric.buildActivity(BluetoothLeActivity.class,
                AppStart.tap(AppStart.launch(), "BLE")).setup();
        BluetoothLeActivity screen = controller.get();
        tap(screen, 11);
        until("connect", () -> has(screen.findViewById(R.id.et_test_list_show_showResult), "连接成功"));
        BtPeer.bounded(() -> tap(screen, 9));
        assertTrue(logged("enable:false"));
        // nothing to write to
        BtPeer.bounded(() -> tap(screen, 10));
        assertTrue(logged("write:false"));
        controller.pause().stop().destroy();
    }

    /**
     * Builds the row's view from the adapter and passes the row as both position and id to
     * performItemClick, the same path a user tap takes.
     */
    static void tap(BluetoothLeActivity screen, int row) {
        ListView list = screen.findViewById(R.id.lv_test_list_show_castList);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static boolean has(EditText view, String text) {
        return view.getText().toString().contains(text);
    }

    static boolean logged(String text) {
        // Compares whole messages under the screen's tag, so "enable:true" does not match a longer
        // message.
        return ShadowLog.getLogsForTag("landi_tag_andcomlib_BluetoothLeActivity").stream().anyMatch(l -> l.msg.equals(text));
    }
}
