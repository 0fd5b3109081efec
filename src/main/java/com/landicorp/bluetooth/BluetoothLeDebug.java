/*
 * Wraps an inner BLE manager and exposes its adapter, scan, GATT connection and characteristic
 * operations as public methods, most of them direct delegations. The inner manager's adapter-state
 * overrides write bluetoothAdapterState. On the ON and OFF end states they also open
 * enableConditionVariable, which is what lets the blocking setBluetoothEnable wait for the switch
 * to finish. Notified characteristic values are pushed to the abstract onReceive, so a subclass
 * supplies the data handling.
 */
package com.landicorp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.ConditionVariable;

import com.landicorp.poslog.Log;

import java.util.List;
import java.util.UUID;

public abstract class BluetoothLeDebug {
    private static final String TAG = "landi_tag_andcomlib_BluetoothLe";

    BluetoothLeManager bluetoothLeManager;

    /**
     * Closed before each blocking enable or disable request and opened by the ON or OFF override.
     * A waiting thread wakes on either end state, so the caller must check bluetoothAdapterState
     * afterwards.
     */
    ConditionVariable enableConditionVariable = new ConditionVariable();
    /**
     * Milliseconds passed to ConditionVariable.block, so the blocking enable waits up to 30
     * seconds.
     */
    private static final int TIMEOUT = 30 * 1000;

    /**
     * Starts as STATE_ON or STATE_OFF from the constructor's check; the TURNING values only appear
     * through the inner manager's overrides.
     */
    private int bluetoothAdapterState;

    Context context;

    byte[] receiveBuf = null;

    /**
     * The manager is built before bluetoothStateInit because the initial state is read through it.
     */
    public BluetoothLeDebug(Context context) {
        this.context = context;
        bluetoothLeManager = new BluetoothLeManager(context);
        bluetoothStateInit();
    }

    private void bluetoothStateInit() {
        if (isBluetoothEnable()) {
            bluetoothAdapterState = BluetoothAdapter.STATE_ON;
        } else {
            bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
        }
    }

    public boolean isBluetoothEnable() {
        return bluetoothLeManager.isBluetoothLeEnable();
    }

    public boolean setBluetoothEnable(boolean isEnable) {
        return bluetoothLeManager.bluetoothEnable(isEnable);
    }

    /**
     * With isBlock false the result only says the request was accepted. With isBlock true it says
     * the adapter reached the requested end state within TIMEOUT.
     */
    public boolean setBluetoothEnable(boolean isEnable, boolean isBlock) {
        // Already in the requested state: no request is sent, so no callback would come.
        if (isBluetoothEnable() == isEnable) {
            return true;
        }
        // Clears any earlier open so a stale state callback cannot release the wait below.
        enableConditionVariable.close();
        boolean isTrue = setBluetoothEnable(isEnable);
        boolean blockTrue = false;
        if (!isTrue) {
            return false;
        }
        if (!isBlock) {
            return true;
        }
        // Example: an enable request goes TURNING_ON and then back to OFF. The OFF override opens
        // the variable and leaves STATE_OFF, which is not STATE_ON, so the result is false.
        if (enableConditionVariable.block(TIMEOUT)) {
            if (isEnable) {
                blockTrue = bluetoothAdapterState == BluetoothAdapter.STATE_ON;
            } else {
                blockTrue = bluetoothAdapterState == BluetoothAdapter.STATE_OFF;

            }
        } else {
            //超时都没有回调,默认为失败
            blockTrue = false;
        }
        // Reset so the next call starts from a closed variable.
        enableConditionVariable.close();
        return blockTrue;
    }

    public boolean startLeScan() {
        return bluetoothLeManager.startLeScan();
    }

    public void stopLeScan() {
        bluetoothLeManager.stopLeScan();
    }

    public BluetoothGatt connectGatt(BluetoothDevice bluetoothDevice, boolean isAutoConnect) {
        return bluetoothLeManager.connectGatt(bluetoothDevice, isAutoConnect);
    }

    public BluetoothGatt connectGatt(String mac, boolean isAutoConnect) {
        return bluetoothLeManager.connectGatt(mac, isAutoConnect);
    }

    public boolean connect(BluetoothGatt mBluetoothGatt) {
        return bluetoothLeManager.connect(mBluetoothGatt);
    }

    public void close(BluetoothGatt mBluetoothGatt) {
        bluetoothLeManager.close(mBluetoothGatt);
    }

    public void disconnect(BluetoothGatt mBluetoothGatt) {
        bluetoothLeManager.disconnect(mBluetoothGatt);
    }

    public BluetoothGatt connectDevice(String mac, boolean isAutoConnect) {
        return bluetoothLeManager.connectDevices(mac, isAutoConnect);
    }

    public boolean disConnectDevice(BluetoothGatt gatt) {
        return bluetoothLeManager.disConnectDevice(gatt);
    }

    public boolean discoverServices(BluetoothGatt mBluetoothGatt) {
        return bluetoothLeManager.discoverServices(mBluetoothGatt);
    }

    public List<BluetoothGattService> getServices(BluetoothGatt mBluetoothGatt) {
        return bluetoothLeManager.getServices(mBluetoothGatt);
    }

    public BluetoothGattCharacteristic getGattCharacteristic(BluetoothGatt mBluetoothGatt, UUID uuid) {
        return bluetoothLeManager.getGattCharacteristic(mBluetoothGatt, uuid);
    }

    public boolean writeCharacteristic(BluetoothGatt mBluetoothGatt, byte[] send) {
        return bluetoothLeManager.writeCharacteristic(mBluetoothGatt, send);
    }

    public boolean writeCharacteristic(BluetoothGatt mBluetoothGatt, byte[] send, boolean isBlock) {
        return bluetoothLeManager.writeCharacteristic(mBluetoothGatt, send, isBlock);
    }

    /**
     * Called from onCharacteristicChanged with the characteristic's current value, which may be
     * null, so implementations must accept null.
     */
    public abstract void onReceive(byte[] receive);


    public int getBluetoothAdapterState() {
        Log.i(TAG, "getBluetoothAdapterState:" + bluetoothAdapterState);
        return bluetoothAdapterState;
    }

    public boolean setCharacteristicNotification(BluetoothGatt mBluetoothGatt, BluetoothGattCharacteristic characteristic, boolean isNotify) {
        return bluetoothLeManager.setCharacteristicNotification(mBluetoothGatt, characteristic, isNotify);
    }

    public boolean isConnect(String mac) {
        return bluetoothLeManager.isConnect(mac);
    }

    public void registerBluetoothReceiver() {
        bluetoothLeManager.registerBluetoothLeReceiver();
    }


    public void unregisteredBluetoothReceiver() {
        bluetoothLeManager.unregisteredBluetoothLeReceiver();
    }

    /**
     * Inner (non-static) so its overrides can write the outer bluetoothAdapterState and open
     * enableConditionVariable.
     */
    class BluetoothLeManager extends BluetoothLeBase {
        public BluetoothLeManager(Context context) {
            super(context);
        }

        @Override
        public void bluetoothTurningOn() {
            bluetoothAdapterState = BluetoothAdapter.STATE_TURNING_ON;
        }

        /**
         * Opening here releases a thread blocked in setBluetoothEnable(true, true).
         */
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
            // Also releases the blocking wait; a waiter that asked for ON then reads STATE_OFF and
            // returns false.
            bluetoothAdapterState = BluetoothAdapter.STATE_OFF;
            enableConditionVariable.open();
        }

        /**
         * onReceive runs before the length log, so a slow or throwing onReceive delays or skips
         * the log.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] receive = characteristic.getValue();
            BluetoothLeDebug.this.onReceive(receive);
            if (receive != null) {
                Log.i(TAG, "onCharacteristicChanged length:" + receive.length);
            }
        }

        /**
         * Scan hits reaching this override are not passed on to the outer class.
         */
        @Override
        public void discoveryOneDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {

        }
    }
}
