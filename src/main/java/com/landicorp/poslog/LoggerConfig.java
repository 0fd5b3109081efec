/*
 * Exposes TestLogger's log folder path through a single static getter.
 */
package com.landicorp.poslog;

public class LoggerConfig {

	/**
	 * 测试日志的保存目录, the folder TestLogger writes its daily file to.
	 */
	public static String getTestLogPath() {
		return TestLogger.LOG_FILE_PATH;
	}
}
