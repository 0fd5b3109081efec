/*
 * Public-field holder with three status bytes and two byte arrays, and no logic.
 */
package com.landicorp.test.mpayresponse;

public class EncryptedData {
	public byte SW;
	public byte DataMode;
	public byte DataConsistency;
	public byte[] byt_KNS;
	public byte[] byt_track;
}
