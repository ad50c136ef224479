/*
 * Stores four Facebook profile values under fixed preference keys and reads them back one at a
 * time. WSCalls.facebookConnect reads all four as form fields, so setFbData must run before that
 * call for it to send real values.
 */
package com.sydazo.entity;

import android.content.Context;

import com.sydazo.utils.Preferences;

/**
 * The signed-in user's Facebook details, kept in the app's preferences for the Facebook connect
 * call.
 */
public class UserInfo {

    /**
     * These are keys in the shared preferences file. Renaming one leaves any value stored under
     * the old key unreachable.
     */
    private static final String FIRST_NAME = "user_fb_first_name";
    private static final String LAST_NAME = "user_fb_last_name";
    private static final String EMAIL = "user_fb_email";
    private static final String FB_ID = "user_fb_id";

    /**
     * Each value is committed on its own, so the four writes are not one atomic edit.
     */
    public static void setFbData(Context context, String firstName, String lastName, String email,
                                 String fbId) {
        Preferences.putString(context, FIRST_NAME, firstName);
        Preferences.putString(context, LAST_NAME, lastName);
        Preferences.putString(context, EMAIL, email);
        Preferences.putString(context, FB_ID, fbId);
    }

    /**
     * An unset value comes back as the empty string, never null.
     */
    public static String getFbFirstName(Context context) {
        return Preferences.getString(context, FIRST_NAME);
    }

    public static String getFbLastName(Context context) {
        return Preferences.getString(context, LAST_NAME);
    }

    public static String getFbEmail(Context context) {
        return Preferences.getString(context, EMAIL);
    }

    public static String getFbId(Context context) {
        return Preferences.getString(context, FB_ID);
    }
}
