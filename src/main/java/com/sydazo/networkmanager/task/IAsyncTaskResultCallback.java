/*
 * Callback with one method per way a task can end (a result, an error or a cancellation), each
 * with its own type.
 */
package com.sydazo.networkmanager.task;

public interface IAsyncTaskResultCallback<T_Result, T_Error, T_Cancel>
{
    public void complete(T_Result result);

    public void error(T_Error error);

    public void cancel(T_Cancel info);
}
