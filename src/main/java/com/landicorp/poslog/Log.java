/*
 * Static logging facade that maps each level straight to the matching android.util.Log method.
 */
package com.landicorp.poslog;

/**
 * 日志打印: forwards to android.util.Log at the same level. It keeps away from TestLogger, SDCard
 * and FileCfg, whose static initialisers log through it.
 */
public class Log {

	public static void i(String tag, String msg) {
		// String.valueOf turns a null message into the text "null", so the platform logger never
		// receives a null message.
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}
}
