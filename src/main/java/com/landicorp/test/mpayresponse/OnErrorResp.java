/*
 * Carries the code and message of one SDK onError callback, so they can be read after send or
 * receive returns.
 */
package com.landicorp.test.mpayresponse;

/**
 * Plain response holder for an onError callback; public fields, no validation.
 */
public class OnErrorResp {
	public int errorCode;
	public String errorMessage;

	public OnErrorResp(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}
}
