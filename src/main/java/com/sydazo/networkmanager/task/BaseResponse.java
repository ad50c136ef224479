/*
 * Turns an HTTP reply body into its raw text, a parsed JSON object and a status read from the JSON
 * "status" field, all fixed once built. The no-argument constructor gives an OK status with no
 * content. Subclasses call the entity constructor first and then read their own fields from the
 * protected JSON object.
 */
package com.sydazo.networkmanager.task;

import com.sydazo.networkmanager.NetworkManager;
import com.sydazo.utils.LogService;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse
{
    private static final String TAG = BaseResponse.class.getSimpleName();

    protected final NetworkManager.ResponseStatus mStatus;
    protected final JSONObject mJsonObject;
    protected final String mContent;

    BaseResponse()
    {
        mStatus = NetworkManager.ResponseStatus.OK;
        mJsonObject = null;
        mContent = null;
    }

    BaseResponse(HttpEntity entity) throws ParseException, IOException, JSONException
    {
        // Reading the whole body consumes the entity, so it can be parsed only once, here.
        mContent = EntityUtils.toString(entity);
        LogService.log(TAG, mContent);
        mJsonObject = new JSONObject(mContent);
        String statusString = mJsonObject.getString("status");

        if (null == statusString)
        {
            mStatus = NetworkManager.ResponseStatus.ERROR;
            LogService.log(TAG, "statusString == null");
        }
        else
        {
            // Upper-casing with Locale.US maps e.g. "ok" to OK whatever the device locale is. A
            // status name with no matching enum constant makes valueOf throw
            // IllegalArgumentException, which leaves the constructor unhandled.
            mStatus = NetworkManager.ResponseStatus.valueOf(statusString.toUpperCase(Locale.US));

            if(mStatus != NetworkManager.ResponseStatus.OK)
            {
                LogService.log(TAG, "mStatus: " + mStatus);
            }
        }
    }

    public NetworkManager.ResponseStatus getStatus()
    {
        return mStatus;
    }
}
