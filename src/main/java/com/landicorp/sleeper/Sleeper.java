/*
 * Sleeps the calling thread for a given number of milliseconds, so callers need not handle
 * InterruptedException.
 */
package com.landicorp.sleeper;

public class Sleeper {

	/**
	 * 线程休眠 ms 毫秒; an interrupt ends the sleep early and is swallowed.
	 */
	public static void sleep(int ms) {
		try {
			// A negative ms makes Thread.sleep throw IllegalArgumentException, which is not caught
			// here.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
