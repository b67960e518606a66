/*
 * Immutable pair of error code and message; toString joins them as code, colon, message, so code 5
 * with msg timeout gives 5: timeout.
 */
package com.teltenor.downloaderlib.Helper;

/**
 * 下载错误：mType为错误码（1001起），mMsg为说明
 */
public class DMDownloaderError {
    public final int mType;
    public final String mMsg;

    public DMDownloaderError(int type, String msg) {
        mType = type;
        mMsg = msg;
    }

    @Override
    public String toString() {
        return mType + ": " + mMsg;
    }
}
