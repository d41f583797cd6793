/*
 * Stand-in for a class of the JPush core SDK (cn.jiguang.c.b.b, not served by any registry):
 * only what src/main/java/cn/jiguang/c/d/j.java needs to compile: c() answers false here.
 */
package cn.jiguang.c.b;

public class b {

    public static boolean c() {
        return false;
    }
}
