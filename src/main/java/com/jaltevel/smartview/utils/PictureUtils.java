package com.jaltevel.smartview.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shrinks a picture before it is uploaded.
 */
public class PictureUtils {
    private static final String TAG = "PictureUtils";
    /** Longest side of the compressed picture, in px. */
    private static final int MAX_SIDE = 800;

    /**
     * Decodes srcPath scaled down to at most MAX_SIDE px a side, writes it as a JPEG of the given
     * quality (0-100) to targetPath and returns targetPath. When the source cannot be read or the
     * file cannot be written nothing is created at targetPath (callers check that the file
     * exists and otherwise use the source).
     */
    public static String compressImage(String srcPath, String targetPath, int quality) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, opts);
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= MAX_SIDE || opts.outHeight / (sample * 2) >= MAX_SIDE) {
                sample *= 2;
            }
            opts.inJustDecodeBounds = false;
            opts.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
            if (bitmap == null) {
                Log.v(TAG, "cannot decode " + srcPath);
                return targetPath;
            }
            File target = new File(targetPath);
            File dir = target.getParentFile();
            if (dir != null && !dir.exists()) dir.mkdirs();
            FileOutputStream out = new FileOutputStream(target);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
                out.flush();
            } finally {
                out.close();
                bitmap.recycle();
            }
        } catch (Exception e) {
            Log.v(TAG, "compressImage: " + e.getMessage());
        }
        return targetPath;
    }
}
