/*
 * Assorted system helpers: formatted current time and date, screen orientation setup, a
 * device-maker check, and APK installation either silently or through the system installer screen.
 */
package com.landicorp.system;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.landicorp.aidl_do.ServiceConfig;
import com.landicorp.config.AndComLib;
import com.landicorp.poslog.Log;
import com.landicorp.testframe.AndComLibBaseActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 系统相关接口
 */
public class SystemLib {

	private static final String TAG = "landi_tag_andcomlib_SystemLib";
	Context context;

	public SystemLib(Context context) {
		this.context = context;
	}

	/** 当前时间, e.g. "2015-03-30 14:05:09.123" */
	public static String getCurrentTime() {
		// A new SimpleDateFormat per call avoids sharing that class's non-thread-safe state;
		// Locale.US keeps ASCII digits whatever the device language.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
	}

	/** 当前日期, e.g. "2015-03-30" */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}

	/** 根据屏幕宽高自动设置横竖屏 */
	public static void autoSetViewDisplay(Context ctx) {
		AndComLibBaseActivity.autoSetViewDisplay(ctx);
	}

	/** 是否联迪设备, by the build's manufacturer or brand */
	public static boolean checkLandiDevice() {
		// Manufacturer and brand are joined and lowercased in Locale.US, so the match ignores case
		// and succeeds when either field holds the marker.
		String maker = (Build.MANUFACTURER + Build.BRAND).toLowerCase(Locale.US);
		return maker.contains("landi");
	}

	/**
	 * 静默安装: with system permission through pm, else through the system service.
	 */
	public boolean salientInstallApk(String fullpath) {
		Log.i(TAG, "salientInstallApk:" + fullpath);
		// Without system permission, the request goes to the service obtained from ServiceConfig
		// and its answer is returned unchanged.
		if (!AndComLib.isSystemPermission()) {
			return ServiceConfig.getServiceDo().salientInstallApk_aidl(fullpath);
		}
		try {
			// -r replaces an installed app of the same package. waitFor blocks until pm exits, and
			// only exit code 0 counts as success.
			return Runtime.getRuntime().exec(new String[]{"pm", "install", "-r", fullpath}).waitFor() == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/** 调用系统安装界面安装APK */
	public void installAPK(Context context, String fullpath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(fullpath)), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer screen start from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
