/*
 * Receives the result of a ShowTopTask request: onSuccess, or onError with a code.
 */
package com.sysato.me.publish.task;

public interface ShowTopCallback {
    public void onSuccess();

    public void onError(int errorCode);
}
