/*
 * Mutable holder for two byte arrays, the authorization response code and the back-end IC data.
 * Each is stored and returned by reference and is null until set.
 */
package com.landicorp.android.mpos.reader.model;

/**
 * 联机请求结果: 授权响应码和后台返回的IC卡数据(BER-TLV, 可含91、71、72)
 */
public class PBOCOnlineData {

	private byte[] authRespCode;

	private byte[] onlineData;

	public byte[] getAuthRespCode() {
		return authRespCode;
	}

	public void setAuthRespCode(byte[] authRespCode) {
		this.authRespCode = authRespCode;
	}

	public byte[] getOnlineData() {
		return onlineData;
	}

	public void setOnlineData(byte[] onlineData) {
		this.onlineData = onlineData;
	}
}
