/*
 * Public-field holder with two single bytes and a byte array, and no logic.
 */
package com.landicorp.test.mpayresponse;

public class CheckServiceCode
{
	public  byte SW;
	public  byte num;
	public byte[] byt_data;
}
