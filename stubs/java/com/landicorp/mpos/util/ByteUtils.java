/*
 * Stand-in for the card-reader SDK's byte helpers (com.landicorp.mpos.util.ByteUtils): hex text to
 * bytes and back.
 */
package com.landicorp.mpos.util;

public class ByteUtils {

    /** "9F02" or "9f02" gives {0x9F, 0x02}; text of odd length or with a non-hex digit is refused. */
    public static byte[] hex2byte(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length: " + hex);
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not hex: " + hex);
            }
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /** Upper-case hex of length bytes from offset. */
    public static String byte2hex(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }
}
