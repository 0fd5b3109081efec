/*
 * Stands in for the maker's system service (a separate system program on the POS device) that
 * AndComLib binds with the action com.landicorp.aidl.AndComLibAidl. It keeps the state each call
 * sets, so a test reads back what the ServiceDo wrappers asked for.
 */
package com.landicorp.aidl;

import android.bluetooth.BluetoothAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SystemServiceStandIn extends AndComLibAidl.Stub {

	public int reboots;
	public boolean pppoe, eth, gps, airplane, logcat;
	public int scanMode, scanTimeout;
	public String apn;
	public final List<String> installed = new ArrayList<String>();

	@Override
	public void reboot() {
		reboots++;
	}

	@Override
	public boolean setPppoeEnable(boolean enable) {
		pppoe = enable;
		return true;
	}

	@Override
	public boolean setEthEnable(boolean enable) {
		eth = enable;
		return true;
	}

	@Override
	public void setGpsOpen(boolean enable) {
		gps = enable;
	}

	@Override
	public void setScanMode(int mode, int timeout) {
		scanMode = mode;
		scanTimeout = timeout;
	}

	/** A pairing can only be cancelled for a well-formed address. */
	@Override
	public boolean cancelPairingUserInput(String mac) {
		return BluetoothAdapter.checkBluetoothAddress(mac);
	}

	@Override
	public void setApn(String apn) {
		this.apn = apn;
	}

	/** Installs (records) an APK that is there; a missing file fails. */
	@Override
	public boolean salientInstallApk(String fullpath) {
		if (!new File(fullpath).isFile()) {
			return false;
		}
		installed.add(fullpath);
		return true;
	}

	@Override
	public void setAirPhone(boolean enable) {
		airplane = enable;
	}

	@Override
	public void startLogcat() {
		logcat = true;
	}

	@Override
	public void stopLogcat() {
		logcat = false;
	}
}
