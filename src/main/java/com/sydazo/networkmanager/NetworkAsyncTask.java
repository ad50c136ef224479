/*
 * Wraps one InfoTask run in an AsyncTask. doInBackground runs it on a worker thread and returns
 * any RuntimeException as its result instead of throwing it. onPostExecute then calls complete for
 * a null result and error for a non-null one.
 */
package com.sydazo.networkmanager;

import android.os.AsyncTask;

import com.sydazo.networkmanager.task.IAsyncTaskResultCallback;
import com.sydazo.networkmanager.task.InfoTask;

/**
 * Runs an InfoTask off the main thread and tells the callback, on the main thread, that it ended.
 */
public class NetworkAsyncTask extends AsyncTask<Void, Void, Exception> {

    public interface Callback extends IAsyncTaskResultCallback<Void, Exception, Void> {
    }

    private final InfoTask mTask;
    private final Callback mCallback;

    public NetworkAsyncTask(InfoTask task, Callback callback) {
        mTask = task;
        mCallback = callback;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            mTask.run();
            return null;
        } catch (RuntimeException e) {
            return e;
        }
    }

    @Override
    protected void onPostExecute(Exception e) {
        if (e == null) {
            mCallback.complete(null);
        } else {
            mCallback.error(e);
        }
    }

    @Override
    protected void onCancelled(Exception e) {
        // A cancelled task reports only cancel, never complete or error, whatever doInBackground
        // returned.
        mCallback.cancel(null);
    }
}
