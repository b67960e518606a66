/*
 * Callback with one no-argument method, called when an operation has finished.
 */
package com.sysato.me.callback;

public interface CompletionCallback {

    public void onComplete();
}
