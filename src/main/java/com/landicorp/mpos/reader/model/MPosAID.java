/*
 * Mutable bean carrying one EMV application's parameters, each field tied to the EMV tag in its
 * comment. The setters keep the arrays passed in by reference, so a caller that changes an array
 * afterwards also changes this object.
 */
package com.landicorp.mpos.reader.model;

/**
 * One EMV application (AID) parameter set as the reader keeps it.
 */
public class MPosAID {
    /**
     * Kept as raw bytes with no length or format check.
     */
    private byte[] version; //参数版本
    private byte[] aid; //9F06 应用标识
    private byte[] appVersion; //9F09 应用版本号
    private byte[] tacDefault; //DF11 TAC-缺省
    private byte[] tacOnline; //DF12 TAC-联机
    private byte[] tacDenial; //DF13 TAC-拒绝
    /**
     * Amount in the smallest currency unit: 5000 stands for 50.00.
     */
    private long floorLimit; //9F1B 终端最低限额(分)

    public byte[] getVersion() {
        return version;
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }

    public byte[] getAid() {
        return aid;
    }

    public void setAid(byte[] aid) {
        this.aid = aid;
    }

    public byte[] getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(byte[] appVersion) {
        this.appVersion = appVersion;
    }

    public byte[] getTacDefault() {
        return tacDefault;
    }

    public void setTacDefault(byte[] tacDefault) {
        this.tacDefault = tacDefault;
    }

    public byte[] getTacOnline() {
        return tacOnline;
    }

    public void setTacOnline(byte[] tacOnline) {
        this.tacOnline = tacOnline;
    }

    public byte[] getTacDenial() {
        return tacDenial;
    }

    public void setTacDenial(byte[] tacDenial) {
        this.tacDenial = tacDenial;
    }

    public long getFloorLimit() {
        return floorLimit;
    }

    public void setFloorLimit(long floorLimit) {
        this.floorLimit = floorLimit;
    }
}
