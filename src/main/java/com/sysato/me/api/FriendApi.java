/*
 * Wraps the friend endpoints: search, request, approve, list, update, delete, contact import and
 * friends joined in an activity. Each method builds a URL and wraps it in a GsonRequest subclass
 * whose getHeaders returns getAuthHeaders(). For writes, its getBody serializes a JSON object from
 * the captured arguments as UTF-8. The request is then passed to the inherited dispatch. Responses
 * and failures come back through the listener pair given to each call; searchFriends can also
 * report an error itself without sending anything.
 */
package com.sysato.me.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.api.base.GsonRequest;
import com.sysato.me.model.response.FriendAddResponse;
import com.sysato.me.model.response.FriendListResponse;
import com.sysato.me.model.response.FriendNewResponse;
import com.sysato.me.model.response.FriendSearchResponse;
import com.sysato.me.model.response.FriendUpdateResponse;
import com.sysato.me.model.response.ImportFriendResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.vo.Contact;
import com.sysato.me.model.vo.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers only; getAuthHeaders and dispatch come from BaseHttpAdapter.
 */
public class FriendApi extends BaseHttpAdapter {

    /**
     * A null searchString searches with an empty keyword. Otherwise the text is form-encoded, so
     * "ann lee" becomes "ann+lee" in the query.
     */
    public static void searchFriends(String searchString, String url, Response.Listener<FriendSearchResponse> listener, Response.ErrorListener errorListener) {
        String text = "";
        try {
            if (searchString != null) {
                text = URLEncoder.encode(searchString, "UTF-8");
            }
        } catch (UnsupportedEncodingException e1) {
            // If UTF-8 is unsupported, the error listener gets a bare VolleyError at once, and the
            // method returns before any request is built or dispatched.
            e1.printStackTrace();
            errorListener.onErrorResponse(new VolleyError());
            return;
        }

        String getUrl = String.format("https://api.backend.example:8443/account/user/search/?keyword=%s&page_size=50", text);
        // Here only null falls back to the built URL. An empty but non-null url is passed through
        // unchanged, unlike the TextUtils.isEmpty checks in the other methods.
        String finalUrl = url != null ? url : getUrl;
        GsonRequest<FriendSearchResponse> request = new GsonRequest<FriendSearchResponse>(Request.Method.GET, finalUrl, FriendSearchResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };

        dispatch(request);
    }

    /**
     * Posts to /friend/?status=1 with the target id as "friend" and the opinion text as "comment";
     * a null opinion makes org.json drop that key.
     */
    public static void addFriend(final long friendId, final String opinion, Response.Listener<FriendAddResponse> listener, Response.ErrorListener errorListener) {
        String url = "https://api.backend.example:8443/friend/?status=1";

        GsonRequest<FriendAddResponse> request = new GsonRequest<FriendAddResponse>(Request.Method.POST, url, FriendAddResponse.class, listener, errorListener) {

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
                JSONObject json = new JSONObject();
                try {
                    json.put("friend", friendId);
                    json.put("comment", opinion);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                byte[] body = null;
                try {
                    body = json.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                return body;
            }
        };

        dispatch(request);
    }

    /**
     * type becomes the status filter, so type 2 requests /friend/?status=2&page_size=100.
     * Reassigning url keeps a non-empty caller url and otherwise substitutes that first page.
     */
    public static void getFriends(int type, String url, Response.Listener<FriendListResponse> listener, Response.ErrorListener errorListener) {
        String fetchUrl = String.format(Locale.US, "https://api.backend.example:8443/friend/?status=%d&page_size=100", type);
        url = !TextUtils.isEmpty(url) ? url : fetchUrl;

        GsonRequest<FriendListResponse> request = new GsonRequest<FriendListResponse>(Request.Method.GET, url, FriendListResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };

        dispatch(request);
    }

    /**
     * The approval always goes to /friend/approve/. The friend id travels in the body, and alias
     * is added only when non-null.
     */
    public static void approveFriend(final long friendId, final String alias, String url, Response.Listener<FriendNewResponse> listener, Response.ErrorListener errorListener) {
        String postUrl = "https://api.backend.example:8443/friend/approve/";
        GsonRequest<FriendNewResponse> request = new GsonRequest<FriendNewResponse>(Request.Method.POST, postUrl, FriendNewResponse.class, listener, errorListener) {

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
                JSONObject json = new JSONObject();
                try {
                    json.put("friend", friendId);
                    if (alias != null) {
                        json.put("alias", alias);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                byte[] body = null;
                try {
                    body = json.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                return body;
            }
        };

        dispatch(request);
    }

    /**
     * Sends a DELETE on /friend/{friendId}/ with no body, e.g. 12 gives /friend/12/.
     */
    public static void deleteFriend(long friendId, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.backend.example:8443/friend/%d/", friendId);

        GsonRequest<SimpleResponse> request = new GsonRequest<SimpleResponse>(Request.Method.DELETE, url, SimpleResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };

        dispatch(request);
    }

    /**
     * friend.getUserId() picks the record to PUT, and the body holds only the fields this UserInfo
     * has set.
     */
    public static void updateFriend(final UserInfo friend, Response.Listener<FriendUpdateResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.backend.example:8443/friend/%d/", friend.getUserId());
        GsonRequest<FriendUpdateResponse> request = new GsonRequest<FriendUpdateResponse>(Request.Method.PUT, url, FriendUpdateResponse.class, listener, errorListener) {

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
                JSONObject json = new JSONObject();
                try {
                    if (friend.getAlias() != null) {
                        json.put("alias", friend.getAlias());
                    }

                    // getDisturbTurnOnObj acts as a presence check. When it is null, disturb_mode
                    // is left out; otherwise the boolean from isDisturbTurnOn is sent. With
                    // neither alias nor that value, the body is {}.
                    if (friend.getDisturbTurnOnObj() != null) {
                        json.put("disturb_mode", friend.isDisturbTurnOn());
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                byte[] body = null;
                try {
                    body = json.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                return body;
            }
        };

        dispatch(request);
    }

    /**
     * Each contact becomes one {"phone_account", "name"} entry under "accounts"; an empty list
     * still sends "accounts": [].
     */
    public static void importFriends(final ArrayList<Contact> contacts, Response.Listener<ImportFriendResponse> listener, Response.ErrorListener errorListener) {
        String url = "https://api.backend.example:8443/friend/import/";
        GsonRequest<ImportFriendResponse> request = new GsonRequest<ImportFriendResponse>(Request.Method.POST, url, ImportFriendResponse.class, listener, errorListener) {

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
                JSONObject json = new JSONObject();
                try {
                    JSONArray accounts = new JSONArray();
                    int index = 0;
                    for (Contact contact : contacts) {
                        JSONObject account = new JSONObject();
                        // Concatenating with "" turns the phone value into a string, so it is sent
                        // quoted whatever type getPhone returns.
                        account.put("phone_account", "" + contact.getPhone());
                        account.put("name", contact.getName());
                        // index runs 0, 1, 2 in iteration order, so the array keeps the list order
                        // with no gaps.
                        accounts.put(index++, account);
                    }
                    json.put("accounts", accounts);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                byte[] body = null;
                try {
                    body = json.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                return body;
            }
        };

        dispatch(request);
    }

    /**
     * Always requests the first page of ten friends who joined activity aid; there is no url
     * override.
     */
    public static void getFriendsJoinedActivity(long aid, Response.Listener<FriendListResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.backend.example:8443/activity/%d/friendjoined/?page_size=10", aid);

        GsonRequest<FriendListResponse> request = new GsonRequest<FriendListResponse>(Request.Method.GET, url, FriendListResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };

        dispatch(request);
    }

    /**
     * With an empty url this is the same first-page request as getFriendsJoinedActivity. Otherwise
     * "&page_size=10" is appended, so ".../friendjoined/?page=2" becomes
     * ".../friendjoined/?page=2&page_size=10". The given url is therefore expected to carry a
     * query string already.
     */
    public static void getActivityFriends(String url, long identify, Response.Listener<FriendListResponse> listener, Response.ErrorListener errorListener) {
        String reqUrl = String.format(Locale.US, "https://api.backend.example:8443/activity/%d/friendjoined/?page_size=10", identify);
        String requestUrl = !TextUtils.isEmpty(url) ? url + "&" + "page_size=10" : reqUrl;

        GsonRequest<FriendListResponse> request = new GsonRequest<FriendListResponse>(Request.Method.GET, requestUrl, FriendListResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };

        dispatch(request);
    }


}
