/*
 * Gets either an error code and description or the OnlineDataProcessResult once online data has
 * been processed.
 */
package com.landicorp.android.mpos.reader;

import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;

/**
 * 联机数据处理结果监听
 */
public interface PBOCOnlineDataProcessListener {

	void onError(int errCode, String errDesc);

	void onPBOCOnlineDataProcess(OnlineDataProcessResult result);
}
