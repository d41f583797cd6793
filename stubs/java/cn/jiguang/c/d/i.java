/*
 * Stand-in for a class of the JPush core SDK (cn.jiguang.c.d.i, not served by any registry):
 * only what src/main/java/cn/jiguang/c/d/j.java needs to compile: the flag g_2 and the two
 * static accessors j calls, which do nothing here.
 */
package cn.jiguang.c.d;

import android.content.Context;
import android.os.Bundle;

public class i {

    public boolean g_2;

    static void access$3900(i owner, String name, Bundle bundle) {
    }

    static void access$4200(i owner, Context context, String name, Bundle bundle) {
    }
}
