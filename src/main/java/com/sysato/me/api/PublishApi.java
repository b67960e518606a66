/*
 * Builds and queues authenticated HTTP requests for general publishes, activities and votes
 * against one fixed server, handing each typed response to the caller's Volley listeners. Each
 * public method picks a URL, often a default first page unless the caller passes a non-empty URL,
 * then wraps it in an anonymous GsonRequest subclass and hands it to the inherited dispatch. Every
 * request takes its headers from the inherited getAuthHeaders, and write requests add a JSON body
 * encoded as UTF-8, built from a PublishInfo or from plain arguments. The private build helpers
 * share one rule: a null list leaves its key out of the body, while an empty list sends an empty
 * array.
 */
package com.sysato.me.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.api.base.GsonRequest;
import com.sysato.me.model.response.ActivityShowTopResponse;
import com.sysato.me.model.response.MainPageContentResponse;
import com.sysato.me.model.response.PublishCreateResponse;
import com.sysato.me.model.response.PublishDetailResponse;
import com.sysato.me.model.response.PublishListResponse;
import com.sysato.me.model.response.PublishShareUrlResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.VotedMemberResponse;
import com.sysato.me.model.vo.ActivityEnrollInfoItem;
import com.sysato.me.model.vo.ActivityEnrollInfoOption;
import com.sysato.me.model.vo.ActivityInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.model.vo.WZVoteOption;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so callers use it without an instance.
 */
public class PublishApi extends BaseHttpAdapter {

    /**
     * Lists publishes, building a first-page query from the filters only when theUrl is empty; a
     * non-empty theUrl is used unchanged and the filters are then ignored.
     */
    public static void listPublishes(int type, String userId, String theUrl, Response.Listener<PublishListResponse> listerner, Response.ErrorListener errorListener) {
        String args = "";
        if (TextUtils.isEmpty(theUrl)) {
            if (!TextUtils.isEmpty(userId)) {
                args += "user_id=" + userId;
            }
            // A type of -1 means no type filter; for example userId "42" and type 2 give
            // user_id=42&type=2&page_size=10, while an empty userId and type -1 give just
            // page_size=10.
            if (type != -1) {
                // The ampersand is added only when an earlier parameter exists, so the query never
                // starts with one.
                args += (args.length() > 0 ? "&" : "") + "type=" + type;
            }
            // page_size is always appended, so the "?" below is never followed by an empty query.
            args += (args.length() > 0 ? "&" : "") + "page_size=10";
            theUrl = "https://app.server.example:8443/publish/" + "?" + args;
        }
        requestPublishList(theUrl, listerner, errorListener);
    }

    public static void listRelatedActivities(long activityId, String theUrl, Response.Listener<PublishListResponse> listener, Response.ErrorListener errorListener) {
        // Locale.US keeps %d in ASCII digits whatever the device language, so the id in the path
        // stays readable to the server; the related list is parsed as an ordinary publish list.
        String url = TextUtils.isEmpty(theUrl) ? String.format(Locale.US, "https://app.server.example:8443/activity/%d/related/", activityId) : theUrl;
        requestPublishList(url, listener, errorListener);
    }

    /**
     * Creates a publish of info's type; the type goes into the query string and, when set, into
     * the body as well.
     */
    public static void createPublish(final PublishInfo info, Response.Listener<PublishCreateResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://app.server.example:8443/publish/?type=%d", info.getType());
        // Volley asks for the body while sending, so the JSON reflects info as it is then, not
        // when createPublish was called.
        dispatch(new GsonRequest<PublishCreateResponse>(Request.Method.POST, url, PublishCreateResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Headers come from the inherited getAuthHeaders, so each request carries the same
                // authentication.
                return getAuthHeaders();
            }

            @Override
            public String getBodyContentType() {
                // Without this override Volley would label the body as form-encoded, not JSON.
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                JSONObject contentObj = new JSONObject();
                try {
                    // A null list yields no key and an empty list yields an empty array in the
                    // body, as decided by the build helpers.
                    JSONArray mediaFilesArray = buildMediaFiles(info);
                    JSONArray groupIdsArray = buildGroupIds(info);
                    if (info.getUuid() != null) {
                        contentObj.put("uuid", info.getUuid());
                    }
                    // getTypeObj only tests whether a type was set; the value from getType is sent
                    // as a string such as "2", not as a number.
                    if (info.getTypeObj() != null) {
                        contentObj.put("type", "" + info.getType());
                    }
                    if (info.getTitle() != null) {
                        contentObj.put("title", info.getTitle());
                    }
                    if (info.getTextContent() != null) {
                        contentObj.put("text_content", info.getTextContent());
                    }
                    // An id of 0 counts as no parent, so both parent fields are sent only for a
                    // real parent activity; allow_joiner takes its value from
                    // isOnlyParticipatorVisible.
                    if (info.getParentActivity() != null && info.getParentActivity().getId() != 0) {
                        contentObj.put("parent_id", info.getParentActivity().getId());
                        contentObj.put("allow_joiner", info.isOnlyParticipatorVisible());
                    }
                    if (mediaFilesArray != null) {
                        contentObj.put("media_files", mediaFilesArray);
                    }
                    if (groupIdsArray != null) {
                        contentObj.put("groups", groupIdsArray);
                    }
                } catch (JSONException e) {
                    // A JSONException stops the remaining puts, but the fields put before it are
                    // still encoded and sent.
                    e.printStackTrace();
                }

                try {
                    // UTF-8 is a charset every Java platform must support, so the null return
                    // below is not reached in practice.
                    return contentObj.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        });
    }

    /**
     * Reports publish id with a JSON body holding only the report text.
     */
    public static void reportPublish(long id, final String content, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://app.server.example:8443/publish/%d/report/", id);

        dispatch(new GsonRequest<SimpleResponse>(Request.Method.POST, url, SimpleResponse.class, listener, errorListener) {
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
                JSONObject contentObj = new JSONObject();
                try {
                    // Android's JSONObject drops a key whose value is null, so a null content
                    // sends {} instead of an empty string.
                    contentObj.put("content", content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Stays null if encoding fails, and Volley then sends the request with no body.
                byte[] postData = null;
                try {
                    postData = contentObj.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return postData;
            }
        });
    }

    /**
     * The URL carries no id, so the body alone names the publish: its id and its getToTop value.
     */
    public static void setPublishTop(final PublishInfo info, Response.Listener<ActivityShowTopResponse> listener, Response.ErrorListener errorListener) {
        String url = "https://app.server.example:8443/publish/top/";

        dispatch(new GsonRequest<ActivityShowTopResponse>(Request.Method.POST, url, ActivityShowTopResponse.class, listener, errorListener) {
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
                JSONObject contentObj = new JSONObject();
                try {
                    // Both values are sent as strings, for example id 17 and getToTop 1 give
                    // {"publish_id":"17","type":"1"}.
                    contentObj.put("publish_id", "" + info.getId());
                    contentObj.put("type", "" + info.getToTop());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                byte[] postData = null;
                try {
                    postData = contentObj.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return postData;
            }
        });
    }

    /**
     * Reuses sendComment for the request and body, so the text given here travels as the comment
     * field.
     */
    public static void deletePublish(PublishInfo publishInfo, final String content, Response.Listener<SimpleResponse> listerner, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://app.server.example:8443/publish/%d/delete/", publishInfo.getId());

        sendComment(Request.Method.POST, url, publishInfo, content, listerner, errorListener);
    }

    /**
     * Deletes the publish together with the contents that belong to it (an activity's shows, votes
     * and notices), with the same body as deletePublish.
     */
    public static void deletePublishRelativeContents(PublishInfo publishInfo, final String content, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        // Differs from deletePublish only by the relative=1 query parameter.
        String url = String.format(Locale.US, "https://app.server.example:8443/publish/%d/delete/?relative=1", publishInfo.getId());

        sendComment(Request.Method.POST, url, publishInfo, content, listener, errorListener);
    }

    public static void postComment(PublishInfo info, String content, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        long id = info.getId();
        String url;
        // the resource path depends on the publish type: 3 is a vote, 4 an activity
        switch (info.getType()) {
            case 3:
                url = String.format(Locale.US, "https://app.server.example:8443/vote/%d/", id);
                break;

            case 4:
                url = String.format(Locale.US, "https://app.server.example:8443/activity/%d/", id);
                break;

            // Any other type falls back to the generic publish path.
            default:
                url = String.format(Locale.US, "https://app.server.example:8443/publish/%d/", id);
                break;
        }

        // Goes through sendComment, so a null or empty content is sent as an empty comment string.
        sendComment(Request.Method.DELETE, url, info, content, listener, errorListener);
    }

    public static void getPublishDetail(long id, String uniqueCode, Response.Listener<PublishDetailResponse> listener, Response.ErrorListener errorListener) {
        String url;
        // The share code is used only when there is no positive id: id 0 with code "ab" gives
        // /publish/0/?share_id=ab, id 5 gives /publish/5/ whatever the code, and id 0 with no code
        // gives /publish/0/.
        if (id <= 0 && !TextUtils.isEmpty(uniqueCode)) {
            // No Locale is needed because %s inserts the code as given, with no digits to
            // localize.
            url = String.format("https://app.server.example:8443/publish/0/?share_id=%s", uniqueCode);
        } else {
            url = String.format(Locale.US, "https://app.server.example:8443/publish/%d/", id);
        }

        dispatch(new GsonRequest<PublishDetailResponse>(Request.Method.GET, url, PublishDetailResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        });
    }

    /**
     * A plain authenticated GET with no body; the response type carries the share link.
     */
    public static void getPublishShareUrl(long id, Response.Listener<PublishShareUrlResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://app.server.example:8443/publish/%d/shareurl/", id);

        dispatch(new GsonRequest<PublishShareUrlResponse>(Request.Method.GET, url, PublishShareUrlResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        });
    }

    /**
     * Creation and update share submitActivity; only the method and URL differ.
     */
    public static void createActivity(PublishInfo activityInfo, String uniqueCode, Response.Listener<PublishCreateResponse> listener, Response.ErrorListener errorListener) {
        submitActivity(Request.Method.POST, "https://app.server.example:8443/activity/", activityInfo, uniqueCode, listener, errorListener);
    }

    public static void updateActivity(PublishInfo activityInfo, String uniqueCode, Response.Listener<PublishCreateResponse> listener, Response.ErrorListener errorListener) {
        // The server id from activityInfo picks the resource, so it must already be set; the body
        // is built exactly as for creation.
        String url = String.format(Locale.US, "https://app.server.example:8443/activity/%d/", activityInfo.getId());

        submitActivity(Request.Method.PUT, url, activityInfo, uniqueCode, listener, errorListener);
    }

    /**
     * Builds one body for any method and URL, leaving out every field that is null, so the request
     * holds only what is set on activityInfo.
     */
    public static void submitActivity(int method, String url, final PublishInfo activityInfo, final String uniqueCode, Response.Listener<PublishCreateResponse> listener, Response.ErrorListener errorListener) {
        dispatch(new GsonRequest<PublishCreateResponse>(method, url, PublishCreateResponse.class, listener, errorListener) {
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
                JSONObject contentObj = new JSONObject();
                try {
                    // unique_code is sent whenever it is not null, even if empty.
                    if (uniqueCode != null) {
                        contentObj.put("unique_code", uniqueCode);
                    }

                    if (activityInfo.getUuid() != null) {
                        contentObj.put("uuid", activityInfo.getUuid() + "");
                    }

                    if (activityInfo.getTypeObj() != null) {
                        // Unlike createPublish, the type is taken from the boxed getTypeObj value
                        // itself and turned into a string.
                        contentObj.put("type", activityInfo.getTypeObj() + "");
                    }

                    if (activityInfo.getTitle() != null) {
                        contentObj.put("title", activityInfo.getTitle());
                    }

                    // Activity-specific fields live in a nested ActivityInfo; when it is null the
                    // body holds only the general publish fields.
                    ActivityInfo info = activityInfo.getActivityInfo();
                    if (info != null) {
                        if (info.getActivityType() != null) {
                            contentObj.put("activity_type", info.getActivityType());
                        }
                        // The boxed getter only tests whether a count was set; the value sent
                        // comes from getMaxCount.
                        if (info.getMaxCountObj() != null) {
                            contentObj.put("max_count", info.getMaxCount());
                        }
                        if (info.getStartTime() != null) {
                            contentObj.put("start_time", info.getStartTime());
                        }
                        if (info.getEndTime() != null) {
                            contentObj.put("end_time", info.getEndTime());
                        }
                        if (info.getDeadline() != null) {
                            contentObj.put("deadline", info.getDeadline());
                        }
                        if (info.getAddress() != null) {
                            contentObj.put("address", info.getAddress());
                        }
                        if (info.getLatitude() != null) {
                            contentObj.put("loc_latitude", info.getLatitude());
                        }
                        if (info.getLongitude() != null) {
                            contentObj.put("loc_longitude", info.getLongitude());
                        }
                        if (info.getPhoneNo() != null) {
                            contentObj.put("phone_no", info.getPhoneNo());
                        }
                        // Each flag is tested through its boxed getter and sent through its
                        // is-getter, so an unset flag is left out instead of being sent as false.
                        if (info.getAllowInvite() != null) {
                            contentObj.put("allow_invite", info.isAllowInvite());
                        }
                        if (info.getRecommendToFriends() != null) {
                            contentObj.put("recommend_friend", info.isRecommendToFriends());
                        }
                        if (info.getReview() != null) {
                            contentObj.put("check_applicant", info.isReview());
                        }

                        // Each enroll item becomes an object with type and tag_type from their
                        // value() codes and a name, plus an options array of option names.
                        if (info.getEnrollInfos() != null) {
                            JSONArray enrollInfoArray = new JSONArray();
                            for (ActivityEnrollInfoItem enrollInfoItem : info.getEnrollInfos()) {
                                JSONObject infoItemObject = new JSONObject();
                                infoItemObject.put("type", enrollInfoItem.getType().value());
                                infoItemObject.put("tag_type", enrollInfoItem.getInfoType().value());
                                infoItemObject.put("name", enrollInfoItem.getName());

                                if (enrollInfoItem.getOptions() != null) {
                                    JSONArray optionsArray = new JSONArray();
                                    for (ActivityEnrollInfoOption optionItem : enrollInfoItem.getOptions()) {
                                        JSONObject optionObject = new JSONObject();
                                        optionObject.put("name", optionItem.name);
                                        optionsArray.put(optionObject);
                                    }
                                    // An item whose options list is empty carries no options key
                                    // at all.
                                    if (optionsArray.length() > 0) {
                                        infoItemObject.put("options", optionsArray);
                                    }
                                }

                                enrollInfoArray.put(infoItemObject);
                            }

                            // An empty enroll list leaves extra_fields out, unlike media_files and
                            // groups, which send an empty array for an empty list.
                            if (enrollInfoArray.length() > 0) {
                                contentObj.put("extra_fields", enrollInfoArray);
                            }
                        }
                    }

                    // An empty text is left out here, whereas createPublish and createVote send
                    // any non-null text, even an empty one.
                    if (!TextUtils.isEmpty(activityInfo.getTextContent())) {
                        contentObj.put("text_content", activityInfo.getTextContent());
                    }

                    JSONArray groupIdsArray = buildGroupIds(activityInfo);
                    if (groupIdsArray != null) {
                        contentObj.put("groups", groupIdsArray);
                    }

                    JSONArray mediaFilesArray = buildMediaFiles(activityInfo);
                    if (mediaFilesArray != null) {
                        contentObj.put("media_files", mediaFilesArray);
                    }

                    if (activityInfo.getCover() != null) {
                        // The cover is converted by its own toServerJsonObject, the same
                        // conversion buildMediaFiles applies to each media file.
                        contentObj.put("cover", activityInfo.getCover().toServerJsonObject());
                    }

                } catch (JSONException e) {
                    // All puts share one try, so a failure inside the enroll loop also skips text,
                    // groups, media files and cover.
                    e.printStackTrace();
                }

                byte[] postData = null;
                try {
                    postData = contentObj.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return postData;
            }
        });
    }

    /**
     * Creates a vote publish: the arrays are built and put first, then the scalar fields, each
     * left out when unset.
     */
    public static void createVote(final PublishInfo publishInfo, Response.Listener<PublishCreateResponse> listener, Response.ErrorListener errorListener) {
        String url = "https://app.server.example:8443/vote/";

        dispatch(new GsonRequest<PublishCreateResponse>(Request.Method.POST, url, PublishCreateResponse.class, listener, errorListener) {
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
                JSONObject contentObj = new JSONObject();
                try {
                    // Each option is sent either as a media file or as a name, as buildVoteOptions
                    // decides.
                    JSONArray voteOptions = buildVoteOptions(publishInfo);
                    if (voteOptions != null) {
                        contentObj.put("options", voteOptions);
                    }

                    JSONArray groupIdsArray = buildGroupIds(publishInfo);
                    if (groupIdsArray != null) {
                        contentObj.put("groups", groupIdsArray);
                    }

                    JSONArray mediaFilesArray = buildMediaFiles(publishInfo);
                    if (mediaFilesArray != null) {
                        contentObj.put("media_files", mediaFilesArray);
                    }

                    if (publishInfo.getUuid() != null) {
                        contentObj.put("uuid", publishInfo.getUuid() + "");
                    }

                    if (publishInfo.getTypeObj() != null) {
                        contentObj.put("type", publishInfo.getTypeObj() + "");
                    }

                    if (publishInfo.getVoteTypeObj() != null) {
                        contentObj.put("vote_type", publishInfo.getVoteTypeObj() + "");
                    }

                    if (publishInfo.getTitle() != null) {
                        contentObj.put("title", publishInfo.getTitle());
                    }

                    if (publishInfo.getTextContent() != null) {
                        contentObj.put("text_content", publishInfo.getTextContent());
                    }

                    // The end time is sent only when non-empty, while title and text are sent
                    // whenever they are not null.
                    if (!TextUtils.isEmpty(publishInfo.getVoteEndTime())) {
                        contentObj.put("end_time", publishInfo.getVoteEndTime());
                    }

                    // Same parent rule as createPublish: id 0 means no parent activity.
                    if (publishInfo.getParentActivity() != null && publishInfo.getParentActivity().getId() != 0) {
                        contentObj.put("parent_id", publishInfo.getParentActivity().getId());
                        contentObj.put("allow_joiner", publishInfo.isOnlyParticipatorVisible());
                    }

                    // max_choice and is_realname follow the same set-or-leave-out rule as the
                    // activity flags, testing the boxed getter and sending the plain value.
                    if (publishInfo.getMaxChoiceObj() != null) {
                        contentObj.put("max_choice", publishInfo.getMaxChoice());
                    }

                    if (publishInfo.getIsRegisteredBallotObj() != null) {
                        contentObj.put("is_realname", publishInfo.isRegisteredBallot());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                byte[] postData = null;
                try {
                    postData = contentObj.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return postData;
            }
        });
    }

    /**
     * Sends the ids of the chosen options for one vote, plus unique_code when one is given.
     */
    public static void submitVote(PublishInfo voteInfo, final List<WZVoteOption> options, final String uniqueCode, Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://app.server.example:8443/vote/%d/vote/", voteInfo.getId());

        dispatch(new GsonRequest<SimpleResponse>(Request.Method.POST, url, SimpleResponse.class, listener, errorListener) {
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
                JSONObject contentObj = new JSONObject();
                try {
                    JSONArray optionIdsArray = new JSONArray();

                    if (uniqueCode != null) {
                        contentObj.put("unique_code", uniqueCode);
                    }

                    // Only option ids are sent, in list order; ids 7 and 9 give "options":[7,9],
                    // and an empty list still sends "options":[].
                    for (WZVoteOption option : options) {
                        optionIdsArray.put(option.getId());
                    }
                    contentObj.put("options", optionIdsArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                byte[] postData = null;
                try {
                    postData = contentObj.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                return postData;
            }
        });
    }

    /**
     * Lists the members who chose one option, 20 per page when built here; a non-empty theUrl is
     * used unchanged.
     */
    public static void getVotedMembers(long optionId, String theUrl, Response.Listener<VotedMemberResponse> listener, Response.ErrorListener errorListener) {
        String url;
        if (TextUtils.isEmpty(theUrl)) {
            url = String.format(Locale.US, "https://app.server.example:8443/vote/option/%d/member/?page_size=20", optionId);
        } else {
            url = theUrl;
        }

        dispatch(new GsonRequest<VotedMemberResponse>(Request.Method.GET, url, VotedMemberResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        });
    }

    /**
     * Uses a page size of 10 on the first request, while the other activity and vote lists here
     * use 20.
     */
    public static void listUserActivities(String theUrl, Response.Listener<PublishListResponse> listener, Response.ErrorListener errorListener) {
        String url = TextUtils.isEmpty(theUrl) ? "https://app.server.example:8443/activity/user/?page_size=10" : theUrl;

        requestPublishList(url, listener, errorListener);
    }

    public static void getMainPageContent(int activityNumber, Response.Listener<MainPageContentResponse> listener, Response.ErrorListener errorListener) {
        // activityNumber is passed unchanged as the flag query parameter.
        String url = String.format(Locale.US, "https://app.server.example:8443/activity/main/?flag=%d", activityNumber);
        dispatch(new GsonRequest<MainPageContentResponse>(Request.Method.GET, url, MainPageContentResponse.class, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        });
    }

    /**
     * Same pattern as the other list methods: a default first page of 20 unless theUrl is
     * non-empty.
     */
    public static void listStartedActivities(String theUrl, Response.Listener<PublishListResponse> listener, Response.ErrorListener errorListener) {
        String url = TextUtils.isEmpty(theUrl) ? "https://app.server.example:8443/activity/start/?page_size=20" : theUrl;

        requestPublishList(url, listener, errorListener);
    }

    /**
     * Friends' joined activities, 20 per page when the default URL is built.
     */
    public static void listFriendActivities(String theUrl, Response.Listener<PublishListResponse> listener, Response.ErrorListener errorListener) {
        String url = TextUtils.isEmpty(theUrl) ? "https://app.server.example:8443/activity/friend/joined/?page_size=20" : theUrl;

        requestPublishList(url, listener, errorListener);
    }

    /**
     * Liked activities, 20 per page when the default URL is built.
     */
    public static void listLikedActivities(String theUrl, Response.Listener<PublishListResponse> listener, Response.ErrorListener errorListener) {
        String url = TextUtils.isEmpty(theUrl) ? "https://app.server.example:8443/activity/like/?page_size=20" : theUrl;

        requestPublishList(url, listener, errorListener);
    }

    /**
     * Common GET for every list endpoint that returns PublishListResponse; it adds only the auth
     * headers, so paging is carried entirely by the URL.
     */
    private static void requestPublishList(String url, Response.Listener<PublishListResponse> listerner, Response.ErrorListener errorListener) {
        dispatch(new GsonRequest<PublishListResponse>(Request.Method.GET, url, PublishListResponse.class, listerner, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return getAuthHeaders();
            }
        });
    }

    /**
     * Votes are parsed with the same PublishListResponse type as activities and publishes.
     */
    public static void listUserVotes(String theUrl, Response.Listener<PublishListResponse> listener, Response.ErrorListener errorListener) {
        String url = TextUtils.isEmpty(theUrl) ? "https://app.server.example:8443/vote/user/?page_size=20" : theUrl;

        requestPublishList(url, listener, errorListener);
    }

    /**
     * Returns null for a null list so callers omit media_files, an empty array for an empty list,
     * and otherwise one server JSON object per file in list order.
     */
    private static JSONArray buildMediaFiles(PublishInfo publishInfo) {
        JSONArray mediaFileArray = new JSONArray();

        if (publishInfo.getMediaFiles() == null) {
            mediaFileArray = null;
        } else if (!publishInfo.getMediaFiles().isEmpty()) {
            for (WZMediaFile mediaFile : publishInfo.getMediaFiles()) {
                mediaFileArray.put(mediaFile.toServerJsonObject());
            }
        }

        return mediaFileArray;
    }

    /**
     * Same null and empty rule as buildMediaFiles, giving the shared group ids as plain numbers,
     * for example [3,8].
     */
    private static JSONArray buildGroupIds(PublishInfo publishInfo) {
        JSONArray groupIdsArray = new JSONArray();

        if (publishInfo.getSharedGroups() == null) {
            groupIdsArray = null;
        } else if (!publishInfo.getSharedGroups().isEmpty()) {
            for (Long groupIds : publishInfo.getSharedGroups()) {
                groupIdsArray.put(groupIds);
            }
        }

        return groupIdsArray;
    }

    /**
     * Same null and empty rule; each option becomes an object with media_files when it has a media
     * file, or with its name otherwise, never both.
     */
    private static JSONArray buildVoteOptions(PublishInfo publishInfo) {
        JSONArray voteOptionsArray = new JSONArray();

        if (publishInfo.getVoteOptions() == null) {
            voteOptionsArray = null;
        } else if (!publishInfo.getVoteOptions().isEmpty()) {
            for (WZVoteOption option : publishInfo.getVoteOptions()) {
                JSONObject optionObj = new JSONObject();
                try {
                    WZMediaFile mediaFile = option.getMedia_files();
                    if (mediaFile != null) {
                        optionObj.put("media_files", mediaFile.toServerJsonObject());
                    } else {
                        optionObj.put("name", option.getName());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An option whose put fails is skipped, so the array can hold fewer entries
                    // than the option list.
                    continue;
                }

                voteOptionsArray.put(optionObj);
            }
        }

        return voteOptionsArray;
    }

    /**
     * Sends the given method and URL with a body of just the comment text; postComment and both
     * delete methods go through here.
     */
    public static void sendComment(int method, String theUrl, PublishInfo info,
                                   final String content, Response.Listener<SimpleResponse> listerner, Response.ErrorListener errorListener) {
        dispatch(new GsonRequest<SimpleResponse>(method, theUrl, SimpleResponse.class, listerner, errorListener) {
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
                JSONObject contentObj = new JSONObject();
                try {
                    // Null or empty content becomes "", so the comment key is always present,
                    // unlike the content key in reportPublish.
                    contentObj.put("comment", TextUtils.isEmpty(content) ? "" : content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                byte[] postData = null;
                try {
                    postData = contentObj.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Null only if UTF-8 encoding fails, in which case Volley sends no body.
                return postData;
            }
        });
    }
}
