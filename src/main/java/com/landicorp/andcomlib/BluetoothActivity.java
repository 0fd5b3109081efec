/*
 * Bluetooth test screen: each button drives one operation of the Bluetooth helper and shows the
 * outcome in the result box. Slow operations (enable, disable, pair, unpair, communication test,
 * server start) run on new threads and report through writeLog, which posts a Message to the
 * handler so the text box is changed only on the main thread. The helper's receiver is registered
 * in onCreate and unregistered in onDestroy, which also stops any test server that was started.
 * The communication test connects to the MAC from the input field 50 times, sends a 512-byte
 * buffer each time and counts the rounds whose reply matches it.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.bluetooth.Bluetooth;
import com.landicorp.bluetooth.test.BluetoothTestServer;
import com.landicorp.bluetooth.test.BtSignalTest;
import com.landicorp.file.FileCfg;
import com.landicorp.file.TestPreference;
import com.landicorp.poslog.Log;

import java.util.List;

public class BluetoothActivity extends Activity {

	private static final String TAG = "landi_tag_AndComLib_bluetoothActivity";

	/**
	 * Created while the activity is being built on the main thread, so it runs on the main Looper
	 * and may touch views; it reads the text stored under the TAG key, the same key writeLog uses.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String messageStr = bundle.getString(TAG);
			messageStr = messageStr + "\r\n";	
			et_resultView.setSelection(et_resultView.length());
			Log.i(TAG, messageStr);
			et_resultView.append(messageStr);
			et_resultView.invalidate();
		}
	};

	EditText et_resultView;
	EditText et_mac;
	Button btn_enableBluetooth;
	Button btn_disableBluetooth;
	Button btn_stateBluetooth;
	Button btn_discoveryBluetooth;
	Button btn_bondDevice;
	Button btn_disBondDevice;
	Button btn_communicationTest;
	Button btn_scanBluetooth;
	Button btn_cancelDiscovery;
	Button btn_serverBluetooth;

	/**
	 * Null until the server button starts a server; reset to null when Bluetooth is disabled so
	 * that a later press can start a new one.
	 */
	BluetoothTestServer bluetoothTestServer = null;
	TestPreference testPreference;

	Bluetooth bluetooth;
	/**
	 * MAC used for status, pairing and connection; it is re-read from et_mac when those buttons
	 * are pressed, not as the user types.
	 */
	private String mac;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_layout);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The helper must exist before its receiver is registered and before the listeners, all of
		// which use it.
		bluetooth = new Bluetooth(this);
		testPreference = new TestPreference(this);
		bluetooth.registerBluetoothReceiver();
		this.initActivity();
		this.setBtnListen();

	}

	private void initActivity(){
		et_resultView =  (EditText) this.findViewById(R.id.bluetoothResultView);
		et_mac = (EditText) this.findViewById(R.id.et_deviceMac);
		btn_enableBluetooth = (Button) this.findViewById(R.id.enableBluetooth);
		btn_disableBluetooth = (Button) this.findViewById(R.id.disableBluetooth);
		btn_stateBluetooth = (Button) this.findViewById(R.id.stateBluetooth);
		btn_discoveryBluetooth = (Button) this.findViewById(R.id.discoveryBluetooth);
		btn_bondDevice = (Button) this.findViewById(R.id.bondDevice);
		btn_communicationTest = (Button) this.findViewById(R.id.communicationTest);
		btn_scanBluetooth = (Button)this.findViewById(R.id.scanBluetooth);
		btn_serverBluetooth =  (Button)this.findViewById(R.id.serverBluetooth);
		btn_cancelDiscovery = (Button) this.findViewById(R.id.cancelDiscovery);
		btn_disBondDevice = (Button) this.findViewById(R.id.disBondDevice);

		// Default MAC placed in the input field so the tests have a value to start from.
		mac = "00:11:22:AA:BB:CC";
		et_mac.setText(mac);

	}

	private void setBtnListen(){

		// Read once during setup; each handler that needs the current value reads the field again
		// when clicked.
		mac = et_mac.getText().toString();	
		//打开蓝牙
		btn_enableBluetooth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Enabling runs off the main thread, and its results come back to the screen
				// through writeLog.
				new Thread(){
					public void run() {
						super.run();
						boolean isTrue;
						writeLog("蓝牙打开中...");
						isTrue = bluetooth.bluetoothEnable(true, true);
						writeLog("蓝牙打开:"+isTrue);
					};
				}.start();
			}
		});
//关闭蓝牙
		btn_disableBluetooth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(){
					public void run() {				
						super.run();
						boolean isTrue;
						writeLog("蓝牙关闭中...");
						isTrue = bluetooth.bluetoothEnable(false,true);
						writeLog("蓝牙关闭:" + isTrue);	
						// Drops the server reference so the server button can create a new server
						// after Bluetooth is turned back on.
						bluetoothTestServer = null;
					};
				}.start();
			}
		});
		
//蓝牙状态显示
		btn_stateBluetooth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mac = et_mac.getText().toString();
				Log.i(TAG,"蓝牙是否打开:" + bluetooth.isBluetoothEnable());
				Log.i(TAG,"蓝牙可被检测到超时时间:" + bluetooth.getDiscoverableTimeout());
				Log.i(TAG,"蓝牙正在搜索:" + bluetooth.isDiscoverable());
				Log.i(TAG,"蓝牙和设备已经配对:" + bluetooth.isBond(mac));

				// setText clears the earlier output, and each following line is appended after it.
				et_resultView.setText("蓝牙是否打开:" + bluetooth.isBluetoothEnable() + "\r\n");
				et_resultView.append("蓝牙可被检测到超时时间:" + bluetooth.getDiscoverableTimeout() + "\r\n");
				et_resultView.append("蓝牙正在搜索:" + bluetooth.isDiscoverable() + "\r\n");
				et_resultView.append("蓝牙和设备已经配对:" + bluetooth.isBond(mac) + "\r\n");

				writeLog("Local Name:" +  bluetooth.getLocalName());
				writeLog("Local Mac:" + bluetooth.getLocalMac());

			}
		});

//	打开蓝牙信号测试界面
		btn_discoveryBluetooth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				et_resultView.setText("设置蓝牙可被搜索到。。。");
				Intent intent = new Intent();
				intent.setClass(BluetoothActivity.this, BtSignalTest.class);
				startActivity(intent);
			}
		});

		//		扫描蓝牙
		btn_scanBluetooth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				et_resultView.setText("扫描蓝牙设备。。。\r\n");
				bluetooth.scanBluetoothDevices();

			}
		});
		//关闭扫描蓝牙
		btn_cancelDiscovery.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				et_resultView.setText("关闭蓝牙扫描。。。\r\n");
				bluetooth.cancelDiscovery();

				// Lists the devices the helper collected during the scan started by the scan
				// button.
				List<BluetoothDevice> list = bluetooth.getScanBluetoothDevices();
				for(BluetoothDevice bluetoothDevice:list){
					writeLog("Name:" + bluetoothDevice.getName() + " ; " + "mac: " +bluetoothDevice.getAddress());
				}
			}
		});
		//配对功能
		btn_bondDevice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mac = et_mac.getText().toString();
				new Thread(){
					public void run() {
						super.run();
						writeLog("配对中...");
						boolean isTrue = bluetooth.bondDevice(mac,true);
						writeLog("配对：" + isTrue);
					};
				}.start();
			}
		});
//取消配对功能
		btn_disBondDevice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mac = et_mac.getText().toString();
				new Thread(){
					public void run() {
						super.run();
						writeLog("解配对中...");
						boolean isTrue = bluetooth.disBondDevice(mac,true);
						writeLog("取消蓝牙配对：" + isTrue);
					};
				}.start();
				
			}
		});
		//通讯测试
		btn_communicationTest.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The field is read here on the main thread, because commTest later runs on a
				// worker thread and uses this field value.
				mac = et_mac.getText().toString();
				et_resultView.setText("蓝牙通讯测试...\r\n");
				new Thread(){
					public void run() {
						super.run();
						commTest();
					};
				}.start();
			}
		});

		btn_serverBluetooth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(){
					public void run() {
						super.run();
						writeLog("开启蓝牙服务端");
						// Only one server per activity: later presses do nothing while a server
						// reference is held.
						if(bluetoothTestServer==null){
							bluetoothTestServer = new MyBluetoothTestServer(BluetoothActivity.this);
							bluetoothTestServer.setExitTestFlag(false);
							bluetoothTestServer.serverBluetooth();
						}
					};
				}.start();
			}
		});
	}
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestory");
		super.onDestroy();
		// Sets the exit flag before cancelling the listen, so the server stops waiting for
		// connections.
		if(bluetoothTestServer != null){
			bluetoothTestServer.setExitTestFlag(true);
			bluetoothTestServer.cancelServerListen();
		}
		// Pairs with the registerBluetoothReceiver call in onCreate.
		bluetooth.unregisteredBluetoothReceiver();
	}

	/**
	 * Can be called from any thread: the text travels in a Bundle under the TAG key and is shown
	 * by the handler on the main thread.
	 */
	public void writeLog(String log){
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString(TAG, log);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Sends the test server's log lines into this activity's result box.
	 */
	class MyBluetoothTestServer extends BluetoothTestServer{

		public MyBluetoothTestServer(Context context) {
			super(context);
		}

		@Override
		public void writeLog(String msg) {
			BluetoothActivity.this.writeLog(msg);
		}
		
	}
	
	/**
	 * Shared by commTest and connectTest; each connection attempt replaces it.
	 */
	BluetoothSocket socket  = null;
	
	private void commTest(){
		// Each round adds one to either success or error, so the success/(error+success) line
		// printed after every round is a running pass rate; for example, 48 good rounds out of 50
		// shows 48/50.
		int rounds = 0, success = 0, error = 0;
		boolean isTrue;
		int length;
		// receive is reused every round, while send gets a new buffer each round.
		byte[] send,receive = new byte[512];
		int count = 50;
		for(int i=0; i<count; i++){
			rounds++;
			socket = bluetooth.connectBluetooth(mac);
			if(socket!=null){
				writeLog("重新连接蓝牙成功");
				writeLog("发送数据。。。");
				send = FileCfg.createBuf(512, 1);
				isTrue = bluetooth.send(socket, send);
				if(isTrue){
					writeLog("数据发送成功，接收数据。。。");
					length = bluetooth.read(socket, receive, 512, 10000);
					// All 512 bytes must arrive this round, and the buffer must match a fresh one
					// built with the same arguments as the one sent.
					if(length != 512 || !FileCfg.cmpBuf(FileCfg.createBuf(512, 1), receive)){
						error++;
					}else{
						success++;
					}
					writeLog("读取数据长度：" + length);
				}else{
					// A failed send counts as an error without any read.
					error++;
				}
				// The socket is closed after every round, so each round starts again with a new
				// connection.
				bluetooth.closeBluetoothSocket(socket,true);
			}else{
				// A failed connection also counts as one error, so error+success always equals
				// rounds.
				error++;
				writeLog("连接蓝牙失败");
			}
			writeLog("success = " + success + "/" + (error+ success));
		}
	}
	
	/**
	 * Closes any socket left from before, reconnects once, sends one 512-byte buffer and logs how
	 * many bytes came back, without comparing the data or counting results.
	 */
	private void connectTest(){

		boolean isTrue;
		int length;
		byte[] send, receive = new byte[512];

		if(socket != null){
			isTrue = bluetooth.closeBluetoothSocket(socket);
			// socket is cleared only when the close succeeds; after a failed close, the reconnect
			// below overwrites the old reference.
			if(isTrue){
				socket = null;
				writeLog("断开蓝牙成功");
			}else{
				writeLog("断开蓝牙失败");
			}
		}
		writeLog("重新连接蓝牙");
		socket = bluetooth.connectBluetooth(mac);
		if(socket!=null){
			writeLog("重新连接蓝牙成功");
			writeLog("发送数据。。。");
			send = FileCfg.createBuf(512, 1);
			isTrue = bluetooth.send(socket, send);
			if(isTrue){
				writeLog("数据发送成功，接收数据。。。");
				length = bluetooth.read(socket, receive, 512, 10000);
				writeLog("读取数据长度：" + length);
			}
			// The field still holds this closed socket afterwards, so the next call tries to close
			// it again before reconnecting.
			bluetooth.closeBluetoothSocket(socket);
		}else{
			writeLog("连接蓝牙失败");
		}
	}
}
