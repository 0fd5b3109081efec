/*
 * Connects MpayLib to the EMV SDK's BluetoothManager. Opening, exchange and the blocking callback
 * queues run through the inherited code over that manager. Adapter switching, bonding, unbonding
 * and device search go to a BluetoothNativeUtils built from the same context. getInstance either
 * builds the single instance or rewrites the static com_mode that comMode() returns.
 */
package com.landicorp.test.mpaylib;

import android.content.Context;
import android.util.Log;

import com.landicorp.emv.comm.api.BluetoothManager;
import com.landicorp.emv.comm.api.CommunicationCallBack;

/**
 * Singleton that adapts the EMV BluetoothManager to MpayLib, as BluetoothNative does for the
 * native one; Bluetooth switching, bonding and search go through BluetoothNativeUtils. The callback
 * queues and blocking send/receive are EmvMpayLib's. It has no calibration: calibrateCommParameter
 * answers false and stopCalibrate does nothing.
 */
public class BluetoothEmv extends EmvMpayLib<BluetoothManager> {
    private final static String TAG = "landi_tag_mpaylib_BluetoothEmv";
    private static BluetoothEmv bluetoothEmv = null;
    /**
     * Built in the constructor from the first context passed to getInstance, and used for every
     * Bluetooth-adapter call below.
     */
    BluetoothNativeUtils bluetoothUtils;
    /** Static, so every caller shares one mode. */
    private static int com_mode;

    private BluetoothEmv(Context context, int com_mode) {
        super(TAG, BluetoothManager.getInstance(context));
        Log.i(TAG, "BluetoothEmv 构造函数");
        bluetoothUtils = new BluetoothNativeUtils(context);
        BluetoothEmv.com_mode = com_mode;
    }

    /** The first call fixes the context; later calls only update the static com_mode. */
    public static BluetoothEmv getInstance(Context context, int com_mode) {
        // A later call ignores its context argument. A second call with another Context still
        // returns the object tied to the first one's manager and utilities, and only sets
        // com_mode.
        if (bluetoothEmv == null)
            bluetoothEmv = new BluetoothEmv(context, com_mode);
        else
            setBluetoothEmvComMode(com_mode);
        return bluetoothEmv;
    }

    public static void setBluetoothEmvComMode(int mode) {
        com_mode = mode;
    }

    @Override
    int comMode() {
        return com_mode;
    }

    @Override
    public boolean setBluetoothEnable(boolean isEnable, boolean isBlock) {
        return bluetoothUtils.setBluetoothEnable(isEnable, isBlock);
    }

    @Override
    public boolean isBond(String mac) {
        return bluetoothUtils.isBond(mac);
    }

    @Override
    public boolean bondDevice(String mac, boolean isBlock) {
        return bluetoothUtils.bondDevice(mac, isBlock);
    }

    @Override
    public boolean disBondDevice(String mac, boolean isBlock) {
        return bluetoothUtils.disBondDevice(mac, isBlock);
    }

    @Override
    public boolean isBluetoothEnable() {
        return bluetoothUtils.isBluetoothEnable();
    }

    @Override
    public boolean searchDevice(Context context, long timeout, String mac) {
        // Forwards to searchBluetooth, passing the caller's context rather than the one stored at
        // construction.
        return bluetoothUtils.searchBluetooth(context, timeout, mac);
    }

    @Override
    public int getNeedPair() {
        // Static values of BluetoothManager, so they are the same for every instance.
        return BluetoothManager.getNeedPair();
    }

    @Override
    public int getSleepTime() {
        return BluetoothManager.getSleepTime();
    }

    @Override
    public int openDevice(String identifiers, Object commParameter) {
        // The comm parameter is dropped. The call goes through the inherited openDevice(String),
        // so com_mode still decides whether this object is registered as callback.
        return openDevice(identifiers);
    }

    @Override
    public int openDevice(String identifier, Object param, Object cb, Object mode) {
        // Ignores param and mode and always registers the given callback, whatever com_mode is. cb
        // must be an emv.comm CommunicationCallBack or the cast throws.
        return manager.openDevice(identifier, (CommunicationCallBack) cb);
    }

    @Override
    public boolean calibrateCommParameter(String identifiers, Object callback) {
        return false;
    }

    @Override
    public void stopCalibrate() {

    }
}
