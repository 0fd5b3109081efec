/*
 * Abstract BLE GATT client; a subclass supplies onReceive to get notification data. The intended
 * order is connectDevices, then enableReadWrite, which discovers the service, finds the read and
 * write characteristics and enables notifications, then write, and finally disConnectDevice. Each
 * asynchronous GATT step closes a ConditionVariable, issues the request, and may block up to
 * TIMEOUT until the inner BluetoothLeManager callback sets a result flag and opens that variable.
 * The flags, the current BluetoothGatt and the two characteristics are shared between the calling
 * thread and those callbacks.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.ConditionVariable;

import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

public abstract class BluetoothLe {
    private static final String TAG = "landi_tag_andcomlib_BluetoothLe";
    private static final int TIMEOUT = 30 * 1000;
    /**
     * Opened by both turn-on and turn-off callbacks; setBluetoothEnable then checks
     * bluetoothAdapterState to see which one happened.
     */
    ConditionVariable enableConditionVariable = new ConditionVariable();

    Context context;
    BluetoothLeManager bluetoothLeManager;

    /**
     * Assigned only by a connected-state callback and cleared by disConnectDevice; enableReadWrite
     * and write do nothing while it is null.
     */
    BluetoothGatt mBluetoothGatt = null;
    ConditionVariable connectConditionVariable = new ConditionVariable();
    ConditionVariable discoveredConditionVariable = new ConditionVariable();
    ConditionVariable disConnectConditionVariable = new ConditionVariable();
    ConditionVariable writeConditionVariable = new ConditionVariable();
    ConditionVariable enableReadDataConditionVariable = new ConditionVariable();
    /**
     * Both characteristics are filled in by servicesDiscovered and stay null until a discovery
     * succeeds.
     */
    BluetoothGattCharacteristic writeBluetoothGattCharacteristic;
    BluetoothGattCharacteristic readBluetoothGattCharacteristic;

    boolean isConnected;
    boolean isDiscoverSuccess;
    boolean isEnableReadWrite = false;
    boolean isWriteSuccess;
    /**
     * True means enableReadWrite must run discovery and notification setup; cleared after a
     * successful write and set again on any not-connected callback.
     */
    boolean doEnableReadWrite = true;

    private int bluetoothAdapterState;

    /**
     * Receives each notification's value; it can be null, in which case only the length log is
     * skipped.
     */
    public abstract void onReceive(byte[] data);

    class BluetoothLeManager extends BluetoothLeManagerBase {
        /**
         * 构造函数
         *
         * @param context 上下文环境
         */
        public BluetoothLeManager(Context context) {
            super(context);
        }

        @Override
        public void bluetoothTurningOn() {
            bluetoothAdapterState = BluetoothAdapter.STATE_TURNING_ON;
        }

        @Override
        public void bluetoothTurnOn() {
            bluetoothAdapterState = BluetoothAdapter.STATE_ON;
            enableConditionVariable.open();
        }

        @Override
        public void bluetoothTurningOff() {
            bluetoothAdapterState = BluetoothAdapter.STATE_TURNING_OFF;
        }

        @Override
        public void bluetoothTurnOff() {
            bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
            enableConditionVariable.open();
        }

        @Override
        public void discoveryOneDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

        }

        @Override
        public void connectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Counts as connected only when the status is GATT_SUCCESS and the new state is
            // connected; a connected state with an error status counts as disconnected.
            isConnected = ((status == BluetoothGatt.GATT_SUCCESS) && (newState == BluetoothGatt.STATE_CONNECTED));
            if (!isConnected) {
                doEnableReadWrite = true;
                // A GATT that never connected is kept nowhere, so it is closed here.
                if (gatt != mBluetoothGatt) {
                    bluetoothLeManager.close(gatt);
                }
            } else {
                // Recorded here rather than in connectDevices, so mBluetoothGatt stays null until
                // a connection actually succeeds.
                mBluetoothGatt = gatt;
            }
            // Both variables open on every state change, so a blocked connect and a blocked
            // disconnect each wake on either outcome and must check isConnected.
            connectConditionVariable.open();
            disConnectConditionVariable.open();
        }

        @Override
        public void servicesDiscovered(BluetoothGatt gatt, int status) {
            // Discovery succeeds only if SERVER_UUID is present and both READ_UUID and WRITE_UUID
            // characteristics exist in it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService bluetoothGattService = gatt.getService(SERVER_UUID);
                if (bluetoothGattService != null) {
                    readBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(READ_UUID);
                    writeBluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(WRITE_UUID);
                    isDiscoverSuccess = ((readBluetoothGattCharacteristic != null) && (writeBluetoothGattCharacteristic != null));
                } else {
                    isDiscoverSuccess = false;
                }
            } else {
                isDiscoverSuccess = false;
            }
            discoveredConditionVariable.open();
        }

        @Override
        public void characteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A successful write shows the link is already set up, so later enableReadWrite calls
            // return at once.
            isWriteSuccess = (status == BluetoothGatt.GATT_SUCCESS);
            if (isWriteSuccess) {
                doEnableReadWrite = false;
            }
            writeConditionVariable.open();
        }

        @Override
        public void characteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] receive = characteristic.getValue();
            onReceive(receive);
            if (null != receive) {
                Log.i(TAG.replace("BluetoothLe", "BluetoothLeBase"), "onCharacteristicChanged length:" + receive.length);
            }
        }

        @Override
        public void descriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Result of the notification-descriptor write started by enableReadWrite.
            isEnableReadWrite = status == BluetoothGatt.GATT_SUCCESS;
            enableReadDataConditionVariable.open();
        }
    }

    /**
     * The manager is created before bluetoothStateInit, which queries the adapter through it to
     * seed bluetoothAdapterState.
     */
    public BluetoothLe(Context context) {
        this.context = context;
        bluetoothLeManager = new BluetoothLeManager(this.context);
        bluetoothStateInit();
    }

    private void bluetoothStateInit() {
        if (isBluetoothEnable()) {
            bluetoothAdapterState = BluetoothAdapter.STATE_ON;
        } else {
            bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
        }
    }

    /**
     * 获取当前蓝牙的使能状态
     *
     * @return true使能打开，false使能关闭
     */
    public boolean isBluetoothEnable() {
        return this.bluetoothLeManager.isBluetoothLeEnable();
    }

    /**
     * 设置蓝牙的使能状态
     *
     * @return true设置成功，false关闭失败
     */
    public boolean setBluetoothEnable(boolean isEnable) {
        return this.bluetoothLeManager.bluetoothEnable(isEnable);
    }

    /**
     * 打开或关闭蓝牙
     *
     * @param enabled 决定打开或关闭蓝牙，true打开蓝牙，false关闭蓝牙
     * @param isBlock true一直阻塞等待直到该方法返回，false立即返回<p/>
     *                在一些敏感的环境中，比如说在打开或者关闭蓝牙的时候，不能再其他地方操作蓝牙
     *                这时用isBlock，可以使调用该方法的线程一直阻塞，直到该方法返回
     * @return 打开或关闭结果，true：打开或关闭成功
     */
    public boolean setBluetoothEnable(boolean enabled, boolean isBlock) {
        boolean isEnable = this.bluetoothLeManager.isBluetoothEnable();
        // An adapter already in the requested state returns true with no request and no wait.
        if (isEnable == enabled) {
            return true;
        } else {
            enableConditionVariable.close();
            boolean isTrue = setBluetoothEnable(enabled);
            if (!isTrue) {
                return false;
            }
            if (!isBlock) {
                return true;
            }
            // Returns false if no state callback comes within 30 s, or if the adapter ended in the
            // opposite state.
            if (enableConditionVariable.block(TIMEOUT)) {
                if (enabled) {
                    isTrue = bluetoothAdapterState == BluetoothAdapter.STATE_ON;
                } else {
                    isTrue = bluetoothAdapterState == BluetoothAdapter.STATE_OFF;
                }
            } else {
                isTrue = false;
            }
            enableConditionVariable.close();
            return isTrue;
        }
    }

    /**
     * 开始扫描LE广播
     *
     * @return 返回是否成功
     */
    public boolean startLeScan() {
        return this.bluetoothLeManager.startLeScan();
    }

    /**
     * 主动停止扫描LE广播
     */
    public void stopLeScan() {
        this.bluetoothLeManager.stopLeScan();
    }

    public BluetoothGatt getmBluetoothGatt() {
        return mBluetoothGatt;
    }

    public void registerBluetoothReceiver() {
        this.bluetoothLeManager.registerBluetoothLeReceiver();
    }

    public void unregisteredBluetoothReceiver() {
        this.bluetoothLeManager.unregisteredBluetoothLeReceiver();
    }

    /**
     * Opens the GATT, waits a fixed 3 s, then calls connect; this 3 s pause happens even in
     * non-blocking mode.
     */
    public boolean connectDevices(String mac, boolean isAutoConnect, boolean isBlock) {
        Log.i(TAG, "mac:" + mac);
        connectConditionVariable.close();
        BluetoothGatt bluetoothGatt = this.bluetoothLeManager.connectGatt(mac, isAutoConnect);
        Sleeper.sleep(3000);
        boolean isTrue = this.bluetoothLeManager.connect(bluetoothGatt);
        // On a refused connect the GATT is disconnected and closed here, because it is not kept in
        // mBluetoothGatt.
        if (!isTrue) {
            this.bluetoothLeManager.disconnect(bluetoothGatt);
            this.bluetoothLeManager.close(bluetoothGatt);
            return false;
        }
        if (!isBlock) {
            return true;
        }
        // block is true as soon as any state change arrives, so isConnected decides between
        // success and teardown.
        isTrue = connectConditionVariable.block(TIMEOUT);
        if (isTrue) {
            if (isConnected) {
                return true;
            }
            this.bluetoothLeManager.disconnect(bluetoothGatt);
            this.bluetoothLeManager.close(bluetoothGatt);
            return false;
        }
        // Timeout path: the variable is reset and the GATT torn down so a late callback does not
        // leave a pending connection.
        connectConditionVariable.close();
        this.bluetoothLeManager.disconnect(bluetoothGatt);
        this.bluetoothLeManager.close(bluetoothGatt);
        return false;
    }

    public void disConnectDevice(boolean isBlock) {
        // Returns without action unless a connection is recorded.
        if (!isConnected) {
            return;
        }
        if (mBluetoothGatt == null) {
            return;
        }
        // Closed before the request: the callback may come inside disconnect itself.
        disConnectConditionVariable.close();
        this.bluetoothLeManager.disconnect(mBluetoothGatt);
        if (isBlock) {
            disConnectConditionVariable.block(TIMEOUT);
            disConnectConditionVariable.close();
        }
        // The GATT is closed after the wait whether or not the disconnect callback came, and the
        // field is cleared so write and enableReadWrite stop.
        this.bluetoothLeManager.close(mBluetoothGatt);
        mBluetoothGatt = null;
    }

    public boolean enableReadWrite() {
        boolean isTrue = false;
        if (!isConnected) {
            return isTrue;
        }
        if (mBluetoothGatt == null) {
            return isTrue;
        }
        // Skips setup once a write has succeeded on this connection.
        if (!doEnableReadWrite) {
            return true;
        }
        discoveredConditionVariable.close();
        isTrue = this.bluetoothLeManager.discoverServices(mBluetoothGatt);
        if (!isTrue) {
            return isTrue;
        }
        // Needs both a callback within TIMEOUT and isDiscoverSuccess; a timeout or a missing
        // service or characteristic gives false.
        isTrue = discoveredConditionVariable.block(TIMEOUT) && isDiscoverSuccess;
        if (isTrue) {
            isTrue = this.bluetoothLeManager.setCharacteristicNotification(mBluetoothGatt, readBluetoothGattCharacteristic, true);
            if (isTrue) {
                // Notifications also need the client characteristic configuration descriptor set
                // to ENABLE_NOTIFICATION_VALUE on the peer; the descriptorWrite callback reports
                // whether that worked.
                BluetoothGattDescriptor dsc = readBluetoothGattCharacteristic.getDescriptor(BluetoothLeManagerBase.DES_CLIENT_CHR_CONFIG);
                if (dsc != null) {
                    dsc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    enableReadDataConditionVariable.close();
                    isTrue = mBluetoothGatt.writeDescriptor(dsc);
                    if (isTrue) {
                        isTrue = enableReadDataConditionVariable.block(TIMEOUT);
                        isTrue = (isTrue && isEnableReadWrite);
                        enableReadDataConditionVariable.close();
                    }
                }
            }
        }
        // Reset so a late discovery callback cannot satisfy the next call's wait.
        discoveredConditionVariable.close();
        return isTrue;
    }

    public boolean write(byte[] data, boolean isBlock) {
        boolean isTrue = false;
        if (!isConnected) {
            return isTrue;
        }
        if (mBluetoothGatt == null) {
            return isTrue;
        }
        // Until a successful enableReadWrite has found the write characteristic, this field is
        // null and nothing is written.
        if (writeBluetoothGattCharacteristic == null) {
            return isTrue;
        }
        writeBluetoothGattCharacteristic.setValue(data);
        // WRITE_TYPE_DEFAULT asks the peer for a response, which is what triggers the
        // characteristicWrite callback that a blocking call waits on.
        writeBluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        writeConditionVariable.close();
        isTrue = this.bluetoothLeManager.writeCharacteristic(mBluetoothGatt, writeBluetoothGattCharacteristic);
        // Without blocking, the result is only whether the write request was accepted; with
        // blocking it also needs a callback within TIMEOUT reporting GATT_SUCCESS.
        if (isTrue && isBlock) {
            isTrue = writeConditionVariable.block(TIMEOUT);
            isTrue = (isTrue && isWriteSuccess);
            writeConditionVariable.close();
        }
        return isTrue;
    }
}
