/*
 * Keeps one shared instance that holds three Logcat collectors, one for each log level: main,
 * radio and events. startLogcat picks a collector by level and sets that level on it before
 * starting it. stopLogcat later stops each collector whose level matches. The static methods hold
 * a process-wide system-permission flag and pass service bind, unbind and connection checks on to
 * ServiceConfig. The log path getters and setters reach only the main collector.
 */
package com.landicorp.config;

import android.content.Context;

import com.landicorp.aidl_do.ServiceConfig;
import com.landicorp.poslog.Log;
import com.landicorp.poslog.Logcat;

public class AndComLib {

	private static final String VERSION = "V1.1.09.20150330"; //内统Jar包的调试版本号

	private static final String TAG = "landi_tag_andcomlib_andcomlib";
	/**
	 * Static, so one flag is shared by every caller; it is only stored here and read back by
	 * isSystemPermission.
	 */
	private static boolean systemPermission = false;
	private static AndComLib instance = null;

	Logcat logcatMain;
	Logcat logcatRadio;
	Logcat logcatEvent;


	private AndComLib(){
		Log.i(TAG,"AndComLib Version:"+VERSION );
		logcatMain = new Logcat();
		logcatRadio = new Logcat();
		logcatEvent= new Logcat();
	}

	public static String getVersion(){
		return VERSION;
	}

	public static AndComLib getInstance()
	{
		// Created on the first call; the constructor logs the version and builds the three
		// collectors.
		if (instance == null) instance = new AndComLib();
		return instance;
	}

	public static boolean isSystemPermission(){
		return systemPermission;
	}

	static public void setSystemPermission(boolean isEnable){
		systemPermission=isEnable;
	}

	public static void bindService(Context context){
		ServiceConfig.bindService(context);
	}

	public static void unBindService(){
		ServiceConfig.unBindService();
	}

	/**
	 * 函数功能：获取服务链接状态
	 * 参数：无
	 * 返回值：若服务已经联接，返回true 否则返回false
	 */
	public static boolean isServerConnect()
	{
		return ServiceConfig.isServerConnect();
	}

	/**
	 * 开始收集默认的log日志
	 */
	public void startLogcat(){
		startLogcat(Logcat.MAIN);
	}
	/**
	 * 开始收集log日志
	 * @param  lev  要收集的日志级别
	 */
	public void startLogcat(String lev){
		/*日志级别
		events
		main
		radio
		*/
		if(lev.equals(Logcat.EVENTS)){
			logcatEvent.setLogcatLev(Logcat.EVENTS);
			logcatEvent.startLogcat();
		}else if(lev.equals(Logcat.RADIO)){
			logcatRadio.setLogcatLev(Logcat.RADIO);
			logcatRadio.startLogcat();
		}else {
			logcatMain.setLogcatLev(Logcat.MAIN);
			logcatMain.startLogcat();
		}

	}
	/**
	 * 停止收集所有的log日志
 	 */
	public void stopLogcat(){
		/* 停止指定的日志*/
		if (logcatMain.getLogcatLev().equals(Logcat.MAIN)){
			logcatMain.stopLogcat();
		}
		if(logcatEvent.getLogcatLev().equals(Logcat.EVENTS)){
			logcatEvent.stopLogcat();
		}
		if(logcatRadio.getLogcatLev().equals(Logcat.RADIO)){
			logcatRadio.stopLogcat();
		}

	}

	/**
	 *   获取日志收集的路径
	 */
	public String getLogcatPath(){
		// Only the main collector's path is read or set, so the radio and events collectors keep
		// their own paths.
		return logcatMain.getLogcatPath();
	}

	/**
	 *   设置日志收集的路径
	 */
	public void setLogcatPath(String path){
		logcatMain.setLogcatPath(path);
	}
}
