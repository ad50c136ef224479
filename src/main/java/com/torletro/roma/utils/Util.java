/*
 * Static helpers that check network availability, produce a random seven-digit number, load a
 * bitmap from a file path and turn text into a resource-style name. Failures come back as false or
 * null instead of exceptions.
 */
package com.torletro.roma.utils;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Random;

public class Util {

    private static final String TAG = Util.class.getSimpleName();


    static Dialog dialog;
    private static long enqueue;
    private static DownloadManager dm;
    private static boolean downloading = false;

    /**
     * Returns false for a null context or for any exception while querying connectivity, and logs
     * that exception. Returns true only when an active network is connected or connecting.
     */
    public static boolean hasNetworkConnection(Context context) {
        if (context == null) {
            return false;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        } catch (Exception e) {
            LogService.err(TAG, "OUPS", e);
            return false;
        }
    }

    /**
     * nextInt(8888889) yields 0 to 8888888, so adding 1111111 gives 1111111 to 9999999, always
     * seven digits.
     */
    public static final int randInt() {
        return new Random().nextInt(8888889) + 1111111;
    }


    public static Bitmap loadUserPhoto(String path) {
      return getImageFromLocalStorage(path);
    }

    /**
     * Returns null if the file is missing or reading fails; otherwise returns BitmapFactory's
     * result, which is itself null for undecodable data.
     */
    public static Bitmap getImageFromLocalStorage(String pathNameOfTheImage) {
        File imgFile = new File(pathNameOfTheImage);
        if (imgFile.exists()) {

            try {

                FileInputStream stream = new FileInputStream(imgFile);
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();

                return bitmap;
            } catch (IOException e) {

                return null;
            }
        }
        return null;
    }


    /**
     * Lowercases the input and turns spaces and hyphens into underscores, e.g. "My Photo-1"
     * becomes "my_photo_1". A null input is logged and null is returned.
     */
    public static String makeValidResourceName(String input) {
        String validString = null;

        if (input == null)
            LogService.errline(TAG, "makeValidResourceName string's was null");
        else {
            validString = input.toLowerCase().replace(" ", "_").replace("-", "_");
        }

        return validString;

    }

    public static interface FileWorkerListener {
        public void onDone();

        public void onError();
    }
}
