/*
 * Forwards every call straight to the platform log with no filtering or buffering. d and log write
 * at debug level; warn and logWarning write at warning level; e, error, logError and logException
 * write at error level. Each alias behaves exactly like the Log call it wraps.
 */
package com.alvavex.svenbenny.mibkit.utils;

import android.util.Log;

/**
 * Thin wrapper around android.util.Log under the names the app calls.
 */
public final class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
