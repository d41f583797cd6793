/*
 * Stand-in for the TUTK IOTC SDK's Packet (not served by any registry): little-endian int helpers
 * for IO control payloads.
 */
package com.tutk.IOTC;

public class Packet {

    public static int byteArrayToInt_Little(byte[] b) {
        return byteArrayToInt_Little(b, 0);
    }

    /** The little-endian int at from; bytes beyond the array count as 0. */
    public static int byteArrayToInt_Little(byte[] b, int from) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            int at = from + i;
            if (b != null && at >= 0 && at < b.length) v |= (b[at] & 0xff) << (8 * i);
        }
        return v;
    }

    public static byte[] intToByteArray_Little(int value) {
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }
}
