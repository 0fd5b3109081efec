/*
 * Mutable holder for the settings of one PIN entry: key indexes, encryption choice, card number,
 * amount, timeout and PIN length bounds. Each field starts at its Java default, which is null for
 * the Byte, enum and String fields and 0 for the numbers. Because the key indexes are boxed Bytes,
 * an unset index stays null rather than reading as index 0. The setters store values as given with
 * no null or range checks, so nothing here stops minPinLen from exceeding maxPinLen.
 */
package com.landicorp.android.mpos.reader.model;

/**
 * 输入密码参数
 */
public class InputPinParameter {
	
	/**主密钥索引*/
	private Byte masterKeyIndex;

	/**交易秘钥索引*/
	private Byte pinKeyIndex;

	/** 加密方式 */
	private ENCTYPT_TYPE_ENUM encryptType;
	
	/** 卡号 */
	private String cardNO;

	/** 交易金额 */
	private String amount;
	
	/** 输入密码超时 */
	private long timeout;

	/** 最小密码长度 */
	private int minPinLen;

	/** 最大密码长度 */
	private int maxPinLen;

	/**
	 * 
	 * @return 交易秘钥索引
	 */
	public Byte getPinKeyIndex() {
		return pinKeyIndex;
	}

	/**
	 * 
	 * @param pinKeyIndex 交易秘钥索引
	 */
	public void setPinKeyIndex(Byte pinKeyIndex) {
		this.pinKeyIndex = pinKeyIndex;
	}

	public Byte getMasterKeyIndex() {
		return masterKeyIndex;
	}

	public void setMasterKeyIndex(Byte masterKeyIndex) {
		this.masterKeyIndex = masterKeyIndex;
	}

	public String getCardNO() {
		return cardNO;
	}

	public void setCardNO(String cardNO) {
		this.cardNO = cardNO;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public int getMinPinLen() {
		return minPinLen;
	}

	public void setMinPinLen(int minPinLen) {
		this.minPinLen = minPinLen;
	}

	public int getMaxPinLen() {
		return maxPinLen;
	}

	public void setMaxPinLen(int maxPinLen) {
		this.maxPinLen = maxPinLen;
	}

	public ENCTYPT_TYPE_ENUM getEncryptType() {
		return encryptType;
	}

	public void setEncryptType(ENCTYPT_TYPE_ENUM encryptType) {
		this.encryptType = encryptType;
	}
}
