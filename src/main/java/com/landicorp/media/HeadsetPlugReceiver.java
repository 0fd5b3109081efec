/*
 * Keeps the last headset-plug broadcast as a boolean flag that HeadsetPlug polls through
 * getDetected.
 */
package com.landicorp.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.landicorp.poslog.Log;

public class HeadsetPlugReceiver extends BroadcastReceiver {
	private static final String TAG = "landi_tag_andcomlib_HeadsetPlugReceiver";// Tag
	private boolean isDetect = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		int microPhone = intent.getIntExtra("microphone", -1);
		int state = intent.getIntExtra("state", -1);
		Log.d(TAG, "STATE:" + state + " microphone:" + microPhone);
		// Only a plug event for a device with a microphone sets the flag. For example, state 1
		// with microphone 0 clears it, and so does a broadcast missing either extra, since a
		// missing extra reads as -1.
		if (state == 1 && microPhone == 1) {
			Log.d(TAG, "Plug!");
			setDetected(true);
		} else if (state == 0 && microPhone == 1) {
			Log.d(TAG, "UnPlug!");
			setDetected(false);
		} else {// 不是microphone不管
			Log.d(TAG, "Not Mic!");
			setDetected(false);
		}

	}

	/**设置检查耳机检查**/
	private void setDetected(boolean detected) {
		isDetect = detected;
	}

	/**取得耳机检查结果**/
	public boolean getDetected() {
		return isDetect;
	}
}
