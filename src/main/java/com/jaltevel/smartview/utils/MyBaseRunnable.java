/*
 * Base Runnable holding a RunStatusListener, set once in the constructor, whose onFinished gives
 * subclasses a completion hook.
 */
package com.jaltevel.smartview.utils;

public abstract class MyBaseRunnable implements Runnable {
    protected final RunStatusListener mRunStatusListener;

    protected MyBaseRunnable(RunStatusListener mRunStatusListener) {
        this.mRunStatusListener = mRunStatusListener;
    }

    public interface RunStatusListener {
        void onFinished();
    }
}
