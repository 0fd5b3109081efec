/*
 * Lets a tester check USB storage: on create it registers broadcast receivers for an OTG helper
 * and a UDisk helper, and on destroy it unregisters both. One button writes each helper's mount
 * state and path into a text box. Each line goes through writeLog, which posts it to a Handler
 * that appends it on the activity's thread.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.udisk.OTG;
import com.landicorp.udisk.UDisk;

public class UDiskActivity extends Activity{
	private static final String TAG = "landi_tag_andcomlib_UDiskActivity";

	Button udiskTestStart;
	EditText udiskStatus;
	OTG otg;
	UDisk uDisk;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.udisk_layout);
		otg = new OTG(this);
		uDisk = new UDisk(this);
		// Registering here and unregistering in onDestroy gives each receiver one registration for
		// each activity instance.
		otg.registerUDiskOtgBroadcastReceiver();
		uDisk.registerUDiskBroadcastReceiver();
		initView();
	}
	
	private void initView() {
		udiskTestStart = (Button) findViewById(R.id.udiskTestStart);
		udiskStatus = (EditText) findViewById(R.id.udiskStatus);
		
		udiskTestStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click writes four lines, with the two mount states first and then the two
				// paths.
				writeLog("is OTG mount: " + otg.isUDiskOtgMount());
				writeLog("is Udisk mount: " + uDisk.isUDiskMount());

			    
			    writeLog("this OTG path : " + otg.getUDiskOtgPath());
			    writeLog("this UDisk path : " + uDisk.getUDiskPath());
			}
		});
	}

	/**
	 * Unlike the version in SystemActivity, this one does not log to logcat; it only posts the
	 * text under TAG for the Handler.
	 */
	public void writeLog(String log) {
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString(TAG, log);
		msg.setData(b);
		handler.sendMessage(msg);
	}
	
	/**
	 * Runs on the main thread that built the activity, so udiskStatus is only changed there; each
	 * message adds one line ending in CRLF.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String messageStr = bundle.getString(TAG);
			messageStr += "\r\n";
			udiskStatus.append(messageStr);
			udiskStatus.invalidate();
		};
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Both receivers are removed after super.onDestroy, pairing the two registrations made in
		// onCreate.
		otg.unRegisterUDiskOtgBroadcastReceiver();
		uDisk.unRegisterUDiskBroadcastReceiver();
	};
}
