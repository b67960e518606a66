/*
 * Sends one request through PublishApi.setPublishTop for the given PublishInfo and reports through
 * an optional ShowTopCallback. run() goes straight on to sendShowTop. A successful meta calls
 * onSuccess inside the listener, while failures go through showError, which delivers onError from
 * an AsyncTask's background thread. A null callback is allowed and then receives nothing.
 */
package com.sysato.me.publish.task;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.api.PublishApi;
import com.sysato.me.model.response.ActivityShowTopResponse;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.util.log.LogManager;

public class ShowTopTask implements Runnable {

    private static final String TAG = ShowTopTask.class.getSimpleName();
    private Context             context;
    private ShowTopCallback     callback;
    private PublishInfo         info;


    public ShowTopTask(Context context, PublishInfo info, ShowTopCallback callback) {
        this.context = context;
        this.info = info;
        this.callback = callback;
    }

    @Override
    public void run() {
        postShowTop();
    }

    private void postShowTop() {
        LogManager.info(TAG, "Post activity show top ");
        sendShowTop();
    }

    private void sendShowTop() {
        LogManager.info(TAG, "Send show top ");

        PublishApi.setPublishTop(info,
                new Response.Listener<ActivityShowTopResponse>() {
                    @Override
                    public void onResponse(ActivityShowTopResponse activityShowTopResponse) {
                            handleResponse(activityShowTopResponse);
                    }

                    public void handleResponse(ActivityShowTopResponse response) {
                        // An unsuccessful meta bypasses NetworkErrorHelper and passes the meta
                        // code straight to showError.
                        if(response.getMeta().isSuccessed()){
                            LogManager.info(TAG, "Send show top success.");
                            if (null != callback) {
                                callback.onSuccess();
                            }
                        }else{
                            showError(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                            // handleServerError is checked here and again inside
                            // handleVolleyError, so onError follows only when both calls return
                            // false.
                            if (!NetworkErrorHelper.handleServerError(volleyError, context)) {
                               handleVolleyError(volleyError);
                        }
                    }
                });
    }

    private void showError(final int errorCode){
        LogManager.info(TAG, "Send show error : "+errorCode);

        // doInBackground runs on an AsyncTask worker thread, so onError is not called on the
        // thread that delivered the response, unlike onSuccess.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                if (null != callback) {
                    callback.onError(errorCode);
                }
                return null;
            }
        }.execute();
    }

    private void handleVolleyError(VolleyError volleyError){
        // The code is computed and logged before the second handleServerError check, even when no
        // callback follows.
        final int errorCode = NetworkErrorHelper.getErrorCode(volleyError);
        LogManager.info(TAG, "Send show error : "+errorCode);

        if (!NetworkErrorHelper.handleServerError(volleyError, context)) {
            showError(errorCode);
        }
    }
}
