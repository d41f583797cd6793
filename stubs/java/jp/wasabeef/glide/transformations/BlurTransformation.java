/*
 * Stand-in for glide-transformations' BlurTransformation (not served by any registry): a Glide 3
 * BitmapTransformation that blurs the image with a box blur of the given radius (default 25),
 * one horizontal and one vertical pass over the pixels.
 */
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class BlurTransformation extends BitmapTransformation {

    private static final int DEFAULT_RADIUS = 25;

    private final int radius;

    public BlurTransformation(Context context) {
        this(context, DEFAULT_RADIUS);
    }

    public BlurTransformation(Context context, int radius) {
        super(context);
        this.radius = Math.max(0, radius);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        int[] pixels = new int[width * height];
        toTransform.getPixels(pixels, 0, width, 0, 0, width, height);
        // The blur here is two box-blur passes over the full-size pixels, with no down-sampling.
        // The library blurs with RenderScript, falling back to a stack blur, and also takes a
        // sampling factor that scales the bitmap down first, so results and cost differ.
        if (radius > 0 && width > 0 && height > 0) {
            int[] tmp = new int[pixels.length];
            boxBlur(pixels, tmp, width, height, radius, true);
            boxBlur(tmp, pixels, width, height, radius, false);
        }
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /** One pass of a box blur, along rows (horizontal) or along columns, from src into dst. */
    static void boxBlur(int[] src, int[] dst, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        for (int line = 0; line < lines; line++) {
            long a = 0, red = 0, green = 0, blue = 0;
            int count = 0;
            // prime the window with [0, r]
            for (int k = 0; k <= r && k < length; k++) {
                int p = src[index(line, k, width, horizontal)];
                a += p >>> 24; red += (p >> 16) & 0xFF; green += (p >> 8) & 0xFF; blue += p & 0xFF;
                count++;
            }
            for (int k = 0; k < length; k++) {
                dst[index(line, k, width, horizontal)] = (int) (a / count) << 24
                        | (int) (red / count) << 16 | (int) (green / count) << 8
                        | (int) (blue / count);
                int add = k + r + 1;
                if (add < length) {
                    int p = src[index(line, add, width, horizontal)];
                    a += p >>> 24; red += (p >> 16) & 0xFF; green += (p >> 8) & 0xFF; blue += p & 0xFF;
                    count++;
                }
                int remove = k - r;
                if (remove >= 0) {
                    int p = src[index(line, remove, width, horizontal)];
                    a -= p >>> 24; red -= (p >> 16) & 0xFF; green -= (p >> 8) & 0xFF; blue -= p & 0xFF;
                    count--;
                }
            }
        }
    }

    private static int index(int line, int k, int width, boolean horizontal) {
        return horizontal ? line * width + k : k * width + line;
    }

    @Override
    public String getId() {
        return "BlurTransformation(radius=" + radius + ")";
    }
}
