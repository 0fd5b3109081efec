/*
 * Runs a file write test a typed number of times without blocking the UI thread. The click handler
 * stores the count in the field time and starts a FileTest thread, which reads it and calls
 * fileCfg.writeTest. Progress text goes through writeLog to handler, which appends it to
 * et_fileTestState on the main thread.
 */
package com.landicorp.andcomlib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.landicorp.file.FileCfg;
import com.landicorp.poslog.Log;

/**
 * Starts fileCfg.writeTest for the typed count on a background thread each time the button is
 * pressed; its start and end show in et_fileTestState.
 */
public class FileActivity extends Activity {
	
	private static final String TAG ="landi_tag_andcomlib_FileActivity";
	/**
	 * Set on each button press just before a FileTest thread starts, and read by that thread.
	 */
	int time;
	EditText et_fileTestTime,et_fileTestState;
	Button btn_fileTest;
	FileCfg fileCfg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_layout);
		fileCfg = new FileCfg();
		
		initView();
		setListen();
	}
	
	private void initView(){
		btn_fileTest = (Button) findViewById(R.id.btn_fileTest);
		et_fileTestState = (EditText) findViewById(R.id.et_fileTestState);
		et_fileTestTime = (EditText) findViewById(R.id.et_fileTestTime);
	}
	
	private void setListen(){
		btn_fileTest.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty field shows a toast instead; text that is not a whole number makes
				// parseInt throw NumberFormatException.
				if(!et_fileTestTime.getText().toString().equals("")){
					time = Integer.parseInt(et_fileTestTime.getText().toString());
					new FileTest().start();
				}else{
					Toast.makeText(FileActivity.this.getApplicationContext(), "请输入正确的执行次数", Toast.LENGTH_LONG).show();
				}
				
			}
		});
	}
	
	class FileTest extends Thread{
		public void run(){
			super.run();
			writeLog("writeTest start:" + time);
			fileCfg.writeTest(time);
			writeLog("writeTest end:" + time);
		}
	}

	/**
	 * Can be called from the worker thread, since only the Handler touches the view.
	 */
	public void writeLog(String log) {
		Message msg = new Message();
		Bundle b = new Bundle();// 存放数据
		b.putString(TAG, log);
		msg.setData(b);
		handler.sendMessage(msg);

	}

	/**
	 * Built with no looper while the activity is constructed, so it is bound to that thread's
	 * looper, the main thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			String messageStr = bundle.getString(TAG);

			messageStr += "\r\n";
			// Moves the cursor to the end before appending, so the newest line is where the view
			// scrolls to.
			et_fileTestState.setSelection(et_fileTestState.length());
			Log.i(TAG, messageStr);
			et_fileTestState.append(messageStr);
			et_fileTestState.invalidate();

		}
	};

}
