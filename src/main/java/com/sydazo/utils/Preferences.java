/*
 * Wraps one private SharedPreferences file with typed getters that return fixed defaults and
 * setters that write synchronously with commit. Other classes store their own keys through
 * putString and getString.
 */
package com.sydazo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The app's SharedPreferences.
 */
public class Preferences {

    private static final String NAME = "sydazo_preferences";
    private static final String DEVICE_ID = "device_id";
    private static final String REGISTER_ID = "register_id";
    private static final String APP_VERSION = "app_version";

    /**
     * Looked up on every call; no SharedPreferences instance is kept here.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * The installation id: made on the first call, then kept.
     */
    public static synchronized String getDeviceID(Context context) {
        // The method is synchronized on the class, so the check and the first write happen as one
        // step. Two concurrent first calls in the process therefore cannot store different ids.
        String id = get(context).getString(DEVICE_ID, null);
        if (id == null) {
            // A random UUID, committed before it is returned so that later calls read the same
            // value.
            id = UUID.randomUUID().toString();
            get(context).edit().putString(DEVICE_ID, id).commit();
        }
        return id;
    }

    public static String getRegisterID(Context context) {
        // Returns the empty string, not null, when nothing was stored.
        return get(context).getString(REGISTER_ID, "");
    }

    public static void setRegisterID(Context context, String regId) {
        putString(context, REGISTER_ID, regId);
    }

    public static int getAppVersion(Context context) {
        // Integer.MIN_VALUE is returned when nothing was stored. This keeps "never stored" apart
        // from 0, which Util.getAppVersion returns when its lookup fails.
        return get(context).getInt(APP_VERSION, Integer.MIN_VALUE);
    }

    public static void setAppVersion(Context context, int appVersion) {
        get(context).edit().putInt(APP_VERSION, appVersion).commit();
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }

    public static String getString(Context context, String key) {
        // Returns the empty string for a missing key; callers such as WSCalls test for emptiness,
        // not null.
        return get(context).getString(key, "");
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key) {
        // Returns false for a missing key.
        return get(context).getBoolean(key, false);
    }
}
