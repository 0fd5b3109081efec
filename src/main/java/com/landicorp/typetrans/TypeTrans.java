/*
 * Formats bytes as two uppercase hex digits each, with no separators.
 */
package com.landicorp.typetrans;

public class TypeTrans {

	/**
	 * 字节数组转十六进制字符串, e.g. {0x01, (byte) 0xAB} gives "01AB"; null gives "null".
	 */
	public static String byte2HexString(byte[] data) {
		if (data == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// Masking with 0xFF maps a negative byte to 0–255, so it prints as two digits instead
			// of a sign-extended value.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
