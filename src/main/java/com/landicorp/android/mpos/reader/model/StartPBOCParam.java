/*
 * Mutable parameter bag for starting a PBOC transaction, filled through setters before it is
 * handed on. Nothing here checks values, so the amount, date and time formats are entirely up to
 * the caller.
 */
package com.landicorp.android.mpos.reader.model;

/**
 * 启动PBOC参数. Amounts are 12-digit strings ("000000000100" is 1.00), date yyMMdd, time HHmmss.
 * forceOnline stays null until set.
 */
public class StartPBOCParam {

	/** 授权金额 */
	private String authorizedAmount;

	/** 其它金额 */
	private String otherAmount;

	/** 交易日期 */
	private String date;

	/** 交易时间 */
	private String time;

	/** 交易类型 */
	private byte transactionType;

	/** 强制联机 */
	private Boolean forceOnline;

	/**
	 * The forbid flags are primitives, so they default to false when never set, while forceOnline
	 * can also be null.
	 */
	private boolean forbidContactCard;

	private boolean forbidContactlessCard;

	private boolean forbidMagicCard;

	public String getAuthorizedAmount() {
		return authorizedAmount;
	}

	public void setAuthorizedAmount(String authorizedAmount) {
		this.authorizedAmount = authorizedAmount;
	}

	public String getOtherAmount() {
		return otherAmount;
	}

	public void setOtherAmount(String otherAmount) {
		this.otherAmount = otherAmount;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * A primitive byte, so it reads 0 when setTransactionType was never called.
	 */
	public byte getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(byte transactionType) {
		this.transactionType = transactionType;
	}

	/**
	 * Returns the Boolean object itself, so a caller that unboxes it must handle null when
	 * setForceOnline was never called.
	 */
	public Boolean getForceOnline() {
		return forceOnline;
	}

	public void setForceOnline(Boolean forceOnline) {
		this.forceOnline = forceOnline;
	}

	public boolean isForbidContactCard() {
		return forbidContactCard;
	}

	public void setForbidContactCard(boolean forbidContactCard) {
		this.forbidContactCard = forbidContactCard;
	}

	public boolean isForbidContactlessCard() {
		return forbidContactlessCard;
	}

	public void setForbidContactlessCard(boolean forbidContactlessCard) {
		this.forbidContactlessCard = forbidContactlessCard;
	}

	public boolean isForbidMagicCard() {
		return forbidMagicCard;
	}

	public void setForbidMagicCard(boolean forbidMagicCard) {
		this.forbidMagicCard = forbidMagicCard;
	}
}
