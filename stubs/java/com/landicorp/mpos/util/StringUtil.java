/*
 * Stand-in for the card-reader SDK's string helpers (com.landicorp.mpos.util.StringUtil).
 */
package com.landicorp.mpos.util;

public class StringUtil {

    /** Hex text (either case) to bytes; null stays null. */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null) {
            return null;
        }
        return ByteUtils.hex2byte(hexString);
    }
}
