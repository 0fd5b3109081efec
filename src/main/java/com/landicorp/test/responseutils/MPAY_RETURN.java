/*
 * Byte return codes 0 through 6. RET_ON_TIMEOUT, RET_ON_ERROR and RET_ON_PROGRESS hold the same
 * values as ON_TIMEOUT, ON_ERROR and ON_PROGRESS in MPAY_CALL_BACK_STATE, so those pairs compare
 * equal.
 */
package com.landicorp.test.responseutils;

public class MPAY_RETURN
{
	public static final byte RET_SUCCESS = 0;           //0x00
	public static final byte RET_ERROR = 1;             //0x01
	public static final byte RET_ON_TIMEOUT = 2;        //0x02
	public static final byte RET_ON_ERROR = 3;          //0x03
	public static final byte RET_ON_PROGRESS = 4;       //0x04
	public static final byte BLOCK_TIMEOUT = 5;         //0x05
	public static final byte RET_SEND_ERROR = 6;        //0x06
}
