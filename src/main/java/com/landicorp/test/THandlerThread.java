/*
 * Activity that lists test names and runs work on a background HandlerThread. onCreate starts the
 * thread, binds MyHandler to its looper and sends one message carrying an age and a name. On that
 * thread the handler opens a TCP connection to a server and port read from the settings store,
 * starts a thread that logs every second without end, and then logs the message fields. Clicking
 * list position 0 quits the handler thread's looper, and every other position does nothing.
 */
package com.landicorp.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.landicorp.andcomlib.R;
import com.landicorp.communication.Tcp;
import com.landicorp.file.TestPreference;
import com.landicorp.poslog.Log;
import com.landicorp.sleeper.Sleeper;

import java.util.ArrayList;
import java.util.List;

public class THandlerThread  extends Activity{
	
	private static final String TAG = "landi_tag_THandlerThread";
	
	ListView listView;
	HandlerThread handlerThread;
	MyHandler myHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		setContentView(R.layout.main);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_expandable_list_item_1, getData()));
		Log.i(TAG, "Activity-->"+Thread.currentThread().getId());
		// The thread must be started before getLooper, which blocks until the looper is ready.
		handlerThread = new HandlerThread("handler_thread");
		handlerThread.start();
		// Bound to the background looper, so handleMessage and its network connect run off the
		// main thread.
		myHandler = new MyHandler(handlerThread.getLooper());
		Message msg = myHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("age", 20);
		b.putString("name", "Jhon");
		msg.setData(b);
		// obtainMessage sets myHandler as the target, so sendToTarget queues the message on the
		// handler thread.
		msg.sendToTarget();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			Intent intent = new Intent();
			Class testClass=null;
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				testClass=null;
				switch(position){
				case 0:
					// quit stops the background looper and drops messages still queued; later
					// sends to myHandler are not delivered.
					stop();
					break;
				case 1:
					break;
				case 2:
					break;
				case 3:
					break;
				case 4:
					break;
				case 5:
					break;
				case 6:
					break;
				case 7:
					break;
				case 8:
					break;
				case 9:
					break;
				case 10:
					break;
				case 11:
					break;
				case 12:
					break;
				case 13:
					break;
				case 14:
					break;
				case 15:
					break;
				case 16:
					break;
				case 17:
					break;
				case 18:
					break;
				case 19:
					break;
				case 20:
					break;
				case 21:
					break;
				case 22:
					break;
				case 23:
					break;
				case 24 :
					break;
				}
			}
		});
	}
	
	private void stop(){
		handlerThread.quit();
	}
	
	/**
	 * The 20 entries map to positions 0 to 19 in the click switch, in this order.
	 */
	private List<String> getData(){
		List<String> data = new ArrayList<String>();
		data.add("GPS测试");
		data.add("MMS测试");
		data.add("Dial测试");
		data.add("SD卡测试");
		data.add("U盘测试");
		data.add("蓝牙测试");
		data.add("照相测试");
		data.add("文件测试");
		data.add("多媒体测试");
		data.add("传感器测试");
		data.add("系统测试");
		data.add("FTP测试");
		data.add("Test");
		data.add("BLE");
		data.add("蓝牙连接测试");
		data.add("NFC");
		data.add("FTP");
		data.add("ServerTest");
		data.add("外场测试");
		data.add("THandlerThread");
		return data;
	}
	
	private void test(){
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
			}
		};
		// Bound to the main looper, so a posted runnable runs on the UI thread.
		MyHandler myHandler = new MyHandler(getMainLooper());
		myHandler.post(runnable);
	}
	
	class MyHandler extends Handler{

		/**
		 * Without a looper argument, the handler binds to the looper of the thread that creates
		 * it.
		 */
		public MyHandler() {
		}

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			int age = b.getInt("age");
			String name = b.getString("name");
			Tcp tcp = new Tcp();
			// The server comes from the settings store; the written address is the default.
			TestPreference testPreference = new TestPreference(THandlerThread.this);
			// The stored port is text; a non-numeric value makes parseInt throw
			// NumberFormatException here, on the handler thread.
			tcp.connectSocket(testPreference.getString("TCP_SERVER_IP", "203.0.113.10"),
					Integer.parseInt(testPreference.getString("TCP_SERVER_PORT", "5000")), 10000);
			// This thread is not stopped by quit, and each handled message starts another one.
			new Thread(){
				@Override
				public void run() {
					super.run();
					while (true) {
						Log.i(TAG, "#########");
						Sleeper.sleep(1000);
					}
				}
			}.start();
			// Runs only after connectSocket returns, so this log waits on the connection attempt.
			Log.i(TAG,"age is " + age+", name is" + name);
		}

	}
}
