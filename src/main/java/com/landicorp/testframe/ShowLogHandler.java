/*
 * Handler that turns showMessage and clearShow calls into messages, so LogView is changed only on
 * the thread that owns this handler. Each displayed message can also be written to TestLogger.
 */
package com.landicorp.testframe;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.landicorp.poslog.TestLogger;

/**
 * 测试用例用于处理输出信息的Handler
 */
public class ShowLogHandler extends Handler implements ShowTestMessage
{
	private final static String TAG = "landi_tag_andcomlib_ShowHandler";
	private LogView logView;
	private static final int SHOW_MESSAGE = 1;
	private static final int CLEAR_SHOW = 2;

	/**
	 * The implicit Handler() constructor binds to the looper of the thread that builds this
	 * handler.
	 */
	public ShowLogHandler(LogView logView)
	{
		this.logView = logView;
	}

	@Override
	public void showMessage(String str, boolean isWriteFile)
	{
		Message msg = obtainMessage();
		msg.what = SHOW_MESSAGE;
		Bundle bundle = new Bundle();
		bundle.putBoolean("isWriteFile", isWriteFile);
		bundle.putString("message", str);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void clearShow()
	{
		Message msg = obtainMessage();
		msg.what = CLEAR_SHOW;
		msg.sendToTarget();
	}

	@Override
	public void handleMessage(Message msg)
	{
		// The two what values are distinct, so at most one branch runs.
		if (msg.what == CLEAR_SHOW)
			logView.clsShow();
		if (msg.what == SHOW_MESSAGE)
		{
			Bundle b = msg.getData();
			if (b == null)
				return;
			boolean isWriteFile = b.getBoolean("isWriteFile");
			String message = b.getString("message");
			// File logging happens before the display update and only when the caller asked for
			// it.
			if (isWriteFile)
				TestLogger.testLog(TAG, message);
			// Each message gets a CRLF, since LogView concatenates entries without separators.
			logView.appendText(message + "\r\n");
			logView.invalidate();
		}
	}

}
