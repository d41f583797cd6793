/*
 * The resource overload turns the id into text and hands it to the text overload, which builds the
 * toast on the main looper, at once when already there or by posting it.
 */
package com.jaltevel.smartview.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows a toast from any thread; duration is in ms (more than 2000 ms gives a long toast).
 */
public class ToastUtils {
    public static void showToast(Context context, int resId, int duration) {
        if (context == null) return;
        showToast(context, context.getString(resId), duration);
    }

    public static void showToast(final Context context, final CharSequence text, final int duration) {
        if (context == null) return;
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // A duration of exactly 2000 gives a short toast; 2001 or 3500 gives a long one.
                Toast.makeText(context, text, duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        // On the main thread the toast shows before this returns; from any other thread it shows
        // later, when the main looper runs the posted task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
