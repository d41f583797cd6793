/*
 * Stand-in for the TUTK IOTC SDK's IOTCAPIs (native, not served by any registry): only the version
 * query the app logs.
 */
package com.tutk.IOTC;

public class IOTCAPIs {

    /** Simulated library version 1.10.4.0, packed one byte per part (see Camera.verN2Str). */
    static final int VERSION = 0x010A0400;

    public static void IOTC_Get_Version(int[] version) {
        if (version != null && version.length > 0) version[0] = VERSION;
    }
}
