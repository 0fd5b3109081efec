/*
 * A test screen for Bluetooth LE calls: each row of the list built by getData runs one BluetoothLe
 * call when tapped, and the outcome is shown in et_testResult. Every outcome goes through
 * writeStatus, which logs it and posts a Message to MyHandler, so only the main thread touches the
 * EditText. Enabling, disabling, connecting and disconnecting run on new threads, while scanning,
 * enableReadWrite and write run directly in the click handler. The receiver registered in onCreate
 * is unregistered in onDestroy, after the device is disconnected.
 */
package com.landicorp.andcomlib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.landicorp.bluetooth.BluetoothLe;
import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;
import com.landicorp.poslog.TestLogger;
import com.landicorp.testframe.AndComLibBaseActivity;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLeActivity extends AndComLibBaseActivity {
	private static final String TAG = "landi_tag_andcomlib_BluetoothLeActivity";
	private static final int REQUEST_TIME = 1;
	ListView listView;
	EditText et_testResult;
	/**
	 * Counts messages shown by MyHandler; every 100th message empties the result box first.
	 */
	int writeResultTime = 0;

	Handler myHandler;
	BluetoothLe bluetoothLe;
	BluetoothGatt bluetoothGatt = null;
	List<BluetoothGattService> myGattService;

	/**
	 * Device address used by row 11 to connect.
	 */
	String mac = "8C:DE:52:3C:6D:8B";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetoothle_layout);

		initView();
		setListener();

		Looper looper = Looper.myLooper();
		// Looper.myLooper() here is the looper of the thread running onCreate, the main thread, so
		// handleMessage can update views.
		myHandler = new MyHandler(looper);

		// onReceive is left empty, so data passed to it is dropped.
		bluetoothLe = new BluetoothLe(this) {
			@Override
			public void onReceive(byte[] receive) {
			}
		};
		bluetoothLe.registerBluetoothReceiver();
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.lv_test_list_show_castList);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, getData()));

		et_testResult = (EditText) findViewById(R.id.et_test_list_show_showResult);
	}


	private void setListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position is the index into getData's list; for example, tapping the twelfth row
				// gives 11 and connects to mac.
				switch (position) {
				case 0:
					// Runs on a new thread, and the result reaches the screen through writeStatus
					// and myHandler.
					new Thread() {

						@Override
						public void run() {
							super.run();
							writeStatus("打开蓝牙：" + bluetoothLe.setBluetoothEnable(true, true), false);
						}
					}.start();

					break;
				case 1:
					new Thread() {

						@Override
						public void run() {
							super.run();
							writeStatus("关闭蓝牙：" + bluetoothLe.setBluetoothEnable(false, true), false);
						}
					}.start();
					break;

				case 2:
					writeStatus("扫描：" + bluetoothLe.startLeScan(), false);
					break;

				case 3:
					bluetoothLe.stopLeScan();
					writeStatus("取消扫描", false);
					break;

				case 4:
					writeStatus("connectGatt", false);
					break;

				case 6:
					writeStatus("disConnect", false);
					break;

				case 7:
					writeStatus("closeGatt", false);
					break;

				case 9:
					Log.i(TAG, "enable:" + bluetoothLe.enableReadWrite());
					break;

				case 10:
					// The result only goes to the log, not to the result box.
					Log.i(TAG, "write:" + bluetoothLe.write(FileCfg.createBuf(20, 1), true));
					break;


				case 11:
					new Thread() {

						@Override
						public void run() {
							super.run();
							// The result of connectDevices picks which message is shown.
							boolean isTrue = bluetoothLe.connectDevices(mac, true, true);
							if (isTrue) {
								writeStatus("连接成功", false);
							} else {
								writeStatus("连接失败", false);
							}
						}
					}.start();

					break;

				case 12:
					new Thread() {
						public void run() {
							super.run();
							bluetoothLe.disConnectDevice(true);
							writeStatus("disConnectDevice:", false);
						}
					}.start();
					break;
				}
			}
		});
	}

	/**
	 * The order of these labels must match the case numbers in setListener, since clicks are
	 * matched by position only.
	 */
	private List<String> getData() {
		List<String> data = new ArrayList<String>();
		data.add("蓝牙打开");
		data.add("蓝牙关闭");
		data.add("蓝牙扫描");
		data.add("取消扫描");
		data.add("connectGatt");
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
		// Disconnects before unregistering the receiver.
		bluetoothLe.disConnectDevice(true);
		bluetoothLe.unregisteredBluetoothReceiver();
	}

	/**
	 * Safe to call from any thread because the view is only changed inside MyHandler; with
	 * isWriteFile true, the text also goes to TestLogger.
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

	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			// For example, the 100th message resets the counter to 0 and empties the box before
			// the message is appended, so the box holds between 1 and 100 lines.
			writeResultTime++;
			if (writeResultTime % 100 == 0) {
				writeResultTime = 0;
				et_testResult.setText("");
			}
			super.handleMessage(msg);

			Bundle bundle = msg.getData();
			String messageStr = bundle.getString(TAG);
			messageStr += "\r\n";
			et_testResult.append(messageStr);
			et_testResult.invalidate();

		}
	}

}
