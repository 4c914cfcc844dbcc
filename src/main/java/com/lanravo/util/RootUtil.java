package com.lanravo.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

public final class RootUtil {

    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su",
            "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    private static final String[] ROOT_APPS = {"com.noshufou.android.su", "eu.chainfire.supersu",
            "com.koushikdutta.superuser", "com.topjohnwu.magisk"};

    private RootUtil() {
    }

    /**
     * @return true when the system was built with test keys, an su binary is present or a root
     *         manager app is installed.
     */
    public static boolean isDeviceRooted(Context aContext) {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        PackageManager packageManager = aContext.getPackageManager();
        for (String app : ROOT_APPS) {
            try {
                packageManager.getPackageInfo(app, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }
}
