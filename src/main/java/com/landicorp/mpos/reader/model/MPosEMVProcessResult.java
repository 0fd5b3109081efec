/*
 * Carries the card's primary account number from EMV processing and defines the cardholder
 * verification methods; online PIN is the only method.
 */
package com.landicorp.mpos.reader.model;

/**
 * EMV处理过程结果
 */
public class MPosEMVProcessResult {
    /** 持卡人验证方式 */
    public enum CardHolderAuthentication {
        ONLINE_PIN_AUTH
    }

    private String pan; //主账号, 读卡器未读到时为null

    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }
}
