/*
 * Pairs the verification step reached with the verification method used; the method type is the
 * enum nested in MPosEMVProcessResult.
 */
package com.landicorp.mpos.reader.model;

/**
 * 持卡人验证结果, 在继续交易时交给读卡器
 */
public class MPosCardHolderValidResult {
    private CardHolderValidationStep step;
    private MPosEMVProcessResult.CardHolderAuthentication way;

    public CardHolderValidationStep getStep() {
        return step;
    }

    public void setStep(CardHolderValidationStep step) {
        this.step = step;
    }

    public MPosEMVProcessResult.CardHolderAuthentication getWay() {
        return way;
    }

    public void setWay(MPosEMVProcessResult.CardHolderAuthentication way) {
        this.way = way;
    }
}
