/*
 * Stand-in for a class of the JPush core SDK (cn.jiguang.c.d.f, not served by any registry):
 * only what src/main/java/cn/jiguang/c/d/j.java needs to compile: a singleton a() whose a(Context)
 * does nothing here.
 */
package cn.jiguang.c.d;

import android.content.Context;

public class f {

    private static final f INSTANCE = new f();

    public static f a() {
        return INSTANCE;
    }

    public void a(Context context) {
    }
}
