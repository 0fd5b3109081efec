/*
 * Uploads the test log folder and then a chosen file or folder to an FTP server, timing each run
 * and logging running totals. Start reads the fields through getConfig on the UI thread, saving ip
 * and file in TestPreference, then on a new thread uploads the log path, increments excTime and
 * calls ftpTest. ftpTest updates errorTime, sumUploadTime and sumTime and logs the averages. The
 * totals are fields, so they carry over from one press to the next. writeLog appends to a log file
 * on the SD card when asked and posts the text to MyHandler, which shows it in et_show. The Wi-Fi
 * button turns Wi-Fi on if needed and connects to TCS11.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.communication.Wifi;
import com.landicorp.file.FileCfg;
import com.landicorp.file.TestPreference;
import com.landicorp.fileload.EM_RETURN;
import com.landicorp.fileload.FileLoad;
import com.landicorp.fileload.FtpParam;
import com.landicorp.fileload.FtpUtils;
import com.landicorp.poslog.LoggerConfig;
import com.landicorp.sdcard.SDCard;
import com.landicorp.system.ProductInfo;
import com.landicorp.system.SystemLib;

public class FtpTestActivity extends Activity {
	private static final String TAG = "landi_tag_andcomlib_ftpTestActivity";


	public static final String RESULT_SPLIT = " ^!^ ";
	private final static int MENU_CONFIG = 0;
	/**
	 * Counts messages shown; every 100th message empties et_show first.
	 */
	int writeLogTime = 0;
	EditText et_show;
	Button btn_start,btn_wifi_connect;
	EditText et_ip, et_port,et_user,et_password,et_file;
	String ip;
	int port;
	String user;
	String password;
	String file;
	FileLoad fileLoad;
	FtpUtils ftpUtils;
	Thread thread;
	TestPreference testPreference;
	FileCfg fileCfg;
	SDCard sdCard;
	boolean isSDCardMount;

	Handler myHandler;
	/**
	 * The running totals: excTime counts runs, errorTime counts failed uploads, and both sums add
	 * only successful runs.
	 */
	long averUploadTime;
	int errorTime = 0;
	long sumUploadTime = 0;
	long sumTime = 0;
	int excTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftp_layout);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ftpUtils = new FtpUtils(true);
		testPreference = new TestPreference(this);

		Looper looper = Looper.myLooper();
		// Must exist before the writeLog calls below; their messages are handled after onCreate
		// returns, when initView has already set et_show.
		myHandler = new MyHandler(looper);

		fileCfg = new FileCfg();
		sdCard = new SDCard();
		isSDCardMount = sdCard.isSDCardMount();

		// The two files are only created when the SD card is mounted, and writeLog checks
		// isSDCardMount again before writing.
		if(isSDCardMount){
		boolean isTrue = fileCfg.mkFile(sdCard.getSDCardPath() + "case_" + ProductInfo.getModel()
		+ "_ftp_test_log.txt");
		writeLog("创建日志文件:"+isTrue, true);

		isTrue = fileCfg.mkFile(sdCard.getSDCardPath() + "case_" + ProductInfo.getModel()
		+ "_ftp_test_result_log.txt");
		writeLog("创建结果文件:"+isTrue, true);
		} else {
		writeLog("SD卡求挂载，请放入SD卡", true);
		}

		initView();
		setListener();
	}

	private void initView() {
		et_show = (EditText) findViewById(R.id.et_ftp_show);
		btn_start = (Button) findViewById(R.id.btn_ftp_start);
		btn_wifi_connect = (Button) findViewById(R.id.btn_ftp_wifi_connect);
		et_ip = (EditText) findViewById(R.id.edt_ftp_ip);
		et_port = (EditText) findViewById(R.id.edt_ftp_port);
		et_user = (EditText) findViewById(R.id.edt_ftp_user);
		et_password = (EditText) findViewById(R.id.edt_ftp_password);
		et_file = (EditText) findViewById(R.id.edt_ftp_file);
		
		// Restores the values saved by getConfig; file falls back to the SD path plus FTP_TEST
		// when nothing is saved.
		ip = testPreference.getString("FTP_IP", "");
		file = testPreference.getString("FTP_FILE", sdCard.getSDCardPath() + "FTP_TEST");
		
		if (!ip.equals("")) {
			et_ip.setText(ip);
		}
		if (!file.equals("")) {
			et_file.setText(file);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		}
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
		
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CONFIG, 0, "通讯配制")
			.setIcon(android.R.drawable.ic_menu_edit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_CONFIG:
				startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initCount(){
		averUploadTime = 0;
		errorTime = 0;
		sumUploadTime = 0;
		sumTime = 0;
		excTime = 0;
	}

	/**
	 * Each empty field takes a default; a non-numeric port makes parseInt throw. Only ip and file
	 * are saved for the next start.
	 */
	private void getConfig() {
		ip = TextUtils.isEmpty(et_ip.getText()) ? "203.0.113.50" : et_ip.getText().toString();
		port = TextUtils.isEmpty(et_port.getText()) ? 21 : Integer.parseInt(et_port.getText().toString());
		user = TextUtils.isEmpty(et_user.getText()) ? "readCharacteristicNotification" : et_user.getText().toString();
		password = TextUtils.isEmpty(et_password.getText()) ? "readCharacteristicNotification" : et_password.getText().toString();
		file = TextUtils.isEmpty(et_file.getText()) ? sdCard.getSDCardPath()+ProductInfo.getModel() : et_file.getText().toString();
		
		testPreference.putString("FTP_IP", ip);
		testPreference.putString("FTP_FILE", file);
	}

	private void setListener(){
		btn_start.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Runs on the UI thread before the worker starts, so the worker sees the values
				// already read.
				getConfig();
				new Thread(){
					public void run(){
						super.run();
						
						// Uploads to the server typed in the fields, as read by getConfig.
						fileLoad = new FileLoad(new FtpParam(ip, port, user, password));
						// iRet here is only logged and is not counted in errorTime.
						int iRet = fileLoad.uploadPath(LoggerConfig.getTestLogPath(), "/task/0000000/" + ProductInfo.getModel(), 5000);
						Log.i(TAG,"########iRet = " + iRet + "###########################");
						// Then the file or folder typed in the field, counted first so the
						// averages are over the runs made.
						excTime++;
						ftpTest();
					}
				}.start();
			}
		});

		btn_wifi_connect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				new Thread() {

					@Override
					public void run() {
						super.run();

						Wifi wifi = new Wifi(FtpTestActivity.this);

						boolean isTrue = true;
						// 判断wifi是否打开
						if (!wifi.isWifiEnable()) {
							// If turning Wi-Fi on fails, isTrue stays false and no connect is
							// tried.
							isTrue = wifi.setWifiEnable(true);
							writeLog("打开WIFI：" + isTrue, false);
						}
						if (isTrue) {
							writeLog("玩命连接WIFI中...", false);
							// A connect is tried unless Wi-Fi is already connected to TCS11.
							if(!wifi.isWifiConnected(FtpTestActivity.this)
									|| !wifi.getConnectSSID().equals("TCS11")){
									// judgeWifiState is only checked, and the result only logged,
									// when wifiConnect returns true.
									isTrue = wifi.wifiConnect("TCS11", "", 0);
									if (isTrue) {
										isTrue = wifi.judgeWifiState(NetworkInfo.State.CONNECTED);
										writeLog("连接WIFI：" + isTrue, false);
									}
							}
						}
					}
				}.start();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process, which also stops any upload or Wi-Fi threads still running.
		android.os.Process.killProcess(android.os.Process.myPid());
	}


	/**
	 * Times one upload of file. A failed upload only raises errorTime, and the averages divide the
	 * sums by the number of successful runs. For example, with excTime 3, errorTime 1 and
	 * sumUploadTime 4000, averUploadTime is 4000 / 2 = 2000.
	 */
	private void ftpTest(){
		writeLog("开始时间："+SystemLib.getCurrentTime(), true);
		long beginTime = System.currentTimeMillis();
		int iRet = fileLoad.uploadPath(file, "/readCharacteristicNotification/"
				+ ProductInfo.getModel(), 10000);
		long currentTime = System.currentTimeMillis();
		writeLog("结束时间："+SystemLib.getCurrentTime(), true);
		if (iRet != EM_RETURN.EM_SUCCESS) {
			errorTime++;
		} else {
			// The upload sum uses the time reported by FileLoad, while the operate sum uses the
			// wall-clock time measured around the call.
			sumUploadTime += fileLoad.getUploadTime_Path();
			sumTime += currentTime - beginTime;
		}
		writeLog("上传结果：" + iRet + " ; 上传时间：" + fileLoad.getUploadTime_Path()
				+ " ;操作时间：" + (currentTime - beginTime), true);

		// Both averages are 0 when no run has succeeded yet, which avoids dividing by zero.
		averUploadTime = (excTime - errorTime) == 0 ? 0 : sumUploadTime
				/ (excTime - errorTime);
		long averOperateTime = (excTime - errorTime) == 0 ? 0 : sumTime
				/ (excTime - errorTime);
		// The average in milliseconds is converted to seconds before dividing. For example,
		// averUploadTime = 1000 gives 192057 / 1.0 = 192057.
		float rate = averUploadTime == 0 ? 0 : 192057 / ((float) averUploadTime / 1000);

		writeLog("上传错误总次数：" + errorTime + " ; 平均上传时间："
				+ (averUploadTime) + " ;平均操作时间：" + averOperateTime
				+ ";速率：" + rate + " kb/s", true);
	}

	/**
	 * The file write happens on the calling thread before the message is posted.
	 */
	public void writeLog(String strMsg, boolean isWriteFile) {
		Message msg = new Message();
		msg.what = 1;
		Bundle b = new Bundle();
		b.putString(TAG, strMsg);
		b.putBoolean("isWriteFile", isWriteFile);

		if(isWriteFile && isSDCardMount){
			fileCfg.writeFile(sdCard.getSDCardPath() + "case_" + ProductInfo.getModel() + "_ftp_test_log.txt", strMsg + "\r\n", true);
		}

		msg.setData(b);
		myHandler.sendMessage(msg);
	}

	class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only what == 1 is handled, which is the only value writeLog sets.
			switch (msg.what) {
				case 1:
					writeLogTime++;
					// For example, on the 100th message the counter returns to 0 and et_show is
					// emptied, then the text is appended.
					if (writeLogTime % 100 == 0) {
						writeLogTime = 0;
						et_show.setText("");
					}
					super.handleMessage(msg);

					Bundle bundle = msg.getData();
					String messageStr = bundle.getString(TAG);

					messageStr += "\r\n";
					Log.i(TAG, messageStr);
					et_show.append(messageStr);
					et_show.invalidate();

					break;
			}
		}
	}

}
