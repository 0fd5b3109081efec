/*
 * Holds the card's decision after online result processing, together with the response DOL bytes
 * returned with it.
 */
package com.landicorp.mpos.reader.model;

/**
 * 联机结果处理(二次授权)的结果: 卡片给出的应用密文类型及响应DOL数据
 */
public class MPosEMVCompleteResult {
    public enum AC {
        AC_APPROVE, AC_DENIAL, IC_TRADE_FAILED
    }

    private AC ac;
    private byte[] responDOL;

    public AC getAc() {
        return ac;
    }

    public void setAc(AC ac) {
        this.ac = ac;
    }

    public byte[] getResponDOL() {
        return responDOL;
    }

    public void setResponDOL(byte[] responDOL) {
        this.responDOL = responDOL;
    }
}
