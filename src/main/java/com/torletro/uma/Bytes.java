/*
 * Encodes byte arrays as URL-safe, unwrapped Base64 with '~' in place of '=' padding, decodes that
 * form back, and renders bytes as uppercase hex.
 */
package com.torletro.uma;

import android.util.Base64;

final class Bytes {
    public static String toBase64(byte[] binary) {
        return Base64.encodeToString(binary, BASE64_FLAGS).replace('=', '~');
    }

    public static byte[] fromBase64(String base64) {
        return Base64.decode(base64.replace('~', '='), BASE64_FLAGS);
    }

    public static String toHexString(byte[] binary) {
        final char[] buf = new char[2 * binary.length];

        int charIndex = 0;
        for (byte b : binary) {
            // Masking stops sign extension, so byte -1 becomes 255 and prints as "FF"; the high
            // nibble is written first.
            int value = b & 0xFF;
            buf[charIndex++] = HEX_DIGITS[value >>> 4];
            buf[charIndex++] = HEX_DIGITS[value & 0x0F];
        }

        return new String(buf);
    }

    private Bytes() {}

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final int BASE64_FLAGS = Base64.NO_WRAP | Base64.URL_SAFE;
}
