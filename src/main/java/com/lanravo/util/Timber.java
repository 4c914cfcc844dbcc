/*
 * Static logging wrappers, one per Log level, all under a single tag. Each formats its message and
 * passes it to android.util.Log.
 */
package com.lanravo.util;

import android.util.Log;

/**
 * Logging over android.util.Log under the Lanravo tag; messages are formatted with
 * String.format when arguments are given.
 */
public final class Timber {

    private static final String TAG = "LANRAVO";

    private Timber() {
    }

    public static void v(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void i(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    public static void w(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void e(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void e(Throwable t, String message, Object... args) {
        Log.e(TAG, format(message, args), t);
    }

    private static String format(String message, Object... args) {
        // With no arguments the message is logged as is, so a lone percent sign in it needs no
        // escaping.
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        try {
            return String.format(message, args);
        } catch (RuntimeException e) {
            return message;
        }
    }
}
