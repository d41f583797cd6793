package com.jaltevel.smartview.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

/**
 * Runtime permission requests by code. The request code is the index of the permission in
 * PERMISSIONS, and the same code is handed to PermissionGrant.onPermissionGranted.
 */
public class PermissionUtils {
    private static final String TAG = "PermissionUtils";

    public static final int CODE_RECORD_AUDIO = 0;
    public static final int CODE_GET_ACCOUNTS = 1;
    public static final int CODE_READ_PHONE_STATE = 2;
    public static final int CODE_CALL_PHONE = 3;
    public static final int CODE_CAMERA = 4;
    public static final int CODE_ACCESS_FINE_LOCATION = 5;
    public static final int CODE_ACCESS_COARSE_LOCATION = 6;
    public static final int CODE_READ_EXTERNAL_STORAGE = 7;
    public static final int CODE_WRITE_EXTERNAL_STORAGE = 8;
    /** Code the live views use for "camera stopped"; it names no permission. */
    public static final int CODE_STOP_CAMERA = 101;

    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    public interface PermissionGrant {
        void onPermissionGranted(int requestCode);
    }

    /**
     * If the permission of requestCode is already held (or the system is older than 6.0) grant is
     * called at once; otherwise the system dialog is requested and the answer comes back through
     * the activity's onRequestPermissionsResult, which should call requestPermissionsResult.
     */
    public static void requestPermission(Activity activity, int requestCode, PermissionGrant grant) {
        if (activity == null || requestCode < 0 || requestCode >= PERMISSIONS.length) {
            Log.w(TAG, "requestPermission illegal requestCode: " + requestCode);
            return;
        }
        String permission = PERMISSIONS[requestCode];
        if (Build.VERSION.SDK_INT < 23
                || ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            if (grant != null) grant.onPermissionGranted(requestCode);
            return;
        }
        Log.v(TAG, "requestPermission " + permission);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /** Calls grant when the answer for requestCode grants its permission. */
    public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
                                                int[] grantResults, PermissionGrant grant) {
        if (requestCode < 0 || requestCode >= PERMISSIONS.length) {
            Log.w(TAG, "requestPermissionsResult illegal requestCode: " + requestCode);
            return;
        }
        if (grantResults != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (grant != null) grant.onPermissionGranted(requestCode);
        } else {
            Log.v(TAG, "permission denied: " + PERMISSIONS[requestCode]);
        }
    }
}
