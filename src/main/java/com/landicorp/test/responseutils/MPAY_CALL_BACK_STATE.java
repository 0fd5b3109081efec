/*
 * Byte constants for callback states. ON_RECEIVE and ON_SEND_OK are negative because Java bytes
 * are signed, so -16 and -15 hold 0xF0 and 0xF1.
 */
package com.landicorp.test.responseutils;

public class MPAY_CALL_BACK_STATE
{
	public static final byte ON_RECEIVE = -16;          //0xF0
	public static final byte ON_ERROR = 3;              //0x03
	public static final byte ON_PROGRESS = 4;           //0x04
	public static final byte ON_SEND_OK = -15;          //0xF1
	public static final byte ON_TIMEOUT = 2;            //0x02
}
