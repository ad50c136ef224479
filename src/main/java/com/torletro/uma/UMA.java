/*
 * A static facade over one shared UMALogger. init must run first, because the other methods call
 * sLogger without a null check and throw NullPointerException before init. A second init replaces
 * the logger held here.
 */
package com.torletro.uma;

import android.content.Context;

import java.util.Map;

/**
 * Public entry to the analytics logger: init starts a UMALoggerThread, which passes every call on
 * to Countly on its background thread.
 */
public final class UMA {
    /** Debug builds rethrow failures on the logger thread; other builds log and swallow them. */
    public static final boolean DEBUG_BUILD = false;

    public static void init(final Context ctx, final String serverURL, final String appKey, final String deviceID) {
        // The factory captures the four arguments, and the Countly logger is only built when
        // UMALoggerThread calls newLogger.
        sLogger = new UMALoggerThread(new UMALoggerThread.LoggerFactory() {
            @Override
            public UMALogger newLogger() {
                return new UMACountlyLogger(ctx, serverURL, appKey, deviceID);
            }
        });
    }

    public static void onStart() {
        sLogger.onStart();
    }

    public static void onStop() {
        sLogger.onStop();
    }

    public static void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
        sLogger.recordEvent(key, segmentation, count, sum);
    }

    public static void flush() {
        sLogger.flush();
    }

    private static UMALogger sLogger;

    private UMA() {}
}
