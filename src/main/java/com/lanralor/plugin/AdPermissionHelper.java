/*
 * Works out which of a fixed pair of permissions the app still lacks, so a caller can request only
 * those and skip the ones already granted.
 */
package com.lanralor.plugin;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class AdPermissionHelper {
    private static final String[] AD_PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static boolean checkPermission(Context context, String permission) {
        // From API 23 runtime permissions exist, so the self check is used; older levels fall back
        // to the calling-or-self check.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Returns a new list in array order, empty when everything is granted.
     */
    public static List<String> getAdNeedRequestPermissions(Context context) {
        List<String> toRequestPermissions = new ArrayList<>();
        for (String permission : AD_PERMISSIONS) {
            if (!checkPermission(context, permission)) {
                toRequestPermissions.add(permission);
            }
        }
        return toRequestPermissions;
    }
}
