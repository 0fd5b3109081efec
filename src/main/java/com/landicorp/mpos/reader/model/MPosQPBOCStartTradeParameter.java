/*
 * Mutable bean with the smaller field set needed to start a quick contactless transaction: one
 * amount, date, time and transaction type. It has no other amount and none of the interface
 * switches found in the full EMV start parameters.
 */
package com.landicorp.mpos.reader.model;

/**
 * 启动QPBOC(非接快速支付)交易的参数. Amount is a 12-digit string, date yyMMdd, time HHmmss.
 */
public class MPosQPBOCStartTradeParameter {
    /**
     * Twelve digits with two implied decimals, so 1.00 is "000000000100".
     */
    private String authorizedAmount; //9F02 授权金额
    private String date; //9A 交易日期
    private String time; //9F21 交易时间
    private byte transactionType; //9C 交易类型

    public String getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(String authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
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

    public byte getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }
}
