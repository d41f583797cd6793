/*
 * Native AAC encoding calls, with the native library loaded in the static block when the class
 * first initializes.
 */
package com.syrevio.util;

public class VoAACEncoder {

	public native int Init(int nSampleRate, int nChannels, short nBitRate, short nSdtType);
    public native byte[] Enc(byte[] inbytes);
    public native int Uninit();
    
	static {
        System.loadLibrary("");
    }
}
