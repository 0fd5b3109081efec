/*
 * Mutable bean holding what the reader needs to start an EMV transaction. It covers the amounts,
 * date and time as fixed-width digit strings, the transaction type byte, and switches for forced
 * online and for refusing card interfaces. No field is checked here.
 */
package com.landicorp.mpos.reader.model;

/**
 * 启动EMV交易的参数. Amounts are 12-digit strings ("000000000100" is 1.00), date yyMMdd, time HHmmss.
 */
public class MPosEMVStartParameter {
    /**
     * Twelve digits with two implied decimals, zero-padded on the left, so 12.50 becomes
     * "000000001250".
     */
    private String authorizedAmount; //9F02 授权金额
    /**
     * Uses the same twelve-digit form as the authorised amount.
     */
    private String otherAmount; //9F03 其它金额
    private String date; //9A 交易日期
    private String time; //9F21 交易时间
    /**
     * A raw byte passed through as given; no values are checked here.
     */
    private byte transactionType; //9C 交易类型
    /**
     * Defaults to false, so online processing is not forced unless this is set.
     */
    private boolean forceOnline = false; //强制联机
    /**
     * The three forbid flags default to false, so every interface stays allowed until one of them
     * is set.
     */
    private boolean forbidContactCard; //禁止接触式IC卡
    private boolean forbidContactlessCard; //禁止非接卡
    private boolean forbidMagicCard; //禁止磁条卡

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

    public byte getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }

    public boolean isForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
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
