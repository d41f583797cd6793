package com.jaltevel.smartview.utils;

import android.content.res.Resources;

/**
 * dp / px conversions with the display density.
 */
public class DensityUtils {
    public static int dp2px(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
