/*
 * Parses the init reply. After BaseResponse sets the status, an OK reply yields only the test and
 * production domain strings. Every numeric field is set to -1 in both branches, so each numeric
 * getter returns -1 for any reply. On a non-OK status both domains are null, so callers check
 * getStatus before reading them.
 */
package com.sydazo.networkmanager.task;

import com.sydazo.networkmanager.NetworkManager;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.json.JSONException;
import org.json.JSONObject;

public class InitResponse extends BaseResponse
{
    private static final String TAG = InitResponse.class.getSimpleName();

    /**
     * Final fields, so every one must be assigned in each constructor branch, which is why both
     * branches list all of them.
     */
    final long mMid;
    final String mTestbeddomain;
    final String mProductiondomain;
    final int mTemplaterevision;
    final int mNoticerevision;
    final int mTemplatetotalcount;
    final int mNoticetotalcount;
    final int mRankingrevision;
    final long mMaxtid;
    final long mMaxnid;
    final long mCollageMaxId;
    final long mEffectMaxId;
    final long mFrameMaxId;

    public InitResponse(HttpEntity entity) throws ParseException, IOException, JSONException
    {
        // Must run first: it reads and parses the body and sets mStatus and mJsonObject, which the
        // branch below depends on. Its exceptions pass straight out of this constructor.
        super(entity);
        if (mStatus == NetworkManager.ResponseStatus.OK)
        {
            JSONObject jsonObj = mJsonObject;
            // getString throws JSONException if the key is absent, so an OK reply without either
            // domain fails construction.
            mTestbeddomain = jsonObj.getString("testbeddomain");
            mProductiondomain = jsonObj.getString("productiondomain");
            mMid = -1;
            mTemplaterevision = -1;
            mNoticerevision = -1;
            mTemplatetotalcount = -1;
            mNoticetotalcount = -1;
            mRankingrevision = -1;
            mMaxtid = -1;
            mMaxnid = -1;
            mCollageMaxId = -1;
            mEffectMaxId = -1;
            mFrameMaxId = -1;
        }
        else
        {
            mTestbeddomain = null;
            mProductiondomain = null;
            mMid = -1;
            mTemplaterevision = -1;
            mNoticerevision = -1;
            mTemplatetotalcount = -1;
            mNoticetotalcount = -1;
            mRankingrevision = -1;
            mMaxtid = -1;
            mMaxnid = -1;
            mCollageMaxId = -1;
            mEffectMaxId = -1;
            mFrameMaxId = -1;
        }
    }

    /**
     * Returns the class's simple name, "InitResponse", which is also the log tag.
     */
    public static String getTag()
    {
        return TAG;
    }

    public long getMid()
    {
        return mMid;
    }

    @Override
    public NetworkManager.ResponseStatus getStatus()
    {
        return mStatus;
    }

    public String getTestbeddomain()
    {
        return mTestbeddomain;
    }

    public String getProductiondomain()
    {
        return mProductiondomain;
    }

    public int getTemplaterevision()
    {
        return mTemplaterevision;
    }

    public int getNoticerevision()
    {
        return mNoticerevision;
    }

    public int getTemplatetotalcount()
    {
        return mTemplatetotalcount;
    }

    public int getNoticetotalcount()
    {
        return mNoticetotalcount;
    }

    public int getRankingrevision()
    {
        return mRankingrevision;
    }

    public long getMaxtid()
    {
        return mMaxtid;
    }

    public long getMaxnid()
    {
        return mMaxnid;
    }

    public long getCollageMaxId()
    {
        return mCollageMaxId;
    }

    public long getEffectMaxId()
    {
        return mEffectMaxId;
    }

    public long getFrameMaxId()
    {
        return mFrameMaxId;
    }
}
