package com.braralor.myloans.utils.bluetooth;

/**
 * Hex formatting for logging the bytes sent to the printer.
 */
public final class UnicodeFormatter {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private UnicodeFormatter() {
    }

    /**
     * Two upper-case hex digits for the byte, without a "0x" prefix: 0x2C gives "2C", -1 gives
     * "FF", 5 gives "05".
     */
    public static String byteToHex(byte b) {
        return new String(new char[]{HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F]});
    }
}
