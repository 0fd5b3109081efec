/*
 * Minimal service that logs each lifecycle callback and hands out a plain Binder with no methods
 * of its own. Binding therefore succeeds but offers nothing to call.
 */
package com.landicorp.server.test;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.landicorp.poslog.Log;

/**
 * 测试服务: started, stopped and bound from ServerTestActivity; each step is logged.
 */
public class MyTestServer extends Service {

	private static final String TAG = "landi_tag_andcomlib_MyTestServer";
	/**
	 * One binder per service instance, returned to every client that binds.
	 */
	private final IBinder binder = new Binder();

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// until it is started again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "onUnbind");
		// The default returns false, so onRebind is not called for later clients.
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}
}
