/*
 * Gets either an error code and description, or a plain success notice.
 */
package com.landicorp.android.mpos.reader;

/**
 * 停止PBOC交易结果监听
 */
public interface PBOCStopListener {

	void onError(int errCode, String errDesc);

	void onPBOCStopSuccess();
}
