/*
 * Packages one of three settings requests as a Runnable so a caller can post it to a handler. A
 * factory sets an integer mode, the context, the callback and an optional params object, and run
 * dispatches on that mode. Mode 1 fetches user settings, mode 2 updates them from a UserSetting,
 * and mode 3 sends a FeedbackParams pair to SettingHttpAdapter.downloadStatistics. Results arrive
 * asynchronously through the callback, whose concrete interface must match the mode because the
 * response handlers cast it.
 */
package com.sysato.me.notification;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.UserSetting;
import com.sysato.me.model.response.UserSettingResponse;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.api.SettingHttpAdapter;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.callback.CompletionCallback;

public class UserSettingTask implements Runnable {

    private static final String TAG = UserSettingTask.class.getSimpleName();

    /**
     * Common failure hook. errorCode is either the server meta code or a code derived from the
     * network error.
     */
    private interface ErrorCallback extends CompletionCallback {
        public void onFailure(int errorCode);
    }

    /**
     * Required for mode 3, whose success path casts the callback to this type.
     */
    public static interface SuccessCallback extends ErrorCallback {
        public void onSuccess();
    }

    /**
     * Required for modes 1 and 2, whose success paths cast the callback to this type.
     */
    public static interface UserSettingCallback extends ErrorCallback {
        public void onUserSettings(UserSetting settings);
    }


    private Context context;
    private ErrorCallback callback;
    /**
     * Holds a UserSetting in mode 2 and a FeedbackParams in mode 3; it stays null in mode 1.
     */
    private Object params;
    private int mode;


    public static UserSettingTask newGetUserSettings(Context context, UserSettingCallback callback) {

        UserSettingTask task = new UserSettingTask();
        task.mode = 1;
        task.context = context;
        task.callback = callback;

        return task;
    }

    public static UserSettingTask newUpdateUserSettings(
            UserSetting settings,
            Context context,
            UserSettingCallback callback)
    {

        UserSettingTask task = new UserSettingTask();
        task.mode = 2;
        task.context = context;
        task.callback = callback;
        task.params = settings;

        return task;
    }

    /**
     * The statistics argument becomes FeedbackParams.contact and feedback becomes content, which
     * is the order sendFeedback passes them to the server.
     */
    public static UserSettingTask newSendFeedback(Context context, String feedback,
                                                  String statistics, SuccessCallback callback) {
        UserSettingTask task = new UserSettingTask();
        task.mode = 3;
        task.context = context;
        task.callback = callback;
        task.params = new FeedbackParams(statistics, feedback);

        return task;
    }

    /**
     * Private so that tasks are built only through the factories, each of which sets a mode.
     */
    private UserSettingTask() {

    }

    @Override
    public void run() {
        // Any mode other than 1 to 3 calls onComplete without sending a request.
        switch (mode) {
            case 1:
                fetchUserSettings();
                break;

            case 2:
                updateUserSettings();
                break;

            case 3:
                sendFeedback();
                break;

            default:
                callback.onComplete();
                break;
        }
    }

    private void fetchUserSettings() {
        LogManager.info(TAG, "doGetUserSettings");

        SettingHttpAdapter.getUserSetting(
                new Response.Listener<UserSettingResponse>() {
                    @Override
                    public void onResponse(UserSettingResponse response) {
                        // Success hands the response data to onUserSettings; a failed meta code
                        // goes to onFailure.
                        if (response.getMeta().isSuccessed()) {
                            LogManager.info(TAG, "Get user settings success");

                            ((UserSettingCallback)callback).onUserSettings(response.getData());
                        } else {
                            LogManager.info(TAG, "Get user settings failed");

                            ((UserSettingCallback)callback).onFailure(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // When handleServerError takes the error, the callback is not invoked at
                        // all.
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            LogManager.info(TAG, "Get user settings failed");

                            ((UserSettingCallback)callback).onFailure(NetworkErrorHelper.getErrorCode(error));
                        }
                    }
                });
    }

    private void updateUserSettings() {
        LogManager.info(TAG, "doUpdateUserSettings");

        SettingHttpAdapter.updateUserSetting(
                (UserSetting)params,
                new Response.Listener<UserSettingResponse>() {
                    @Override
                    public void onResponse(UserSettingResponse response) {
                        if (response.getMeta().isSuccessed()) {
                            LogManager.info(TAG, "Update user settings success");

                            ((UserSettingCallback)callback).onUserSettings(response.getData());
                        } else {
                            LogManager.info(TAG, "Update user settings failed");

                            // Failure goes through the base interface, but the success path above
                            // still requires a UserSettingCallback.
                            callback.onFailure(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            LogManager.info(TAG, "Update user settings failed");

                            callback.onFailure(NetworkErrorHelper.getErrorCode(error));
                        }
                    }
                });
    }

    private void sendFeedback() {
        // The cast relies on newSendFeedback having stored a FeedbackParams.
        FeedbackParams feedbackParams = (FeedbackParams)params;

        SettingHttpAdapter.downloadStatistics(
                feedbackParams.contact,
                feedbackParams.content,
                new Response.Listener<SimpleResponse>() {
                    @Override
                    public void onResponse(SimpleResponse response) {
                        // Success is reported with no payload; the response body is not used.
                        if (response.getMeta().isSuccessed()) {
                            ((SuccessCallback)callback).onSuccess();
                        } else {
                            callback.onFailure(response.getMeta().getCode());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            callback.onFailure(NetworkErrorHelper.getErrorCode(error));
                        }
                    }
                });
    }

    /**
     * Immutable-in-practice holder for the two strings of a mode 3 request.
     */
    private static class FeedbackParams {

        String contact;
        String content;

        public FeedbackParams(String contact, String content) {
            this.contact = contact;
            this.content = content;
        }
    }


}
