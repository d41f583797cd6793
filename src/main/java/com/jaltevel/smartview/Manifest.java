/*
 * Two custom permission names, each the app package followed by ".permission." and the
 * permission's own name.
 */
package com.jaltevel.smartview;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.jaltevel.smartview.permission.C2D_MESSAGE";
        public static final String JPUSH_MESSAGE = "com.jaltevel.smartview.permission.JPUSH_MESSAGE";
    }
}
