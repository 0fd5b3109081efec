package com.landicorp.aidl;

// The maker's system service that AndComLib binds to (action com.landicorp.aidl.AndComLibAidl).
interface AndComLibAidl {
	void reboot();
	boolean setPppoeEnable(boolean enable);
	boolean setEthEnable(boolean enable);
	void setGpsOpen(boolean enable);
	void setScanMode(int mode, int timeout);
	boolean cancelPairingUserInput(String mac);
	void setApn(String apn);
	boolean salientInstallApk(String fullpath);
	void setAirPhone(boolean enable);
	void startLogcat();
	void stopLogcat();
}
