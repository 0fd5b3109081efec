/*
 * Keeps a static connection flag beside one shared ServiceDo instance. bindService gives that
 * instance a context if it has none and then binds. unBindService unbinds and clears the flag, but
 * only while the flag is set.
 */
package com.landicorp.aidl_do;

import android.content.Context;

/**
 * 系统服务配置: the static face of the ServiceDo singleton, so binding and the *_aidl wrappers go
 * through one instance.
 */
public class ServiceConfig {

	/**
	 * Changed only through setServerConnectState; bindService leaves it alone, so unBindService
	 * does nothing until some caller has reported the connection as up.
	 */
	private static boolean serverConnect = false;

	public static void bindService(Context context) {
		ServiceDo serviceDo = ServiceDo.getInstance(context);
		// getServiceDo may have made the instance before any context was known.
		if (serviceDo.context == null) {
			serviceDo.context = context;
		}
		serviceDo.bindService();
	}

	public static void unBindService() {
		// While the flag is false, unbinding is skipped entirely, and so is the ServiceDo lookup.
		if (serverConnect) {
			getServiceDo().unBindService();
			setServerConnectState(false);
		}
	}

	public static boolean isServerConnect() {
		return serverConnect;
	}

	public static void setServerConnectState(boolean isConnect) {
		serverConnect = isConnect;
	}

	/**
	 * Never null: before bindService the wrappers find no connection and do nothing.
	 */
	public static ServiceDo getServiceDo() {
		// A null context is passed because the instance may already exist; bindService fills in
		// the context later if it is still missing.
		return ServiceDo.getInstance(null);
	}
}
