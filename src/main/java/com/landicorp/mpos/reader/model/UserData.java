/*
 * Mutable pair of the batch number and trace number, held as strings with no length or digit
 * check.
 */
package com.landicorp.mpos.reader.model;

/**
 * 存于读卡器的用户数据: 批次号和流水号
 */
public class UserData {
    private String batchNo; //批次号
    private String traceNo; //流水号

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getTraceNo() {
        return traceNo;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }
}
