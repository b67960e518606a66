/*
 * Fetches emoji packages, the emojis in one package and the packages related to one emoji. Each is
 * an authenticated GET handed to the inherited dispatch, with results returned through the
 * listeners.
 */
package com.sysato.me.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.api.base.GsonRequest;
import com.sysato.me.model.response.EmojiListResponse;
import com.sysato.me.model.response.EmojiPackageListResponse;
import com.sysato.me.model.response.EmojiPackageResponse;

import java.util.Locale;
import java.util.Map;

/**
 * All methods are static; getAuthHeaders and dispatch come from BaseHttpAdapter.
 */
public class EmojiApi extends BaseHttpAdapter {

    /**
     * page_size=1000 asks for the packages in one large page. A non-empty url, such as a next-page
     * link, is used instead.
     */
    public static void getEmojiPackages(String url, Response.Listener<EmojiPackageListResponse> listener, Response.ErrorListener errorListener) {
        String reqUrl = "https://api.backend.example:8443/message/package/?page_size=1000";
        String finalUrl = TextUtils.isEmpty(url) ? reqUrl : url;

        GsonRequest<EmojiPackageListResponse> request = new GsonRequest<EmojiPackageListResponse>(Request.Method.GET, finalUrl, EmojiPackageListResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };

        dispatch(request);
    }

    /**
     * identify selects the package, e.g. 5 gives /message/package/5/emoji/?page_size=1000. It is
     * ignored when url is non-empty.
     */
    public static void getEmojis(long identify, String url, Response.Listener<EmojiListResponse> listener, Response.ErrorListener errorListener) {
        String reqUrl = String.format(Locale.US, "https://api.backend.example:8443/message/package/%d/emoji/?page_size=1000", identify);
        String finalUrl = TextUtils.isEmpty(url) ? reqUrl : url;

        GsonRequest<EmojiListResponse> request = new GsonRequest<EmojiListResponse>(Request.Method.GET, finalUrl, EmojiListResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }

        };

        dispatch(request);
    }

    /**
     * There is no paging parameter and no url override: the emoji id alone forms the URL, and the
     * response is parsed as a single EmojiPackageResponse.
     */
    public static void getRelatedEmojiPackages(long emojiId, Response.Listener<EmojiPackageResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.backend.example:8443/message/emoji/%d/related/", emojiId);

        GsonRequest<EmojiPackageResponse> request = new GsonRequest<EmojiPackageResponse>(Request.Method.GET, url, EmojiPackageResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };

        dispatch(request);
    }

}
