/*
 * Sends a test SMS and a test MMS through the MMS helper from two layout buttons. The SMS goes out
 * on the UI thread, while the MMS is sent on a new thread and its return value is only logged.
 * handler writes the string stored under the TAG key into resultView, and updateThread posts such
 * a message about once a second.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.mms.MMS;

public class MmsTestActivity extends Activity {
	private static final String TAG = "landi_tag_gpsTestActivity";
	
	Button sendSMS,sendMMS;
	TextView resultView;
	MMS mms;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mms_layout);
		// Created before setClickListen so both buttons have a helper to call.
		mms = new MMS(this);
		initBtn();
		setClickListen();
	}
	
	private void initBtn(){
		resultView = (TextView)findViewById(R.id.mmsResultView);
		sendSMS = (Button)findViewById(R.id.sendSMS);
		sendMMS = (Button)findViewById(R.id.sendMMS);
	}
	
	private void setClickListen(){
		sendSMS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Log.i(TAG, "sendSMS");
				mms.sendSMS("10086", "hello");
			}
		});
		
		sendMMS.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new Thread(){
					@Override
					public void run() {
						super.run();
						Log.i(TAG, "sendMMS:"+mms.sendMMS("15500000000","file://"+Environment.getExternalStorageDirectory()+"/readCharacteristicNotification.jpg", "彩信测试"));
					}
				}.start();
			}
		});
	}
	
	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs there and may
	 * update resultView.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);  
			Bundle bundle = msg.getData();
			// Sender and receiver must both use TAG as the key. A missing key yields null, and the
			// concatenation then shows "null\r\n".
			String messageStr = bundle.getString(TAG);
			messageStr +="\r\n";
			resultView.setText(messageStr);
			resultView.invalidate();
		}
	};
	
	/**
	 * Posts an empty-string message after each one-second sleep, forever. An interruption is only
	 * printed, and the loop carries on.
	 */
	class updateThread extends Thread{
		@Override
		public void run() {
			while(true){
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				Bundle b = new Bundle();//存放数据   		 
				String message = "";
				b.putString(TAG, message);
				msg.setData(b);
				handler.sendMessage(msg);
			} 
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
