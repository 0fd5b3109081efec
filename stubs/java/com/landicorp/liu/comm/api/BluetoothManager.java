/*
 * Stand-in for the maker's comm SDK class com.landicorp.liu.comm.api.BluetoothManager: a reader
 * over Bluetooth SPP (see CommunicationManagerBase for how it answers). It opens while Bluetooth
 * is on and the address is well formed; with a PIN, the project's Bluetooth answers the pairing
 * request with it. The EMV SDK stand-in's Bluetooth manager answers through a reader of this class.
 */
package com.landicorp.liu.comm.api;

import android.content.Context;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.robert.comm.api.CommunicationCallBack;
import com.landicorp.robert.comm.api.CommunicationManagerBase;

public class BluetoothManager extends CommunicationManagerBase {
    /** 115200 baud */
    private static final int BYTES_PER_SECOND = 11520;
    private static final int ERROR_BLUETOOTH_OFF = -5;
    private static final int ERROR_ADDRESS = -6;

    private static BluetoothManager instance;
    private final Bluetooth bluetooth;

    /** Protected so the EMV SDK stand-in's Bluetooth manager can have a reader of its own. */
    protected BluetoothManager(Context context) {
        super(BYTES_PER_SECOND);
        bluetooth = new Bluetooth(context);
    }

    public static synchronized BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager(context);
        }
        return instance;
    }

    public static String getLibVersion() {
        return "BLUETOOTH-1.0";
    }

    /** The SDK connects with its first RFCOMM method, without pairing first, right away. */
    public static int getRfCommMethodNum() {
        return 0;
    }

    public static int getNeedPair() {
        return 0;
    }

    public static int getSleepTime() {
        return 0;
    }

    @Override
    protected int connect(String identifier) {
        if (!bluetooth.isBluetoothEnable()) {
            return ERROR_BLUETOOTH_OFF;
        }
        return Bluetooth.checkBluetoothAddress(identifier) ? 0 : ERROR_ADDRESS;
    }

    @Override
    public int openDeviceWithSetpin(String identifier, String pin, CommunicationCallBack cb) {
        bluetooth.setPinCode(pin);
        bluetooth.enableAutoSetPin(true);
        bluetooth.registerBluetoothReceiver();
        return openDevice(identifier, cb);
    }

    @Override
    public void closeDevice() {
        bluetooth.unregisteredBluetoothReceiver();
        super.closeDevice();
    }
}
