/*
 * Tracks battery charge and voltage through a receiver registered for battery-change broadcasts.
 * The getters only hold real readings after register; unregister stops updates. Both values start
 * at -1 and keep their last reading after unregister.
 */
package com.landicorp.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.landicorp.poslog.Log;

/**
 * 电池信息: level and voltage from the sticky ACTION_BATTERY_CHANGED broadcast.
 */
public class LTBattery {

	private static final String TAG = "landi_tag_andcomlib_LTBattery";
	Context context;
	BroadcastReceiver batteryReceiver = null;
	int batteryPercent = -1;
	int batteryV = -1;

	public LTBattery(Context context) {
		this.context = context;
	}

	public void register() {
		// A second register call is ignored while a receiver is in place, so the receiver is never
		// registered twice.
		if (batteryReceiver == null) {
			batteryReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
					// Converts the raw level to a percentage: level 45 with scale 50 gives 90. A
					// zero or negative scale leaves the raw level unchanged.
					batteryPercent = scale > 0 ? level * 100 / scale : level;
					batteryV = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
					Log.i(TAG, "battery:" + batteryPercent + "% ;voltage:" + batteryV);
				}
			};
			// The battery broadcast is sticky, so the current state is delivered right after
			// registering, not only at the next change.
			context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}
	}

	public void unregister() {
		if (batteryReceiver != null) {
			context.unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
	}

	public int getBatteryPercent() {
		return batteryPercent;
	}

	public int getBatteryV() {
		return batteryV;
	}
}
