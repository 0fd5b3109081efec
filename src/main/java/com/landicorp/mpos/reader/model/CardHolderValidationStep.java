/*
 * Names the stage that cardholder verification has reached; completion is the only stage defined.
 */
package com.landicorp.mpos.reader.model;

/**
 * 持卡人验证所处步骤
 */
public enum CardHolderValidationStep {
    COMPLETE
}
