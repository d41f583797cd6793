/*
 * Checks under Robolectric that VideoView gives an H.264 decoder the stream's parameter sets
 * unchanged. A fake video/avc decoder registered with ShadowMediaCodec captures the MediaFormat it
 * is configured with. One buffer holding SPS, PPS and key frame is pushed, and the test waits for
 * the decoding thread before comparing csd-0 and csd-1.
 */
package com.tutk.IOTC;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class VideoViewTest {
    @Test
    public void theDecoderGetsTheStreamsWholeSpsAndPps() throws Exception {
        // A one-element array lets the anonymous codec hand the format back, since a captured
        // local cannot be reassigned.
        MediaFormat[] configured = new MediaFormat[1];
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 1024, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                configured[0] = format;
            }
        }));
        // a 1080p camera's SPS (20 bytes) and PPS (8 bytes), then its key frame
        byte[] sps = {0, 0, 0, 1, 0x67, 0x4d, 0, 0x2a, (byte) 0x95, (byte) 0xa8, 0x1e, 0, (byte) 0x89, (byte) 0xf9, 0x66, (byte) 0xe0, 0x20, 0x20, 0x20, 0x40};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0x80};
        // 20 + 8 + 8 = 36, so the buffer is exactly full and array() holds the three units with no
        // trailing zeros.
        ByteBuffer frame = ByteBuffer.allocate(36).put(sps).put(pps).put(new byte[]{0, 0, 0, 1, 0x65, 1, 2, 3});
        VideoView view = new VideoView(RuntimeEnvironment.getApplication());
        view.thread = view.new MyThread(null);
        view.frameDataPush(frame.array());
        view.thread.start();
        // Polls every 10 ms, at most 500 times (about 5 seconds), and stops once a format arrives;
        // if none does, the next lines throw.
        for (int i = 0; i < 500 && configured[0] == null; i++) Thread.sleep(10);
        view.thread.interrupt();
        // ByteBuffer equality compares remaining bytes, so csd-0 must be exactly the 20 SPS bytes,
        // start code included.
        assertEquals(ByteBuffer.wrap(sps), configured[0].getByteBuffer("csd-0"));
        assertEquals(ByteBuffer.wrap(pps), configured[0].getByteBuffer("csd-1"));
    }
}
