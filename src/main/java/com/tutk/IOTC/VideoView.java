/*
 * Decodes an H.264 (video/avc) byte stream with MediaCodec and draws it onto this SurfaceView's
 * surface. Producers call frameDataPush to queue frames. A decoder thread, started when the
 * surface is created and interrupted when it is destroyed, pops the frames in order. The first
 * frame holding an SPS followed by a PPS configures and starts the codec, and frames popped before
 * that are dropped. Pushes are ignored while no thread exists, and the queue drops its oldest
 * frame once it holds more than 100.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

public class VideoView extends SurfaceView {
    private static final String tag = "VideoView.class";
    /**
     * Set when the surface is created and cleared when it is destroyed; frameDataPush uses a null
     * value as the signal to discard frames.
     */
    MyThread thread = null;

    // Surface Holder definition
    private SurfaceHolder mSurHolder = null;    
    // Surface Holder change callback
    SurfaceHolder.Callback callback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        	Log.e(tag, "surfaceDestroyed");
        	// The interrupt also wakes a thread blocked in framePop, so the run loop exits and
        	// releases its codec.
        	if(thread != null)
        		thread.interrupt();
        	thread = null;        	
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        	Log.e(tag, "surfaceCreated");
        	// Each new surface gets a fresh thread and codec, while frameQueue is shared across
        	// them.
        	thread = new MyThread(holder.getSurface());
        	thread.start();
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        	Log.e(tag, "surfaceChanged"); 
        	Log.e(tag, "width:" + width);
        	Log.e(tag, "height:" + height);       	
        }
    };
    
    public VideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoView(Context context) {
        super(context);
        init();
    }       

    private void init() {
        mSurHolder = getHolder();
        mSurHolder.addCallback(callback);      
    }
    
    /**
     * Unbounded queue, so put never blocks; frameDataPush alone limits its size.
     */
    LinkedBlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<byte[]>();
    public int getCount() {
    	synchronized (lock) {
    		return frameQueue.size();
		}
    }
    
    Object lock = new Object();
    public void frameDataPush(byte[] avFrameData) throws InterruptedException 
    {  
    	synchronized (lock) {
    		if(thread == null)
    			return;

        	// The oldest frame is dropped only when the size exceeds 100, so the queue peaks at
        	// 101. For example, size 101 is reduced to 100 by take and returns to 101 after put.
        	if(frameQueue.size()>100){
        		frameQueue.take();
        	}
        	
        	frameQueue.put(avFrameData);
		}                 
    }

    public byte[] framePop() throws InterruptedException
    {
    	// Blocks until a frame arrives and does not take lock, so a waiting decoder never holds up
    	// frameDataPush.
    	return frameQueue.take();	
    }
    
    class MyThread extends Thread {  
        MediaCodec mediaCodec;  
        
        Surface surface;
        ByteBuffer[] inputBuffers = null;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        
        int icount = 0;
        
        byte[] header_sps = new byte[14];
    	byte[] header_pps = new byte[9];
    	byte[] sps_pps = new byte[17];
    	
    	/**
    	 * Stays true until the codec is configured; run also uses it to decide whether there is a
    	 * codec to stop.
    	 */
    	boolean initframe = true;
    	
    	int avFrameSize = 0;
    	
        public MyThread(Surface surface) {  
             
            this.surface = surface;  
        }

        // Position of the first 00 00 00 01 start code at or after from, or the data's length.
        private int nextStartCode(byte[] data, int from) {
            // Stops 4 bytes before the end so that i+3 stays in range. In a 10-byte array, i runs
            // from from up to 6.
            for (int i = from; i < data.length - 3; i++) {
                if (data[i] == 0x00 && data[i+1] == 0x00 && data[i+2] == 0x00 && data[i+3] == 0x01)
                    return i;
            }
            return data.length;
        }

        /**
         * Handles one queued frame per call: it configures the codec on the first usable frame,
         * feeds the frame in, and drains any ready output.
         */
        private void show() throws InterruptedException, IOException {					
					byte[] avFrameData = framePop();
					if(avFrameData != null)
					{
						avFrameSize = avFrameData.length;	
						if(initframe)
						{
							boolean blnFindsps = false,blnFindpps = false;
							int spsPos = -1, ppsPos = -1;
							
							// Locate the SPS (00 00 00 01 67) and following PPS (00 00 00 01 68) NAL units
							for(int i = 0; i < (avFrameSize - 5); i++){
								// The outer loop keeps scanning after a match, so a later SPS
								// overwrites spsPos, and a later PPS overwrites ppsPos.
								if (avFrameData[i] == 0x00 && avFrameData[i+1] == 0x00 && 
										avFrameData[i+2]== 0x00 && avFrameData[i+3]== 0x01 &&
										avFrameData[i+4] == 0x67 )  {
				        			spsPos = i;
				        			blnFindsps = true;
				        			Log.e(tag, "find  sps:"+i);
				        			// The PPS search begins 12 bytes after the SPS start code, so
				        			// a PPS starting closer than that is missed.
				        			for(int j = spsPos + 12 ; j < (avFrameSize - 5); j++){
				        				if (avFrameData[j] == 0x00 && avFrameData[j+1] == 0x00 && 
												avFrameData[j+2]== 0x00 && avFrameData[j+3]== 0x01 &&
												avFrameData[j+4] == 0x68 )  {
				        					ppsPos = j;
				        					blnFindpps = true;
				        					Log.e(tag, "find  pps:"+j);
				        					break;
				        				}
				        			}
								}
							}
							
							// A frame lacking either unit is discarded, and the codec stays
							// unconfigured until a later frame has both.
							if(!blnFindsps || !blnFindpps){
								Log.e(tag, "can't find pps or sps.");
								return;
							}
							
							mediaCodec = MediaCodec.createDecoderByType("video/avc");
							// The format is given a fixed 1920x1080 size, whatever the stream
							// actually carries.
							MediaFormat	mediaFormat = MediaFormat.createVideoFormat("video/avc",1920,1080);
							
	    					// The SPS and the PPS each run from their 4-byte start code up to the next
	    					// start code or the frame's end.
	    					header_sps = Arrays.copyOfRange(avFrameData, spsPos, nextStartCode(avFrameData, spsPos + 4));
	    					// Example: with the SPS at 0 and the PPS at 14, header_sps is bytes 0
	    					// to 13, and header_pps runs from 14 to the next start code or the end
	    					// of the frame. Both keep their start codes.
	    					header_pps = Arrays.copyOfRange(avFrameData, ppsPos, nextStartCode(avFrameData, ppsPos + 4));

	    					// The Math.min bounds keep both copies inside the 17-byte array: 0+10
	    					// for the SPS and 13+4 for the PPS.
	    					System.arraycopy(header_sps, 4, sps_pps, 0, Math.min(10, header_sps.length - 4));
	    					System.arraycopy(header_pps, 4, sps_pps, 13, Math.min(4, header_pps.length - 4));
	    							    					
	    					//设置包含编码后的csd-0和csd-1参数
	    					mediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(header_sps));
	    					mediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(header_pps));
	    					
	    					mediaFormat.setString(MediaFormat.KEY_MIME, "video/avc");
	    					Log.e(tag," mediaCodec.configure.start()");
	    	        		// Passing the surface makes releaseOutputBuffer with render true draw
	    	        		// decoded frames there.
	    	        		mediaCodec.configure(mediaFormat, surface, null, 0);
	    	        		Log.e(tag," mediaCodec.configure.End()");
	    	        		mediaCodec.start();
	    	        		inputBuffers = mediaCodec.getInputBuffers();  
	    	        		initframe = false;
						}						
        			
        				// A timeout of -1 waits indefinitely for a free input buffer; the
        				// configuring frame itself is decoded too.
        				int inputBufferIndex = mediaCodec.dequeueInputBuffer(-1);  
	                    if (inputBufferIndex >= 0) {  
	                        ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];  
	                        inputBuffer.clear();
	                        // If a frame is larger than the buffer's remaining capacity, put
	                        // throws, and run then ends the thread.
	                        inputBuffer.put(avFrameData, 0, avFrameSize);
	                        mediaCodec.queueInputBuffer(inputBufferIndex, 0, avFrameSize, System.currentTimeMillis(), 0);  
	                    }  
	   
	                    // A timeout of 0 polls without waiting; each ready frame is rendered, and
	                    // any negative status such as a format change ends the drain.
	                    int outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);  
	                    while (outputBufferIndex >= 0) {  
	                        mediaCodec.releaseOutputBuffer(outputBufferIndex, true);  
	                        outputBufferIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);  
	                    }
					}                 
        }

        @Override  
        public void run() {  
            // Any exception from show, including an interrupted take, re-sets the interrupt flag,
            // so one failure stops decoding for good.
            while (!Thread.currentThread().isInterrupted()) {  
                try {  
					show();
                } catch (Exception e) {
					Thread.currentThread().interrupt();
                }  
            }  
            
            Log.d(tag, " video thread stop");
            
            // The codec exists only after initialization, so it is stopped and released only in
            // that case.
            if(!initframe){
            	Log.e(tag, " mediaCodec.stop()");
            	mediaCodec.stop();
            	mediaCodec.release();
            	mediaCodec = null;
            }
            
            System.gc();
        }  
    } 
}
