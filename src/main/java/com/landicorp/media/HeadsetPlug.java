/*
 * Wraps a HeadsetPlugReceiver and an ACTION_HEADSET_PLUG filter so callers can register,
 * unregister and poll whether a headset with a microphone is plugged in. isDetect starts false and
 * reflects only broadcasts received while registered.
 */
package com.landicorp.media;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.landicorp.poslog.Log;

public class HeadsetPlug {
	private static final String TAG = "landi_tag_andcomlib_HeadsetPlug";// Tag
	Context context;
	IntentFilter filter;
	HeadsetPlugReceiver headsetPlugReceiver;
	
	/**
	 * 构造函数，<br/>
	 * 初始化插拔监听广播
	 * 
	 * @param context
	 *            上下文
	 * */
	public HeadsetPlug(Context context) {
		filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		this.context = context;
		headsetPlugReceiver = new HeadsetPlugReceiver();
	}
	/**注册耳机插拔广播**/
	public void registerHeadsetPlug() {
		Log.i(TAG, "registerHeadsetPlug");
		context.registerReceiver(headsetPlugReceiver, filter);
	}
	/**注销耳机插拔广播**/
	public void unRegisterHeadsetPlug() {
		Log.i(TAG, "unRegisterHeadsetPlug");
		// Must follow registerHeadsetPlug; unregistering a receiver that is not registered throws
		// IllegalArgumentException.
		context.unregisterReceiver(headsetPlugReceiver);
	}
	/**返回耳机接口是否有设备插入**/
	public boolean isDetect() {
		return headsetPlugReceiver.getDetected();
	}
}
