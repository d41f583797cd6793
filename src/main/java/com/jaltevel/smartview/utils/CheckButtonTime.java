package com.jaltevel.smartview.utils;

/**
 * Guards buttons against repeated taps.
 */
public class CheckButtonTime {
    /** Minimum time between two handled clicks, in ms. */
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private static long lastClickTime = 0;

    /**
     * Returns true when the click should be handled, i.e. at least MIN_CLICK_DELAY_TIME ms have
     * passed since the last handled click; a faster repeat returns false.
     */
    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            return true;
        }
        return false;
    }
}
