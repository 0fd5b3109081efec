/*
 * Gets either an error code and description or the StartPBOCResult when starting PBOC finishes.
 */
package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.StartPBOCResult;

/**
 * 启动PBOC的最终结果监听
 */
public interface PBOCStartListener {

	void onError(int errCode, String errDesc);

	void onPBOCStartSuccess(StartPBOCResult result);
}
