/*
 * Stand-in for LitePal's LitePalApplication (not served by any registry): an Application that
 * keeps itself as the context DataSupport opens its SQLite database ("litepal.db") with.
 */
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

    private static Context sContext;

    public LitePalApplication() {
        sContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
    }

    /** The application context, or the current application when none was kept. */
    public static Context getContext() {
        if (sContext == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app instanceof Context) {
                    sContext = (Context) app;
                }
            } catch (Exception ignored) {
                // no application yet
            }
        }
        if (sContext == null) {
            throw new IllegalStateException("LitePalApplication: no application context");
        }
        return sContext;
    }
}
