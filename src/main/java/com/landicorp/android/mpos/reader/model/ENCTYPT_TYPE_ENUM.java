/*
 * Two encryption choices for PIN entry, each holding the one-byte code that value() returns: 0x00
 * or 0x01.
 */
package com.landicorp.android.mpos.reader.model;

/**
 * 加密方式
 * 
 */
public enum ENCTYPT_TYPE_ENUM {
	// 国密算法加密
	ENCRYPT_NATIONNAL((byte) 0x00),
	// 国际算法加密
	ENCRYPT_INTERNATION((byte) 0x01);
	/**
	 * 加密方式
	 */
	private Byte encryptType;

	private ENCTYPT_TYPE_ENUM(Byte encryptType) {
		this.encryptType = encryptType;
	}

	public Byte value() {
		return encryptType;
	}

}
