/*
 * Stand-in for the JPush core SDK's logger (cn.jiguang.d.d, not served by any registry): only
 * what src/main/java/cn/jiguang/c/d/j.java needs to compile: i(tag, message) logs at info level.
 */
package cn.jiguang.d;

import android.util.Log;

public class d {

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }
}
