/*
 * Wraps one EmojiApi call as a Runnable so it can be posted to a handler. A static factory picks
 * the request type and stores the context, a callback and type-specific params. run dispatches on
 * the type, and the Volley listeners turn the response into onResult on the matching callback
 * interface or onError with a code. Each response is checked in the same order: missing meta, then
 * meta success, then the server's own code.
 */
package com.sysato.me.d.emoji;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.model.response.EmojiListResponse;
import com.sysato.me.model.response.EmojiPackageListResponse;
import com.sysato.me.model.response.EmojiPackageResponse;
import com.sysato.me.model.response.Page;
import com.sysato.me.model.vo.WZEmoji;
import com.sysato.me.model.vo.WZEmojiPackage;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.api.EmojiApi;
import com.sysato.me.callback.CompletionCallback;

import java.util.List;

public class EmojiRequestTask implements Runnable {

    /**
     * Builds a package-list request. params holds the paging cursor as a String, and
     * EmojiPackageManager passes null for the first page.
     */
    public static EmojiRequestTask forPackageList(Context context,
                                                  String cursor,
                                                  EmojiPackageListCallback resultCallback) {
        EmojiRequestTask requestTask = new EmojiRequestTask(RequestType.GET_USER_EMOJI_PACKAGE_LIST);

        requestTask.context = context;
        requestTask.resultCallback = resultCallback;
        requestTask.params = cursor;

        return requestTask;
    }

    /**
     * Builds an emoji-list request for one package. params holds the package id and the cursor
     * wrapped in EmojiRequestParams.
     */
    public static EmojiRequestTask forEmojiList(Context context,
                                                   long packageId,
                                                   String cursor,
                                                   EmojiListCallback resultCallback) {
        EmojiRequestTask requestTask = new EmojiRequestTask(RequestType.GET_EMOJI_LIST);

        requestTask.context = context;
        requestTask.resultCallback = resultCallback;
        requestTask.params = new EmojiRequestParams(packageId, cursor);

        return requestTask;
    }

    private RequestType requestType;
    private Context context;
    /**
     * Typed as the shared base. Each request method casts it to the interface its factory used, so
     * the request type and the callback type must match.
     */
    private BaseEmojiCallback resultCallback;
    /**
     * Its shape depends on requestType: a String cursor, an EmojiRequestParams or a Long, and each
     * request method casts it accordingly.
     */
    private Object params;

    private EmojiRequestTask(RequestType requestType) {
        this.requestType = requestType;
    }

    @Override
    public void run() {
        switch (requestType) {
            case GET_USER_EMOJI_PACKAGE_LIST:
                requestPackageList();
                break;
            case GET_EMOJI_LIST:
                requestEmojiList();
                break;
            case GET_EMOJI_PACKAGE_INFO:
                requestEmojiPackage();
                break;
            default:
                resultCallback.onComplete();
                break;
        }
    }

    private void requestPackageList() {
        Response.Listener<EmojiPackageListResponse> successListener = new Response.Listener<EmojiPackageListResponse>() {
            @Override
            public void onResponse(EmojiPackageListResponse response) {
                handleResponse(response);
            }

            public void handleResponse(EmojiPackageListResponse response) {
                // A response without meta is reported through onError with a fixed code before
                // success is checked.
                if (response.getMeta() == null) {
                    resultCallback.onError(30000000);
                } else if (response.getMeta().isSuccessed()) {
                    ((EmojiPackageListCallback) resultCallback).onResult(response.emojiPackages, response.page);
                } else {
                    resultCallback.onError(response.getMeta().getCode());
                }
            }
        };

        Response.ErrorListener failedListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When NetworkErrorHelper.handleServerError returns true, the callback gets no
                // onError call. Otherwise the code derived from the Volley error is passed on.
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    resultCallback.onError(NetworkErrorHelper.getErrorCode(error));
                }
            }
        };

        // The cursor is sent as is, including null for the first page.
        EmojiApi.getEmojiPackages((String) params, successListener, failedListener);
    }

    private void requestEmojiList() {
        // The keyword field carries the paging cursor that forEmojiList stored.
        final EmojiRequestParams requestParams = (EmojiRequestParams) params;

        Response.Listener<EmojiListResponse> successListener = new Response.Listener<EmojiListResponse>() {
            @Override
            public void onResponse(EmojiListResponse response) {
                handleResponse(response);
            }

            public void handleResponse(EmojiListResponse response) {
                if (response.getMeta() == null) {
                    resultCallback.onError(30000000);
                } else if (response.getMeta().isSuccessed()) {
                    ((EmojiListCallback) resultCallback).onResult(response.emojis, response.page);
                } else {
                    resultCallback.onError(response.getMeta().getCode());
                }
            }
        };

        Response.ErrorListener failedListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    resultCallback.onError(NetworkErrorHelper.getErrorCode(error));
                }
            }
        };

        EmojiApi.getEmojis(requestParams.id, requestParams.keyword, successListener, failedListener);
    }

    private void requestEmojiPackage() {
        Response.Listener<EmojiPackageResponse> successListener = new Response.Listener<EmojiPackageResponse>() {
            @Override
            public void onResponse(EmojiPackageResponse response) {
                handleResponse(response);
            }

            public void handleResponse(EmojiPackageResponse response) {
                if (response.getMeta() == null) {
                    resultCallback.onError(30000000);
                } else if (response.getMeta().isSuccessed()) {
                    ((EmojiPackageCallback) resultCallback).onResult(response.emojiPackage);
                } else {
                    resultCallback.onError(response.getMeta().getCode());
                }
            }
        };

        Response.ErrorListener failedListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    resultCallback.onError(NetworkErrorHelper.getErrorCode(error));
                }
            }
        };

        EmojiApi.getRelatedEmojiPackages((Long) params, successListener, failedListener);
    }

    public enum RequestType {
        GET_USER_EMOJI_PACKAGE_LIST,
        GET_EMOJI_LIST,
        GET_EMOJI_PACKAGE_INFO
    }

    /**
     * Receives one page of packages and the Page whose next cursor decides whether another request
     * follows.
     */
    public interface EmojiPackageListCallback extends BaseEmojiCallback {
        public void onResult(List<WZEmojiPackage> packages, Page page);
    }

    public interface EmojiListCallback extends BaseEmojiCallback {
        public void onResult(List<WZEmoji> emojis, Page page);
    }

    public interface EmojiPackageCallback extends BaseEmojiCallback {
        public void onResult(WZEmojiPackage packageInfo);
    }

    /**
     * Shared error path for all three callback types. onComplete comes from CompletionCallback and
     * is called from run's default branch.
     */
    private interface BaseEmojiCallback extends CompletionCallback {
        public void onError(int errorCode);
    }

    /**
     * Holds the package id and the cursor for GET_EMOJI_LIST; keyword is the cursor.
     */
    private static class EmojiRequestParams {
        private long id;
        private String keyword;

        public EmojiRequestParams(long id, String keyword) {
            this.id = id;
            this.keyword = keyword;
        }
    }

}
