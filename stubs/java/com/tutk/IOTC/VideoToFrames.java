/*
 * Stand-in for the TUTK sample's VideoToFrames decoder (not served by any registry): the app only
 * implements its Callback and stops it; no decoding is simulated.
 */
package com.tutk.IOTC;

import android.graphics.Bitmap;

public class VideoToFrames {

    public interface Callback {
        void onFinishDecode(Bitmap bitmap);

        void onDecodeFrame(int index);
    }

    public void stopDecode() {
    }
}
