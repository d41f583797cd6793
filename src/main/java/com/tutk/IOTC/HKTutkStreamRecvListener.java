/*
 * Callback that receives raw stream bytes and may be interrupted while handling them.
 */
package com.tutk.IOTC;

public interface HKTutkStreamRecvListener {
    void onAppendStream(byte[] stream) throws InterruptedException;
}
