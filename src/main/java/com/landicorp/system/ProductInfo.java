/*
 * Static helpers reporting device facts: screen size, build fields, CPU frequencies read from
 * sysfs, memory, kernel version and radio MAC addresses. Screen sizes come in two kinds: the area
 * left for apps, and the full panel including system bars. getInfo joins a subset of these into
 * one semicolon-separated string and logs it.
 */
package com.landicorp.system;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.landicorp.poslog.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 设备信息
 */
public class ProductInfo {

	private static final String TAG = "landi_tag_andcomlib_ProductInfo";
	/**
	 * Folder holding CPU 0's frequency files; only the first core is read.
	 */
	private static final String CPU_FREQ_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/";

	/** 屏幕宽度 */
	public static int getSrcWidth(Context context) {
		return getDisplayMetrics(context).widthPixels;
	}

	/** 屏幕高度 */
	public static int getSrcHeight(Context context) {
		return getDisplayMetrics(context).heightPixels;
	}

	/** 分辨率宽(含系统栏) */
	public static int getSrcWidthPixels(Context context) {
		return getRealDisplayMetrics(context).widthPixels;
	}

	/** 分辨率高(含系统栏) */
	public static int getSrcHeightPixels(Context context) {
		return getRealDisplayMetrics(context).heightPixels;
	}

	/**
	 * getMetrics reports the area left for apps, which can exclude system decoration such as a
	 * navigation bar, so it may be smaller than the real metrics.
	 */
	private static DisplayMetrics getDisplayMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/**
	 * getRealMetrics covers the whole panel, so it gives the full resolution even when bars take
	 * part of the screen.
	 */
	private static DisplayMetrics getRealDisplayMetrics(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(dm);
		return dm;
	}

	public static String getDevice() {
		return Build.DEVICE;
	}

	public static String getBrand() {
		return Build.BRAND;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getProduct() {
		return Build.PRODUCT;
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getRelease() {
		return Build.VERSION.RELEASE;
	}

	/** SDK 版本号, e.g. "22" */
	public static String getSDKVersion() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}

	public static String getCPUABI() {
		// Build.CPU_ABI holds only the primary ABI.
		return Build.CPU_ABI;
	}

	/** CPU 最低频率(KHz) */
	public static String getMinCpuFreq() {
		// Returns the file's text unconverted, so "300000" means 300 MHz; returns "unknown" when
		// the file cannot be read.
		return readFirstLine(CPU_FREQ_PATH + "cpuinfo_min_freq");
	}

	/** CPU 最高频率(KHz) */
	public static String getMaxCpuFreq() {
		return readFirstLine(CPU_FREQ_PATH + "cpuinfo_max_freq");
	}

	public static int getProcessorsNum() {
		// Counts the processors currently available to the VM, which can be fewer than the cores
		// present when some are offline.
		return Runtime.getRuntime().availableProcessors();
	}

	/** 内存总大小 */
	public static String getTotalMemory(Context context) {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
		// totalMem is in bytes; formatFileSize turns it into a readable size with a unit suffix.
		return Formatter.formatFileSize(context, memoryInfo.totalMem);
	}

	public static String getKernelVersion() {
		return System.getProperty("os.version");
	}

	/** 蓝牙MAC, null without an adapter */
	public static String getBluetoothMac() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter == null ? null : adapter.getAddress();
	}

	public static String getWifiMacAddress(Context context) {
		// Taken through the application context, so the WifiManager is not tied to an Activity's
		// lifetime.
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager.getConnectionInfo().getMacAddress();
	}

	/** 设备信息汇总, also logged */
	public static String getInfo(Context context) {
		// Uses the real panel size, not the app area, so the result ends like ";screen:720*1280".
		String info = "device:" + getDevice() + ";brand:" + getBrand() + ";manufacturer:" + getManufacturer()
				+ ";product:" + getProduct() + ";model:" + getModel() + ";release:" + getRelease()
				+ ";sdk:" + getSDKVersion() + ";abi:" + getCPUABI() + ";cpu:" + getProcessorsNum()
				+ ";screen:" + getSrcWidthPixels(context) + "*" + getSrcHeightPixels(context);
		Log.i(TAG, info);
		return info;
	}

	/** The first line of a file, or "unknown" where the file is absent. */
	private static String readFirstLine(String path) {
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			String line = reader.readLine();
			// An empty file also gives "unknown", just as a missing one does; otherwise
			// surrounding whitespace is trimmed.
			return line == null ? "unknown" : line.trim();
		} catch (IOException e) {
			// FileNotFoundException is an IOException, so a missing file and a read error are
			// logged and answered alike.
			Log.i(TAG, path + " not found");
			return "unknown";
		}
	}
}
