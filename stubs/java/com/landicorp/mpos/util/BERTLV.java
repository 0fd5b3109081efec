/*
 * Stand-in for the card-reader SDK's BER-TLV item (com.landicorp.mpos.util.BERTLV): a tag given as
 * hex text and its value; toBytes() gives tag, BER length and value.
 */
package com.landicorp.mpos.util;

public class BERTLV {

    private final String tag;
    private final byte[] value;

    public BERTLV(String tag, byte[] value) {
        this.tag = tag.toUpperCase();
        this.value = value == null ? new byte[0] : value;
    }

    public String getTag() {
        return tag;
    }

    public byte[] getValueBytes() {
        return value;
    }

    /** Tag bytes, then the length (one byte below 0x80, else 0x81/0x82 and one or two bytes), then the value. */
    public byte[] toBytes() {
        byte[] tagBytes = ByteUtils.hex2byte(tag);
        byte[] length;
        if (value.length < 0x80) {
            length = new byte[]{(byte) value.length};
        } else if (value.length <= 0xFF) {
            length = new byte[]{(byte) 0x81, (byte) value.length};
        } else {
            length = new byte[]{(byte) 0x82, (byte) (value.length >> 8), (byte) value.length};
        }
        byte[] out = new byte[tagBytes.length + length.length + value.length];
        System.arraycopy(tagBytes, 0, out, 0, tagBytes.length);
        System.arraycopy(length, 0, out, tagBytes.length, length.length);
        System.arraycopy(value, 0, out, tagBytes.length + length.length, value.length);
        return out;
    }
}
