/*
 * Builds and queues authenticated Volley requests for comments and likes on published objects.
 * Each static method turns its arguments into a URL, an HTTP method and, for writes, a JSON body.
 * Every request overrides getHeaders to return getAuthHeaders() and is handed to the inherited
 * dispatch. Results arrive only through the supplied listener or error listener. The list calls
 * take an optional url so a caller can pass a later page link, falling back to the first page of
 * ten when it is null or empty.
 */
package com.sysato.me.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.api.base.GsonRequest;
import com.sysato.me.model.response.Comment;
import com.sysato.me.model.response.CommentCreateResponse;
import com.sysato.me.model.response.CommentListResponse;
import com.sysato.me.model.response.CommentObjectListResponse;
import com.sysato.me.model.response.LikeObjectListResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.base.BaseResponse;
import com.sysato.me.model.vo.WZMediaFile;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentApi extends BaseHttpAdapter {

    /**
     * With url null or empty, identify fills the path, so identify 42 requests
     * /publish/42/comment/?page_size=10. Any other url is sent unchanged and identify is ignored.
     */
    public static void getComments(long identify, String url, Response.Listener<CommentListResponse> listener, Response.ErrorListener errorListener) {
        String reqUrl = String.format(Locale.US, "https://api.backend.example:8443/publish/%d/comment/?page_size=10", identify);
        String finalUrl = TextUtils.isEmpty(url) ? reqUrl : url;

        // The anonymous subclass only adds the auth headers, which Volley asks for when it
        // performs the request.
        GsonRequest<CommentListResponse> request = new GsonRequest<CommentListResponse>(Request.Method.GET, finalUrl, CommentListResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };

        dispatch(request);
    }

    /**
     * The comment's object id picks the endpoint, so the post goes to that object's comment
     * collection. The body is read from this Comment inside getBody, when Volley asks for it, not
     * when addComment runs.
     */
    public static void addComment(final Comment comment, Response.Listener<CommentCreateResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.backend.example:8443/publish/%d/comment/", comment.getObject_id());
        GsonRequest<CommentCreateResponse> request = new GsonRequest<CommentCreateResponse>(Request.Method.POST, url, CommentCreateResponse.class, listener, errorListener) {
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
                // fileCount both counts the media entries and supplies the next JSONArray index.
                // It ends at 0 or 1 because only the audio file is ever added.
                int fileCount = 0;
                JSONObject jsonObject = new JSONObject();
                try {
                    // Concatenating with "" sends object_type as a JSON string, e.g. 3 becomes
                    // "3", while object_id stays a number.
                    jsonObject.put("object_type", "" + comment.getObject_type());
                    jsonObject.put("object_id", comment.getObject_id());
                    // org.json removes the key when put is given a null value, so a null text
                    // produces no "text" field.
                    jsonObject.put("text", comment.getText());
                    // A reply carries only the parent comment's id; a top-level comment omits
                    // "parent".
                    if (comment.getParent() != null) {
                    	jsonObject.put("parent", comment.getParent().getId());
                    }
                    
                    WZMediaFile mediaFile = comment.getAudio();
                    JSONArray mediaFiles = new JSONArray();
                    if (mediaFile != null) {
                    	JSONObject audioObject = new JSONObject();
                    	audioObject.put("type", "" + mediaFile.getType());
                        audioObject.put("url", mediaFile.getUrl());
                        audioObject.put("size", mediaFile.getSize());
                        audioObject.put("duration", mediaFile.getDuration());
                        mediaFiles.put(fileCount++, audioObject);
                    }
                    // media_files is written only when the audio entry was added, so a text-only
                    // comment sends no empty array.
                    if (fileCount > 0) {
                        jsonObject.put("media_files", mediaFiles);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // If UTF-8 encoding fails, body stays null and is returned as is.
                byte[] body = null;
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
     * Both ids are needed: object 7 and comment 3 give DELETE /publish/7/comment/3/.
     */
    public static void deleteComment(Comment comment, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.backend.example:8443/publish/%d/comment/%d/", comment.getObject_id(), comment.getId());
        GsonRequest<SimpleResponse> request = new GsonRequest<SimpleResponse>(Request.Method.DELETE, url, SimpleResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };

        dispatch(request);
    }

    /**
     * isLiked picks the verb on the same /publish/{id}/like/ URL. True POSTs a like, and false
     * DELETEs it with no body.
     */
    public static void updateLike(boolean isLiked, long id, final String uniqueCode, Response.Listener<BaseResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://api.backend.example:8443/publish/%d/like/", id);

        GsonRequest<BaseResponse> request = null;
        if (isLiked) {
            request = new GsonRequest<BaseResponse>(Request.Method.POST, url, BaseResponse.class, listener, errorListener) {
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
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // Without a uniqueCode the body is just {}.
                        if (uniqueCode != null) {
                            jsonObject.put("unique_code", uniqueCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    byte[] body = null;
                    try {
                        body = jsonObject.toString().getBytes("UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    return body;
                }
            };
        } else {
            request = new GsonRequest<BaseResponse>(Request.Method.DELETE, url, BaseResponse.class, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return getAuthHeaders();
                }
            };
        }

        dispatch(request);
    }

    /**
     * Lists liked objects with no per-object id. A non-empty url replaces the first-page URL.
     */
    public static void getLikedObjects(String url, Response.Listener<LikeObjectListResponse> listener, Response.ErrorListener errorListener) {
        String reqUrl = "https://api.backend.example:8443/publish/like/?page_size=10";
        String finalUrl = TextUtils.isEmpty(url) ? reqUrl : url;

        GsonRequest<LikeObjectListResponse> request = new GsonRequest<LikeObjectListResponse>(Request.Method.GET, finalUrl, LikeObjectListResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };

        dispatch(request);
    }

    /**
     * Same paging rule as getLikedObjects, but for the commented-objects list.
     */
    public static void getCommentedObjects(String url, Response.Listener<CommentObjectListResponse> listener, Response.ErrorListener errorListener) {
        String reqUrl = "https://api.backend.example:8443/publish/comment/?page_size=10";
        String finalUrl = TextUtils.isEmpty(url) ? reqUrl : url;

        GsonRequest<CommentObjectListResponse> request = new GsonRequest<CommentObjectListResponse>(Request.Method.GET, finalUrl, CommentObjectListResponse.class, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        };

        dispatch(request);
    }

}
