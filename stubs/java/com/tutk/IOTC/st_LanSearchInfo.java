/*
 * Stand-in for the TUTK IOTC SDK's st_LanSearchInfo (not served by any registry): one device found
 * by Camera.SearchLAN. UID and IP are the raw bytes the app turns into strings.
 */
package com.tutk.IOTC;

public class st_LanSearchInfo {
    public byte[] UID;
    public byte[] IP;
    public int port;
}
