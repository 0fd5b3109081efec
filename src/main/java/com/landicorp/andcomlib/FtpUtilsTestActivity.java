/*
 * Shows a list of FTP operations, and each tap runs the matching FtpUtils call on a new worker
 * thread. Every outcome goes through writeStatus, which logs it and posts a Message to MyHandler
 * on the main looper. MyHandler then appends the text to the result box. All taps share one
 * FtpUtils instance, so later rows act on the same object that the connect and login rows used.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.landicorp.file.TestPreference;
import com.landicorp.fileload.FtpUtils;
import com.landicorp.poslog.Log;
import com.landicorp.poslog.TestLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FtpUtilsTestActivity extends Activity {
	private static final String TAG = "landi_tag_andcomlib_BluetoothLeActivity";
	ListView listView;
	EditText et_testResult;
	/**
	 * Counts messages appended since the result box was last cleared; MyHandler resets it to 0
	 * every 100th message.
	 */
	int writeResultTime = 0;
	Handler myHandler;
	String mac = "8C:DE:52:3C:6D:8B";
	private static final int REQUEST_TIME = 1;
	/**
	 * A single instance serves every tap and every worker thread.
	 */
	FtpUtils ftpUtils = new FtpUtils(true);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetoothle_layout);
		initView();
		setListener();
		// onCreate runs on the main thread, so this is the main looper, and handleMessage may
		// safely touch et_testResult.
		Looper looper = Looper.myLooper();
		myHandler = new MyHandler(looper);
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.lv_test_list_show_castList);
		listView.setAdapter(new ArrayAdapter(this,
				android.R.layout.simple_expandable_list_item_1, getData()));

		et_testResult = (EditText) findViewById(R.id.et_test_list_show_showResult);
	}

	private void setListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// FTP calls block on the network, so they run here instead of on the UI thread;
				// Android rejects network access on the main thread.
				new Thread() {
					@Override
					public void run() {
						super.run();
						switch (position) {
						case 0:
							//连接服务器
							 // 服务器地址 "ip:port" 取自设置 FTP_UTILS_SERVER
							 String[] server = new TestPreference(FtpUtilsTestActivity.this)
									 .getString("FTP_UTILS_SERVER", "192.168.1.100:8989").split(":");
							 // The setting is split on ':', so host is server[0] and port is
							 // server[1]; a value with no colon makes server[1] throw on this
							 // worker thread.
							 int iRet = ftpUtils.__ftpConnect(server[0], Integer.parseInt(server[1]), 3000);
							 writeStatus("__ftpConnect:" + iRet, true);
							break;
						case 1:
							boolean isTrue = ftpUtils.__ftpLogin("test","test");
							writeStatus("__ftpLogin:" + isTrue, true);
							break; 
						case 2:
							// Arrays.toString prints "null" when getFtpFiles returns null.
							writeStatus("getFtpFiles:" + Arrays.toString(ftpUtils.getFtpFiles("/app")), true);
							break;
						
						case 3:
							writeStatus("mkDirAndChangeWorkDir:" + ftpUtils.mkDirAndChangeWorkDir("/test/adb/debug/dddd/asd/vb/"), true);
							break;
						case 4:
							try {
								writeStatus("logout:" + ftpUtils.logout(), true);
							} catch (IOException e) {
								e.printStackTrace();
							}
							break;
						}
					}
				}.start();
			}
		});
	}

	/**
	 * Row positions here are the case numbers the click switch tests, so the two must stay in the
	 * same order.
	 */
	private List<String> getData() {
		List<String> data = new ArrayList<String>();
		data.add("connect");
		data.add("login");
		data.add("fileList");
		data.add("mkDir");
		data.add("logout");
		data.add("connect");
		data.add("disconnect");
		data.add("closeGatt");
		data.add("disCoverService");
		data.add("getServices");
		data.add("write");
		data.add("connect");
		data.add("disconnect");
		return data;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	class MyHandler extends Handler {

		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			writeResultTime++;
			// With the counter at 99, the 100th message makes it 100, which clears the box and
			// resets to 0 before that message is appended, so the box never holds more than 100
			// lines.
			if (writeResultTime % 100 == 0) {
				writeResultTime = 0;
				et_testResult.setText("");
			}
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			// Reads with TAG as the key because writeStatus stores the text under TAG.
			String messageStr = bundle.getString(TAG);
			messageStr += "\r\n";
			et_testResult.append(messageStr);
			et_testResult.invalidate();
		}
	}

	/**
	 * Called from worker threads; sendMessage hands the text to the main thread, where MyHandler
	 * ignores the isWriteFile flag in the bundle.
	 */
	public void writeStatus(String strMsg, boolean isWriteFile) {
		if (isWriteFile) {
			TestLogger.testLog(TAG, strMsg);
		}
		Log.i(TAG, strMsg);
		Message msg = new Message();
		msg.what = REQUEST_TIME;
		Bundle b = new Bundle();
		b.putString(TAG, strMsg);
		b.putBoolean("isWriteFile", isWriteFile);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}
	}
