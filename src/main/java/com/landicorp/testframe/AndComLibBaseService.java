/*
 * Minimal Service base that logs onBind and returns null, so clients get no binder from it.
 */
package com.landicorp.testframe;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.landicorp.poslog.Log;

public class AndComLibBaseService extends Service {
	private final static String TAG = "landi_tag_andcomlib_BaseService";

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "onBind");
		return null;
	}

}
