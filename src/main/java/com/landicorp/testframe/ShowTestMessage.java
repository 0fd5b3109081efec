/*
 * Text output for tests: show a message, optionally also to a file, or clear it.
 */
package com.landicorp.testframe;

/**
 * 测试信息显示接口
 */
public interface ShowTestMessage {

	void showMessage(String msg, boolean isWriteFile);

	void clearShow();
}
