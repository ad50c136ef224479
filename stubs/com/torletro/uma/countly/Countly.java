/*
 * Stand-in for the Countly analytics SDK, which can't be had here in the form com.torletro.uma
 * calls it: a small working replacement written from those callers. It keeps the recorded events
 * and POSTs them as JSON, with the app key and device id, to the server URL given to init: a
 * session begin at onStart, a session end at onStop, the queued events at flushEvents. Requests
 * run on the caller's thread (UMALoggerThread's background thread); a failed one throws.
 */
package com.torletro.uma.countly;

import android.content.Context;

import com.torletro.uma.UMACountlyAccessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class Countly {
    private static final Countly sInstance = new Countly();

    public static final UMACountlyAccessor ACCESSOR = new UMACountlyAccessor() {
        @Override
        protected Countly getInstance() {
            return sInstance;
        }
    };

    /**
     * Unlike the Countly SDK's init, nothing here rejects a null context, a bad server URL or an
     * empty app key; a bad URL fails only at the first send.
     */
    public synchronized void init(Context context, String serverURL, String appKey, String deviceID) {
        mServerURL = serverURL;
        mAppKey = appKey;
        mDeviceID = deviceID;
    }

    public synchronized void onStart() {
        send("begin_session", true);
    }

    public synchronized void onStop() {
        send("end_session", true);
    }

    /**
     * The Countly SDK refuses an empty key, a count below 1 and calls made before init, but this
     * stub queues any event.
     */
    public synchronized void recordEvent(String key, Map<String, String> segmentation, int count, double sum) {
        try {
            JSONObject event = new JSONObject();
            event.put("key", key);
            event.put("count", count);
            event.put("sum", sum);
            if (segmentation != null) {
                event.put("segmentation", new JSONObject(segmentation));
            }
            mEvents.put(event);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /** Sends the queued events; they stay queued if the request fails. */
    public synchronized void flushEvents() {
        if (mEvents.length() > 0) {
            send("events", mEvents);
            mEvents = new JSONArray();
        }
    }

    private void send(String name, Object value) {
        try {
            JSONObject request = new JSONObject();
            request.put("app_key", mAppKey);
            request.put("device_id", mDeviceID);
            request.put(name, value);
            byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);

            HttpURLConnection conn = (HttpURLConnection) new URL(mServerURL).openConnection();
            try {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
                // Reading the answer throws for an HTTP error status.
                conn.getInputStream().close();
            } finally {
                conn.disconnect();
            }
        } catch (IOException | JSONException ex) {
            throw new RuntimeException("Countly request to " + mServerURL + " failed", ex);
        }
    }

    private String mServerURL;
    private String mAppKey;
    private String mDeviceID;
    private JSONArray mEvents = new JSONArray();

    private Countly() {}
}
