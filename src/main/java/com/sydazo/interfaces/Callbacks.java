/*
 * Single-method listener that receives an integer code from its caller.
 */
package com.sydazo.interfaces;

/**
 * Tells a caller what to do next, as one of SessionHandler's codes.
 */
public interface Callbacks {

    void onReturn(int code);
}
