/*
 * Holds a process-wide Context in a static field, null until set.
 */
package com.teltenor.device;

import android.content.Context;

public class AppContext {
    public static Context appContext = null;

}
