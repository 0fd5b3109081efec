/*
 * Stand-in for the maker's EMV comm SDK class com.landicorp.emv.comm.api.BluetoothManager: a reader
 * over Bluetooth SPP, a comm SDK stand-in Bluetooth reader of its own
 * (com.landicorp.liu.comm.api.BluetoothManager) that opens (Bluetooth on, address well formed, a
 * PIN to the project's Bluetooth for pairing) and answers as that one does, with its connect settings.
 */
package com.landicorp.emv.comm.api;

import android.content.Context;

public class BluetoothManager extends CommunicationManagerBase {
    private static BluetoothManager instance;

    private BluetoothManager(Context context) {
        super(new com.landicorp.liu.comm.api.BluetoothManager(context) {
        });
    }

    public static synchronized BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager(context);
        }
        return instance;
    }

    public static String getLibVersion() {
        return "EMV-BLUETOOTH-1.0";
    }

    public static int getRfCommMethodNum() {
        return com.landicorp.liu.comm.api.BluetoothManager.getRfCommMethodNum();
    }

    public static int getNeedPair() {
        return com.landicorp.liu.comm.api.BluetoothManager.getNeedPair();
    }

    public static int getSleepTime() {
        return com.landicorp.liu.comm.api.BluetoothManager.getSleepTime();
    }
}
