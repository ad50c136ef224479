/*
 * WSCalls.post invokes exactly one of these two methods per request.
 */
package com.sydazo.interfaces;

/**
 * Answer of a call to the app's service, given on the main thread.
 */
public interface BackFromWS {

    void isSuccess(Object data);

    void isError(String error);
}
