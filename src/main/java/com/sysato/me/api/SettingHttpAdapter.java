/*
 * Sends settings, help-content, feedback and statistics requests as Volley GsonRequests, each
 * static method building one anonymous subclass and passing it to dispatch, with the reply parsed
 * into the named response class and delivered to listener or errorListener. The policy,
 * common-issue and both statistics requests use getDefaultHeaders, while feedback and the
 * user-setting read and update use getAuthHeaders. Request bodies are UTF-8 JSON objects built
 * inside getBody when Volley sends the request; reportEvent instead takes its whole JSON string
 * from the report object.
 */
package com.sysato.me.api;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.api.base.GsonRequest;
import com.sysato.me.model.response.CommonIssueResponse;
import com.sysato.me.model.response.ServicePolicyResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.UserSetting;
import com.sysato.me.model.response.UserSettingResponse;
import com.sysato.me.model.vo.WZAnalyticsReport;
import com.sysato.me.util.log.LogManager;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static request builders and no fields, so each call is independent of the others.
 */
public class SettingHttpAdapter extends BaseHttpAdapter {


    /**
     * Explicit GET for the service policy with default headers instead of auth headers, and no
     * body.
     */
    public static void getServicePolicy(
            Response.Listener<ServicePolicyResponse> listener,
            Response.ErrorListener errorListener) {

        GsonRequest<ServicePolicyResponse> request =
                new GsonRequest<ServicePolicyResponse>(
                        Request.Method.GET,
                        "https://server.example:8443/setting/policy/",
                        ServicePolicyResponse.class,
                        listener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getDefaultHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Same shape as getServicePolicy, reading the common-issue list into CommonIssueResponse.
     */
    public static void getCommonIssues(
            Response.Listener<CommonIssueResponse> listener,
            Response.ErrorListener errorListener) {

        GsonRequest<CommonIssueResponse> request =
                new GsonRequest<CommonIssueResponse>(
                        Request.Method.GET,
                        "https://server.example:8443/setting/issue/",
                        CommonIssueResponse.class,
                        listener,
                        errorListener) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getDefaultHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * POSTs feedback text as {"content":...} with auth headers and parses the reply as
     * SimpleResponse.
     */
    public static void submitFeedback(
            final String feedback,
            Response.Listener<SimpleResponse> listener,
            Response.ErrorListener errorListener) {

        GsonRequest<SimpleResponse> request =
                new GsonRequest<SimpleResponse>(
                        Request.Method.POST,
                        "https://server.example:8443/setting/feedback/",
                        SimpleResponse.class,
                        listener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        byte[] body = null;
                        JSONObject jsonObject = new JSONObject();

                        try {

                            jsonObject.put("content", feedback);

                        } catch (JSONException e) {
                            // A JSONException is only logged, and whatever the object holds at
                            // that point is still encoded and sent.
                            e.printStackTrace();
                        }

                        try {
                            body = jsonObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Partial update via PUT: each of the four fields is sent only when its getter returns
     * non-null, so a UserSetting with only disturb_mode set to true sends {"disturb_mode":true}.
     */
    public static void updateUserSetting(
            final UserSetting userSetting,
            Response.Listener<UserSettingResponse> listener,
            Response.ErrorListener errorListener) {

        GsonRequest<UserSettingResponse> request =
                new GsonRequest<UserSettingResponse>(
                        Request.Method.PUT,
                        "https://server.example:8443/setting/",
                        UserSettingResponse.class,
                        listener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        byte[] body = null;
                        JSONObject jsonObject = new JSONObject();

                        try {

                            // The null checks require these getters to return wrapper objects;
                            // null means the field is left out of the JSON.
                            if (userSetting.isOut_app() != null) {
                                jsonObject.put("out_app", userSetting.isOut_app());
                            }

                            if (userSetting.isDisturb_mode() != null) {
                                jsonObject.put("disturb_mode", userSetting.isDisturb_mode());
                            }

                            if (userSetting.getNo_alert_start() != null) {
                                jsonObject.put("no_alert_start", userSetting.getNo_alert_start());
                            }

                            if (userSetting.getNo_alert_end() != null) {
                                jsonObject.put("no_alert_end", userSetting.getNo_alert_end());
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            body = jsonObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Uses the same URL as updateUserSetting but with GET and no body; both parse into
     * UserSettingResponse.
     */
    public static void getUserSetting(
            Response.Listener<UserSettingResponse> listener,
            Response.ErrorListener errorListener) {

        GsonRequest<UserSettingResponse> request =
                new GsonRequest<UserSettingResponse>(
                        Request.Method.GET,
                        "https://server.example:8443/setting/",
                        UserSettingResponse.class,
                        listener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Reports a download to /statistics/download/ with default headers; uniqueId and channelId are
     * each optional.
     */
    public static void downloadStatistics(final String uniqueId, final String channelId,
                                          Response.Listener<SimpleResponse> listener,
                                          Response.ErrorListener errorListener) {

        GsonRequest<SimpleResponse> request =
                new GsonRequest<SimpleResponse>(
                        Request.Method.POST,
                        "https://server.example:8443/statistics/download/",
                        SimpleResponse.class,
                        listener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getDefaultHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        byte[] body = null;
                        JSONObject jsonObject = new JSONObject();

                        try {

                            // os_type is always the string "0", whatever arguments are passed.
                            jsonObject.put("os_type", "0");

                            // Null uniqueId or channelId leaves that key out, so with both null
                            // the body is {"os_type":"0"}.
                            if (uniqueId != null) {
                                jsonObject.put("unique_id", uniqueId);
                            }

                            if (channelId != null) {
                                jsonObject.put("channel_id", channelId);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            body = jsonObject.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * POSTs an analytics event with default headers, its body supplied entirely by the report
     * object.
     */
    public static void reportEvent(
            final WZAnalyticsReport report,
            Response.Listener<SimpleResponse> listener,
            Response.ErrorListener errorListener) {

        GsonRequest<SimpleResponse> request =
                new GsonRequest<SimpleResponse>(
                        Request.Method.POST,
                        "https://server.example:8443/statistics/event/",
                        SimpleResponse.class,
                        listener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return getDefaultHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        byte[] body = null;

                        try {

                            // The report builds its own JSON, which is logged under the tag
                            // SettingHttpAdapter before it is encoded.
                            String json = report.toReportJson();
                            LogManager.info("SettingHttpAdapter", json);

                            // If UTF-8 encoding throws, body stays null and the request goes out
                            // with no body.
                            body = json.getBytes("UTF-8");

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }
}
