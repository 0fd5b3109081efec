/*
 * Holder for the outcome of starting PBOC: an option that tells which way the transaction goes,
 * plus optional PIN ciphertext and IC card data. Every field stays null until set.
 */
package com.landicorp.android.mpos.reader.model;

/**
 * 启动PBOC的结果: 交易走向、密码密文和IC卡数据(联机DOL)
 */
public class StartPBOCResult {

	public enum StartPBOCResultOption {
		APPROVE, DENIAL, IC_FALL_BACK, ONLINE_REQUEST
	}

	/**
	 * Null until setOption is called, so a switch on it must handle null.
	 */
	private StartPBOCResultOption option;

	private byte[] pwdData;

	private byte[] ICCardData;

	public StartPBOCResultOption getOption() {
		return option;
	}

	public void setOption(StartPBOCResultOption option) {
		this.option = option;
	}

	public byte[] getPwdData() {
		return pwdData;
	}

	public void setPwdData(byte[] pwdData) {
		this.pwdData = pwdData;
	}

	public byte[] getICCardData() {
		return ICCardData;
	}

	public void setICCardData(byte[] ICCardData) {
		this.ICCardData = ICCardData;
	}
}
