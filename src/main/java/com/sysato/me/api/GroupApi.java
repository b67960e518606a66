/*
 * Wraps the server's group endpoints as static, fire-and-forget HTTP calls. Each method formats a
 * URL, builds an anonymous GsonRequest subclass that attaches the inherited auth headers and, for
 * writes, a UTF-8 JSON body, and then passes it to the inherited dispatch. The parsed result or
 * the error reaches the caller only through the supplied listener or errorListener, never as a
 * return value. No state is kept between calls, so they can be made in any order. List calls take
 * a nextUrl that, when non-empty, fully replaces the first-page URL, so any later page comes from
 * a URL the caller supplies.
 */
package com.sysato.me.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.api.base.GsonRequest;
import com.sysato.me.model.response.FaceToFaceGroupResponse;
import com.sysato.me.model.response.GroupAllNewMemberListResponse;
import com.sysato.me.model.response.GroupCreateResponse;
import com.sysato.me.model.response.GroupDetailResponse;
import com.sysato.me.model.response.GroupListResponse;
import com.sysato.me.model.response.GroupMemberListResponse;
import com.sysato.me.model.response.GroupMemberResponse;
import com.sysato.me.model.response.GroupNewMemberListResponse;
import com.sysato.me.model.response.InviteGroupMemberResponse;
import com.sysato.me.model.response.PermissionListResponse;
import com.sysato.me.model.response.ReplyJoinedGroupCommentResponse;
import com.sysato.me.model.response.ShareObjectResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.TransferGroupResponse;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static and no field exists, so the class only groups request builders. The hooks
 * overridden in each anonymous request run when Volley sends the request, not when the enclosing
 * method returns.
 */
public class GroupApi extends BaseHttpAdapter {

    /**
     * Fetches one page of groups. A null or empty nextUrl requests the first page with
     * page_size=100. Any other value is used verbatim, so its page size and query come from that
     * string, not from this method.
     */
    public static void getGroupList(String nextUrl, Listener<GroupListResponse> listener,
            ErrorListener errorListener) {
        String url = "https://server.example:8443/group/?page_size=100";

        if (!TextUtils.isEmpty(nextUrl)) {
            url = nextUrl;
        }

        // An anonymous subclass lets each call override Volley's hooks inline, using values
        // captured from the method's parameters.
        GsonRequest<GroupListResponse> request =
                new GsonRequest<GroupListResponse>(Method.GET, url, GroupListResponse.class,
                        listener, errorListener) {

                    // Volley calls this when it sends the request, so the headers are whatever
                    // getAuthHeaders returns at that moment rather than when the request was
                    // built.
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }
                };

        // Nothing is returned here; the outcome arrives later through listener or errorListener.
        dispatch(request);
    }

    public static void getGroupMemberList(long groupId, String nextUrl,
            Listener<GroupMemberListResponse> listener, ErrorListener errorListener) {
        // Locale.US keeps %d as plain ASCII digits whatever the device locale is, so the path
        // stays parseable; for example, group 42 becomes /group/42/member/?page_size=100.
        String defaultUrl =
                String.format(Locale.US, "https://server.example:8443/group/%d/member/?page_size=100",
                        groupId);

        // TextUtils.isEmpty treats null and "" alike, so either one selects the first page built
        // above.
        String url = TextUtils.isEmpty(nextUrl) ? defaultUrl : nextUrl;

        GsonRequest<GroupMemberListResponse> request =
                new GsonRequest<GroupMemberListResponse>(Method.GET, url,
                        GroupMemberListResponse.class, listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }
                };

        dispatch(request);
    }

    /**
     * Invites users by id. The list is captured by reference and read only when Volley calls
     * getBody, so changes made to it after this method returns can still reach the body. A null
     * list throws NullPointerException inside getBody, not here.
     */
    public static void inviteGroupMembers(final ArrayList<UserInfo> members, final long groupId,
            Listener<InviteGroupMemberResponse> listener, ErrorListener errorListener) {

        String url =
                String.format(Locale.US, "https://server.example:8443/group/%d/member/", groupId);

        GsonRequest<InviteGroupMemberResponse> request =
                new GsonRequest<InviteGroupMemberResponse>(Method.POST, url,
                        InviteGroupMemberResponse.class, listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                    // Declaring JSON keeps the header consistent with the bytes from getBody;
                    // Volley's default content type is form-encoded, which would not describe this
                    // body.
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // Builds {"user_ids":[...]} with one entry per UserInfo in list order.
                        // Duplicates are sent as given, and an empty list sends "user_ids":[].
                        JSONObject json = new JSONObject();

                        try {
                            JSONArray users = new JSONArray();

                            for (UserInfo user : members) {
                                users.put(user.getUserId());
                            }

                            json.put("user_ids", users);

                        } catch (JSONException e) {
                            // A JSONException is only logged, so whatever was added to json before
                            // it is still sent.
                            e.printStackTrace();
                        }

                        // Starts as null, so if the encoding step fails, null is what this method
                        // returns.
                        byte[] body = null;
                        try {
                            // Naming the charset keeps the bytes independent of the platform
                            // default encoding.
                            body = json.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Sends a PUT containing only the fields whose getters return non-null, so a null field is
     * left out of the body rather than sent as null. groupInfo must be non-null because its id is
     * read here, before any request exists.
     */
    public static void updateGroup(final GroupInfo groupInfo,
            Listener<GroupDetailResponse> listener, ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://server.example:8443/group/%d/", groupInfo.getId());

        GsonRequest<GroupDetailResponse> request =
                new GsonRequest<GroupDetailResponse>(Method.PUT, url, GroupDetailResponse.class,
                        listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        JSONObject json = new JSONObject();

                        try {
                            if (groupInfo.getName() != null) {
                                json.put("group_name", groupInfo.getName());
                            }

                            if (groupInfo.getDescription() != null) {
                                json.put("description", groupInfo.getDescription());
                            }

                            if (groupInfo.getIcon() != null) {
                                json.put("icon_url", groupInfo.getIcon());
                            }

                            // Presence is tested with getGroupReviewOn while the value comes from
                            // isGroupReviewOn; a null leaves apply_mode out of the body entirely.
                            if (groupInfo.getGroupReviewOn() != null) {
                                json.put("apply_mode", groupInfo.isGroupReviewOn());
                            }

                            JSONArray imageDescArray = new JSONArray();

                            // The image list is also captured by reference and read when Volley
                            // builds the body.
                            ArrayList<WZMediaFile> imageDesc = groupInfo.getImageDesc();

                            // A null list omits image_desc, while an empty list sends
                            // "image_desc":[]. Each file is converted by its own
                            // toServerJsonObject and kept in list order.
                            if (imageDesc != null) {
                                for (WZMediaFile imgFile : imageDesc) {
                                    imageDescArray.put(imgFile.toServerJsonObject());
                                }

                                json.put("image_desc", imageDescArray);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        byte[] body = null;
                        try {
                            body = json.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Only the id of groupInfo is read; its other fields have no effect on this GET, which carries
     * no body.
     */
    public static void getGroupDetail(GroupInfo groupInfo,
            Listener<GroupDetailResponse> listener, ErrorListener errorListener) {
        String url = String.format(Locale.US, "https://server.example:8443/group/%d/", groupInfo.getId());

        GsonRequest<GroupDetailResponse> request =
                new GsonRequest<GroupDetailResponse>(Method.GET, url, GroupDetailResponse.class,
                        listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                };

        dispatch(request);
    }

    /**
     * POSTs to member_quit with a JSON content type but no getBody override here, so any body
     * comes from GsonRequest or Volley's base request. The group is identified only by the URL.
     */
    public static void quitGroup(long groupId,
            Listener<SimpleResponse> listener, ErrorListener errorListener) {
        String url =
                String.format(Locale.US, "https://server.example:8443/group/%d/member_quit/",
                        groupId);

        GsonRequest<SimpleResponse> request =
                new GsonRequest<SimpleResponse>(Method.POST, url, SimpleResponse.class, listener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };

        dispatch(request);
    }

    /**
     * The parameter order is (memberId, groupId), but the URL puts the group first; for example,
     * removeGroupMember(7, 42, ...) sends DELETE /group/42/member/7/.
     */
    public static void removeGroupMember(long memberId, long groupId,
            Listener<SimpleResponse> listener, ErrorListener errorListener) {
        String url =
                String.format(Locale.US, "https://server.example:8443/group/%d/member/%d/",
                        groupId, memberId);

        GsonRequest<SimpleResponse> request =
                new GsonRequest<SimpleResponse>(Method.DELETE, url, SimpleResponse.class, listener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };

        dispatch(request);
    }

    /**
     * Takes no id and no nextUrl, so this is a single GET against the friend/group/ path with no
     * paging.
     */
    public static void getPermissionList(
            Listener<PermissionListResponse> listener, ErrorListener errorListener) {
        String url = "https://server.example:8443/friend/group/";

        GsonRequest<PermissionListResponse> request =
                new GsonRequest<PermissionListResponse>(Method.GET, url,
                        PermissionListResponse.class, listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                };

        dispatch(request);
    }

    /**
     * GETs the share data for one group; the id is formatted with Locale.US like the other paths.
     */
    public static void getGroupShareUrl(long groupId,
            Listener<ShareObjectResponse> listener, ErrorListener errorListener) {
        String url =
                String.format(Locale.US, "https://server.example:8443/group/%d/shareurl/",
                        groupId);

        GsonRequest<ShareObjectResponse> request =
                new GsonRequest<ShareObjectResponse>(Method.GET, url,
                        ShareObjectResponse.class, listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                };

        dispatch(request);
    }

    /**
     * Applies to join a group, with a free-text comment in the JSON body.
     */
    public static void applyToJoinGroup(long groupId, final String comment,
            Listener<GroupMemberResponse> listener, ErrorListener errorListener) {
        String url =
                String.format(Locale.US, "https://server.example:8443/group/%d/apply/",
                        groupId);

        GsonRequest<GroupMemberResponse> request =
                new GsonRequest<GroupMemberResponse>(Method.POST, url, GroupMemberResponse.class,
                        listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        JSONObject json = new JSONObject();

                        try {
                            // On Android, putting a null value removes the key, so a null comment
                            // yields the body {} rather than "comment":null.
                            json.put("comment", comment);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        byte[] body = null;
                        try {
                            body = json.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Both ids come from groupMemberInfo; group 42 with member 7 gives PUT /group/42/member/7/. As
     * in updateGroup, only non-null fields are written.
     */
    public static void updateGroupMember(final GroupMemberInfo groupMemberInfo,
            Listener<GroupMemberResponse> listener, ErrorListener errorListener) {
        String url =
                String.format(Locale.US, "https://server.example:8443/group/%d/member/%d/",
                        groupMemberInfo.getGroupId(), groupMemberInfo.getId());

        GsonRequest<GroupMemberResponse> request =
                new GsonRequest<GroupMemberResponse>(Method.PUT, url, GroupMemberResponse.class,
                        listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        JSONObject json = new JSONObject();

                        try {
                            if (groupMemberInfo.getAlias() != null) {
                                json.put("alias", groupMemberInfo.getAlias());
                            }
                            // Presence is checked with getDisturbTurnOn, but the value written is
                            // isDisturbTurnOn.
                            if (groupMemberInfo.getDisturbTurnOn() != null) {
                                json.put("disturb_mode", groupMemberInfo.isDisturbTurnOn());
                            }
                            
                            // The value returned by getMsgMode is put into the body as is,
                            // whatever its type.
                            if (groupMemberInfo.getMsgMode() != null) {
                                json.put("msg_mode", groupMemberInfo.getMsgMode());
                            }
                            
                            // Presence is checked with getGroupRoleObj, but the value comes from
                            // getGroupRole and is sent as a string; a role of 2 becomes
                            // "group_role":"2".
                            if (groupMemberInfo.getGroupRoleObj() != null) {
                                json.put("group_role", String.valueOf(groupMemberInfo.getGroupRole()));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        byte[] body = null;
                        try {
                            body = json.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }

                };

        dispatch(request);
    }

    /**
     * Creates a group from the chosen users and a name. The list and the name are read when Volley
     * builds the body, and a null list throws NullPointerException there.
     */
    public static void createGroup(final ArrayList<UserInfo> members, final String name,
            Listener<GroupCreateResponse> listener, ErrorListener errorListener) {

        String url = "https://server.example:8443/group/";

        GsonRequest<GroupCreateResponse> request =
                new GsonRequest<GroupCreateResponse>(Method.POST, url,
                        GroupCreateResponse.class, listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        JSONObject json = new JSONObject();

                        try {
                            JSONArray users = new JSONArray();

                            for (UserInfo user : members) {
                                users.put(user.getUserId());
                            }

                            // For users with ids 5 and 9 and the name "Team", the body holds
                            // group_type "0" as a string, group_name "Team", members [5,9] and
                            // apply_mode true.
                            json.put("group_type", "0");
                            json.put("group_name", name);
                            json.put("members", users);
                            // apply_mode is always true at creation, whatever the caller wants;
                            // updateGroup is the path that can send a different value later.
                            json.put("apply_mode", true);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        byte[] body = null;
                        try {
                            body = json.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Joins a face-to-face group by numeric code. The group is not named in the URL or the body,
     * so the code is the only thing identifying what to join.
     */
    public static void joinFaceToFaceGroup(final int code,
            Listener<FaceToFaceGroupResponse> listener, ErrorListener errorListener) {

        String url = "https://server.example:8443/group/facetoface/apply/";

        GsonRequest<FaceToFaceGroupResponse> request =
                new GsonRequest<FaceToFaceGroupResponse>(Method.POST, url,
                        FaceToFaceGroupResponse.class, listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        JSONObject json = new JSONObject();

                        try {
                            // The int is written as a JSON number, for example {"code":1234}, not
                            // as a string.
                            json.put("code", code);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        byte[] body = null;
                        try {
                            body = json.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }
                };

        dispatch(request);
    }

    /**
     * Removes several members in one POST to member/remove/ rather than issuing one DELETE per
     * member.
     */
    public static void removeGroupMembers(final ArrayList<GroupMemberInfo> members,
            long groupId, Listener<SimpleResponse> listener, ErrorListener errorListener) {
        String url =
                String.format(Locale.US, "https://server.example:8443/group/%d/member/remove/",
                        groupId);

        GsonRequest<SimpleResponse> request =
                new GsonRequest<SimpleResponse>(Method.POST, url, SimpleResponse.class, listener,
                        errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        JSONObject json = new JSONObject();

                        try {
                            JSONArray memberIds = new JSONArray();

                            // Sends each membership's getId, not a user id, unlike
                            // inviteGroupMembers and createGroup, which send getUserId. An empty
                            // list sends "member_ids":[].
                            for (GroupMemberInfo member : members) {
                                memberIds.put(member.getId());
                            }

                            json.put("member_ids", memberIds);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        byte[] body = null;
                        try {
                            body = json.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }

                };

        dispatch(request);
    }
    
    /**
     * The group comes from the member's own getGroupId, so no separate group id is passed in;
     * member 7 of group 42 gives POST /group/42/transfer/ with {"member_id":7}.
     */
    public static void transferGroup(final GroupMemberInfo groupMemberInfo,
            Listener<TransferGroupResponse> listener, ErrorListener errorListener) {
        String url =
                String.format(Locale.US, "https://server.example:8443/group/%d/transfer/",
                		groupMemberInfo.getGroupId());

        GsonRequest<TransferGroupResponse> request =
        		new GsonRequest<TransferGroupResponse>(Method.POST, url, TransferGroupResponse.class,
                        listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        JSONObject json = new JSONObject();

                        try {
                            json.put("member_id", groupMemberInfo.getId());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        byte[] body = null;
                        try {
                            body = json.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }

                };

        dispatch(request);
    }
    
    /**
     * Lists pending members of one group. Unlike the other group list calls, the first-page URL
     * sets no page_size, and a non-empty nextUrl replaces it verbatim.
     */
    public static void getPendingMembers(long groupId, String nextUrl,
            Listener<GroupNewMemberListResponse> listener, ErrorListener errorListener) {
        String defaultUrl =
                String.format(Locale.US, "https://server.example:8443/group/%d/pending/",
                		groupId);

        String url = TextUtils.isEmpty(nextUrl) ? defaultUrl : nextUrl;

        GsonRequest<GroupNewMemberListResponse> request =
                new GsonRequest<GroupNewMemberListResponse>(Method.GET, url,
                		GroupNewMemberListResponse.class, listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }
                };

        dispatch(request);
    }
    
    /**
     * Approves a pending member of the given group with a POST to /approve/.
     */
    public static void approveGroupMember(long groupId,
            final long memberId, Listener<GroupMemberResponse> listener, ErrorListener errorListener) {
        String url =
                String.format(Locale.US, "https://server.example:8443/group/%d/approve/",
                		groupId);

        GsonRequest<GroupMemberResponse> request =
        		new GsonRequest<GroupMemberResponse>(Method.POST, url, GroupMemberResponse.class,
                        listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        JSONObject json = new JSONObject();

                        try {
                            // The value passed in as memberId is written under the key user_id.
                            json.put("user_id", memberId);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        byte[] body = null;
                        try {
                            body = json.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }

                };

        dispatch(request);
    }
    
    /**
     * Lists join requests across groups, not for one group, asking for page_size=20 on the first
     * page.
     */
    public static void getGroupRequests(String nextUrl, Listener<GroupNewMemberListResponse> listener,
            ErrorListener errorListener) {
        // The pattern has no format specifiers and no arguments, so String.format returns it
        // unchanged; Locale is irrelevant here because nothing is formatted.
        String defaultUrl = String.format("https://server.example:8443/group/request/?page_size=20");

        String url = TextUtils.isEmpty(nextUrl) ? defaultUrl : nextUrl;

        GsonRequest<GroupNewMemberListResponse> request =
                new GsonRequest<GroupNewMemberListResponse>(Method.GET, url,
                		GroupNewMemberListResponse.class, listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }
                };

        dispatch(request);
    }
    
    /**
     * Posts a text reply on one join request, identified by requestId in the path.
     */
    public static void replyToGroupRequest(long requestId, 
            final String text, Listener<ReplyJoinedGroupCommentResponse> listener, ErrorListener errorListener) {
        String url =
                String.format(Locale.US, "https://server.example:8443/group/request/%d/comment/",
                		requestId);

        GsonRequest<ReplyJoinedGroupCommentResponse> request =
        		new GsonRequest<ReplyJoinedGroupCommentResponse>(Method.POST, url, ReplyJoinedGroupCommentResponse.class,
                        listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {

                        JSONObject json = new JSONObject();

                        try {
                            // As with applyToJoinGroup, a null text removes the key, so the body
                            // becomes {}.
                            json.put("text", text);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        byte[] body = null;
                        try {
                            body = json.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        return body;
                    }

                };

        dispatch(request);
    }
    
    /**
     * GETs one join request by id; its response type differs from the list calls, which use
     * GroupNewMemberListResponse.
     */
    public static void getGroupRequestDetail(long requestId, 
            Listener<GroupAllNewMemberListResponse> listener, ErrorListener errorListener) {
        String url =
                String.format(Locale.US, "https://server.example:8443/group/request/%d/",
                		requestId);

        GsonRequest<GroupAllNewMemberListResponse> request =
        		new GsonRequest<GroupAllNewMemberListResponse>(Method.GET, url, GroupAllNewMemberListResponse.class,
                        listener, errorListener) {

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        return GroupApi.getAuthHeaders();
                    }

                };

        dispatch(request);
    }
}
