/*
 * Mutable bean for one certificate-authority public key, identified by its RID and one-byte index.
 * The modulus, exponent and checksum are kept as raw bytes by reference.
 */
package com.landicorp.mpos.reader.model;

/**
 * One CA public key as the reader keeps it.
 */
public class MPosAddPublicKeyParameter {
    private byte[] version; //参数版本
    private byte[] rid; //9F06 RID
    /**
     * Boxed, so an unset index stays null instead of defaulting to zero.
     */
    private Byte index; //9F22 公钥索引
    private byte[] modulus; //DF02 模
    private byte[] exponent; //DF04 指数
    private byte[] checksum; //DF03 校验值

    public byte[] getVersion() {
        return version;
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }

    public byte[] getRid() {
        return rid;
    }

    public void setRid(byte[] rid) {
        this.rid = rid;
    }

    public Byte getIndex() {
        return index;
    }

    public void setIndex(Byte index) {
        this.index = index;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public void setModulus(byte[] modulus) {
        this.modulus = modulus;
    }

    public byte[] getExponent() {
        return exponent;
    }

    public void setExponent(byte[] exponent) {
        this.exponent = exponent;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] checksum) {
        this.checksum = checksum;
    }
}
