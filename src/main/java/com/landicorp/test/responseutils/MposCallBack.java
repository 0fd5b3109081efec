/*
 * Pairs a callback state number with its bytes. Transport callbacks create these and queue them;
 * one waiting send or receive takes each.
 */
package com.landicorp.test.responseutils;

/**
 * One SDK callback as queued by the mpaylib transports: callBackNo is an MPAY_CALL_BACK_STATE
 * value, data the bytes it carried (null when it carried none).
 */
public class MposCallBack
{
	public int callBackNo;
	public byte[] data;

	public MposCallBack(int callBackNo, byte[] data)
	{
		this.callBackNo = callBackNo;
		this.data = data;
	}
}
