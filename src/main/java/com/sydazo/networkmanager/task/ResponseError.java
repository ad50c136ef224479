/*
 * Immutable pair of a NetworkManager.ResponseStatus and an exception; neither is checked for null.
 * Only the exception has a getter, and toString shows both.
 */
package com.sydazo.networkmanager.task;

import com.sydazo.networkmanager.NetworkManager;

/**
 * Why a task failed: the reply's status, or the exception that ended it.
 */
public class ResponseError
{
    private final NetworkManager.ResponseStatus mStatus;
    private final Exception mException;

    public ResponseError(NetworkManager.ResponseStatus status, Exception exception)
    {
        mStatus = status;
        mException = exception;
    }

    public Exception getException()
    {
        return mException;
    }

    @Override
    public String toString()
    {
        return "ResponseError{status=" + mStatus + ", exception=" + mException + "}";
    }
}
