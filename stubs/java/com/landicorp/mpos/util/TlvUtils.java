/*
 * Stand-in for the card-reader SDK's TLV parser (com.landicorp.mpos.util.TlvUtils): reads a run of
 * BER-TLV items into a table keyed by the upper-case hex tag. Constructed items (FF07, 71, 72, ...)
 * are kept whole as entries; their contents are not entered.
 */
package com.landicorp.mpos.util;

import java.util.Hashtable;

public class TlvUtils {

    /** Throws IllegalArgumentException when an item runs past the end of the data. */
    public static Hashtable<String, BERTLV> parseTLV(byte[] data) {
        Hashtable<String, BERTLV> table = new Hashtable<String, BERTLV>();
        int i = 0;
        while (i < data.length) {
            int tagStart = i;
            // 首字节低5位全1时为多字节标签(FFxx、9Fxx、5Fxx、DFxx)，后续字节最高位为1表示还有下一字节
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            String tag = ByteUtils.byte2hex(data, tagStart, i - tagStart);
            if (i >= data.length) {
                throw new IllegalArgumentException("TLV " + tag + " has no length");
            }
            int length = data[i++] & 0xFF;
            if ((length & 0x80) != 0) {
                int count = length & 0x7F;
                length = 0;
                for (int k = 0; k < count; k++) {
                    if (i >= data.length) {
                        throw new IllegalArgumentException("TLV " + tag + " length is cut off");
                    }
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            if (length < 0 || i + length > data.length) {
                throw new IllegalArgumentException("TLV " + tag + " runs past the data");
            }
            byte[] value = new byte[length];
            System.arraycopy(data, i, value, 0, length);
            i += length;
            table.put(tag, new BERTLV(tag, value));
        }
        return table;
    }
}
