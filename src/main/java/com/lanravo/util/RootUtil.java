/*
 * Static check that reports a rooted device from two signs: test-keys in the build tags, or a file
 * at one of a fixed list of su and Superuser paths.
 */
package com.lanravo.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

public final class RootUtil {

    private static final String[] SU_PATHS = {"/system/app/Superuser.apk", "/sbin/su",
            "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
            "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};

    private RootUtil() {
    }

    /**
     * @return true when the system was built with test keys or an su binary is present, as the
     *         launch checks in Lanravo decide.
     */
    public static boolean isDeviceRooted(Context aContext) {
        // Build.TAGS can be null, so it is checked before contains.
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            // Returns at the first path that exists.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
