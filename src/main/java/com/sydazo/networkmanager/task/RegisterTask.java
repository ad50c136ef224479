/*
 * Gets a GCM registration id and reports it through a callback. A stored id is reused only if it
 * was saved under the current app version. Otherwise the device registers with GCM, and the new id
 * is stored with the current version. Either way onPost writes the id through
 * NetworkManager.createRegIdFile before calling complete. An IOException from registration becomes
 * a ResponseError with no status.
 */
package com.sydazo.networkmanager.task;

import android.content.Context;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sydazo.networkmanager.NetworkManager;
import com.sydazo.utils.LogService;
import com.sydazo.utils.Preferences;
import com.sydazo.utils.Util;

import java.io.IOException;

public class RegisterTask extends InfoTask
{
    private static final String TAG = RegisterTask.class.getSimpleName();
    public interface Callback extends IAsyncTaskResultCallback<String, ResponseError, Void>
    {}

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private final Context mContext;
    private final NetworkManager mManager;
    private final Callback mCallback;

    /**
     * Returns "" both when no id is stored and when the stored app version differs from the
     * current one; run treats "" as "must register".
     */
    private static String getRegistrationId(Context context)
    {
        String registrationId = Preferences.getRegisterID(context);

        if (registrationId.isEmpty()) {
            LogService.log(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, the stored registration id is discarded
        int storedVersion = Preferences.getAppVersion(context);
        int currentVersion = Util.getAppVersion(context);

        LogService.log(TAG, "currentVersion: "+currentVersion);
        if (storedVersion != currentVersion) {
            LogService.log(TAG, "App version changed.");
            return "";
        }
        LogService.log(TAG, "getRegistrationId(), registrationId="+registrationId);
        return registrationId;
    }

    /**
     * The version is stored beside the id so getRegistrationId can tell it is stale: e.g. stored
     * 3, current 4 gives "" and a fresh registration.
     */
    private static void storeRegistrationId(Context context, String regId)
    {
        int appVersion = Util.getAppVersion(context);
        LogService.log(TAG, "Saving regId("+regId+") on app version ("+appVersion+")");

        Preferences.setAppVersion(context, appVersion);
        Preferences.setRegisterID(context, regId);
    }

    public RegisterTask(Context context, NetworkManager manager, Callback callback)
    {
        mContext = context;
        mManager = manager;
        mCallback = callback;
    }

    @Override
    public void run()
    {
        String msg = "";
        Context context = mContext;
        try
        {
            // Checking the stored id first avoids a blocking network registration on every run.
            String regID = getRegistrationId(context);
            // do NOT re-register if we already have a regisrtation ID.
            if (!regID.isEmpty())
            {
                msg = "read registration ID: " + regID;
                LogService.log(TAG, msg);
                onPost(regID);
            }
            else
            {
                LogService.log(TAG, "Get gcm instance");
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                LogService.log(TAG, "Try to register to gcm");
                // Blocks until GCM answers and throws IOException on failure, so nothing is stored
                // and onPost is not reached.
                String regid = gcm.register(SENDER_ID);
                msg = "Device registered, registration ID: " + regid;
                LogService.log(TAG, msg);

                // Persist the regID - no need to register again.
                storeRegistrationId(context, regid);
                onPost(regid);
            }
        }
        catch (IOException e)
        {
            String errMsg = "registerInBackground() failed, msg: ";
            LogService.err(TAG, errMsg, e);
            ResponseError responseError = new ResponseError(null, e);
            mCallback.error(responseError);
        }
    }

    /**
     * The id file is written before complete, so it is in place when the callback runs.
     */
    private void onPost(String regID)
    {
        mManager.createRegIdFile(regID, mContext);
        mCallback.complete(regID);
    }

    /**
     * Passes the error straight to the callback.
     */
    @Override
    @Deprecated
    public void callError(ResponseError responseError)
    {
        mCallback.error(responseError);
    }
}
