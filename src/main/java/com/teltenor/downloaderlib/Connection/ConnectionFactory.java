package com.teltenor.downloaderlib.Connection;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * ConnectionFactory
 * <p>This class use to create connections for downloader.</p>
 */
public class ConnectionFactory {

    private static final String TAG = ConnectionFactory.class.getName();

    /**
     * Open connection for the given url. Connect and read timeouts are set to 30 seconds.
     * @param url
     * @return If success, a connection object will return, otherwise, null will be returned.
     */
    public static IDMNetworkConnection openConnection(String url){
        // Stays null for an empty url or when HttpConnection can't be created, so callers must
        // check for null before use.
        IDMNetworkConnection connection = null;
        if(TextUtils.isEmpty(url)){
            Log.w(TAG, "Try to open connection for an empty url.");
        }else{
            HttpConnection.ConnectionConfig config = new HttpConnection.ConnectionConfig();
            // 30000 ms is 30 seconds, used for both the connect and the read timeout.
            config.setConnectTimeout(30000);
            config.setReadTimeout(30000);
            try{
                connection = new HttpConnection(url, config);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "Open connection for url: ["+ url +"] failed");
            }
        }

        return connection;
    }
}
