/*
 * Static pass-throughs. log writes at debug level, while err and errline write at error level, and
 * err also adds the throwable's stack trace.
 */
package com.sydazo.utils;

import android.util.Log;

/**
 * The app's log, written to android.util.Log.
 */
public class LogService {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void err(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void errline(String tag, String msg) {
        Log.e(tag, msg);
    }
}
