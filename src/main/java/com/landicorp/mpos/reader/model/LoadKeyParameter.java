/*
 * Holds the inputs for loading a subkey under a master key: two single-byte indexes, the raw key
 * bytes, and an SM4KeyTypeEnum type. It has plain getters and setters only, so nothing is
 * validated, and setKey keeps the caller's array reference.
 */
package com.landicorp.mpos.reader.model;

public class LoadKeyParameter {
    private Byte masterKeyIndex;//主密钥索引 必填
    private Byte keyID;//子密钥索引,必填
    private byte[] key;//子密钥数据，必填
    private SM4KeyTypeEnum keyType;//子密钥类型，必填

    public Byte getMasterKeyIndex() {
        return masterKeyIndex;
    }

    public void setMasterKeyIndex(Byte masterKeyIndex) {
        this.masterKeyIndex = masterKeyIndex;
    }

    public Byte getKeyID() {
        return keyID;
    }

    public void setKeyID(Byte keyID) {
        this.keyID = keyID;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public SM4KeyTypeEnum getKeyType() {
        return keyType;
    }

    public void setKeyType(SM4KeyTypeEnum keyType) {
        this.keyType = keyType;
    }
}
