/*
 * Stand-in for the TUTK SDK's Monitor (not served by any registry): the live view's SurfaceView. It
 * tells its checker when the surface exists and remembers the camera it shows; the simulated
 * frames are not drawn.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Monitor extends SurfaceView implements SurfaceHolder.Callback {

    public interface surfaceCreatedChecker {
        void surfaceISCreatedOK();
    }

    private surfaceCreatedChecker checker;
    private Camera camera;

    public Monitor(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setsurfaceCreatedCheckerListener(surfaceCreatedChecker checker) {
        this.checker = checker;
    }

    public void SetCamera(Camera camera) {
        this.camera = camera;
    }

    public void RemoveCamera() {
        camera = null;
    }

    public void deattachCamera() {
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (checker != null) checker.surfaceISCreatedOK();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
