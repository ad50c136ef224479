/*
 * Runnable base whose run calls onRun and catches any Throwable: debug builds pass it to
 * Unchecked.rethrow, and other builds log it under TAG.
 */
package com.torletro.uma;

import android.util.Log;

import com.torletro.uma.internal.Unchecked;

abstract class NoThrowRunnable implements Runnable {
    public abstract void onRun() throws Throwable;
    
    @Override
    public final void run() {
        try {
            onRun();
        } catch (Throwable ex) {
            if (UMA.DEBUG_BUILD) {
                Unchecked.rethrow(ex);
            }
            Log.e(TAG, "", ex);
        }
    }

    private static final String TAG = "UMARunnable";
}
