/*
 * Builds a launcher screen whose list rows come from getData and whose click listener maps each
 * tapped label to a test activity or to an inline logging action. onCreate must set the layout
 * before initView looks up R.id.listView, and setListen needs the listView that initView assigns.
 * The "GPS测试" row starts logcat capture through AndComLib, and onDestroy stops it. Several private
 * helpers each start a background thread for a shell command, a spreadsheet read, a memory probe
 * or an endless logging loop.
 */
package com.landicorp.andcomlib;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landicorp.bluetooth.test.BluetoothTransTest;
import com.landicorp.communication.test.OutFiledTestActivity;
import com.landicorp.config.AndComLib;
import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;
import com.landicorp.poslog.LoggerConfig;
import com.landicorp.sleeper.Sleeper;
import com.landicorp.test.Beam;
import com.landicorp.test.JexcelSample;
import com.landicorp.test.THandlerThread;
import com.landicorp.testframe.AndComLibBaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jxl.read.biff.BiffException;

public class MainActivity extends AndComLibBaseActivity {
	private static final String TAG = "landi_tag_andcomlib_MainActivity";

	ListView listView; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");
		
		// Must come before initView, because findViewById only finds R.id.listView once this
		// layout is inflated.
		setContentView(R.layout.main);
		
		initView();
		setListen();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestory");
		// Pairs with startLogcat in the "GPS测试" row, so capture does not continue after the screen
		// is gone.
		AndComLib.getInstance().stopLogcat();
		
	}
	
	private void silentInstallTest(){
		// exc blocks until the command's output ends, so it runs on its own thread rather than the
		// UI thread.
		new Thread(){
			@Override
			public void run() {
				super.run();
				exc("pm install -r /mnt/sdcard/debug.apk");
				Log.i(TAG, "---------------------");
			}
		}.start();
	}
	
	
	
	/**
	 * Starts "su" and the command as two separate processes, then reads the command's standard
	 * output line by line until end of stream, logging each line.
	 */
	private void exc(String cmd){
		Log.i(TAG, "###cmd:"+cmd);
		Process p = null;
		try {
			Runtime.getRuntime().exec("su");
			p = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
		assert (p!=null?p.getInputStream():null) != null;
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		try {
			while ((line = in.readLine()) != null) {
				Log.i(TAG, "#####Msg:"+line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void excelTest(){
		// The read runs off the UI thread, and every exception it throws is only printed, so a
		// missing or unreadable file leaves no trace on screen.
		Thread readExcelThread = new Thread(){
			@Override
			public void run() {
				super.run();
				JexcelSample jexcelSample = new JexcelSample();
				try {
					jexcelSample.readXLSX("/mnt/sdcard/test.xlsx");
				} catch (BiffException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		readExcelThread.start();
		
	}

	private void initView(){
		listView = (ListView)findViewById(R.id.listView);
		// The system row layout's root is a TextView, which is what lets onItemClick cast the
		// clicked row view to TextView.
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_expandable_list_item_1, getData());
		listView.setAdapter(arrayAdapter);
	}
	
	private void setListen(){
		// Routes taps by the row's displayed text, so these strings must match getData exactly.
		// "GPS测试", "MMS测试" and "Dial测试" run an inline action here instead of opening a screen.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// One Intent is kept for the life of the listener and reused; setClass replaces its
			// target on each click.
			@SuppressWarnings("rawtypes")
			Intent intent = new Intent();
			@SuppressWarnings("rawtypes")
			Class testClass = null;
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				String name = (String) ((TextView)view).getText();
				// Cleared on every click so a label with no screen, such as "MMS测试", does not
				// relaunch the class chosen by an earlier tap.
				testClass = null;
				if (name.equals("GPS测试")) {
					AndComLib.getInstance().startLogcat();
					testClass = null;
				}
				
				if (name.equals("Dial测试")) {
					AndComLib.getInstance().stopLogcat();
					testClass = null;
				}
				
				if (name.equals("MMS测试")) {
					// Deletes the test log directory and shows whether the deletion returned true.
					boolean isTrue = new FileCfg().rmDir(LoggerConfig.getTestLogPath());
					Toast.makeText(MainActivity.this, "delete result :"+isTrue, Toast.LENGTH_LONG).show();
				}
				
				if (name.equals("SD卡测试")) {
					testClass = SDCardActivity.class;
				}
				
				if (name.equals("U盘测试")) {
					testClass = UDiskActivity.class;
				}
				
				if (name.equals("蓝牙测试")) {
					testClass = BluetoothActivity.class;
				}
				
				if (name.equals("照相测试")) {
					testClass = CameraActivity.class;
				}
				
				if (name.equals("文件测试")){
					testClass = FileActivity.class;
				}
				
				if (name.equals("多媒体测试")) {
					testClass = MediaActivity.class;
				}
				
				if (name.equals("传感器测试")) {
					testClass = SensorActivity.class;
				}

				if (name.equals("系统测试")) {
					testClass = SystemActivity.class;
				}
				
				if (name.equals("FTP测试")) {
					testClass = FtpTestActivity.class;
				}
				
				if (name.equals("BLE")) {
					testClass = BluetoothLeActivity.class;
				}
				
				if (name.equals("蓝牙连接测试")) {
					testClass = BluetoothTransTest.class;
				}
				
				if (name.equals("NFC")) {
					testClass = Beam.class;
				}
				if(name.equals("Local Adb")){
					testClass = LocalAdbTest.class;
				}
				if (name.equals("Test")) {
					testClass = TestActivity.class;
				}
				if (name.equals("FTP")) {
					testClass = FtpUtilsTestActivity.class;
				}
				if (name.equals("ServerTest")) {
					testClass = ServerTestActivity.class;
				}
				if (name.equals("外场测试")) {
					testClass = OutFiledTestActivity.class;
				}
				if (name.equals("THandlerThread")) {
					testClass = THandlerThread.class;
				}
				// Only labels mapped to a class start an activity; FLAG_ACTIVITY_NEW_TASK is set
				// on each launch.
				if (testClass != null) {
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setClass(MainActivity.this, testClass);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Each pass logs the heap figures, then allocates a buffer of half the gap between maxMemory
	 * and totalMemory and keeps it in the list so it stays reachable. For example, with max
	 * 268435456 and total 67108864 the gap is 201326592, so 100663296 bytes are added. As
	 * totalMemory rises, the gap shrinks, and the loop stops when half of it falls below 1, which
	 * means the gap is under 2 bytes.
	 */
	private void memerryTest(){
		new Thread(){
			@Override
			public void run() {
				super.run();
				int excuseTime = 0;
				List<byte[]> list = new  ArrayList<byte[]>();
				int length = 0;
				while(true){
					Log.i(TAG, "excuseTime:"+(++excuseTime));
					long lMax = Runtime.getRuntime().maxMemory();
					long lTotal = Runtime.getRuntime().totalMemory();
					long lFree = Runtime.getRuntime().freeMemory();
					long debug = lMax-lTotal;
					Log.i(TAG, "#### maxMemory :"+lMax+" #####");
					Log.i(TAG, "####totalMemory:"+lTotal+" #####");
					Log.i(TAG, "####free:"+lFree+" #####");
					Log.i(TAG, "####debug:"+debug+" #####");
					if ((lMax-lTotal)/2 <1l) {
						break;
					}else {
						// The buffer is filled with FileCfg.DATA_BUF_FF. The cast to int is
						// applied to the halved gap.
						list.add(FileCfg.createBuf((int)((lMax-lTotal)/2), FileCfg.DATA_BUF_FF));
					}
				}
			}
		}.start();
	}
	
	/**
	 * List order is display order. Each label has a branch in onItemClick.
	 */
	private List<String> getData(){
		List<String> list = new ArrayList<String>();
		//加入操作名称
		list.add("Local Adb");
		list.add("GPS测试");
		list.add("MMS测试");
		list.add("Dial测试");
		list.add("SD卡测试");
		list.add("U盘测试");
		list.add("蓝牙测试");
		list.add("照相测试");
		list.add("文件测试");
		list.add("多媒体测试");
		list.add("传感器测试");
		list.add("系统测试");
		list.add("FTP测试");
		list.add("Test");
		list.add("BLE");
		list.add("蓝牙连接测试");
		list.add("NFC");
		list.add("FTP");
		list.add("ServerTest");
		list.add("外场测试");
		list.add("THandlerThread");
		return list;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "keyDown:"+keyCode);
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG, "keyUp:"+keyCode);
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Hands every message to the base Handler and adds no handling of its own.
	 */
	class MyHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	}

	/**
	 * Logs an increasing counter with a Sleeper.sleep(10) pause between lines. The loop has no
	 * exit, so the thread runs until the process ends.
	 */
	private void logcatTest(){
		Thread thread = new Thread(){
			@Override
			public void run() {
				super.run();
				int index = 0;
				while(true){
					Log.i(TAG, "######index:"+(++index)+"#######################");
					Sleeper.sleep(10);
				}
			}
		};
		thread.start();
	}
}
