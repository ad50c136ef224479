/*
 * UMALogger that forwards every call to the shared Countly instance from UMACountly, with flush
 * mapped to flushEvents.
 */
package com.torletro.uma;

import android.content.Context;

import java.util.Map;

class UMACountlyLogger implements UMALogger {
    UMACountlyLogger(Context ctx, String serverURL, String appKey, String deviceID) {
        // Countly receives the application context rather than the caller's, and the application
        // context lives as long as the process.
        Context appContext = ctx.getApplicationContext();
        UMACountly.getInstance().init(appContext, serverURL, appKey, deviceID);
    }

    @Override
    public void onStart() {
        UMACountly.getInstance().onStart();
    }

    @Override
    public void onStop() {
        UMACountly.getInstance().onStop();
    }

    @Override
    public void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
        UMACountly.getInstance().recordEvent(key, segmentation, count, sum);
    }

    @Override
    public void flush() {
        UMACountly.getInstance().flushEvents();
    }
}
