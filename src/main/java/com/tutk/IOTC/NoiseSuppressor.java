/*
 * Wraps a native noise-suppression library through a handle. Create allocates the native state,
 * initializes it at a sample rate and sets the aggressive level; run then processes a byte buffer
 * through that state, and release frees it. The library is loaded once when the class loads, and a
 * load failure there is caught and ignored.
 */
package com.tutk.IOTC;

public class NoiseSuppressor
{
	static
	{
		try {
			System.loadLibrary("WebRtcNS");
		} catch (UnsatisfiedLinkError e)
		{
			
		}
	}
	
	public static final int SAMPLE_RATE_8K  = 8000;
	public static final int SAMPLE_RATE_16K = 16000;
	public static final int SAMPLE_RATE_32K = 32000;
	
	public static final int NS_LEAVL_MILD 			= 0;
    public static final int NS_LEAVL_MEDUIM 		= 1;
    public static final int NS_LEAVL_AGGRESSIVE 	= 2;    

    private boolean initialized = false;
    private int frameSize;
    private long nativeHandle;
    
    public NoiseSuppressor() 
    {

    }

    public boolean Create(int sampleRate) 
    {
    	nativeHandle = nativeCreate();
    	boolean result = true;
    	if (nativeHandle == -1){
    		
    	}
    	// If either the init call or the level call returns -1, Create returns false and
    	// initialized stays false.
    	if(nativeInit(nativeHandle, sampleRate) == -1 ||
    			nativeSetNsLeavl(nativeHandle, NS_LEAVL_AGGRESSIVE) == -1){
    		result = false;
    	}else{
    		// The frame size scales with the rate and is capped at 320: 8000 gives 160, 16000
    		// gives 320, and 32000 gives 640, which is cut to 320. Integer division makes any rate
    		// below 8000 give 0.
    		frameSize = sampleRate / SAMPLE_RATE_8K * 160;
    		if (frameSize > 320)
    		{
    			frameSize = 320;
    		}
    		initialized = true;
    	}    
        return result;
    }

    public boolean isInit() {
        return initialized;
    }


    public void release() {
    	nativeRelease(nativeHandle);
    	initialized = false;
    }

    public boolean run(byte[] buffer)
    {
    	// The whole buffer length is passed along with frameSize, which stays 0 until Create
    	// succeeds.
    	return nativeDo(nativeHandle, buffer, buffer.length, frameSize);
    }
    

    private native long nativeCreate();
    private native int nativeInit(long webrtcHandle,int sampleRate); 
    private native void nativeRelease(long webrtcHandle);  
    private native int nativeSetNsLeavl(long webrtcHandle,int level); 
    private native boolean nativeDo(long webrtcHandle,byte[] buffer,int size,int sourcecapacity);
}
