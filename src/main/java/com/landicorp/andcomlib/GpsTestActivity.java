/*
 * Drives GPS from four buttons: turn it on, turn it off, start polling and stop polling. Starting
 * polling launches updateThread, which reads longitude and latitude every second and posts them to
 * a main-thread Handler that replaces the text view. The volatile Update flag is the only link
 * between the buttons and the thread. Clearing it from a button or from onDestroy lets the loop
 * end. Polling can only start while isGpsOpen reports the GPS as on.
 */
package com.landicorp.andcomlib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.landicorp.gps.GPS;
import com.landicorp.poslog.Log;
import com.landicorp.testframe.AndComLibBaseActivity;
import com.landicorp.xml.IntentObjectDebug;

public class GpsTestActivity extends AndComLibBaseActivity {
	private static final String TAG = "landi_tag_gpsTestActivity";
	TextView resultView;
	Button enableGps,
	disableGps,beginGps, stopGps;
	/**
	 * Volatile so that a false written on the UI thread is seen by the polling thread, letting its
	 * loop exit.
	 */
	private volatile boolean Update = false;
	// 定义一个Gps操作类
	GPS gps;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps_layout);
		gps = new GPS(this);
		initBtn();
		setClickListen();
	}
	
	private void test(){
		Intent intent = getIntent();
		Bundle b = intent.getExtras();
		IntentObjectDebug object = (IntentObjectDebug)b.getSerializable("Object");
		Log.i(TAG, "name:"+object.getName());
		Log.i(TAG, "age:"+object.getAge());
	}

	private void initBtn() {
		resultView = (TextView) findViewById(R.id.gprResultView);
		enableGps = (Button) findViewById(R.id.sendSMS);
		disableGps = (Button) findViewById(R.id.readSMS);
		beginGps = (Button) findViewById(R.id.sendMMS);
		stopGps = (Button) findViewById(R.id.stopGps);
	}

	private void setClickListen() {
		enableGps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Only asks to switch GPS on when it is off, so repeated taps do nothing more.
				if (!gps.isGpsOpen()) {
					// GPS未打开
					gps.setGpsOpen(true);// 不建议使用，除去系统设置界面调整GPS
				}
				resultView.setText("打开GPS");
			}
		});
		
		disableGps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (gps.isGpsOpen()) {
					// Update is cleared before GPS is closed so the polling thread stops reading.
					Update = false;
					gps.setGpsOpen(false);
				}
				resultView.setText("关闭GPS");
			}
		});

		beginGps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			
				// Each tap starts another thread; two taps give two threads posting readings until
				// Update becomes false.
				if (gps.isGpsOpen()) {
					gps.startGps();
					Update = true;
					updateThread thread = new updateThread();
					thread.start();
				} else {
					resultView.setText("GPS未打开");
				}
			}
		});

		stopGps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (gps.isGpsOpen()) {
					Update = false;
					gps.stopGps();
				} else {
					resultView.setText("GPS未打开");
				}
			}

		});
	}

	// 定义一个更新线程的Handler
	Handler handler = new Handler() {

		// Runs on the thread that built the activity, which is the main thread, and setText
		// replaces the old text so only the latest fix shows.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String messageStr = bundle.getString(TAG);
			messageStr += "\r\n";
			resultView.setText(messageStr);
			resultView.invalidate();
		};
	};

	// 一个简单的线程每隔一秒钟更新一次经纬度数据。
	class updateThread extends Thread {
		@Override
		public void run() {
			// The flag is tested only before each sleep, so clearing Update mid-sleep still lets
			// one more reading be posted before the loop ends.
			while (Update) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				Bundle b = new Bundle();
				String gpsMsg = "经度：" + gps.getLongitude() + "; "
						+ "纬度：" + gps.getLatitude();
				b.putString(TAG, gpsMsg);
				msg.setData(b);
				// 每隔一秒钟发送一个Message给它指定的Handler对象
				handler.sendMessage(msg);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing Update here ends any polling thread once its current sleep finishes.
		Update = false;
	}
}
