/*
 * Test screen for device facts and power controls. Its buttons log product details, switch the
 * keyguard on or off, read or set the screen-off timeout, set or cancel an alarm, schedule
 * repeated RTC alarms and release the wake lock. All of them go through one Wake object and static
 * ProductInfo calls. The dialogs read a number from an EditText and pass it on only when it parses
 * as an int. Each result line goes through writeLog, which logs it and posts it to a Handler that
 * appends it to the result EditText on the activity's thread.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.system.ProductInfo;
import com.landicorp.system.SystemLib;
import com.landicorp.system.Wake;

public class SystemActivity extends Activity{
	private static final String TAG = "landi_tag_andcomlib_systemActivity";
    EditText resultView;
    ProductInfo info;
    Button btn_getSystemInfo;
    Button btn_enableKeyguard;
    Button btn_disableKeyguard;
    Button btn_getScrOffTimeout;
	Button btn_setScrOffTimeout;
    Button btn_setAlarmTime;
    Button btn_cancelAlarm;
    Button btn_goSleep;
    Button btn_releaseWakeLock;
    Wake wake;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_layout);
		Log.i(TAG, SystemLib.getCurrentTime());
		info = new ProductInfo();
		// Every listener below works with this one Wake object, taken from getInstance with this
		// activity as context.
		wake = Wake.getInstance(this);
		// initView must run before setBtnListen, because the listeners are attached to the buttons
		// it looks up.
		initView();
		setBtnListen();
	}
	
	private void initView() {
		resultView = (EditText) findViewById(R.id.systemResultView);
		btn_getSystemInfo = (Button) findViewById(R.id.getSystemInfo);
		
        btn_enableKeyguard = (Button) findViewById(R.id.enableKeyguard);
        btn_disableKeyguard = (Button) findViewById(R.id.disableKeyguard);
        btn_setScrOffTimeout = (Button) findViewById(R.id.setScrOffTimeout);
        btn_getScrOffTimeout = (Button) findViewById(R.id.getScrOffTimeout);
        btn_setAlarmTime = (Button) findViewById(R.id.setAlarmTime);
        btn_cancelAlarm = (Button) findViewById(R.id.cancelAlarm);
        btn_goSleep = (Button) findViewById(R.id.goSleep);
        btn_releaseWakeLock = (Button) findViewById(R.id.releaseWakeLock);
        
	}
	
	private void setBtnListen(){
		
		// Writes one line per fact and then calls ProductInfo.getInfo; the CPU line joins min and
		// max frequency with "~", and the resolution line joins width and height with "*".
		btn_getSystemInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				writeLog("设备：" + ProductInfo.getDevice());
				writeLog("设备品牌：" + ProductInfo.getBrand());
				writeLog("设备厂商：" + ProductInfo.getManufacturer());
				writeLog("设备制造商：" + ProductInfo.getProduct());
				writeLog("设备型号：" + ProductInfo.getModel());
				writeLog("系统版本：" + ProductInfo.getRelease());
				writeLog("SDK 版本：" + ProductInfo.getSDKVersion());
				writeLog("CPU 硬件：" + ProductInfo.getCPUABI());
				writeLog("CPU 主频：" + ProductInfo.getMinCpuFreq() + "~" + ProductInfo.getMaxCpuFreq());
				writeLog("CPU 个数：" + ProductInfo.getProcessorsNum());
				writeLog("分辨率  ：" + ProductInfo.getSrcWidthPixels(SystemActivity.this) 
						+ "*" + ProductInfo.getSrcHeightPixels(SystemActivity.this));
				writeLog("R A M   ：" + ProductInfo.getTotalMemory(SystemActivity.this));
				writeLog("Kernel Version: " + ProductInfo.getKernelVersion());
				writeLog("BluetoothRelease Mac: " + ProductInfo.getBluetoothMac());
				writeLog("Mac: " + ProductInfo.getWifiMacAddress(SystemActivity.this));
				
				ProductInfo.getInfo(SystemActivity.this);
			}
		});
        
        btn_enableKeyguard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wake.enableKeyguard();
			}
		});
        
        btn_disableKeyguard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wake.disableKeyguard();
				writeLog("取消锁屏");
				
				
			}
		});
        
        btn_setScrOffTimeout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new EditText is made on each click and used as the dialog body; it is final so
				// the positive-button listener can read it after the dialog is dismissed.
				final EditText et = new EditText(SystemActivity.this);
	            new AlertDialog.Builder(SystemActivity.this).setTitle("休眠")
	            	.setMessage("设置进入休眠时间")
	                .setView(et)
	                .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        //获取EditView中的输入内容
	                    	String time = et.getText().toString();
	                    	// Empty text skips the call. Text that is not an int is shown and skipped.
	                    	if (!time.equals("")) {
	                    		try {
	                    			// For example "30000" is parsed to 30000 and passed to
	                    			// setSrcOffTimeout, while "30s" throws and is reported
	                    			// instead.
	                    			int timeout = Integer.parseInt(time);
	                    			wake.setSrcOffTimeout(timeout);
	                    		} catch (NumberFormatException e) {
	                    			writeLog("输入错误：" + time);
	                    		}
							}
	                    }
	                }).show();
				
			}
		});
        
        btn_getScrOffTimeout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The value is printed with a millisecond label, so 15000 shows as "15000 ms后进休眠".
				int timeout = wake.getSrcOffTimeout();
				writeLog(timeout + " ms后进休眠");
			}
		});
        
        btn_setAlarmTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same dialog pattern as the timeout setter, but the parsed number goes to
				// setAlarmTime.
				final EditText et = new EditText(SystemActivity.this);
	            new AlertDialog.Builder(SystemActivity.this).setTitle("闹钟")
	            	.setMessage("设置闹钟点亮屏幕时间")
	                .setView(et)
	                .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        //获取EditView中的输入内容
	                    	String time = et.getText().toString();
	                    	// Same parse rule as the timeout dialog: empty is ignored and
	                    	// non-numeric text is shown and skipped.
	                    	if (!time.equals("")) {
	                    		try {
	                    			int timeout = Integer.parseInt(time);
	                    			wake.setAlarmTime(timeout);
	                    		} catch (NumberFormatException e) {
	                    			writeLog("输入错误：" + time);
	                    		}
							}
	                    }
	                }).show();
			}
		});
        
        btn_cancelAlarm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wake.cancelAlarm();
				writeLog("取消闹钟");
			}
		});
        
        btn_goSleep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final EditText et = new EditText(SystemActivity.this);
	            new AlertDialog.Builder(SystemActivity.this).setTitle("休眠")
	            	.setMessage("设置屏幕休眠时间")
	                .setView(et)
	                .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int whichButton) {
	                        //获取EditView中的输入内容
	                    	String time = et.getText().toString();
	                    	// Empty text is ignored, and text that is not an int is reported; the
	                    	// return leaves the listener before any thread is started.
	                    	if (!time.equals("")) {
	                    		// Declared final so the anonymous thread below can capture the
	                    		// parsed value.
	                    		final int timeout;
	                    		try {
	                    			timeout = Integer.parseInt(time);
	                    		} catch (NumberFormatException e) {
	                    			writeLog("输入错误：" + time);
	                    			return;
	                    		}
	                    	    
	                    	    // A background thread makes ten setRTCAlarm calls with the same
	                    	    // timeout and a second argument of 3, then logs a divider line;
	                    	    // the dialog returns at once and nothing waits for this thread.
	                    	    new Thread() {
									@Override
									public void run() {
										super.run();
										for (int i = 0; i < 10; i++) {
											wake.setRTCAlarm(timeout,3);
										}
										
										Log.i(TAG, "--------------------");

									}
								}.start();
		                        
							}
	                    }
	                }).show();
				
			}
		});
        
        btn_releaseWakeLock.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				wake.releaseWakeLock();
			}
		});
        
        
	}
	
	/**
	 * Can be called from any thread: it logs at info level and posts the text under TAG, leaving
	 * the change to the view to the Handler.
	 */
	public void writeLog(String log) {
		Log.i(TAG, log);
		Message msg = new Message();
		Bundle b = new Bundle();
		b.putString(TAG, log);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	/**
	 * Built when the activity instance is created, so it runs on the main thread; the cursor is
	 * moved to the end before appending so that it sits after the newest line.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String messageStr = bundle.getString(TAG);
			messageStr += "\r\n";
			resultView.setSelection(resultView.length());
			resultView.append(messageStr);
			resultView.invalidate();
		};
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
	};
}
