package com.torletro.uma;

import com.torletro.uma.countly.Countly;

/*
 * FOR INTERNAL USE ONLY. DO NOT USE!!!
 */
public abstract class UMACountlyAccessor {
    /**
     * Being protected, this can only be called from the same package or from subclasses.
     */
    protected abstract Countly getInstance();
}
