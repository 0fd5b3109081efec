/*
 * Drives BLE work on the Android Bluetooth stack: it looks up the system BluetoothManager and
 * adapter, switches the adapter on or off, scans, opens GATT connections, and reads or writes
 * characteristics and descriptors. Events come back through three listeners: a broadcast receiver
 * for adapter state, a scan callback and a GATT callback. They log the events and forward most of
 * them to abstract hooks a subclass implements. The scan and GATT callback objects are made once
 * in the constructor and shared, so every scan and connection started through the public methods
 * reports to the same hooks.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.poslog.Log;
import com.landicorp.typetrans.TypeTrans;

import java.util.List;
import java.util.UUID;

public abstract class BluetoothLeManagerBase {
    public static final String TAG = "landi_tag_andcomlib_BluetoothLeBase";
    Context context;

    BluetoothManager bluetoothManager = null;
    BluetoothAdapter bluetoothAdapter = null;

    /**
     * Resolves the manager and adapter once into fields. The callbacks are built here so
     * startLeScan, stopLeScan and connectGatt all pass the same instances.
     */
    public BluetoothLeManagerBase(Context context) {
        this.context = context;
        bluetoothManager = getBluetoothManager();
        bluetoothAdapter = getBluetoothAdapter();
        myBluetoothGattCallback = new MyBluetoothGattCallback();
        myLeScanCallback = new MyLeScanCallback();
    }


    public static final UUID WRITE_UUID = UUID.fromString("49535343-8841-43F4-A8D4-ECBE34729BB3");
    public static final UUID SERVER_UUID = UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455");
    public static final UUID READ_UUID = UUID.fromString("49535343-1E4D-4BD9-BA61-23C647249616");

    /**
     * PREFIX and POSTFIX wrap a 4-character short form into a full 128-bit UUID string. Being
     * constant expressions they are inlined, so DES_CLIENT_CHR_CONFIG can use them whatever the
     * field order.
     */
    public static final String PREFIX = "0000";

    public static final String POSTFIX = "-0000-1000-8000-00805f9b34fb";

    /**
     * uuidFromStr("2902") builds "0000" + "2902" + "-0000-1000-8000-00805f9b34fb", giving
     * 00002902-0000-1000-8000-00805f9b34fb.
     */
    public static final UUID DES_CLIENT_CHR_CONFIG = uuidFromStr("2902");

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Fetches the manager again on each call rather than using the bluetoothManager field; the
     * scan methods go through this path.
     */
    private BluetoothAdapter getBluetoothAdapter() {
        return getBluetoothManager().getAdapter();
    }

    /**
     * Non-null exactly while registered; register and unregister check it so repeated calls do
     * nothing.
     */
    private BluetoothReceiver mReceiver = null;

    /**
     * Only ACTION_STATE_CHANGED broadcasts are listened for. The four state hooks fire only after
     * this has been called and until unregisteredBluetoothLeReceiver.
     */
    public void registerBluetoothLeReceiver() {
        if (mReceiver == null) {
            Log.i(TAG, "registerBluetoothLeReceiver...");
            mReceiver = new BluetoothReceiver();
            IntentFilter filter = new IntentFilter();
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mReceiver, filter);
        }

    }

    public void unregisteredBluetoothLeReceiver() {
        if (mReceiver != null) {
            Log.i(TAG, "unregisteredBluetoothLeReceiver...");
            context.unregisterReceiver(mReceiver);
            // Cleared so a later registerBluetoothLeReceiver registers a fresh receiver and a
            // second unregister call does nothing.
            mReceiver = null;
        }
    }


    private class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Locks this receiver instance, so two broadcasts delivered to it never run their
            // hooks at the same time.
            synchronized (this) {
                String action = intent.getAction();
                if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    // A missing extra gives -1, which matches no case, so no hook is called; any
                    // other unlisted value is dropped the same way.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            Log.i(TAG, "BluetoothAdapter.STATE_OFF");
                            bluetoothTurnOff();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            Log.i(TAG, "BluetoothAdapter.STATE_TURNING_ON");
                            bluetoothTurningOn();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            Log.i(TAG, "BluetoothAdapter.STATE_ON");
                            bluetoothTurnOn();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            Log.i(TAG, "BluetoothAdapter.STATE_TURNING_OFF");
                            bluetoothTurningOff();
                            break;
                    }
                }
            }
        }
    }

    public boolean isBluetoothLeEnable() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * @param isEnable
     * @return 当前状态一样时返回true,否则返回开启/关闭操作的结果
     */
    public boolean bluetoothEnable(boolean isEnable) {
        // enable() and disable() only report whether the request was started. The end state
        // arrives later through the receiver's hooks.
        boolean isTrue = isBluetoothLeEnable();
        if (isEnable != isTrue) {
            if (isEnable) {
                return bluetoothAdapter.enable();
            } else {
                return bluetoothAdapter.disable();
            }
        }
        return true;

    }

    /**
     * Same result as isBluetoothLeEnable but with a log line.
     */
    public boolean isBluetoothEnable() {
        boolean isTrue = bluetoothAdapter.isEnabled();
        Log.i(TAG, "isBluetoothEnable = " + isTrue);
        return isTrue;
    }

    public boolean isConnect(String mac) {
        // getRemoteDevice rejects a malformed MAC with IllegalArgumentException. A valid one
        // yields a device object even for a device never seen.
        BluetoothDevice bluetoothDevice = getRemoteDevice(mac);
        int state = bluetoothManager.getConnectionState(bluetoothDevice, BluetoothGatt.GATT);
        // Only STATE_CONNECTED counts; connecting or disconnecting states give false.
        return state == BluetoothProfile.STATE_CONNECTED;
    }


    private boolean startLeScan(BluetoothAdapter.LeScanCallback leScanCallback) {
        return getBluetoothAdapter().startLeScan(leScanCallback);
    }

    /**
     * Passes the shared myLeScanCallback because stopLeScan must be given the same callback object
     * to end this scan.
     */
    public boolean startLeScan() {
        return startLeScan(myLeScanCallback);
    }

    private void stopLeScan(BluetoothAdapter.LeScanCallback leScanCallback) {
        getBluetoothAdapter().stopLeScan(leScanCallback);
    }

    public void stopLeScan() {
        stopLeScan(myLeScanCallback);
    }

    class MyLeScanCallback implements BluetoothAdapter.LeScanCallback {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.i(TAG, "device name:" + device.getName() + "#mac:" + device.getAddress() + "#rssi:" + rssi + "#scanRecord:" + TypeTrans.byte2HexString(scanRecord));
            // Each result is logged with its raw scan record as hex before reaching
            // discoveryOneDevice.
            discoveryOneDevice(device, rssi, scanRecord);

        }
    }


    private BluetoothDevice getRemoteDevice(String mac) {
        return bluetoothAdapter.getRemoteDevice(mac);
    }

    public BluetoothGatt connectGatt(BluetoothDevice bluetoothDevice, boolean isAutoConnect, BluetoothGattCallback callback) {
        Log.i(TAG, "BluetoothGatt:connectGatt");
        return bluetoothDevice.connectGatt(context, isAutoConnect, callback);

    }

    /**
     * Routes every event of the new connection to myBluetoothGattCallback and so to the abstract
     * hooks.
     */
    public BluetoothGatt connectGatt(BluetoothDevice bluetoothDevice, boolean isAutoConnect) {
        return connectGatt(bluetoothDevice, isAutoConnect, myBluetoothGattCallback);
    }

    private BluetoothGatt connectGatt(String mac, boolean isAutoConnect, BluetoothGattCallback callback) {
        BluetoothDevice bluetoothDevice = getRemoteDevice(mac);
        return connectGatt(bluetoothDevice, isAutoConnect, callback);
    }

    /**
     * Resolves the MAC through getRemoteDevice, so an invalid address throws before any connection
     * attempt.
     */
    public BluetoothGatt connectGatt(String mac, boolean isAutoConnect) {
        BluetoothDevice bluetoothDevice = getRemoteDevice(mac);
        return connectGatt(bluetoothDevice, isAutoConnect);
    }

    public boolean connect(BluetoothGatt mBluetoothGatt) {
        Log.i(TAG, "BluetoothGatt:connect");
        return mBluetoothGatt.connect();
    }

    public boolean discoverServices(BluetoothGatt mBluetoothGatt) {
        return mBluetoothGatt.discoverServices();
    }

    public List<BluetoothGattService> getServices(BluetoothGatt mBluetoothGatt) {
        return mBluetoothGatt.getServices();
    }

    public void close(BluetoothGatt mBluetoothGatt) {
        mBluetoothGatt.close();
        Log.i(TAG, "BluetoothGatt:close");
    }

    public void disconnect(BluetoothGatt mBluetoothGatt) {
        mBluetoothGatt.disconnect();
        Log.i(TAG, "BluetoothGatt:disconnect");
    }

    /**
     * Searches services in the order getServices returns them, then each service's
     * characteristics, and returns the first UUID match. It returns null when nothing matches,
     * including when discovery has not completed and the list is empty.
     */
    public BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt mBluetoothGatt, UUID uuid) {
        List<BluetoothGattService> bluetoothGattServiceList = mBluetoothGatt.getServices();
        for (BluetoothGattService bluetoothGattService : bluetoothGattServiceList) {
            List<BluetoothGattCharacteristic> bluetoothGattCharacteristicList = bluetoothGattService.getCharacteristics();
            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattCharacteristicList) {
                if (bluetoothGattCharacteristic.getUuid().equals(uuid)) {
                    return bluetoothGattCharacteristic;
                }
            }
        }
        return null;
    }

    /**
     * The type is stored on the characteristic object and applies to later writeCharacteristic
     * calls with it.
     */
    public void setWriteType(BluetoothGattCharacteristic bluetoothGattCharacteristic, int type) {
        bluetoothGattCharacteristic.setWriteType(type);
    }

    /**
     * Sends the value already set on the characteristic, so the caller must set it first; the
     * outcome arrives in characteristicWrite.
     */
    public boolean writeCharacteristic(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic) {
        boolean isTrue = mBluetoothGatt.writeCharacteristic(characteristic);
        return isTrue;
    }

    /**
     * Only changes local delivery of notifications. Enabling them on the peripheral takes a write
     * to the DES_CLIENT_CHR_CONFIG descriptor via getDescriptor and writeDescriptor, whose result
     * arrives in descriptorWrite.
     */
    public boolean setCharacteristicNotification(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic, boolean isNotify) {
        return mBluetoothGatt.setCharacteristicNotification(characteristic, isNotify);
    }

    public BluetoothGattDescriptor getDescriptor(BluetoothGattCharacteristic characteristic, UUID uuid) {
        return characteristic.getDescriptor(uuid);
    }

    public boolean writeDescriptor(BluetoothGatt mBluetoothGatt, BluetoothGattDescriptor dsc) {
        return mBluetoothGatt.writeDescriptor(dsc);
    }

    private static UUID uuidFromStr(String str) {
        // String.matches needs the whole string to match, so only exactly four characters other
        // than line terminators pass and anything else yields null. Four non-hex characters make
        // UUID.fromString throw IllegalArgumentException.
        if (!str.matches(".{4}")) //如此匹配,匹配任意4个字符,包括空格
            return null;
        return UUID.fromString(PREFIX + str + POSTFIX);
    }

    /**
     * Read, descriptor-read, reliable-write and RSSI events are only logged. The other five events
     * are forwarded to the abstract hooks.
     */
    class MyBluetoothGattCallback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            Log.i(TAG, "onConnectionStateChange status:" + status + " ; newState:" + newState);
            // Example: GATT_SUCCESS with STATE_CONNECTED gives true, while a disconnect, or
            // STATE_CONNECTED with a failure status, gives false. It is set before the hook, so
            // connectionStateChange already sees the new value.
            connectState = (status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothGatt.STATE_CONNECTED);

            connectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            Log.i(TAG, "onServicesDiscovered status:" + status);
            servicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicRead characteristic:" + TypeTrans.byte2HexString(characteristic.getValue()) + " ; status:" + status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.i(TAG, "onCharacteristicWrite  ; status:" + status);
            characteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.i(TAG, "onCharacteristicChanged ");
            characteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.i(TAG, "onDescriptorRead");
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.i(TAG, "onDescriptorWrite status:" + status);
            descriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            Log.i(TAG, "onReliableWriteCompleted status:" + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            Log.i(TAG, "onReadRemoteRssi");
        }
    }

    /**
     * The four state hooks are called only from BluetoothReceiver, each for its matching
     * EXTRA_STATE value.
     */
    public abstract void bluetoothTurningOn();

    public abstract void bluetoothTurnOn();

    public abstract void bluetoothTurningOff();

    public abstract void bluetoothTurnOff();

    /**
     * Called for every result of a scan started by startLeScan.
     */
    public abstract void discoveryOneDevice(BluetoothDevice device, int rssi, byte[] scanRecord);

    public abstract void connectionStateChange(BluetoothGatt gatt, int status, int newState);

    public abstract void servicesDiscovered(BluetoothGatt gatt, int status);

    public abstract void characteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    public abstract void characteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    public abstract void descriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor dsc, int status);

    /**
     * Written by the shared GATT callback on each connection state change. It holds the last
     * reported result across all connections, not the state of one device.
     */
    boolean connectState;

    MyBluetoothGattCallback myBluetoothGattCallback;

    MyLeScanCallback myLeScanCallback;
}
