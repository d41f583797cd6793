/*
 * Stand-in for PermissionGen (kr.co.namee.permissiongen, not served by any registry): asks for
 * runtime permissions and calls back, by reflection, the caller's method annotated with
 * @PermissionSuccess or @PermissionFail for the request code. When every permission is already
 * granted the success method is called at once; otherwise ActivityCompat/Fragment
 * requestPermissions asks, and onRequestPermissionsResult picks the method from the answer.
 * Annotated methods are called only when they take no parameters.
 */
package kr.co.namee.permissiongen;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PermissionGen {

    private static final String TAG = "PermissionGen";

    private PermissionGen() {
    }

    public static void needPermission(Activity activity, int requestCode, String[] permissions) {
        if (allGranted(activity, permissions)) {
            doExecuteSuccess(activity, requestCode);
        } else {
            // This asks for every permission passed in, including ones already granted, while the
            // library requests only those not yet granted.
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public static void needPermission(Fragment fragment, int requestCode, String[] permissions) {
        if (allGranted(fragment.getActivity(), permissions)) {
            doExecuteSuccess(fragment, requestCode);
        } else {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        requestResult(activity, requestCode, grantResults);
    }

    public static void onRequestPermissionsResult(Fragment fragment, int requestCode,
                                                  String[] permissions, int[] grantResults) {
        requestResult(fragment, requestCode, grantResults);
    }

    private static boolean allGranted(Context context, String[] permissions) {
        if (context == null) {
            return false;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static void requestResult(Object target, int requestCode, int[] grantResults) {
        // An empty or null grantResults counts as denied here, so the @PermissionFail method runs.
        // The library collects denied results and calls the success method when that list is
        // empty, which includes the empty case.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
        }
        if (granted) {
            doExecuteSuccess(target, requestCode);
        } else {
            doExecuteFail(target, requestCode);
        }
    }

    private static void doExecuteSuccess(Object target, int requestCode) {
        invoke(target, findMethod(target.getClass(), PermissionSuccess.class, requestCode));
    }

    private static void doExecuteFail(Object target, int requestCode) {
        invoke(target, findMethod(target.getClass(), PermissionFail.class, requestCode));
    }

    private static Method findMethod(Class<?> clazz, Class<? extends Annotation> annotation,
                                     int requestCode) {
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(annotation)) {
                    continue;
                }
                int code = annotation == PermissionSuccess.class
                        ? method.getAnnotation(PermissionSuccess.class).requestCode()
                        : method.getAnnotation(PermissionFail.class).requestCode();
                if (code == requestCode) {
                    return method;
                }
            }
        }
        return null;
    }

    private static void invoke(Object target, Method method) {
        if (method == null) {
            return;
        }
        if (method.getParameterTypes().length != 0) {
            Log.w(TAG, "annotated method " + method.getName() + " takes parameters; not called");
            return;
        }
        try {
            method.setAccessible(true);
            method.invoke(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new RuntimeException(cause);
        }
    }
}
