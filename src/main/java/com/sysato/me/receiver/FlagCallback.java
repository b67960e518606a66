/*
 * Callback reporting a boolean flag when it changes.
 */
package com.sysato.me.receiver;

public interface FlagCallback {
    public void onFlagChanged(boolean flag);
}
