// Stand-in for the zbar scanner's capture-screen interface (the screen that shows the camera and takes decoded text).
package com.zbar.lib;

import android.os.Handler;

/**
 * The capture handler reads crop bounds and its target for decoded text here.
 */
public interface CaptureScreen {

    /** Whether the crop rectangle below has been set. */
    boolean isCropReady();

    /** Crop rectangle in frame coordinates: left, top, width, height. */
    int getCropX();

    int getCropY();

    int getCropWidth();

    int getCropHeight();

    /** Hands over the decoded text. */
    void handleDecode(String result);

    /** The capture handler, or null while there is none. */
    Handler getHandler();
}
