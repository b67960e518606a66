/*
 * Builds and sends the app's activity-related HTTP calls as static helpers on BaseHttpAdapter.
 * Each method formats an endpoint URL from its ids, or takes a caller-supplied page URL instead.
 * It then wraps the URL in an anonymous GsonRequest subclass typed to the expected response class
 * and passes it to dispatch. Every request overrides getHeaders to return getAuthHeaders. The POST
 * and PUT calls that carry data also override getBodyContentType and getBody, sending a UTF-8 JSON
 * object built from final captured parameters when Volley asks for it. Results and failures reach
 * the caller only through the Volley listener and error listener, since every method returns void.
 */
package com.sysato.me.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.api.base.GsonRequest;
import com.sysato.me.model.response.ActivityApplyCommentResponse;
import com.sysato.me.model.response.ActivityCheckInListRespones;
import com.sysato.me.model.response.ActivityCheckInResponse;
import com.sysato.me.model.response.ActivityMemberIdsResponse;
import com.sysato.me.model.response.ActivityMembersResponse;
import com.sysato.me.model.response.ActivityMemeberResponse;
import com.sysato.me.model.response.ActivityRemindRespones;
import com.sysato.me.model.response.ActivityTicketDeatilResponse;
import com.sysato.me.model.response.ActivityTicketListResponse;
import com.sysato.me.model.response.PublishDetailResponse;
import com.sysato.me.model.response.SignUpUserListResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.vo.ActivityEnrollInfo;
import com.sysato.me.model.vo.ActivityEnrollInfoItem;
import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields, and every method is static and independent, so calls may be made in any order.
 * Each call hands exactly one request to dispatch.
 */
public class ActivityApi extends BaseHttpAdapter {

    /**
     * Requests the chat detail for one activity and hands the parsed PublishDetailResponse to
     * listener; no body is sent, so only the id in the path varies.
     */
    public static void fetchActivityChat(long activityId, Response.Listener<PublishDetailResponse> listener, Response.ErrorListener errorListener) {
        // Locale.US makes %d print ASCII digits whatever the device locale, so an id like 42
        // always lands in the path as 42.
        String url = String.format(Locale.US, "https://api.example:8443/activity/chat/%d/", activityId);

        // The anonymous subclass exists here only to attach the authentication headers; Volley
        // calls getHeaders when it sends the request, so the headers are read at send time rather
        // than at construction.
        GsonRequest<PublishDetailResponse> get = new GsonRequest<PublishDetailResponse>(
                Request.Method.GET, url, PublishDetailResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        // Nothing is returned; the parsed response or the error arrives later on the listeners.
        dispatch(get);
    }

    /**
     * Loads one page of activity members. The first call passes a null or empty memberPageUrl and
     * gets the default page of 20 for activityId. Later calls pass the next-page URL from a
     * previous response, which replaces the whole URL, so activityId is then ignored.
     */
    public static void fetchMemberPage(long activityId, String memberPageUrl, Response.Listener<ActivityMembersResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/member/?page_size=20", activityId);
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the default first page;
        // e.g. fetchMemberPage(7, "") asks for activity 7 with page_size=20.
        if (!TextUtils.isEmpty(memberPageUrl)) {
            url = memberPageUrl;
        }

        GsonRequest<ActivityMembersResponse> get = new GsonRequest<ActivityMembersResponse>(
                Request.Method.GET, url, ActivityMembersResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(get);
    }

    /**
     * Fetches one member record addressed by both the activity id and the member id, each
     * formatted as a decimal long in the path.
     */
    public static void fetchMember(long activityId, long memberId, Response.Listener<ActivityMemeberResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/member/%d/", activityId, memberId);

        GsonRequest<ActivityMemeberResponse> get = new GsonRequest<ActivityMemeberResponse>(
                Request.Method.GET, url, ActivityMemeberResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(get);
    }

    /**
     * Adds users and groups to an activity by POSTing to the same member-list URL used for the
     * first page, and expects a member page back. The lists are captured by reference, not copied,
     * and are read only when Volley builds the body, so their contents at send time are what gets
     * sent.
     */
    public static void addMembers(long activityId, final ArrayList<Long> userIds, final ArrayList<Long> groupIds,
                                  Response.Listener<ActivityMembersResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/member/?page_size=20", activityId);

        // Same header override as the GET calls, plus a JSON body built on demand.
        GsonRequest<ActivityMembersResponse> post = new GsonRequest<ActivityMembersResponse>(
                Request.Method.POST, url, ActivityMembersResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }

            // Declares the body as JSON so the server parses the object from getBody; without this
            // override Volley would label the bytes with its default form-encoded content type.
            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject jsonObject = new JSONObject();

                // A null or empty list leaves its key out entirely rather than sending an empty
                // array; e.g. userIds [3, 7] with null groupIds yields {"user_ids":[3,7]}, and two
                // empty lists yield {}.
                if (userIds != null && userIds.size() > 0) {
                    try {
                        JSONArray array = new JSONArray();
                        for (Long id : userIds) {
                            array.put(id);
                        }
                        jsonObject.put("user_ids", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Group ids go under the key groups, not group_ids; the two arrays sit in separate
                // try blocks, so a failure while adding one still lets the other be sent.
                if (groupIds != null && groupIds.size() > 0) {
                    try {
                        JSONArray array = new JSONArray();
                        for (Long id : groupIds) {
                            array.put(id);
                        }
                        jsonObject.put("groups", array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // UTF-8 is a charset every Java platform must support, so this catch and the
                    // null return after it are not reached in practice.
                    return jsonObject.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        dispatch(post);
    }

    /**
     * Removes members from an activity, sending their ids and an optional comment; only getId of
     * each ActivityMemberInfo is used.
     */
    public static void removeMembers(long activityId, final List<ActivityMemberInfo> members, final String comment, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/member/remove/", activityId);

        GsonRequest<SimpleResponse> post = new GsonRequest<SimpleResponse>(
                Request.Method.POST, url, SimpleResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject jsonObject = new JSONObject();

                try {
                    // Both keys are written only when there is at least one member, so a null or
                    // empty list sends {} even if comment is set. Android's JSONObject drops a key
                    // whose value is null, so members with ids 4 and 9 and a null comment give
                    // {"member_ids":[4,9]}.
                    if (members != null && !members.isEmpty()) {
                        JSONArray array = new JSONArray();
                        for (ActivityMemberInfo user : members) {
                            array.put(user.getId());
                        }

                        jsonObject.put("member_ids", array);
                        jsonObject.put("comment", comment);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    return jsonObject.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        dispatch(post);
    }

    /**
     * Leaves an activity, sending a comment key on every call.
     */
    public static void quitActivity(long activityId, final String comment, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/quit/", activityId);

        GsonRequest<SimpleResponse> post = new GsonRequest<SimpleResponse>(
                Request.Method.POST, url, SimpleResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject jsonObject = new JSONObject();

                try {
                    // Null and empty comments are both normalised to "", so the body is never {};
                    // quitActivity(5, null) sends {"comment":""}.
                    if (TextUtils.isEmpty(comment)) {
                        jsonObject.put("comment", "");
                    } else {
                        jsonObject.put("comment", comment);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    return jsonObject.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        dispatch(post);
    }

    /**
     * Cancels an activity with the same body rule as quitActivity; only the path segment differs.
     */
    public static void cancelActivity(long activityId, final String comment, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/cancel/", activityId);

        GsonRequest<SimpleResponse> post = new GsonRequest<SimpleResponse>(
                Request.Method.POST, url, SimpleResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject jsonObject = new JSONObject();

                try {
                    if (TextUtils.isEmpty(comment)) {
                        jsonObject.put("comment", "");
                    } else {
                        jsonObject.put("comment", comment);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    return jsonObject.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        dispatch(post);
    }

    /**
     * Pages through the user's activity alerts, which are not tied to one activity; the default
     * first page holds 10, and a non-empty pageUrl replaces the whole URL.
     */
    public static void fetchReminders(String pageUrl, Response.Listener<ActivityRemindRespones> listener, Response.ErrorListener errorListener) {
        String url = "https://api.example:8443/activity/alert/?page_size=10";
        if (!TextUtils.isEmpty(pageUrl)) {
            url = pageUrl;
        }

        GsonRequest<ActivityRemindRespones> get = new GsonRequest<ActivityRemindRespones>(
                Request.Method.GET, url, ActivityRemindRespones.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(get);
    }

    /**
     * Fetches the ids of joined members for an activity as a plain GET with no body, parsed into
     * the id-list model rather than a member page.
     */
    public static void fetchJoinedMemberIds(long activityId, Response.Listener<ActivityMemberIdsResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/joined/", activityId);

        GsonRequest<ActivityMemberIdsResponse> post = new GsonRequest<ActivityMemberIdsResponse>(
                Request.Method.GET, url, ActivityMemberIdsResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(post);
    }

    /**
     * Applies to join an activity. Whether comment is null picks the endpoint: null goes to the
     * direct apply path, while any non-null value, even "", goes to the apply-check path and is
     * sent as comment. uniqueCode and the first usable enroll-info entry are added when present.
     */
    public static void applyActivity(long activityId, final String comment, final List<ActivityEnrollInfo> enrollInfos, final String uniqueCode, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        // e.g. applyActivity(12, null, ...) posts to activity 12's apply path, while
        // applyActivity(12, "", ...) posts to its apply/check path with {"comment":""}.
        String url = comment == null ? String.format(Locale.US, "https://api.example:8443/activity/%d/apply/", activityId) : String.format(Locale.US, "https://api.example:8443/activity/%d/apply/check/", activityId);
        GsonRequest<SimpleResponse> post = new GsonRequest<SimpleResponse>(
                Request.Method.POST, url, SimpleResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // The keys depend only on which arguments are non-null; a direct apply with no
                // unique code and no enroll items sends {}.
                JSONObject jsonObject = new JSONObject();

                try {
                    // 加入验证信息
                    if (comment != null) {
                        jsonObject.put("comment", comment);
                    }
                    // uniqueCode is sent whenever it is non-null, on either endpoint.
                    if (uniqueCode != null) {
                        jsonObject.put("unique_code", uniqueCode);
                    }

                    if (enrollInfos != null && !enrollInfos.isEmpty()) {
                        // only the first entry that carries enroll items is sent
                        for (ActivityEnrollInfo enrollInfo : enrollInfos) {
                            // An entry whose enroll map is null or empty is skipped, so the loop
                            // moves on to the next entry instead of stopping.
                            if (enrollInfo.enrollInfos != null && !enrollInfo.enrollInfos.isEmpty()) {
                                JSONArray infosArray = new JSONArray();

                                // Each item serialises itself through toEnrollInfoJsonObject. The
                                // map keys themselves are not sent, and items appear in the map's
                                // iteration order.
                                for (Map.Entry<String, ActivityEnrollInfoItem> entry : enrollInfo.enrollInfos.entrySet()) {
                                    ActivityEnrollInfoItem item = entry.getValue();
                                    JSONObject infoJson = item.toEnrollInfoJsonObject();
                                    infosArray.put(infoJson);
                                }

                                if (infosArray.length() > 0) {
                                    jsonObject.put("extra_infos", infosArray);
                                }

                                break;
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    return jsonObject.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        dispatch(post);
    }


    /**
     * Pages through the apply-check entries of one activity, 20 per page by default, parsed with
     * the same response type as the alert list; a non-empty pageUrl replaces the whole URL.
     */
    public static void fetchApplyChecks(long activityId, String pageUrl, Response.Listener<ActivityRemindRespones> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/apply/check/?page_size=20", activityId);
        if (!TextUtils.isEmpty(pageUrl)) {
            url = pageUrl;
        }

        GsonRequest<ActivityRemindRespones> get = new GsonRequest<ActivityRemindRespones>(
                Request.Method.GET, url, ActivityRemindRespones.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(get);
    }

    /**
     * Sends a bodiless PUT to the alert path for the given id; getBody is not overridden, so only
     * the method and URL carry the request.
     */
    public static void dismissReminder(long activityId, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/alert/%d/", activityId);

        GsonRequest<SimpleResponse> post = new GsonRequest<SimpleResponse>(
                Request.Method.PUT, url, SimpleResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(post);
    }

    /**
     * Loads the replies to one apply check in a single request of up to 1000. There is no page URL
     * parameter, so replies past that first page are not fetched by this method.
     */
    public static void fetchCheckReplies(long checkId, Response.Listener<ActivityApplyCommentResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/check/%d/reply/?page_size=1000", checkId);

        GsonRequest<ActivityApplyCommentResponse> get = new GsonRequest<ActivityApplyCommentResponse>(
                Request.Method.GET, url, ActivityApplyCommentResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(get);
    }

    /**
     * Posts a reply to an apply check, sent to the same URL as fetchCheckReplies, including its
     * page_size query.
     */
    public static void replyToCheck(long checkId, final String comment, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/check/%d/reply/?page_size=1000", checkId);

        GsonRequest<SimpleResponse> post = new GsonRequest<SimpleResponse>(
                Request.Method.POST, url, SimpleResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject jsonObject = new JSONObject();

                try {
                    // comment is written unconditionally; because Android's JSONObject drops null
                    // values, a null comment leaves the body as {}.
                    jsonObject.put("comment", comment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    return jsonObject.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        dispatch(post);
    }

    /**
     * Submits a check-in for the activity named by checkIn. checkIn is dereferenced immediately to
     * build the URL, before dispatch, so it must be non-null. Its code and reason are read later,
     * when the body is built.
     */
    public static void checkIn(final WZActivityCheckIn checkIn, final String uniqueCode, Response.Listener<ActivityCheckInResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/sign/", checkIn.getActivityID());

        GsonRequest<ActivityCheckInResponse> post = new GsonRequest<ActivityCheckInResponse>(
                Request.Method.POST, url, ActivityCheckInResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject jsonObject = new JSONObject();

                try {
                    // Each of unique_code, code and reason is sent only when non-null, and an
                    // empty string still counts as present; e.g. code "" with a null reason and
                    // null uniqueCode gives {"code":""}.
                    if (uniqueCode != null) {
                        jsonObject.put("unique_code", uniqueCode);
                    }

                    if (checkIn.getCode() != null) {
                        jsonObject.put("code", checkIn.getCode());
                    }
                    if (checkIn.getReason() != null) {
                        jsonObject.put("reason", checkIn.getReason());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    return jsonObject.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        dispatch(post);
    }

    /**
     * Lists the check-ins of an activity. Unlike the other paged fetches, the default URL sets no
     * page_size, so the server decides the size of the first page.
     */
    public static void fetchCheckInList(long activityId, String pageUrl, Response.Listener<ActivityCheckInListRespones> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/sign/", activityId);
        if (!TextUtils.isEmpty(pageUrl)) {
            url = pageUrl;
        }

        GsonRequest<ActivityCheckInListRespones> get = new GsonRequest<ActivityCheckInListRespones>(
                Request.Method.GET, url, ActivityCheckInListRespones.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(get);
    }

    /**
     * Pages through an activity's tickets, 15 per page by default; a non-empty pageUrl replaces
     * the whole URL.
     */
    public static void fetchTicketList(long activityId, String pageUrl, Response.Listener<ActivityTicketListResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/ticket/?page_size=15", activityId);
        if (!TextUtils.isEmpty(pageUrl)) {
            url = pageUrl;
        }

        GsonRequest<ActivityTicketListResponse> get = new GsonRequest<ActivityTicketListResponse>(
                Request.Method.GET, url, ActivityTicketListResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(get);
    }

    /**
     * Fetches one ticket addressed by both activity id and ticket id in the path.
     */
    public static void fetchTicketDetail(long activityId, long ticketId, Response.Listener<ActivityTicketDeatilResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/%d/ticket/%d/", activityId, ticketId);

        GsonRequest<ActivityTicketDeatilResponse> get = new GsonRequest<ActivityTicketDeatilResponse>(
                Request.Method.GET, url, ActivityTicketDeatilResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(get);
    }

    /**
     * Fetches a ticket by its key alone. The key is placed in the id query parameter without
     * encoding, so it must already be valid in a query string, and a null key is formatted as the
     * text null.
     */
    public static void fetchTicketById(String uniqueKey, Response.Listener<ActivityTicketDeatilResponse> listener, Response.ErrorListener errorListener) {
        // No Locale is passed because %s copies the string as-is; only numeric conversions like %d
        // depend on the locale.
        String url = String.format("https://api.example:8443/activity/ticket/?id=%s", uniqueKey);

        GsonRequest<ActivityTicketDeatilResponse> get = new GsonRequest<ActivityTicketDeatilResponse>(
                Request.Method.GET, url, ActivityTicketDeatilResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(get);
    }

    /**
     * Sends a bodiless PUT to the same ticket URL that fetchTicketById reads, with the same
     * unencoded key, and parses the generic SimpleResponse.
     */
    public static void deleteTicket(String uniqueKey, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format("https://api.example:8443/activity/ticket/?id=%s", uniqueKey);

        GsonRequest<SimpleResponse> post = new GsonRequest<SimpleResponse>(
                Request.Method.PUT, url, SimpleResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(post);
    }

    /**
     * Updates one sign-in by PUTting {"status":false} to its path; no other field is sent.
     */
    public static void closeSignIn(long signInID, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/sign/%d/", signInID);

        GsonRequest<SimpleResponse> post = new GsonRequest<SimpleResponse>(
                Request.Method.PUT, url, SimpleResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("status", false);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    return jsonObject.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        dispatch(post);
    }

    /**
     * Records a sign-in entry for signInID. unique_code and code are each added only when
     * non-null, so passing both as null sends {}.
     */
    public static void recordSignIn(long signInID, final String code, final String uniqueCode, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/sign/%d/record/", signInID);
        GsonRequest<SimpleResponse> post = new GsonRequest<SimpleResponse>(
                Request.Method.POST, url, SimpleResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject jsonObject = new JSONObject();

                try {
                    // 加入验证信息
                    if (uniqueCode != null) {
                        jsonObject.put("unique_code", uniqueCode);
                    }
                    if (code != null) {
                        jsonObject.put("code", code);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    return jsonObject.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return null;
            }
        };

        dispatch(post);
    }

    /**
     * Pages through the records of one sign-in, 30 per page by default, and a non-empty pageUrl
     * replaces the whole URL as in the other paged fetches.
     */
    public static void fetchSignInRecords(long signInID, String pageUrl, Response.Listener<SignUpUserListResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.example:8443/activity/sign/%d/record/?page_size=30", signInID);
        if (!TextUtils.isEmpty(pageUrl)) {
            url = pageUrl;
        }

        GsonRequest<SignUpUserListResponse> get = new GsonRequest<SignUpUserListResponse>(
                Request.Method.GET, url, SignUpUserListResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ActivityApi.getAuthHeaders();
            }
        };

        dispatch(get);
    }
}
