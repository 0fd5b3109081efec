/*
 * Wraps two helpers: BluetoothManager, which opens, exchanges data over and closes the device
 * link, with each call's result and duration logged, and Bluetooth, which switches the adapter and
 * bonds devices by MAC. Calls that change adapter or bond state register Bluetooth's receiver for
 * just that call and unregister it afterwards. searchBluetooth turns the listener-based device
 * search into a blocking yes/no answer. It records the wanted MAC, starts a search with an inner
 * listener, and waits on a ConditionVariable that the listener opens on a match or when discovery
 * completes.
 */
package com.landicorp.test.mpaylib;

import android.content.Context;
import android.os.ConditionVariable;
import android.util.Log;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.liu.comm.api.BluetoothManager;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.test.responseutils.ResponseUtils;

import java.util.List;

public class BluetoothNativeUtils {
    private final static String TAG = "landi_tag_mpaylib_BluetoothNativeUtils";

    BluetoothManager bluetoothManager;
    Context context;
    /**
     * beginTime and currentTime are shared by all open calls and only feed the cost-time log
     * lines.
     */
    long beginTime;
    long currentTime;
    /**
     * Gate that searchBluetooth waits on; BluetoothSearch opens it and searchBluetooth closes it
     * again.
     */
    ConditionVariable searchBluetoothConditionVariable = new ConditionVariable();
    /**
     * Written by the listener and read by searchBluetooth after the wait; reset at the start of
     * each search.
     */
    boolean isSearchTheMac = false;
    /**
     * Identifier that the listener compares each discovered device against; set at the start of
     * each search.
     */
    String wantFindMac = "";
    Bluetooth bluetooth;

    public BluetoothNativeUtils(Context context) {
        this.context = context;
        // BluetoothManager carries the link calls, and Bluetooth carries the adapter and bonding
        // calls below.
        bluetoothManager = BluetoothManager.getInstance(context);
        bluetooth = new Bluetooth(context);
    }

    public String getLibVersion() {
        Log.i(TAG, "getLibVersion()...");
        String ret = BluetoothManager.getLibVersion();
        Log.i(TAG, "getLibVersion() = " + ret);
        return ret;
    }

    public int openDevice(String identifiers, CommunicationCallBack cb) {

        Log.i(TAG, "openDevice(" + identifiers + ",callback)...");
        beginTime = System.currentTimeMillis();
        // The callback passed here receives the link events; BluetoothNative passes itself or
        // nothing, depending on its mode.
        int ret = bluetoothManager.openDevice(identifiers, cb);
        currentTime = System.currentTimeMillis();
        Log.i(TAG, "openDevice(" + identifiers + ",callback) end.ret:" + ret + " ; coast time:" + (currentTime - beginTime));
        return ret;
    }

    public int openDevice(String identifiers) {
        Log.i(TAG, "openDevice(" + identifiers + ")...");
        beginTime = System.currentTimeMillis();
        int ret = bluetoothManager.openDevice(identifiers);
        currentTime = System.currentTimeMillis();
        Log.i(TAG, "openDevice(" + identifiers + ") end.ret:" + ret + " ; coast time:" + (currentTime - beginTime));
        return ret;
    }

    public int openDeviceWithSetPin(String identifiers, String pinCode, CommunicationCallBack cb) {
        Log.i(TAG, "openDeviceWithSetpin(" + identifiers + "," + pinCode + ",callback)...");
        beginTime = System.currentTimeMillis();
        int ret = bluetoothManager.openDeviceWithSetpin(identifiers, pinCode, cb);
        currentTime = System.currentTimeMillis();
        Log.i(TAG, "openDeviceWithSetpin(" + identifiers + "," + pinCode + ",callback) end.ret:" + ret + " ; coast time:" + (currentTime - beginTime));
        return ret;
    }

    public int cancelExchange() {
        Log.i(TAG, "cancelExchange()...");
        int ret = bluetoothManager.cancelExchange();
        Log.i(TAG, "cancelExchange() end.ret:" + ret);
        return ret;
    }

    public void closeResource() {
        Log.i(TAG, "closeResource()...");
        bluetoothManager.closeResource();
        Log.i(TAG, "closeResource() end");
    }

    public void closeDevice() {
        Log.i(TAG, "closeDevice()...");
        bluetoothManager.closeDevice();
        Log.i(TAG, "closeDevice() end");
    }

    public int exchangeData(List<Byte> cmd, long timeout, CommunicationCallBack cb) {
        Log.i(TAG, "exchangeData(cmd length:" + cmd.size() + " ," + timeout + ",callback)...");
        int ret = bluetoothManager.exchangeData(cmd, timeout, cb);
        Log.i(TAG, "exchangeData(cmd length:" + cmd.size() + " ," + timeout + ",callback) end.ret:" + ret);
        return ret;
    }

    public int exchangeData(List<Byte> cmd, long timeout) {
        Log.i(TAG, "exchangeData(cmd length:" + cmd.size() + " ," + timeout + ")...");
        int ret = bluetoothManager.exchangeData(cmd, timeout);
        Log.i(TAG, "exchangeData(cmd length:" + cmd.size() + " ," + timeout + ") end.ret:" + ret);
        return ret;
    }

    public int exchangeData(byte[] cmd, long timeout, CommunicationCallBack cb) {
        // Converts the array to the List<Byte> form and reuses the list overload, so it gets the
        // same logging.
        return exchangeData(ResponseUtils.setCmdList(cmd), timeout, cb);
    }

    public int exchangeData(byte[] cmd, long timeout) {

        return exchangeData(ResponseUtils.setCmdList(cmd), timeout);
    }

    public int getRfCommMethodNum() {
        Log.i(TAG, "getRfCommMethodNum()...");
        int ret = BluetoothManager.getRfCommMethodNum();
        Log.i(TAG, "getRfCommMethodNum() end.ret:" + ret);
        return ret;
    }

    private int getNeedPair() {
        return BluetoothManager.getNeedPair();
    }

    public boolean setBluetoothEnable(boolean isEnable, boolean isBlock) {
        // The receiver is registered only around the call and unregistered after it, whatever
        // bluetoothEnable returns.
        bluetooth.registerBluetoothReceiver();
        boolean isTrue = bluetooth.bluetoothEnable(isEnable, isBlock);
        bluetooth.unregisteredBluetoothReceiver();
        return isTrue;
    }

    public boolean isBond(String mac) {
        return bluetooth.isBond(mac);
    }

    public boolean bondDevice(String mac, boolean isBlock) {
        // Same register, call, unregister pattern as setBluetoothEnable.
        bluetooth.registerBluetoothReceiver();
        boolean isTrue = bluetooth.bondDevice(mac, isBlock);
        bluetooth.unregisteredBluetoothReceiver();
        return isTrue;
    }

    public boolean disBondDevice(String mac, boolean isBlock) {
        bluetooth.registerBluetoothReceiver();
        boolean isTrue = bluetooth.disBondDevice(mac, isBlock);
        bluetooth.unregisteredBluetoothReceiver();
        return isTrue;
    }

    public boolean isBluetoothEnable() {
        boolean isTrue = bluetooth.isBluetoothEnable();
        Log.i(TAG, "isBluetoothEnable:" + isTrue);
        return isTrue;
    }

    public int searchDevice(CommunicationManagerBase.DeviceSearchListener listener,long timeOut, Context context)
    {
        // Searches for both audio and Bluetooth devices.
        return CommunicationManagerBase.searchDevices(listener,true, true,timeOut,context );
    }

    public int searchDevice(CommunicationManagerBase.DeviceSearchListener listener,boolean detectAudioDevice, boolean detectBluetoothDevice,long timeOut, Context context)
    {
        return  CommunicationManagerBase.searchDevices(listener,detectAudioDevice,detectBluetoothDevice,timeOut,context);
    }

    public boolean searchBluetooth(Context context, long timeOut, String mac) {
        // Set before the search starts, so the listener compares against this MAC and a flag left
        // true by an earlier search is cleared.
        wantFindMac = mac;
        isSearchTheMac = false;
        int ret = searchDevice(new BluetoothSearch(), timeOut, context);
        // If the search fails to start, the method skips the wait and returns false.
        if (ret == 0) {
            // Returns when the listener opens the gate, or after timeOut + 3000 ms: timeOut 10000
            // waits at most 13000 ms. On the timeout path isSearchTheMac stays false unless a
            // match came in.
            searchBluetoothConditionVariable.block(timeOut + 3 * 1000);
            // Closing re-arms the gate, so the next searchBluetooth blocks again instead of
            // passing straight through.
            searchBluetoothConditionVariable.close();
        }
        Log.i(TAG, "searchBluetooth(" + timeOut + " , " + mac + " ) = " + isSearchTheMac);
        return isSearchTheMac;
    }

    class BluetoothSearch implements CommunicationManagerBase.DeviceSearchListener {

        @Override
        public void discoverOneDevice(DeviceInfo deviceInfo) {
            Log.i(TAG, "discoverOneDevice name:" + deviceInfo.getName() + " mac:" + deviceInfo.getIdentifier());
            // Exact, case-sensitive String comparison with the MAC given to searchBluetooth.
            if (deviceInfo.getIdentifier().equals(wantFindMac)) {
                isSearchTheMac = true;
                searchBluetoothConditionVariable.open();
            }
        }

        @Override
        public void discoverComplete() {
            Log.i(TAG, "discoverComplete");
            // Opens the gate only when nothing matched; after a match it is already open.
            if (!isSearchTheMac) {
                searchBluetoothConditionVariable.open();
            }
        }

    }
}
