/*
 * Tells which of the reader's two DOL data sets a request or result refers to.
 */
package com.landicorp.mpos.reader.model;

/**
 * DOL种类: ONLINE_DOL 为联机请求时读卡器返回的数据, RESPONSE_DOL 为联机结果处理后返回的数据
 */
public enum DOLType {
    ONLINE_DOL, RESPONSE_DOL
}
