/*
 * Stand-in for libzxing's CaptureActivity (com.xys.libzxing, not served by any registry): the QR
 * scanner started for a result. The camera is a device, so the picture it would see is taken
 * from a setting: the system property "capture.image" holds the path of an image file. The
 * activity decodes that picture with the served com.google.zxing core (BitmapFactory ->
 * RGBLuminanceSource -> HybridBinarizer -> MultiFormatReader, QR codes) and finishes at once:
 * RESULT_OK with the decoded text in the extra "result", or RESULT_CANCELED when the property is
 * unset, the file can't be read, or it holds no code.
 */
package com.xys.libzxing.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

public class CaptureActivity extends Activity {

    private static final String TAG = "CaptureActivity";

    /** System property naming the image file the camera would see. */
    public static final String CAPTURE_IMAGE_PROPERTY = "capture.image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = decode(System.getProperty(CAPTURE_IMAGE_PROPERTY));
        if (text != null) {
            Bundle bundle = new Bundle();
            bundle.putString("result", text);
            Intent data = new Intent();
            data.putExtras(bundle);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    static String decode(String path) {
        if (path == null || path.length() == 0) {
            Log.w(TAG, "no picture: system property " + CAPTURE_IMAGE_PROPERTY + " is not set");
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.w(TAG, "no picture readable at " + path);
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);

        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Collections.singletonList(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        MultiFormatReader reader = new MultiFormatReader();
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            return result.getText();
        } catch (ReaderException e) {
            hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
            try {
                Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
                return result.getText();
            } catch (ReaderException again) {
                Log.w(TAG, "no code found in " + path);
                return null;
            }
        }
    }
}
