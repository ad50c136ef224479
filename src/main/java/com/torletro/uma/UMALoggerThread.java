/*
 * Runs a UMALogger on its own background thread: calls from any thread are queued on a
 * HandlerThread's looper and executed there in order. Start, stop and flush travel as empty
 * messages to handleMessage; logger creation and recordEvent are queued as runnables.
 */
package com.torletro.uma;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.torletro.uma.internal.Unchecked;

import java.util.HashMap;
import java.util.Map;

final class UMALoggerThread extends Handler implements UMALogger {
    interface LoggerFactory {
        UMALogger newLogger();
    }

    UMALoggerThread(final LoggerFactory factory) {
        super(initLooper());
        // Queued first, so the factory runs on the worker thread before every later message sent
        // to this handler.
        post(new NoThrowRunnable() {
            @Override
            public void onRun() throws Throwable {
                mImpl = factory.newLogger();
            }
        });
    }

    /**
     * Called before super, hence static; getLooper waits until the new background-priority thread
     * has its looper ready.
     */
    private static Looper initLooper() {
        HandlerThread thread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        return thread.getLooper();
    }

    @Override
    public void onStart() {
        sendEmptyMessage(MSG_START);
    }

    @Override
    public void onStop() {
        sendEmptyMessage(MSG_STOP);
    }

    @Override
    public void recordEvent(final String key, Map<String, String> segmentation, final int count, final double sum) {
        // Copied on the caller's thread, so changes the caller makes to the map after this call do
        // not alter the queued event.
        final Map<String, String> segmentationCopy = (segmentation != null) ? new HashMap<>(segmentation) : null;
        post(new NoThrowRunnable() {
            @Override
            public void onRun() {
                mImpl.recordEvent(key, segmentationCopy, count, sum);
            }
        });
    }

    @Override
    public void flush() {
        sendEmptyMessage(MSG_FLUSH);
    }

    @Override
    public void handleMessage(Message msg) {
        // Posted runnables bypass this method; they rely on NoThrowRunnable for the same
        // debug-rethrow or log handling.
        try {
            switch (msg.what) {
            case MSG_START:
                mImpl.onStart();
                break;
            case MSG_STOP:
                mImpl.onStop();
                break;
            case MSG_FLUSH:
                mImpl.flush();
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        } catch (Throwable ex) {
            if (UMA.DEBUG_BUILD) {
                Unchecked.rethrow(ex);
            }
            Log.e(TAG, "", ex);
        }
    }

    private UMALogger mImpl;

    private static final boolean DEBUG = true;
    private static final String TAG = "UMAThread";

    private static final int MSG_START = 2;
    private static final int MSG_STOP = 3;
    private static final int MSG_FLUSH = 4;
}
