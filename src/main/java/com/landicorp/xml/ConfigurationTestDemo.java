/*
 * Default test settings held in public Object fields, so reflective writes can store any boxed
 * value.
 */
package com.landicorp.xml;

public class ConfigurationTestDemo {
    public Object openTime = 50;
    public Object exchangeDataTime = 50;
    public Object exchangeDataLength = 124;
    public Object exchangeDataTimeout = 5000;
    public Object scanTime = 2;
    public Object isDisBond = false;
}
