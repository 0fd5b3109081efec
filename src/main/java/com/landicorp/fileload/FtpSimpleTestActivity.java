/*
 * Manual test screen that drives FtpUtils step by step: connect, disconnect, login, logout and a
 * single upload, each on its own button. Every click runs its call on a new background thread and
 * sends the result text through writeLog to a Handler, which appends it to the output box. Steps
 * must be pressed in order, connect then login before upload, since nothing here sequences them.
 */
package com.landicorp.fileload;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.landicorp.andcomlib.R;
import com.landicorp.poslog.Log;
import com.landicorp.system.ProductInfo;

public class FtpSimpleTestActivity extends Activity{
	
	private final static String TAG= "landi_tag_test_"+"andcomlib_FtpSimpleTestActivity";
	//----------------------------------------------定制内容---------------------------------------------------
	private String ip = "172.21.88.19";
	/**
	 * Default server port, replaced when the address field gives "ip:port".
	 */
	private int port = 8989;
	private String user = "readCharacteristicNotification";
	private String password = "readCharacteristicNotification";
	
	/**
	 * Local file sent by the upload button.
	 */
	private String fileName = "/mnt/sdcard/tt.exe";
	//----------------------------------------------结束---------------------------------------------------
	
	Button btn_connect, btn_disconnect, btn_login, btn_logout, btn_upload, btn_download;
	EditText et_show, et_ip;
	
	/**
	 * Shared by all buttons; threads are neither joined nor queued, so each result should appear
	 * before the next click.
	 */
	FtpUtils ftpUtils;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ftp_simple_test_layout);
		
		this.ftpUtils = new FtpUtils(true);
		
		this.initView();
		this.setListener();
	}
	
	private void initView(){
		this.btn_connect = (Button) findViewById(R.id.btn_ftp_simple_test_connect);
		this.btn_disconnect = (Button) findViewById(R.id.btn_ftp_simple_test_disconnect);
		this.btn_login = (Button) findViewById(R.id.btn_ftp_simple_test_login);
		this.btn_logout = (Button) findViewById(R.id.btn_ftp_simple_test_logout);
		this.btn_upload = (Button) findViewById(R.id.btn_ftp_simple_test_upload);
		this.btn_download = (Button) findViewById(R.id.btn_ftp_simple_test_download);
		this.et_show = (EditText) findViewById(R.id.et_ftp_simple_test_show);
		this.et_ip = (EditText) findViewById(R.id.et_ftp_simple_test_ip);
	}
	
	private void setListener(){
		this.btn_connect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 服务器: 输入框中的 "ip" 或 "ip:port"，为空时用上面定制的地址
				String[] server = et_ip.getText().toString().split(":");
				if (server[0].length() > 0) {
					ip = server[0];
					port = server.length > 1 ? Integer.parseInt(server[1]) : port;
				}
				new Thread(){
					public void run() {
						super.run();
						// ip and port are read as they stood at click time, and the change
						// persists for later connects.
						int iRet = ftpUtils.__ftpConnect(ip, port, 10000);
						writeLog("connect:" + iRet);
					};
				}.start();
			}
		});
		
		this.btn_disconnect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(){
					public void run() {
						super.run();
						boolean isTrue = ftpUtils.__ftpDisconnect();
						writeLog("disconnect:" + isTrue);
					};
				}.start();
			}
		});
		
		this.btn_login.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(){
					public void run() {
						super.run();
						// Credentials come from the fields above, not from the screen.
						boolean isTrue = ftpUtils.__ftpLogin(user, password);
						writeLog("Login:" + isTrue);
					};
				}.start();
			}
		});
		
		this.btn_logout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(){
					public void run() {
						super.run();
						boolean isTrue = ftpUtils.__ftpLogOut();
						writeLog("Logout:" + isTrue);
					};
				}.start();
			}
		});
		
		this.btn_upload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(){
					public void run() {
						super.run();
						// Remote path is built from the device model, e.g. model "A8" gives
						// "/A8/readCharacteristicNotification.exe". No login happens here, unlike
						// FileLoad.
						int iRet = ftpUtils.upLoadFile(fileName, "/"+ProductInfo.getModel()+"/readCharacteristicNotification.exe");
						writeLog("upload:" + iRet);
					};
				}.start();
			}
		});
	}
	
	
	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch the views that worker threads cannot.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
            // Reads the same TAG key that writeLog stores under.
            String messageStr = bundle.getString(TAG);
            messageStr += "\r\n";
            // Puts the cursor at the end so the box follows the newest line.
            et_show.setSelection(et_show.length());
            Log.i(TAG, messageStr);
            et_show.append(messageStr);
            et_show.invalidate();
		};
	};
	
	/**
	 * Callable from any thread; it only posts the text to the main-thread handler.
	 */
	public void writeLog(String log){
		 Message msg = new Message();
         Bundle b = new Bundle();// 存放数据
         b.putString(TAG, log);
         msg.setData(b);
         handler.sendMessage(msg);
	}
	
}
