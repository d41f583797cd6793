/*
 * Stand-in for the TUTK IOTC SDK's IRegisterIOTCListener (not served by any registry): the
 * callbacks a Camera delivers, from its own background thread.
 */
package com.tutk.IOTC;

public interface IRegisterIOTCListener {

    /** About once a second while video flows: bit rate (kbit/s), frame rate, viewers, frames so far. */
    void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm,
                          int frameCount, int incompleteFrameCount);

    /** 1 connecting, 2 connected, 4 unknown device, 6 timeout, 8 connect failed (device offline). */
    void receiveSessionInfo(Camera camera, int resultCode);

    /** 9 channel started (login accepted), 5 wrong account or password. */
    void receiveChannelInfo(Camera camera, int avChannel, int resultCode);

    void receiveIOCtrlData(Camera camera, int avChannel, int ioCtrlType, byte[] data);

    void receiveRDTSendFileResult(Camera camera, int fileKind, int result, String fileName, int kind);

    void receiveAdioResult(Camera camera, byte[] g711Audio, int size);

    void receiveVedioResult(Camera camera, byte[] frame, int size);
}
