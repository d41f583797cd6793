package com.jaltevel.smartview.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small conversions: time stamps and device reply bytes.
 */
public class TK {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** ms since epoch to "yyyy-MM-dd HH:mm:ss" (local time). */
    public static String stampToDate(long stamp) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(stamp));
    }

    /** The bytes as two-digit upper-case hex joined by sep, e.g. "0A FF 01". */
    public static String arrayToHexString(byte[] data, String sep) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0 && sep != null) sb.append(sep);
            sb.append(HEX[(data[i] >> 4) & 0x0F]).append(HEX[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /** Unsigned little-endian value of len bytes (at most 8) starting at offset. */
    public static long getLong(byte[] data, int offset, int len) {
        long v = 0;
        for (int i = Math.min(len, 8) - 1; i >= 0; i--) {
            v = (v << 8) | (data[offset + i] & 0xFFL);
        }
        return v;
    }
}
