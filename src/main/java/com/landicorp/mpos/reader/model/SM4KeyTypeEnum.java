/*
 * Maps each SM4 key type to the one-byte code returned by getValue: 0x01, 0x02, 0x03 and 0xEF.
 */
package com.landicorp.mpos.reader.model;

public enum SM4KeyTypeEnum {
    SM4_KEYTYPE_TRACK((byte) 0x01), SM4_KEYTYPE_PIN((byte) 0x02), SM4_KEYTYPE_MAC((byte) 0x03), SM4_KEYTYPE_MKEY((byte) 0xEF);
    private byte value;
    private SM4KeyTypeEnum(byte keyType){
        this.value = keyType;
    }

    public byte getValue(){
        return this.value;
    }
}
