/*
 * Plain holder filled through setters: an outcome option plus the IC card data bytes. Both stay
 * null until set, and the array reference is stored and returned exactly as given.
 */
package com.landicorp.android.mpos.reader.model;

/**
 * 联机数据处理结果: 交易结果和IC卡数据(响应DOL)
 */
public class OnlineDataProcessResult {

	public enum OnlineDataProcessOption {
		/**
		 * IC_TRADE_FAILED is a separate outcome from DENIAL, so callers must handle three cases.
		 */
		APPROVE, DENIAL, IC_TRADE_FAILED
	}

	private OnlineDataProcessOption onlineDataProcessOption;

	private byte[] ICCardData;

	public OnlineDataProcessOption getOnlineDataProcessOption() {
		return onlineDataProcessOption;
	}

	public void setOnlineDataProcessOption(OnlineDataProcessOption onlineDataProcessOption) {
		this.onlineDataProcessOption = onlineDataProcessOption;
	}

	public byte[] getICCardData() {
		return ICCardData;
	}

	public void setICCardData(byte[] ICCardData) {
		this.ICCardData = ICCardData;
	}
}
