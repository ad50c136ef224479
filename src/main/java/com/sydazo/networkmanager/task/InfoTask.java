/*
 * Base for network tasks: run does the work, and callError lets a caller hand an error to the
 * task's callback.
 */
package com.sydazo.networkmanager.task;

public abstract class InfoTask
{
    public abstract void run();
    public abstract void callError(ResponseError responseError);
}
