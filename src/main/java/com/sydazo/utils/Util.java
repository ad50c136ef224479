/*
 * Reads the app's own PackageInfo from the PackageManager on every call and returns its
 * versionCode or versionName. When the lookup throws NameNotFoundException, it logs the exception
 * and falls back to 0 or the empty string.
 */
package com.sydazo.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app package's version code and name.
 */
public class Util {

    private static final String TAG = Util.class.getSimpleName();

    public static int getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags of 0 ask for no extra package details.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogService.err(TAG, "package not found", e);
            return null;
        }
    }
}
