/*
 * Public-field holder with two bytes and three byte arrays, and no logic.
 */
package com.landicorp.test.mpayresponse;

public class TransactionReturnData {
	public byte SW;
	public byte Status;
	public byte[] byt_track;
	public byte[] byt_online;
	public byte[] byt_response;
}
