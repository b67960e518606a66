/*
 * Turns each group operation into a deferred Runnable: a static factory fills a private instance
 * with a numeric command code, a parameter object and a callback, and run() switches on that code
 * to one do* method. Most do* methods build a Volley success listener and error listener and pass
 * both to a GroupApi call, so results arrive later through the callback rather than from run().
 * Success listeners mostly check the response meta first and report its code through onError,
 * while error listeners let NetworkErrorHelper handle server errors before reporting a derived
 * code. Updating group info may first upload media through MediaUploader and send the update only
 * after that upload succeeds.
 */
package com.sysato.me.d.group;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.callback.CompletionCallback;
import com.sysato.me.upload.MediaUploader;
import com.sysato.me.upload.UploadCallback;
import com.sysato.me.upload.UploadRequest;
import com.sysato.me.model.response.FaceToFaceGroupResponse;
import com.sysato.me.model.response.Group;
import com.sysato.me.model.response.GroupAllNewMemberListResponse;
import com.sysato.me.model.response.GroupCreateResponse;
import com.sysato.me.model.response.GroupDetailResponse;
import com.sysato.me.model.response.GroupListResponse;
import com.sysato.me.model.response.GroupMember;
import com.sysato.me.model.response.GroupMemberListResponse;
import com.sysato.me.model.response.GroupMemberResponse;
import com.sysato.me.model.response.GroupNewMemberListResponse;
import com.sysato.me.model.response.InviteGroupMemberResponse;
import com.sysato.me.model.response.Page;
import com.sysato.me.model.response.PermissionGroup;
import com.sysato.me.model.response.PermissionListResponse;
import com.sysato.me.model.response.ReplyJoinedGroupCommentResponse;
import com.sysato.me.model.response.ShareObjectResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.TransferGroupResponse;
import com.sysato.me.model.vo.GroupInfo;
import com.sysato.me.model.vo.GroupMemberInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.api.GroupApi;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组相关命令
 */
public class GroupCommand implements Runnable {

    /**
     * Log tag shared by every log line in this class, including the command number logged at the
     * start of run().
     */
    private static final String TAG = GroupCommand.class.getSimpleName();

    /**
     * Dispatch code read by run(). Each factory sets one fixed value, and the do* method chosen by
     * that value casts param and callback to the types that same factory stored, so a factory and
     * its switch case must keep the same number.
     */
    private int command;

    /**
     * Handed to NetworkErrorHelper.handleServerError in every error listener and to MediaUploader
     * when group media is uploaded.
     */
    private Context context;

    /**
     * Per-command argument: a boxed value (String, Integer or Long), a model object, or one of the
     * private holder classes below. It stays null for the permission-group command, whose handler
     * never reads it.
     */
    private Object param;

    /**
     * Declared as the base interface. Handlers either call onError on it directly or cast it to
     * the sub-interface their factory accepted before calling the success method.
     */
    private GroupCallback callback;

    /**
     * 获取群列表
     * @param userId
     * @param callback
     */
    public static GroupCommand syncGroup(Context context, String userId, GroupListCallback callback) {

        // The user id string is stored as param, and doSyncGroup passes it to
        // GroupApi.getGroupList as that call's page URL argument.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.param = userId;
        groupCommand.command = 1;
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 创建群聊
     *
     * @param context
     * @param users
     * @param callback
     */
    public static GroupCommand createChatGroup(Context context, ArrayList<UserInfo> users, String name, CreateGroupCallback callback) {

        // Users and name are bundled into CreateChatParams so the single param field can carry
        // both values to doCreateChatGroup.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.param = new CreateChatParams(users, name);
        groupCommand.command = 2;
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 当面对面组群后详细信息
     *
     * @param context
     * @param faceToFaceCode
     * @param callback
     * @return
     */
    public static GroupCommand createFaceToFaceGroup(Context context, int faceToFaceCode, CreateGroupCallback callback) {

        // The int code is autoboxed to an Integer here and unboxed in doCreateFaceToFaceGroup,
        // which joins by code and reports the result through onGroupCreated.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.param = faceToFaceCode;
        groupCommand.command = 8;
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 获取群成员
     *
     * @param context
     * @param groupId
     * @param callback
     * @return
     */
    public static GroupCommand getGroupMembers(Context context, long groupId, String pageUrl, GroupMembersCallback callback) {

        // pageUrl is passed unchanged to GroupApi.getGroupMemberList. onMembers hands back the
        // next page URL read from the response, and a caller can pass that value here to request a
        // following page.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.param = new GroupMembersParams(groupId, pageUrl);
        groupCommand.command = 3;
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 邀请用户
     *
     * @param context
     * @param users
     * @param groupId
     * @param callback
     * @return
     */
    public static GroupCommand inviteMembers(Context context, ArrayList<UserInfo> users, long groupId, InviteMembersCallback callback) {

        // InviteMembersParams keeps a reference to this user list, not a copy, so changes made to
        // the list before run() executes reach the request.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.param = new InviteMembersParams(users, groupId);
        groupCommand.command = 4;
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 更新群信息
     *
     * @param context
     * @param groupInfo
     * @param callback
     * @return
     */
    public static GroupCommand updateGroupInfo(Context context, GroupInfo groupInfo, String iconUrl, CreateGroupCallback callback) {

        // A non-empty icon path becomes a local image file inside GroupUploadParams. In
        // doUpdateGroupInfo, that icon together with any image description lacking a URL decides
        // whether an upload runs before the update is sent.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.param = new GroupUploadParams(groupInfo, iconUrl);
        groupCommand.command = 5;
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 获取新成员
     *
     * @param context
     * @param groupInfo
     * @return
     */
    public static GroupCommand getNewMembers(Context context, GroupInfo groupInfo, String pageUrl, NewMembersCallback callback) {

        // The code is set before param here, unlike in most factories. The order has no effect,
        // because run() reads both values only later.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.command = 16;
        groupCommand.param = new GroupNewMembersParams(groupInfo, pageUrl);
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 获取群组信息
     *
     * @param context
     * @param callback
     * @return
     */
    public static GroupCommand getGroupInfo(Context context, GroupInfo groupInfo, GroupInfoCallback callback) {

        // The whole GroupInfo goes to GroupApi.getGroupDetail. The result comes back through
        // onGroupInfo, paired with the member info from the response or with null.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.param = groupInfo;
        groupCommand.command = 11;
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 退出群
     *
     * @param context
     * @param groupId
     * @param callback
     * @return
     */
    public static GroupCommand quitGroup(Context context, long groupId, RemoveCallback callback) {

        // The long is autoboxed to a Long, and doQuitGroup casts it back. Storing any other boxed
        // type here would make that cast throw.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.param = groupId;
        groupCommand.command = 6;
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 修改组群成员信息
     *
     * @param context
     * @param memberInfo
     * @param callback
     * @return
     */
    public static GroupCommand updateMemberInfo(Context context, GroupMemberInfo memberInfo, MemberInfoCallback callback) {

        // The member object itself becomes the param. doUpdateMemberInfo sends it and answers with
        // a new GroupMemberInfo built from the server's reply.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.param = memberInfo;
        groupCommand.command = 9;
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 获取permission group
     *
     * @param context
     * @param callback
     * @return
     */
    public static GroupCommand getPermissionGroups(Context context, PermissionGroupsCallback callback) {

        // No param is set, so it stays null. doGetPermissionGroups sends a request without any
        // argument.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.command = 10;
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 获取分享链接
     *
     * @param context
     * @param callback
     * @return
     */
    public static GroupCommand getShareUrl(Context context, ShareUrlCallback callback, GroupInfo group) {

        // The GroupInfo is kept whole so onShareUrl can return it next to the URL. Only its id is
        // sent to the server.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.command = 12;
        groupCommand.param = group;
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 申请加入组群
     *
     * @param context
     * @param callback
     * @param groupId
     * @return
     */
    public static GroupCommand applyGroup(Context context, ApplyGroupCallback callback, long groupId, String requestReason) {

        // requestReason travels in ApplyGroupParams.reason to GroupApi.applyToJoinGroup, and the
        // group id is also used to build the placeholder member for code 2050004.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.command = 13;
        groupCommand.param = new ApplyGroupParams(groupId, requestReason);
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 删除组群成员
     *
     * @param context
     * @param callback
     * @param members
     * @param groupId
     * @return
     */
    public static GroupCommand removeGroupMembers(Context context, RemoveCallback callback, ArrayList<GroupMemberInfo> members, long groupId) {

        // Several members are removed in one request. The outcome is either
        // RemoveCallback.onSucceeded or an error code; no member data comes back.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.command = 14;
        groupCommand.param = new RemoveMembersParams(members, groupId);
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 转让群主
     *
     * @param context
     * @param callback
     * @param newOwner
     * @return
     */
    public static GroupCommand transferGroupOwner(Context context, RemoveCallback callback, GroupMemberInfo newOwner) {

        // Only the new owner's member info is stored and sent. GroupApi.transferGroup receives no
        // separate group id from this class.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.command = 15;
        groupCommand.param = new TransferOwnerParams(newOwner);
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 获取成员
     *
     * @param context
     * @param groupId
     * @param callback
     * @return
     */
    public static GroupCommand getAllMembers(Context context, String groupId, AllMembersCallback callback) {

        // This group id is a String, unlike the long ids used by the other factories. It goes
        // unchanged to GroupApi.getGroupRequests.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.command = 18;
        groupCommand.param = new GetAllMembersParams(groupId);
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 获取所有新成员
     *
     * @param context
     * @param requestId
     * @param callback
     * @return
     */
    public static GroupCommand getAllNewMembers(Context context, long requestId, AllNewMembersCallback callback) {

        // requestId is stored in the groupId field of AllNewMembersParams and later sent as the id
        // to GroupApi.getGroupRequestDetail.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.command = 20;
        groupCommand.param = new AllNewMembersParams(requestId);
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 回复在群中讨论的问题
     *
     * @param context
     * @param requestId
     * @param content
     * @param callback
     * @return
     */
    public static GroupCommand replyJoinedGroupComment(Context context, long requestId, String content, ReplyCommentCallback callback) {

        // requestId becomes ReplyCommentParams.commentId and is sent together with the content to
        // GroupApi.replyToGroupRequest.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.command = 19;
        groupCommand.param = new ReplyCommentParams(requestId, content);
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * 通过成员进群申请
     *
     * @param context
     * @param user
     * @param group
     * @param callback
     * @return
     */
    public static GroupCommand approveNewMember(Context context, UserInfo user, GroupInfo group, RemoveCallback callback) {

        // Both objects are kept, but only the group id and the user id are read when the request
        // is built.
        GroupCommand groupCommand = new GroupCommand();

        groupCommand.context = context;
        groupCommand.command = 17;
        groupCommand.param = new ApproveJoinParams(user, group);
        groupCommand.callback = callback;

        return groupCommand;
    }

    /**
     * Private so that instances come only from the static factories above. Those factories are
     * what keep each command code paired with matching param and callback types.
     */
    private GroupCommand() {
    }

    @Override
    public void run() {

        // run() only starts a request. Results come back later through the listeners, so returning
        // from run() does not mean the operation has finished.
        LogManager.info(TAG, "Group command: " + command);

        // Codes map one to one onto do* methods. For example, getAllNewMembers sets 20, so case 20
        // calls doGetAllNewMembers, which casts param to AllNewMembersParams and callback to
        // AllNewMembersCallback.
        switch (command) {
            case 1:
                doSyncGroup();
                break;

            case 2:
                doCreateChatGroup();
                break;

            case 3:
                doGetGroupMembers();
                break;

            case 4:
                doInviteMembers();
                break;

            case 5:
                doUpdateGroupInfo();
                break;

            case 6:
                doQuitGroup();
                break;

            case 7:
                doRemoveMember();
                break;

            case 8:
                doCreateFaceToFaceGroup();
                break;

            case 9:
                doUpdateMemberInfo();
                break;

            case 10:
                doGetPermissionGroups();
                break;

            case 11:
                doGetGroupInfo();
                break;

            case 12:
                doGetShareUrl();
                break;

            case 13:
                doApplyGroup();
                break;

            case 14:
                doRemoveMembers();
                break;

            case 15:
                doTransferOwner();
                break;

            case 16:
                doGetNewMembers();
                break;

            case 17:
                doApproveNewMember();
                break;

            case 18:
                doGetAllMembers();
                break;

            case 19:
                doReplyComment();
                break;

            case 20:
                doGetAllNewMembers();
                break;

            // Reached for any code no case handles. The callback then hears onInvalidCommand
            // rather than onError.
            default:
                LogManager.info(TAG, "Invalid command");
                callback.onInvalidCommand();
                break;
        }
    }

    private void doSyncGroup() {

        LogManager.info(TAG, "Sync group");

        // The string given to syncGroup is used here as the first page URL for the group list
        // request.
        loadGroupList((String) param);
    }

    private void loadGroupList(String pageUrl) {

        // Success listener: a failed meta goes to onError with the server's code, and anything
        // else is passed on to onGroupListLoaded.
        Response.Listener<GroupListResponse> responseListener = new Response.Listener<GroupListResponse>() {
            @Override
            public void onResponse(GroupListResponse response) {
                handleResponse(response);
            }

            public void handleResponse(GroupListResponse response) {

                // Failure is judged by the meta flag in the parsed body. Volley calls this
                // listener only for a response it has parsed, so HTTP and network errors go to
                // errListener instead.
                if (!response.getMeta().isSuccessed()) {
                    final int errorCode = response.getMeta().getCode();
                    GroupCommand.this.callback.onError(errorCode);
                    return;
                }

                onGroupListLoaded(response);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When the helper returns true it has dealt with the error itself, and the
                // callback gets no call at all. In that case a caller sees neither success nor
                // onError; the same pattern repeats in every error listener below.
                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                // Every other Volley error is reduced to an integer code by NetworkErrorHelper and
                // reported through the base onError.
                int errorCode = NetworkErrorHelper.getErrorCode(error);
                GroupCommand.this.callback.onError(errorCode);
            }
        };

        GroupApi.getGroupList(pageUrl, responseListener, errListener);
    }

    private void onGroupListLoaded(GroupListResponse response) {

        // nextUrl stays null when the response has no Page block. Otherwise it takes whatever
        // getNext returns.
        String nextUrl = null;

        Page page = response.getPage();
        if (page != null) {
            nextUrl = page.getNext();
        }

        // The raw Group list is passed on as returned. It is not converted to GroupInfo, unlike
        // the member lists in other handlers.
        ArrayList<Group> groups = response.getData();

        ((GroupListCallback) callback).onGroups(groups, nextUrl);
    }

    /* 创建聊天组 */
    private void doCreateChatGroup() {

        LogManager.info(TAG, "Create chat group");

        // The cast matches the CreateChatParams stored by createChatGroup, which is the only
        // factory that sets code 2.
        CreateChatParams params = (CreateChatParams) param;

        Response.Listener<GroupCreateResponse> responseListener = new Response.Listener<GroupCreateResponse>() {
            @Override
            public void onResponse(GroupCreateResponse response) {
                handleResponse(response);
            }

            public void handleResponse(GroupCreateResponse response) {

                // A failed meta reports the server's own code, and the handler returns before
                // reading any data.
                if (!response.getMeta().isSuccessed()) {
                    int errorCode = response.getMeta().getCode();
                    LogManager.info(TAG, "Create chat group failed --- " + errorCode);
                    ((CreateGroupCallback) GroupCommand.this.callback).onError(errorCode);
                    return;
                }

                // A successful meta with no data still counts as failure and reports the fixed
                // code 100000000. As a result, onGroupCreated is only ever called with a GroupInfo
                // built from real data.
                if (response.getData() == null) {
                    LogManager.info(TAG, "Create chat group failed, no group information");
                    ((CreateGroupCallback) GroupCommand.this.callback).onError(100000000);
                    return;
                }

                // The response's Group is wrapped in a GroupInfo before it reaches the callback.
                GroupInfo groupInfo = new GroupInfo(response.getData());

                LogManager.info(TAG, "Create chat group success: " + groupInfo.getName());

                ((CreateGroupCallback) GroupCommand.this.callback).onGroupCreated(groupInfo);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                LogManager.info(TAG, "Create chat group failed --- " + errorCode);
                ((CreateGroupCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        GroupApi.createGroup(params.users, params.name, responseListener, errListener);
    }

    /* 创建面对面组 */
    private void doCreateFaceToFaceGroup() {

        // Unboxes the Integer stored by createFaceToFaceGroup. A null param would throw here,
        // before any request is made.
        int faceToFaceCode = (Integer) param;

        LogManager.info(TAG, "Create group face to face, code" + faceToFaceCode);

        Response.Listener<FaceToFaceGroupResponse> responseListener = new Response.Listener<FaceToFaceGroupResponse>() {
            @Override
            public void onResponse(FaceToFaceGroupResponse response) {
                handleResponse(response);
            }

            public void handleResponse(FaceToFaceGroupResponse response) {

                if (!response.getMeta().isSuccessed()) {
                    int errorCode = response.getMeta().getCode();
                    LogManager.info(TAG, "Create group face to face failed --- " + errorCode);
                    ((CreateGroupCallback) GroupCommand.this.callback).onError(errorCode);
                    return;
                }

                // The face-to-face response nests its group one level down, so the data object is
                // checked before getGroup() is read from it.
                if (response.getData() == null) {
                    LogManager.info(TAG, "Create group face to face failed, no group information");
                    ((CreateGroupCallback) GroupCommand.this.callback).onError(100000000);
                    return;
                }

                // The nested group is wrapped in the same way as a created chat group, so both
                // paths hand the callback the same type.
                GroupInfo groupInfo = new GroupInfo(response.getData().getGroup());

                LogManager.info(TAG, "Create group face to face success: " + groupInfo.getName());

                ((CreateGroupCallback) GroupCommand.this.callback).onGroupCreated(groupInfo);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                LogManager.info(TAG, "Create group face to face failed --- " + errorCode);
                ((CreateGroupCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        // Joining by code reports through onGroupCreated, the same callback method used for
        // creating a chat group.
        GroupApi.joinFaceToFaceGroup(faceToFaceCode, responseListener, errListener);
    }

    /* 获取组群成员 */
    private void doGetGroupMembers() {

        LogManager.info(TAG, "Get group members");

        GroupMembersParams params = (GroupMembersParams) param;

        Response.Listener<GroupMemberListResponse> responseListener = new Response.Listener<GroupMemberListResponse>() {
            @Override
            public void onResponse(GroupMemberListResponse response) {
                handleResponse(response);
            }

            public void handleResponse(GroupMemberListResponse response) {

                if (!response.getMeta().isSuccessed()) {
                    int errorCode = response.getMeta().getCode();
                    LogManager.info(TAG, "Get group members failed --- " + errorCode);
                    ((GroupMembersCallback) GroupCommand.this.callback).onError(errorCode);
                    return;
                }

                // Starts empty so onMembers always receives a list. Null or empty data yields zero
                // members instead of null; for example, three returned members give a list of
                // three GroupMemberInfo objects.
                ArrayList<GroupMemberInfo> memberInfoList = new ArrayList<GroupMemberInfo>();
                if (response.getData() != null && !response.getData().isEmpty()) {
                    for (GroupMember member : response.getData()) {
                        GroupMemberInfo memberInfo = new GroupMemberInfo(member);
                        memberInfoList.add(memberInfo);
                    }
                }

                // The next page URL comes from the Page block and stays null when the response has
                // none.
                String nextUrl = null;
                if (response.getPage() != null) {
                    nextUrl = response.getPage().getNext();
                }

                LogManager.info(TAG, "Get group members success: member: " + memberInfoList.size() + " nextUrl: " + nextUrl);

                ((GroupMembersCallback) GroupCommand.this.callback).onMembers(memberInfoList, nextUrl);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                LogManager.info(TAG, "Get group members failed --- " + errorCode);
                ((GroupMembersCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        // groupId and pageUrl both come from the GroupMembersParams built in getGroupMembers.
        GroupApi.getGroupMemberList(params.groupId, params.pageUrl, responseListener, errListener);
    }

    /* 获取组群信息 */
    private void doGetGroupInfo() {

        LogManager.info(TAG, "Get group information");

        // The stored GroupInfo is sent whole to getGroupDetail rather than just its id.
        final GroupInfo groupParam = (GroupInfo) param;

        Response.Listener<GroupDetailResponse> responseListener = new Response.Listener<GroupDetailResponse>() {
            @Override
            public void onResponse(GroupDetailResponse response) {
                handleResponse(response);
            }

            // Unlike most handlers, this one tests the data rather than the meta flag. Any
            // response that carries a Group counts as success, whatever its meta says.
            public void handleResponse(GroupDetailResponse response) {

                Group group = response.getData();

                if (group != null) {
                    GroupInfo groupInfo = new GroupInfo(group);
                    GroupMemberInfo memberInfo = null;

                    // Member info is optional. When the Group has none, onGroupInfo receives null
                    // as its second argument.
                    if (group.getMember_info() != null) {
                        memberInfo = new GroupMemberInfo(group.getMember_info());
                    }

                    ((GroupInfoCallback) GroupCommand.this.callback).onGroupInfo(groupInfo, memberInfo);
                } else {
                    // 404 is the fallback used only when there is no meta to read. When a meta is
                    // present its code replaces the fallback; for example, a response with no data
                    // and meta code 403 reports 403.
                    int errorCode = 404;
                    if (response.getMeta() != null) {
                        errorCode = response.getMeta().getCode();
                    }

                    LogManager.info(TAG, "Get group information failed --- " + errorCode);
                    ((GroupInfoCallback) GroupCommand.this.callback).onError(errorCode);
                }
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                LogManager.info(TAG, "Get group information failed --- " + errorCode);
                ((GroupInfoCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        GroupApi.getGroupDetail(groupParam, responseListener, errListener);
    }

    private void doInviteMembers() {

        // The cast matches the InviteMembersParams stored by inviteMembers, which carries both the
        // users and the group id.
        InviteMembersParams params = (InviteMembersParams) param;

        LogManager.info(TAG, "Invite user to group: " + params.groupId);

        Response.Listener<InviteGroupMemberResponse> responseListener = new Response.Listener<InviteGroupMemberResponse>() {
            @Override
            public void onResponse(InviteGroupMemberResponse response) {
                handleResponse(response);
            }

            public void handleResponse(InviteGroupMemberResponse response) {

                if (!response.getMeta().isSuccessed()) {
                    int errorCode = response.getMeta().getCode();
                    LogManager.info(TAG, "Invite user failed --- " + errorCode);
                    ((InviteMembersCallback) GroupCommand.this.callback).onError(errorCode);
                    return;
                }

                // Returned members are each converted to GroupMemberInfo. Missing or empty data
                // gives onInvited an empty list, never null.
                ArrayList<GroupMemberInfo> memberInfoList = new ArrayList<GroupMemberInfo>();
                if (response.getData() != null && !response.getData().isEmpty()) {
                    for (GroupMember member : response.getData()) {
                        GroupMemberInfo memberInfo = new GroupMemberInfo(member);
                        memberInfoList.add(memberInfo);
                    }
                }

                LogManager.info(TAG, "Invite user success");

                ((InviteMembersCallback) GroupCommand.this.callback).onInvited(memberInfoList);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                LogManager.info(TAG, "Invite user failed --- " + errorCode);
                ((InviteMembersCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        // The user list and group id are sent together, and the server's member data becomes the
        // invited list.
        GroupApi.inviteGroupMembers(params.users, params.groupId, responseListener, errListener);
    }

    private void doRemoveMember() {

        RemoveMemberParams params = (RemoveMemberParams) param;

        LogManager.info(TAG, "Remove member: " + params.groupId);

        Response.Listener<SimpleResponse> responseListener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {

                if (!response.getMeta().isSuccessed()) {
                    final int errorCode = response.getMeta().getCode();
                    GroupCommand.this.callback.onError(errorCode);
                    return;
                }

                ((RemoveCallback) GroupCommand.this.callback).onSucceeded();
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                GroupCommand.this.callback.onError(NetworkErrorHelper.getErrorCode(error));
            }
        };

        GroupApi.removeGroupMember(params.groupId, params.userId, responseListener, errListener);
    }

    private void doUpdateGroupInfo() {

        // GroupUploadParams also serves as the upload request, so its own file list decides which
        // path runs.
        GroupUploadParams uploadParams = (GroupUploadParams) param;

        // The list is rebuilt on each call from the icon and from any image description that still
        // lacks a URL.
        List<WZMediaFile> newFileList = uploadParams.getUploadFiles();

        // With nothing to upload, the update is sent at once. Otherwise the upload runs first, and
        // only its success sends the same update.
        if (newFileList.isEmpty()) {
            fetchGroupInfo();
        } else {
            uploadGroupMedia();
        }
    }

    /**
     * Despite its name, this sends the stored group through GroupApi.updateGroup. It is reached
     * either directly or after a successful upload.
     */
    private void fetchGroupInfo() {

        GroupUploadParams uploadParams = (GroupUploadParams) param;

        Response.Listener<GroupDetailResponse> responseListener = new Response.Listener<GroupDetailResponse>() {
            @Override
            public void onResponse(GroupDetailResponse response) {
                handleResponse(response);
            }

            public void handleResponse(GroupDetailResponse response) {

                // A failed meta reports the server code through the base onError. Otherwise the
                // returned data is wrapped and passed to onGroupCreated.
                if (!response.getMeta().isSuccessed()) {
                    final int errorCode = response.getMeta().getCode();
                    GroupCommand.this.callback.onError(errorCode);
                    return;
                }

                ((CreateGroupCallback) GroupCommand.this.callback).onGroupCreated(new GroupInfo(response.getData()));
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                GroupCommand.this.callback.onError(errorCode);
            }
        };

        // uploadParams.group is the same GroupInfo object the caller passed in. An icon URL set on
        // it after an upload is therefore part of this request.
        GroupApi.updateGroup(uploadParams.group, responseListener, errListener);
    }

    private void uploadGroupMedia() {

        LogManager.info(TAG, "Upload group media");

        // Final so the upload callback can capture it. The params object itself is the
        // UploadRequest handed to MediaUploader.
        final GroupUploadParams uploadParams = (GroupUploadParams) param;

        MediaUploader.getInstance().uploadMedia(context, uploadParams, new UploadCallback() {
            @Override
            public void onUploadSuccess(UploadRequest uploadRequest) {
                // Only the icon's URL is copied into the group here. This method makes no change
                // to the image descriptions.
                if (uploadParams.icon != null) {
                    uploadParams.group.setIcon(uploadParams.icon.getUrl());
                }

                // The update is sent only after a successful upload; on the failure path it is
                // never sent.
                fetchGroupInfo();
            }

            // The uploader's own errorCode is not forwarded. Every upload failure reaches onError
            // with the single fixed code 10000002.
            @Override
            public void onUploadFailed(UploadRequest uploadRequest, int errorCode) {
                // media upload failure code
                callback.onError(10000002);
            }
        });
    }

    private void doUpdateMemberInfo() {

        // The member object stored by updateMemberInfo is sent as the request body source.
        GroupMemberInfo memberInfo = (GroupMemberInfo) param;

        // Logging reads getDisplayName, so a null param would throw here before any request is
        // made.
        LogManager.info(TAG, "Update group member info: " + memberInfo.getDisplayName());

        Response.Listener<GroupMemberResponse> responseListener = new Response.Listener<GroupMemberResponse>() {
            @Override
            public void onResponse(GroupMemberResponse response) {
                handleResponse(response);
            }

            public void handleResponse(GroupMemberResponse response) {

                if (!response.getMeta().isSuccessed()) {
                    int errorCode = response.getMeta().getCode();
                    LogManager.info(TAG, "Update group member failed --- " + errorCode);
                    ((MemberInfoCallback) GroupCommand.this.callback).onError(errorCode);
                    return;
                }

                LogManager.info(TAG, "Update group member success");

                // A new GroupMemberInfo is built from the returned data. The object that was sent
                // is not updated in place.
                GroupMemberInfo roomMemberInfo = new GroupMemberInfo(response.getData());
                ((MemberInfoCallback) GroupCommand.this.callback).onMemberUpdated(roomMemberInfo);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                LogManager.info(TAG, "Update group member failed --- " + errorCode);
                ((MemberInfoCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        GroupApi.updateGroupMember(memberInfo, responseListener, errListener);
    }

    private void doQuitGroup() {

        // The cast to Long matches the autoboxed long stored by quitGroup.
        Long groupId = (Long) param;

        LogManager.info(TAG, "Quit group: " + groupId);

        Response.Listener<SimpleResponse> responseListener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {

                // Three outcomes count as success: a successful meta, or a failed meta whose code
                // is 404 or 2050001. For example, code 404 skips this block and calls onSucceeded,
                // while code 500 reports onError(500).
                if (!response.getMeta().isSuccessed() &&
                        response.getMeta().getCode() != 404 &&
                        response.getMeta().getCode() != 2050001) {
                    int errorCode = response.getMeta().getCode();
                    LogManager.info(TAG, "Quit group failed --- " + errorCode);
                    ((GroupCallback) GroupCommand.this.callback).onError(errorCode);
                    return;
                }

                ((RemoveCallback) GroupCommand.this.callback).onSucceeded();
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                LogManager.info(TAG, "Quit group failed --- " + errorCode);
                ((GroupCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        // longValue() unboxes the stored Long for the API's long parameter.
        GroupApi.quitGroup(groupId.longValue(), responseListener, errListener);
    }

    private void doGetPermissionGroups() {

        LogManager.info(TAG, "Do get permission group");

        Response.Listener<PermissionListResponse> responseListener = new Response.Listener<PermissionListResponse>() {
            @Override
            public void onResponse(PermissionListResponse response) {
                handleResponse(response);
            }

            public void handleResponse(PermissionListResponse response) {

                // A failed meta reports its code through the base onError.
                if (!response.getMeta().isSuccessed()) {
                    final int errorCode = response.getMeta().getCode();
                    GroupCommand.this.callback.onError(errorCode);
                    return;
                }

                // The permission list is passed on as returned, with no conversion.
                ArrayList<PermissionGroup> permissionGroups = response.getData();

                ((PermissionGroupsCallback) GroupCommand.this.callback).onPermissionGroups(permissionGroups);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                GroupCommand.this.callback.onError(NetworkErrorHelper.getErrorCode(error));
            }
        };

        GroupApi.getPermissionList(responseListener, errListener);
    }

    private void doGetShareUrl() {

        LogManager.info(TAG, "Do get group share Url");

        // Final because the success listener captures it and returns it alongside the share URL.
        final GroupInfo groupInfo = (GroupInfo) param;

        Response.Listener<ShareObjectResponse> responseListener = new Response.Listener<ShareObjectResponse>() {
            @Override
            public void onResponse(ShareObjectResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ShareObjectResponse response) {

                // A failed meta is reported through ShareUrlCallback.onError, and the share data
                // is not read.
                if (!response.getMeta().isSuccessed()) {
                    int errorCode = response.getMeta().getCode();
                    ((ShareUrlCallback) GroupCommand.this.callback).onError(errorCode);
                    return;
                }

                ((ShareUrlCallback) GroupCommand.this.callback).onShareUrl(groupInfo, response.getData().getShare_url());
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                ((ShareUrlCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        // Only the group id is sent. The whole GroupInfo comes back through onShareUrl.
        GroupApi.getGroupShareUrl(groupInfo.getId(), responseListener, errListener);
    }

    private void doApplyGroup() {

        LogManager.info(TAG, "Do apply group");

        ApplyGroupParams params = (ApplyGroupParams) param;

        // Copied to a final local so the success listener can use it when it builds the
        // placeholder member for code 2050004.
        final long groupId = params.groupId;

        Response.Listener<GroupMemberResponse> responseListener = new Response.Listener<GroupMemberResponse>() {
            @Override
            public void onResponse(GroupMemberResponse response) {
                handleResponse(response);
            }

            public void handleResponse(GroupMemberResponse response) {

                // On a failed meta, only code 2050004 is turned into an onApplied call. Every
                // other code goes to onError.
                if (!response.getMeta().isSuccessed()) {
                    final int errorCode = response.getMeta().getCode();

                    // an existing request is reported back as a pending membership
                    if (2050004 == errorCode) {
                        // The placeholder carries only status 2 and the group id. All other fields
                        // keep the defaults of GroupMemberInfo's no-argument constructor.
                        GroupMemberInfo memberInfo = new GroupMemberInfo();
                        memberInfo.setStatus(2);
                        memberInfo.setGroupId(groupId);
                        ((ApplyGroupCallback) GroupCommand.this.callback).onApplied(memberInfo);
                    } else {
                        ((ApplyGroupCallback) GroupCommand.this.callback).onError(errorCode);
                    }

                    return;
                }

                ((ApplyGroupCallback) GroupCommand.this.callback).onApplied(new GroupMemberInfo(response.getData()));
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                final int errorCode = NetworkErrorHelper.getErrorCode(error);
                ((ApplyGroupCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        // groupId and reason both come from ApplyGroupParams. The id was copied into the final
        // local above.
        GroupApi.applyToJoinGroup(groupId, params.reason, responseListener, errListener);
    }

    private void doRemoveMembers() {

        LogManager.info(TAG, "Do remove group members");

        // The cast matches the RemoveMembersParams stored by removeGroupMembers.
        RemoveMembersParams params = (RemoveMembersParams) param;

        Response.Listener<SimpleResponse> responseListener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {

                // Only the meta flag is read. The response carries no data that this handler uses.
                if (!response.getMeta().isSuccessed()) {
                    final int errorCode = response.getMeta().getCode();
                    GroupCommand.this.callback.onError(errorCode);
                    return;
                }

                ((RemoveCallback) GroupCommand.this.callback).onSucceeded();
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                final int errorCode = NetworkErrorHelper.getErrorCode(error);
                GroupCommand.this.callback.onError(errorCode);
            }
        };

        // The member list and the group id go to the API together in one request.
        GroupApi.removeGroupMembers(params.members, params.groupId, responseListener, errListener);
    }

    private void doTransferOwner() {

        LogManager.info(TAG, "Do transfer group owner");

        // Holds only the new owner. The cast matches transferGroupOwner, the only factory that
        // sets code 15.
        TransferOwnerParams params = (TransferOwnerParams) param;

        Response.Listener<TransferGroupResponse> responseListener = new Response.Listener<TransferGroupResponse>() {
            @Override
            public void onResponse(TransferGroupResponse response) {
                handleResponse(response);
            }

            public void handleResponse(TransferGroupResponse response) {

                // Success is reported as onSucceeded on the RemoveCallback, with no data from the
                // transfer response.
                if (!response.getMeta().isSuccessed()) {
                    final int errorCode = response.getMeta().getCode();
                    GroupCommand.this.callback.onError(errorCode);
                    return;
                }

                ((RemoveCallback) GroupCommand.this.callback).onSucceeded();
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                GroupCommand.this.callback.onError(NetworkErrorHelper.getErrorCode(error));
            }
        };

        GroupApi.transferGroup(params.newOwner, responseListener, errListener);
    }

    private void doGetNewMembers() {

        // Holds the group and the page URL stored by getNewMembers.
        GroupNewMembersParams params = (GroupNewMembersParams) param;

        Response.Listener<GroupNewMemberListResponse> responseListener = new Response.Listener<GroupNewMemberListResponse>() {
            @Override
            public void onResponse(GroupNewMemberListResponse response) {
                handleResponse(response);
            }

            public void handleResponse(GroupNewMemberListResponse response) {

                // These failure log lines use the same text as doGetGroupMembers, so the two
                // commands look alike in the log.
                if (!response.getMeta().isSuccessed()) {
                    int errorCode = response.getMeta().getCode();
                    LogManager.info(TAG, "Get group members failed --- " + errorCode);
                    ((NewMembersCallback) GroupCommand.this.callback).onError(errorCode);
                    return;
                }

                // The whole response goes to onNewMembers, leaving any reading of its contents to
                // the caller.
                LogManager.info(TAG, "Get group members success");

                ((NewMembersCallback) GroupCommand.this.callback).onNewMembers(response);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                LogManager.info(TAG, "Get group members failed --- " + errorCode);
                ((NewMembersCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        // Only the id is read from the stored GroupInfo, and pageUrl is passed exactly as given.
        GroupApi.getPendingMembers(params.group.getId(), params.pageUrl, responseListener, errListener);
    }

    private void doApproveNewMember() {

        LogManager.info(TAG, "Do approve new member joined");

        // The cast matches the ApproveJoinParams stored by approveNewMember.
        ApproveJoinParams params = (ApproveJoinParams) param;

        Response.Listener<GroupMemberResponse> responseListener = new Response.Listener<GroupMemberResponse>() {
            @Override
            public void onResponse(GroupMemberResponse response) {
                handleResponse(response);
            }

            public void handleResponse(GroupMemberResponse response) {

                // The returned member data is not read. Approval reports only success, through
                // RemoveCallback.onSucceeded.
                if (!response.getMeta().isSuccessed()) {
                    final int errorCode = response.getMeta().getCode();
                    GroupCommand.this.callback.onError(errorCode);
                    return;
                }

                ((RemoveCallback) GroupCommand.this.callback).onSucceeded();
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                final int errorCode = NetworkErrorHelper.getErrorCode(error);
                GroupCommand.this.callback.onError(errorCode);
            }
        };

        // Sends the group id and the applicant's user id, read from the two stored objects.
        GroupApi.approveGroupMember(params.group.getId(), params.user.getUserId(), responseListener, errListener);
    }

    private void doGetAllMembers() {

        // Holds the String group id stored by getAllMembers.
        GetAllMembersParams params = (GetAllMembersParams) param;

        // Uses the same response type as doGetNewMembers, so both commands hand their callbacks a
        // GroupNewMemberListResponse.
        Response.Listener<GroupNewMemberListResponse> responseListener = new Response.Listener<GroupNewMemberListResponse>() {
            @Override
            public void onResponse(GroupNewMemberListResponse response) {
                handleResponse(response);
            }

            public void handleResponse(GroupNewMemberListResponse response) {

                if (!response.getMeta().isSuccessed()) {
                    int errorCode = response.getMeta().getCode();
                    LogManager.info(TAG, "Get all group members failed --- " + errorCode);
                    ((AllMembersCallback) GroupCommand.this.callback).onError(errorCode);
                    return;
                }

                LogManager.info(TAG, "Get all group members success");

                ((AllMembersCallback) GroupCommand.this.callback).onAllMembers(response);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                LogManager.info(TAG, "Get group members failed --- " + errorCode);
                ((AllMembersCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        // The String group id from getAllMembers is passed straight through to getGroupRequests.
        GroupApi.getGroupRequests(params.groupId, responseListener, errListener);
    }

    private void doReplyComment() {

        // Holds the comment id and the reply text stored by replyJoinedGroupComment.
        ReplyCommentParams params = (ReplyCommentParams) param;

        Response.Listener<ReplyJoinedGroupCommentResponse> responseListener = new Response.Listener<ReplyJoinedGroupCommentResponse>() {
            @Override
            public void onResponse(ReplyJoinedGroupCommentResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ReplyJoinedGroupCommentResponse response) {

                if (!response.getMeta().isSuccessed()) {
                    int errorCode = response.getMeta().getCode();
                    LogManager.info(TAG, "Reply joined group comment failed --- " + errorCode);
                    ((ReplyCommentCallback) GroupCommand.this.callback).onError(errorCode);
                    return;
                }

                LogManager.info(TAG, "Reply joined group comment success");

                ((ReplyCommentCallback) GroupCommand.this.callback).onCommentReplied(response);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                LogManager.info(TAG, "Reply joined group comment failed --- " + errorCode);
                ((ReplyCommentCallback) GroupCommand.this.callback).onError(errorCode);
            }
        };

        // commentId holds the requestId that was given to replyJoinedGroupComment.
        GroupApi.replyToGroupRequest(params.commentId, params.content, responseListener, errListener);
    }

    private void doGetAllNewMembers() {

        // Holds the id stored by getAllNewMembers.
        AllNewMembersParams params = (AllNewMembersParams) param;

        Response.Listener<GroupAllNewMemberListResponse> responseListener = new Response.Listener<GroupAllNewMemberListResponse>() {
            @Override
            public void onResponse(GroupAllNewMemberListResponse response) {
                handleResponse(response);
            }

            public void handleResponse(GroupAllNewMemberListResponse response) {

                // A failed meta reports its code through the base onError.
                if (!response.getMeta().isSuccessed()) {
                    final int errorCode = response.getMeta().getCode();
                    GroupCommand.this.callback.onError(errorCode);
                    return;
                }

                ((AllNewMembersCallback) GroupCommand.this.callback).onAllNewMembers(response);
            }
        };

        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (NetworkErrorHelper.handleServerError(error, context)) {
                    return;
                }

                int errorCode = NetworkErrorHelper.getErrorCode(error);
                GroupCommand.this.callback.onError(errorCode);
            }
        };

        // params.groupId holds the requestId that was given to getAllNewMembers.
        GroupApi.getGroupRequestDetail(params.groupId, responseListener, errListener);
    }

    /**
     * Base callback. onError receives a server meta code, a code from NetworkErrorHelper, or one
     * of this class's fixed codes. onInvalidCommand is called only from run()'s default case.
     */
    public interface GroupCallback {
        public void onInvalidCommand();

        public void onError(int errorCode);
    }

    /**
     * Used by create chat, face-to-face join and group update; all three hand back a GroupInfo.
     */
    public interface CreateGroupCallback extends GroupCallback {
        public void onGroupCreated(GroupInfo groupInfo);
    }

    /**
     * nextUrl is null when the list response had no Page block.
     */
    public interface GroupListCallback extends GroupCallback {
        public void onGroups(ArrayList<Group> groups, String nextUrl);
    }

    /**
     * The member list is never null; it is empty when the response had no data.
     */
    public interface GroupMembersCallback extends GroupCallback {
        public void onMembers(ArrayList<GroupMemberInfo> memberInfoList, String nextUrl);
    }

    /**
     * memberInfo is null when the group detail carries no member info.
     */
    public interface GroupInfoCallback extends GroupCallback {
        public void onGroupInfo(GroupInfo groupInfo, GroupMemberInfo memberInfo);
    }

    /**
     * Receives the converted members from the invite response, or an empty list.
     */
    public interface InviteMembersCallback extends GroupCallback {
        public void onInvited(ArrayList<GroupMemberInfo> memberInfoList);
    }

    /**
     * Shared by quit, remove members, transfer owner and approve new member, all of which report
     * only success.
     */
    public interface RemoveCallback extends GroupCallback {
        public void onSucceeded();
    }

    /**
     * Receives a new object built from the server reply, not the one that was sent.
     */
    public interface MemberInfoCallback extends GroupCallback {
        public void onMemberUpdated(GroupMemberInfo roomMemberInfo);
    }

    /**
     * Receives the permission list exactly as the response returned it.
     */
    public interface PermissionGroupsCallback extends GroupCallback {
        public void onPermissionGroups(ArrayList<PermissionGroup> permissionGroups);
    }

    /**
     * Returns the requested GroupInfo together with the URL read from the response.
     */
    public interface ShareUrlCallback extends GroupCallback {
        public void onShareUrl(GroupInfo group, String shareUrl);
    }

    /**
     * Called both with the server's member data and with the placeholder built for code 2050004.
     */
    public interface ApplyGroupCallback extends GroupCallback {
        public void onApplied(GroupMemberInfo memeberInfo);
    }

    /**
     * Receives the raw response for pending members.
     */
    public interface NewMembersCallback extends GroupCallback {
        public void onNewMembers(GroupNewMemberListResponse response);
    }

    /**
     * Receives the same raw response type as NewMembersCallback.
     */
    public interface AllMembersCallback extends GroupCallback {
        public void onAllMembers(GroupNewMemberListResponse response);
    }

    /**
     * Receives the raw detail response for the stored id.
     */
    public interface AllNewMembersCallback extends GroupCallback {
        public void onAllNewMembers(GroupAllNewMemberListResponse response);
    }

    /**
     * Receives the raw reply response.
     */
    public interface ReplyCommentCallback extends GroupCallback {
        public void onCommentReplied(ReplyJoinedGroupCommentResponse response);
    }

    /**
     * Holder for the two createChatGroup arguments. doCreateChatGroup reads its private fields
     * directly, which the enclosing class is allowed to do.
     */
    private static class CreateChatParams {
        private ArrayList<UserInfo> users;
        private String name;

        public CreateChatParams(ArrayList<UserInfo> users, String name) {
            this.users = users;
            this.name = name;
        }
    }

    /**
     * Holder for the group id and page URL read by doGetGroupMembers.
     */
    private static class GroupMembersParams {
        private long groupId;
        private String pageUrl;

        public GroupMembersParams(long groupId, String pageUrl) {
            this.groupId = groupId;
            this.pageUrl = pageUrl;
        }
    }

    /**
     * Holder for the invitee list, kept by reference, and the target group id.
     */
    private static class InviteMembersParams {
        private ArrayList<UserInfo> users;
        private long groupId;

        public InviteMembersParams(ArrayList<UserInfo> users, long groupId) {
            this.users = users;
            this.groupId = groupId;
        }
    }

    private static class RemoveMemberParams {
        private long groupId;
        private long userId;
    }

    /**
     * Holder for the member who becomes owner, sent whole to GroupApi.transferGroup.
     */
    private static class TransferOwnerParams {
        private GroupMemberInfo newOwner;

        public TransferOwnerParams(GroupMemberInfo newOwner) {
            this.newOwner = newOwner;
        }
    }

    /**
     * Holder for the group id and the request reason read by doApplyGroup.
     */
    private static class ApplyGroupParams {
        private long groupId;
        private String reason;

        public ApplyGroupParams(long groupId, String reason) {
            this.groupId = groupId;
            this.reason = reason;
        }
    }

    /**
     * Holder for the list of members to remove, kept by reference, and their group id.
     */
    private static class RemoveMembersParams {
        private ArrayList<GroupMemberInfo> members;
        private long groupId;

        public RemoveMembersParams(ArrayList<GroupMemberInfo> members, long groupId) {
            this.members = members;
            this.groupId = groupId;
        }
    }

    /**
     * Extends UploadRequest so the same object can be given to MediaUploader as the request while
     * still carrying the group for the later update.
     */
    private static class GroupUploadParams extends UploadRequest {
        private GroupInfo group;
        private WZMediaFile icon;

        /**
         * The group is kept by reference, so setting its icon after an upload changes the caller's
         * GroupInfo as well.
         */
        public GroupUploadParams(GroupInfo group, String iconUrl) {
            this.group = group;

            // A null or empty icon path leaves icon null, so no icon is uploaded or copied back.
            if (!TextUtils.isEmpty(iconUrl)) {
                icon = WZMediaFile.createLocalImageFile(iconUrl);
            }
        }

        @Override
        public List<WZMediaFile> getUploadFiles() {
            // Builds a new list on each call: the icon first if one is set, then every image
            // description whose URL is empty or null. For example, an icon plus images [A with a
            // URL, B without] gives [icon, B], while no icon and no images gives an empty list.
            List<WZMediaFile> newFiles = new ArrayList<WZMediaFile>();

            if (icon != null) {
                newFiles.add(icon);
            }

            // A null or empty image list returns early with just the icon, if there is one.
            ArrayList<WZMediaFile> images = group.getImageDesc();
            if (images == null || images.isEmpty()) {
                return newFiles;
            }

            for (WZMediaFile mediaFile : images) {
                // Images that already have a URL are skipped, so only entries without one are
                // queued for upload.
                if (!TextUtils.isEmpty(mediaFile.getUrl())) {
                    continue;
                }

                newFiles.add(mediaFile);
            }

            return newFiles;
        }
    }

    /**
     * Holder for the group, whose id is the only part read, and the page URL used by
     * doGetNewMembers.
     */
    private static class GroupNewMembersParams {
        private GroupInfo group;
        private String pageUrl;

        public GroupNewMembersParams(GroupInfo group, String pageUrl) {
            this.group = group;
            this.pageUrl = pageUrl;
        }
    }

    /**
     * Holder for the applicant and the group, from which only their ids are sent.
     */
    private static class ApproveJoinParams {
        private UserInfo user;
        private GroupInfo group;

        public ApproveJoinParams(UserInfo user, GroupInfo group) {
            this.user = user;
            this.group = group;
        }
    }

    /**
     * Holder for the String id passed to GroupApi.getGroupRequests.
     */
    private static class GetAllMembersParams {
        private String groupId;

        public GetAllMembersParams(String groupId) {
            this.groupId = groupId;
        }
    }

    private static class AllNewMembersParams {
        /**
         * Despite its name, this field holds the requestId passed to getAllNewMembers.
         */
        private long groupId;

        public AllNewMembersParams(long groupId) {
            this.groupId = groupId;
        }
    }

    /**
     * Holder for the reply; commentId carries the requestId given to replyJoinedGroupComment.
     */
    private static class ReplyCommentParams {
        private long commentId;
        private String content;

        public ReplyCommentParams(long commentId, String content) {
            this.commentId = commentId;
            this.content = content;
        }
    }

}
