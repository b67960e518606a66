/*
 * Callback that receives an id string.
 */
package com.sysato.me.receiver;

public interface StringCallback {
    public void onIdReceived(String id);
}
