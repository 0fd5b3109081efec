/*
 * Carries the AID of the application chosen during application selection, as raw bytes.
 */
package com.landicorp.mpos.reader.model;

/**
 * 应用选择结果
 */
public class MPosSelectApplicationResult {
    private byte[] aid; //选中的应用标识

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }
}
