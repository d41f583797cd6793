/*
 * Stand-in for 500px's BlurringView (not served by any registry): a View that shows a blurred
 * copy of the part of the view handed to setBlurredView that lies under it. Each draw renders
 * that view into a bitmap 1/8 of its size, then draws the bitmap scaled back up with filtering
 * (scale down and up = blur), with a light overlay. Call invalidate() when the blurred view
 * changes.
 */
package com.fivehundredpx.android.blur;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BlurringView extends View {

    private static final int DOWNSAMPLE_FACTOR = 8;
    private static final int OVERLAY_COLOR = Color.argb(0x44, 0xFF, 0xFF, 0xFF);

    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final int[] thisLocation = new int[2];
    private final int[] blurredLocation = new int[2];
    private View blurredView;
    private Bitmap smallBitmap;
    private boolean drawing;

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(View blurredView) {
        this.blurredView = blurredView;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (blurredView == null || drawing || width <= 0 || height <= 0
                || blurredView.getWidth() <= 0 || blurredView.getHeight() <= 0) {
            return;
        }
        int smallWidth = Math.max(1, width / DOWNSAMPLE_FACTOR);
        int smallHeight = Math.max(1, height / DOWNSAMPLE_FACTOR);
        if (smallBitmap == null || smallBitmap.getWidth() != smallWidth
                || smallBitmap.getHeight() != smallHeight) {
            smallBitmap = Bitmap.createBitmap(smallWidth, smallHeight, Bitmap.Config.ARGB_8888);
        }
        smallBitmap.eraseColor(Color.TRANSPARENT);

        getLocationInWindow(thisLocation);
        blurredView.getLocationInWindow(blurredLocation);
        Canvas smallCanvas = new Canvas(smallBitmap);
        smallCanvas.scale((float) smallWidth / width, (float) smallHeight / height);
        smallCanvas.translate(blurredLocation[0] - thisLocation[0],
                blurredLocation[1] - thisLocation[1]);
        drawing = true;
        try {
            blurredView.draw(smallCanvas);
        } finally {
            drawing = false;
        }

        canvas.drawBitmap(smallBitmap, null, new Rect(0, 0, width, height), bitmapPaint);
        canvas.drawColor(OVERLAY_COLOR);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (smallBitmap != null) {
            smallBitmap.recycle();
            smallBitmap = null;
        }
    }
}
