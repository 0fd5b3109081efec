/*
 * Base Activity that picks portrait or landscape from the screen dimensions, keeps the screen on,
 * and logs each lifecycle step with the running activity's simple name. autoSetViewDisplay is
 * static, so other code can apply the same orientation rule to any Activity context.
 */
package com.landicorp.testframe;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;

import com.landicorp.poslog.Log;
import com.landicorp.system.ProductInfo;

/**
 * 作为测试框架的基础Activity
 * This class is as a BaseActivity of Test Frame.
 */

public class AndComLibBaseActivity extends Activity {
	/** 日志打印标签 */
	private static final String TAG = "landi_tag_andcomlib_BaseActivity";

	/**
	 * 根据屏幕宽高自动设置View的显示方向(横屏，竖屏)
	 */
	public static void autoSetViewDisplay(Context ctx) {
		// ProductInfo supplies the dimensions, and ctx must be an Activity because of the casts
		// below.
		int height = ProductInfo.getSrcHeight(ctx);
		int width = ProductInfo.getSrcWidth(ctx);
		// A square screen, where height equals width, falls to landscape.
		if (height > width)
			((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 竖屏
		else
			((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// 横屏
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "onCreate activity:" + getRunningActivityName());
		autoSetViewDisplay(this);
		// Applied to the window, so the screen stays on while this activity is shown.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume activity:" + getRunningActivityName());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onStop activity:" + getRunningActivityName());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy activity:" + getRunningActivityName());
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause activity:" + getRunningActivityName());
	}

	/**
	 * 获取程序运行的activity名称
	 */
	private String getRunningActivityName() {
		// Relies on the default toString form "package.Class@hash"; for example,
		// "a.b.MainTest@1f2e" yields "MainTest".
		String contextString = this.toString();
		return contextString.substring(contextString.lastIndexOf(".") + 1,
				contextString.indexOf("@"));
	}
}
