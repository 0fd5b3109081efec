/*
 * Reads an Android system property by key through the platform's hidden SystemProperties class.
 */
package com.landicorp.communication;

import android.os.SystemProperties;

/**
 * 读取系统属性 (android.os.SystemProperties is hidden from apps' SDK).
 */
public class MySystemProperties {

	public static String get(String key) {
		return SystemProperties.get(key);
	}
}
