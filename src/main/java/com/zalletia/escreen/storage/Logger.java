/*
 * Wrappers over android.util.Log that do nothing and return -1 while enabled is false, otherwise
 * returning Log's result under a fixed tag or the caller's simple class name.
 */
package com.zalletia.escreen.storage;

import android.util.Log;

public final class Logger {
    public static boolean enabled = false;
    private static String tag = "AppLog";

    public static int debugFor(Object source, String msg) {
        if (!enabled)
            return -1;
        return Log.d(source.getClass().getSimpleName(), msg);
    }

    public static int debug(String msg) {
        if (!enabled || msg == null)
            return -1;
        return Log.d(tag, msg);
    }

    public static int error(String msg) {
        if (!enabled || msg == null)
            return -1;
        return Log.e(tag, msg);
    }
}
