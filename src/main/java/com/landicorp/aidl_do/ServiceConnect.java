/*
 * Receives the bind callbacks for the remote service, turns the binder into the AndComLibAidl
 * proxy held in comLibAidl, and reports connected or disconnected to ServiceConfig so that callers
 * can check the state before using the proxy.
 */
package com.landicorp.aidl_do;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.landicorp.aidl.AndComLibAidl;
import com.landicorp.poslog.Log;

public class ServiceConnect implements ServiceConnection{

	private static final String TAG = "landi_tag_andcomlib_serviceConnect";
	Context context;
	/**
	 * Null until onServiceConnected runs and null again after onServiceDisconnected; other classes
	 * read it directly, so they must check the connection state first.
	 */
	public AndComLibAidl comLibAidl = null;
	
	public ServiceConnect(Context context){
		this.context = context;
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Log.i(TAG, "onServiceConnected");
		comLibAidl = AndComLibAidl.Stub.asInterface(service);
		// A null binder (nothing answered the bind) is no connection.
		ServiceConfig.setServerConnectState(comLibAidl != null);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.i(TAG, "onServiceDisconnected");
		// Cleared together with the flag, so a later connection check cannot pass while the proxy
		// still points at a lost binder.
		comLibAidl = null;
		ServiceConfig.setServerConnectState(false);
	}

}
