/*
 * Runs one test case in an Activity. onCreate builds a case-name banner above a LogView, creates
 * both handlers on the UI thread, calls init(), and then starts a worker thread that runs
 * testRunDo. The worker shows the case name, optionally broadcasts start, runs test(), writes the
 * result() map through OutputRet, prints an end marker, and optionally broadcasts stop. Subclasses
 * provide the TestFrame hooks, and destory() is called either from the back-key dialog or from
 * onDestroy, guarded by isPassiveDestory.
 */
package com.landicorp.testframe;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landicorp.poslog.Log;
import com.landicorp.poslog.OutputRet;
import com.landicorp.system.SystemLib;

import java.util.LinkedHashMap;

/**
 * 执行用例自定义View
 * 
 */
public abstract class LandiTestView extends AndComLibBaseActivity implements TestFrame {
	private final static String TAG = "landi_tag_LandiAndTest_TestView";

	public final static String ACTION_TEST_START = "ACTION_LandiTestView_Test_Start";
	public final static String ACTION_TEST_STOP = "ACTION_LandiTestView_Test_STOP";
	public final static String EXTRA_TEST_START = "EXTRA_LandiTestView_Test_START";
	public final static String EXTRA_TEST_STOP = "EXTRA_LandiTestView_Test_STOP";
	public final static String EXTRA_CASE_NAME = "extra_caseName";

	LogView logView = null;
	TextView tv_caseName = null;
	/**
	 * Set when the back-key dialog has already called destory(), so that onDestroy skips a second
	 * call.
	 */
	boolean isPassiveDestory = false;
	MyHandler myHandler = null;
	/**
	 * Read twice on the worker thread, before and after the test, to decide whether to broadcast.
	 */
	boolean enableBroadCast = true;
	boolean isWriteOutputAppend = false;

	/**
	 * Handler to LogView
	 */
	static ShowLogHandler showLogHandler = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestory");
		// Calls destory() only when the back-key path did not already call it.
		if (!isPassiveDestory) {
			destory();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate");

		// Must run before ShowLogHandler is built, since the handler keeps a reference to logView.
		setView();
		isPassiveDestory = false;
		SystemLib.autoSetViewDisplay(this);
		// Both handlers are created here on the UI thread, so their messages are handled there;
		// this lets the worker thread update views through them. showLogHandler is static, so each
		// onCreate replaces the shared instance.
		showLogHandler = new ShowLogHandler(logView);
		myHandler = new MyHandler();
		// 初始化
		init();
		// 开辟线程运行测试
		new Thread(new TestRun()).start();
	}

	/**
	 * 接口执行
	 */
	private void testRunDo() {
		// Runs on the worker thread, so all view updates go through myHandler or showLogHandler.
		String caseName = getCaseName();
		// Flag 1 is the only value MyHandler acts on; it sets the banner text.
		writeHandler(caseName, 1);
		if (enableBroadCast == true)
			sendStartInfo(caseName);
		test();
		LinkedHashMap<String, LinkedHashMap<String, String>> map = null;
		map = result();
		// A null map writes nothing and is only logged.
		if (map != null) {
			OutputRet.writeOutputResult(caseName, map, isWriteOutputAppend);
		} else {
			Log.i(TAG, "writeOutputResult:" + "the map is null");
		}
		showMessage("**********test end***********", true);
		if (enableBroadCast == true)
			sendStopInfo(caseName);
	}

	private void sendStartInfo(String caseName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_TEST_START);
		intent.putExtra(EXTRA_TEST_START, caseName);
		Log.i(TAG, "send start broadcast:" + caseName);
		sendBroadcast(intent);
	}

	private void sendStopInfo(String caseName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_TEST_STOP);
		intent.putExtra(EXTRA_TEST_STOP, caseName);
		Log.i(TAG, "send stop broadcast:" + caseName);
		sendBroadcast(intent);
	}

	/**
	 * Read after test() returns, so it takes effect if set in init() or test().
	 */
	public void setWriteOutputAppend(boolean isWriteOutputAppend) {
		this.isWriteOutputAppend = isWriteOutputAppend;
	}

	/**
	 * 测试线程
	 * 
	 */
	class TestRun implements Runnable {
		public void run() {
			testRunDo();
		}
	}

	/**
	 * 整个布局
	 */
	private void setView() {
		// The banner wraps its content height, while the LogView fills the rest of the vertical
		// layout.
		ViewGroup.LayoutParams matchParentLayoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams wrapLayoutParam = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 一整个大的View下，main LineLayout
		LinearLayout mainLayout = new LinearLayout(this);
		mainLayout.setOrientation(LinearLayout.VERTICAL);
		mainLayout.setKeepScreenOn(true);
		setContentView(mainLayout, matchParentLayoutParams);

		// sub Text
		tv_caseName = new TextView(this);
		tv_caseName.setTextSize(20);
		tv_caseName.setBackgroundColor(Color.parseColor("#CDAD00"));
		tv_caseName.setTextColor(Color.parseColor("#66aa00"));
		tv_caseName.setGravity(Gravity.CENTER);
		mainLayout.addView(tv_caseName, wrapLayoutParam);

		logView = new LogView(this);
		mainLayout.addView(logView, matchParentLayoutParams);
	}

	/**
	 * Easy way to show message
	 */
	public void showMessage(String str, boolean isWriteFile) {
		// Callable from any thread, because it only posts a message to showLogHandler.
		showLogHandler.showMessage(str, isWriteFile);
	}

	public void clearShow() {
		showLogHandler.clearShow();
	}

	/**
	 * 屏蔽返回键的动作
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key and asks for confirmation. Yes sets the flag before destory() and
		// finish(), so onDestroy will not call destory() again; No only closes the dialog. Other
		// keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle("exit")
					.setMessage("sure exit test?")
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							})
					.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							isPassiveDestory = true;
							destory();
							finish();
						}
					}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Send a message to MyHandler
	 */
	public void writeHandler(String strMsg, int flag) {
		Message msg = new Message();
		msg.what = flag;
		Bundle b = new Bundle();
		// The text is stored under TAG, the same key MyHandler reads back.
		b.putString(TAG, strMsg);
		msg.setData(b);
		myHandler.sendMessage(msg);
	}

	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			int flag = msg.what;
			String messageStr = bundle.getString(TAG);
			if (flag == 1) {
				tv_caseName.setText(messageStr);
				tv_caseName.invalidate();
			}
		}
	};

	/**
	 * Has to be set before the worker thread reaches its first broadcast check.
	 */
	public void setEnableBroadCast(boolean enableBroadCast) {
		this.enableBroadCast = enableBroadCast;
	}
}
