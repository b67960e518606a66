/*
 * Builds one network call about an activity and reports its outcome to a callback supplied by the
 * caller. The calls cover members, invitations, quitting or cancelling, reminders, applications,
 * check-ins and tickets. A static factory fills a fresh instance with an Action, a params object
 * and the callback, and run() switches on the Action to a private method. That method casts
 * params, builds a Volley Response.Listener and passes it, with the shared error listener, to
 * ActivityApi. Each listener reads the response meta: success goes to the callback subtype that
 * the factory accepted, a failed meta passes its code to onError, and a missing response or meta
 * sends a fixed code.
 */
package com.sysato.me.publish.task;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.model.response.ActivityApplyCommentResponse;
import com.sysato.me.model.response.ActivityCheckIn;
import com.sysato.me.model.response.ActivityCheckInListRespones;
import com.sysato.me.model.response.ActivityCheckInResponse;
import com.sysato.me.model.response.ActivityMember;
import com.sysato.me.model.response.ActivityMemberIdsResponse;
import com.sysato.me.model.response.ActivityMembersResponse;
import com.sysato.me.model.response.ActivityMemeberResponse;
import com.sysato.me.model.response.ActivityRemindInfo;
import com.sysato.me.model.response.ActivityRemindRespones;
import com.sysato.me.model.response.ActivityTicketDeatilResponse;
import com.sysato.me.model.response.ActivityTicketListResponse;
import com.sysato.me.model.response.SignUpUser;
import com.sysato.me.model.response.SignUpUserListResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.vo.ActivityEnrollInfo;
import com.sysato.me.model.vo.ActivityMemberInfo;
import com.sysato.me.model.vo.ActivityTicketDeatilInfo;
import com.sysato.me.model.vo.PublishInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.api.ActivityApi;
import com.sysato.me.callback.CompletionCallback;
import com.sysato.me.upload.MediaUploader;
import com.sysato.me.upload.UploadCallback;
import com.sysato.me.upload.UploadRequest;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 活动请求。
 */
public class ActivityRequest implements Runnable {

    /**
     * Tag passed to LogManager.info by the approve, apply-comments and apply paths, so their log
     * lines can be filtered by class name.
     */
    private static final String TAG = ActivityRequest.class.getSimpleName();

    /**
     * Selects which private method run() calls. Each factory sets one of these together with the
     * params shape that method expects, and that pairing is what makes the unchecked casts of
     * params and callback inside the handlers hold.
     */
    private enum Action {
        ACTIVITY_APPROVE,
        GET_ACTIVITY_MEMBER,
        SEND_INVITATION,
        QUIT_ACITVITY,
        CANCEL_ACTIVITY,
        GET_ACTIVITY_REMIND,
        GET_JOINED_MEMBERIDS,
        GET_APPLY_MEMBERS,
        REPLY_ACTIVITY_APPLY_COMMENT,
        ACTIVITY_APPLY,
        GET_ACTIVITY_APPLY_COMMENTS,
        CREATE_ACTIVITY_CHECK_IN,
        GET_ACTIVITY_CHECK_IN_LIST,
        CLOSE_ACTIVITY_CHECK_IN,
        ACTIVITY_CHECK_IN_SIGN_UP,
        GET_ACTIVITY_CHECK_IN_RECORD,
        GET_ACTIVITY_MEMBER_DETAIL,
        GET_ACTIVITY_TICKET_LIST,
        GET_ACTIVITY_TICKET_DETAIL,
        GET_ACTIVITY_TICKET_DETAIL_BY_UUID,
        CONFIRM_TICKET,
        REMOVE_MEMBER
    }

    /**
     * Base of every callback here. onError receives a server meta code, a code from
     * NetworkErrorHelper, an upload failure code, or one of the fixed fallbacks 30000000 or
     * 10000001; onComplete, inherited from CompletionCallback, is used by notifySuccess and by the
     * default branch of run().
     */
    public static interface RequestCallback extends CompletionCallback {
        public void onError(int errorCode);
    }

    /**
     * Receives one page of reminders plus the next-page token from the response page, or null when
     * the response carried no page object.
     */
    public static interface RemindCallback extends RequestCallback {
        public void onRemindInfos(ArrayList<ActivityRemindInfo> result, String nextPage);
    }

    /**
     * Receives the whole ActivityRemindRespones untouched, as returned by the apply-members query,
     * so the caller reads its own paging data from it.
     */
    public static interface RemindResponseCallback extends RequestCallback {
        public void onRemind(ActivityRemindRespones remind);
    }

    /**
     * Receives one page of members, the count field of the response and the next-page token, which
     * is null when the response has no page.
     */
    public static interface MembersCallback extends RequestCallback {
        public void onMembers(List<ActivityMember> members, int totalCount, String nextPageToken);
    }

    /**
     * Receives a map whose keys are the joined member ids; loadJoinedMemberIds puts null as every
     * value, so callers fill in UserInfo themselves or only test keys.
     */
    public static interface JoinedMemberIdsCallback extends RequestCallback {
        public void onJoinedMemberIds(HashMap<Long, UserInfo> memberMap);
    }

    /**
     * Plain success signal used by the actions whose outcome has no payload; the handlers cast the
     * stored callback to this type, so those factories only accept this subtype.
     */
    public static interface SuccessCallback extends RequestCallback {
        public void onSuccess();
    }

    /**
     * Receives a new WZActivityCheckIn built from the response data, never the raw response
     * object.
     */
    public static interface CheckInCallback extends RequestCallback {
        public void onCheckInCreated(WZActivityCheckIn checkIn);
    }

    /**
     * Receives the check-in list and the next-page token; it is never called with a null list,
     * since a null data field is reported through onError instead.
     */
    public static interface CheckInListCallback extends RequestCallback {
        public void onCheckInsLoaded(List<ActivityCheckIn> checkIns, String nextTokenPage);
    }

    /**
     * Receives sign-up users, the next-page token and a total that falls back to 0 when the
     * response count is null.
     */
    public static interface SignUpUserListCallback extends RequestCallback {
        public void onSignUpUsers(List<SignUpUser> signUpUsers, String nextPageToken, int total);
    }

    /**
     * Receives the raw ticket list response, so paging and counts are read by the caller.
     */
    public static interface TicketListCallback extends RequestCallback {
        public void onTicketList(ActivityTicketListResponse ticketListResonse);
    }

    /**
     * Shared by both ticket-detail lookups, by numeric id and by string id; each wraps the
     * response detail in a new ActivityTicketDeatilInfo.
     */
    public static interface TicketDetailCallback extends RequestCallback {
        public void onTicketDetail(ActivityTicketDeatilInfo ticketDetail);
    }

    /**
     * Receives the member from the response data; a successful response with null data goes to
     * onError instead.
     */
    public static interface MemberDetailCallback extends RequestCallback {
        public void onMemberDetail(ActivityMember member);
    }

    /**
     * Receives the whole apply-comments response once its meta reports success.
     */
    public static interface ApplyCommentsCallback extends RequestCallback {
        public void onApplyComments(ActivityApplyCommentResponse applyComments);
    }

    /**
     * Set once by a factory and read only by run(); it decides which handler runs.
     */
    private Action action;
    /**
     * Created lazily by getErrorListener and then reused, so every Volley call made by one
     * instance shares a single error listener.
     */
    private Response.ErrorListener errorListener;
    /**
     * Holds a different type per action: a params holder, a boxed Long id, a String token or a
     * PublishInfo. The handler for that action casts it back, so pairing an action with the wrong
     * type would throw ClassCastException inside run().
     */
    private Object params;
    /**
     * Stored as the base interface and downcast in each handler to the subtype its factory
     * required; all results and errors of this request go through it.
     */
    private RequestCallback callback;
    /**
     * Passed to NetworkErrorHelper.handleServerError and to MediaUploader.uploadMedia, and not
     * used otherwise.
     */
    private Context context;

    /**
     * Builds a request for one page of members; a null pageToken is stored as is and handed to
     * ActivityApi.fetchMemberPage unchanged.
     */
    public static ActivityRequest getActivityMember(Context context, long activityId, String pageToken, MembersCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.GET_ACTIVITY_MEMBER;
        request.params = new MembersParams(activityId, pageToken);
        request.callback = callback;
        return request;
    }

    /**
     * 获取成员详情。
     */
    public static ActivityRequest getMemberDetail(Context context, long activityId, long memberId, MemberDetailCallback callback) {
        // The activity id and member id travel together in MemberDetailParams and are passed in
        // that order to ActivityApi.fetchMember.
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.GET_ACTIVITY_MEMBER_DETAIL;
        request.params = new MemberDetailParams(activityId, memberId);
        request.callback = callback;
        return request;
    }

    /**
     * 邀请成员。
     */
    public static ActivityRequest sendInvitation(Context context, PublishInfo publishInfo, ArrayList<Long> userIds,
                                                 ArrayList<Long> groupIds, SuccessCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.SEND_INVITATION;
        // The PublishInfo itself is kept, not just its id, because the failure handler updates its
        // activity info in place for some error codes.
        request.params = new SendInvitationParams(publishInfo, userIds, groupIds);
        request.callback = callback;
        return request;
    }

    /**
     * 退出活动。
     */
    public static ActivityRequest quitActivity(Context context, PublishInfo publishInfo, String reason, RequestCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        // Unlike cancel, this factory accepts a plain RequestCallback, so success is delivered
        // through notifySuccess, which picks onSuccess or onComplete based on the runtime type.
        request.action = Action.QUIT_ACITVITY;
        request.params = new QuitParams(publishInfo, reason);
        request.callback = callback;
        return request;
    }

    /**
     * 取消活动。
     */
    public static ActivityRequest cancelActivity(Context context, PublishInfo publishInfo, String reason, SuccessCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.CANCEL_ACTIVITY;
        // The reason is kept with the PublishInfo; only the id of the PublishInfo and the reason
        // reach ActivityApi.cancelActivity.
        request.params = new CancelParams(publishInfo, reason);
        request.callback = callback;
        return request;
    }

    /**
     * 获取活动提醒列表。
     */
    public static ActivityRequest getActivityRemind(Context context, String nextPage, RemindCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.GET_ACTIVITY_REMIND;
        // The page token is stored directly as params; null is allowed and loadActivityRemind then
        // passes null to ActivityApi.fetchReminders.
        request.params = nextPage;
        request.callback = callback;
        return request;
    }

    /**
     * 获取已参与成员的ID。
     */
    public static ActivityRequest getJoinedMemberIds(Context context, PublishInfo publishInfo, JoinedMemberIdsCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.GET_JOINED_MEMBERIDS;
        // A null PublishInfo is accepted here, but loadJoinedMemberIds then makes no call and the
        // callback is never invoked.
        request.params = publishInfo;
        request.callback = callback;
        return request;
    }

    /**
     * 获取报名用户列表。
     */
    public static ActivityRequest getApplyMembers(Context context, long activityId, String nextToken, RemindResponseCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.GET_APPLY_MEMBERS;
        // The next-page token ends up in ApplyMembersParams.keyword and is passed as the second
        // argument of ActivityApi.fetchApplyChecks.
        request.params = new ApplyMembersParams(activityId, nextToken);
        request.callback = callback;
        return request;
    }

    /**
     * 报名活动。
     */
    public static ActivityRequest applyActivity(Context context, PublishInfo publishInfo, String contact,
                                                List<ActivityEnrollInfo> enrollInfos, String remark, SuccessCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.ACTIVITY_APPLY;
        // The contact, enroll infos and remark are stored as given; images inside the enroll infos
        // are uploaded before submission, in applyActivityRequest.
        request.params = new ApplyParams(publishInfo, contact, enrollInfos, remark);
        request.callback = callback;
        return request;
    }

    /**
     * 报名审核通过。
     */
    public static ActivityRequest approveActivity(Context context, long activityId, SuccessCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.ACTIVITY_APPROVE;
        // The long is autoboxed into a Long here, and approveActivityRequest unboxes it with a
        // cast to Long.
        request.params = activityId;
        request.callback = callback;
        return request;
    }

    /**
     * 获取活动报名批复列表。
     */
    public static ActivityRequest getApplyComments(Context context, long activityId, ApplyCommentsCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.GET_ACTIVITY_APPLY_COMMENTS;
        // Stored as a boxed Long, as in approveActivity, and unboxed by loadApplyComments.
        request.params = activityId;
        request.callback = callback;
        return request;
    }

    /**
     * 回复批复信息。
     */
    public static ActivityRequest replyApplyComment(Context context, long commentId, String comment, SuccessCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.REPLY_ACTIVITY_APPLY_COMMENT;
        // The comment id and the reply text are passed together to ActivityApi.replyToCheck.
        request.params = new ReplyCommentParams(commentId, comment);
        request.callback = callback;
        return request;
    }

    /**
     * 创建签到信息。
     */
    public static ActivityRequest createCheckIn(Context context, WZActivityCheckIn checkIn, String reason, CheckInCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.CREATE_ACTIVITY_CHECK_IN;
        // The reason is kept in the remark field of CheckInParams and passed to
        // ActivityApi.checkIn with the check-in object.
        request.params = new CheckInParams(checkIn, reason);
        request.callback = callback;
        return request;
    }

    /**
     * 获取签到信息列表。
     *
     * @param nextTokenPage 下一页标识
     */
    public static ActivityRequest getCheckInList(Context context, long activityId, String nextTokenPage, CheckInListCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.GET_ACTIVITY_CHECK_IN_LIST;
        // The token is kept in the keyword field of CheckInListParams and sent as the second
        // argument to ActivityApi.fetchCheckInList.
        request.params = new CheckInListParams(activityId, nextTokenPage);
        request.callback = callback;
        return request;
    }

    /**
     * 获取活动票据列表。
     */
    public static ActivityRequest getTicketList(Context context, long activityId, String nextTokenPage, TicketListCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.GET_ACTIVITY_TICKET_LIST;
        // As with the check-in list, the token is kept in the keyword field and becomes the second
        // argument of ActivityApi.fetchTicketList.
        request.params = new TicketListParams(activityId, nextTokenPage);
        request.callback = callback;
        return request;
    }


    /**
     * 获取活动票据。
     */
    public static ActivityRequest getTicketDetail(Context context, long activityId, long ticketId, TicketDetailCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        // Fields are assigned in a different order from the other factories, which has no effect
        // because nothing reads them before run().
        request.callback = callback;
        request.params = new TicketDetailParams(activityId, ticketId);
        request.action = Action.GET_ACTIVITY_TICKET_DETAIL;
        return request;
    }

    /**
     * 通过票据标识获取活动票据详情。
     */
    public static ActivityRequest getTicketDetailByUuid(Context context, String ticketId, TicketDetailCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.callback = callback;
        // A String id is stored directly as params; loadTicketDetailByUuid casts it back to
        // String.
        request.params = ticketId;
        request.action = Action.GET_ACTIVITY_TICKET_DETAIL_BY_UUID;
        return request;
    }


    /**
     * 确认票据。
     */
    public static ActivityRequest confirmTicket(Context context, String ticketId, SuccessCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.callback = callback;
        // Also a bare String in params, cast back in confirmTicketRequest.
        request.params = ticketId;
        request.action = Action.CONFIRM_TICKET;
        return request;
    }

    /**
     * 结束签到。
     */
    public static ActivityRequest closeCheckIn(Context context, long activityId, RequestCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.CLOSE_ACTIVITY_CHECK_IN;
        // A boxed Long; closeCheckInRequest unboxes it with longValue().
        request.params = activityId;
        request.callback = callback;
        return request;
    }

    /**
     * 签到登记。
     */
    public static ActivityRequest checkInSignUp(Context context, long activityId, String name, String phone, RequestCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.ACTIVITY_CHECK_IN_SIGN_UP;
        // The phone argument is stored in the phone field, which the CheckInSignUpParams
        // constructor takes through its contact parameter.
        request.params = new CheckInSignUpParams(activityId, name, phone);
        request.callback = callback;
        return request;
    }

    /**
     * 获取签到用户列表。
     */
    public static ActivityRequest getCheckInRecord(Context context, long activityId, String nextPageToken, SignUpUserListCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.GET_ACTIVITY_CHECK_IN_RECORD;
        // The token goes into the keyword field of SignUpUserListParams and then to
        // ActivityApi.fetchSignInRecords.
        request.params = new SignUpUserListParams(activityId, nextPageToken);
        request.callback = callback;
        return request;
    }

    /**
     * 剔除成员。
     */
    public static ActivityRequest removeMember(Context context, long activityId, List<ActivityMemberInfo> members, String reason, SuccessCallback callback) {
        ActivityRequest request = new ActivityRequest();
        request.context = context;
        request.action = Action.REMOVE_MEMBER;
        // The member list is kept as given and passed with the activity id and the reason to
        // ActivityApi.removeMembers.
        request.params = new RemoveMemberParams(activityId, members, reason);
        request.callback = callback;
        return request;
    }

    /**
     * Private so that the factories are the only way to build an instance, which keeps the action,
     * params and callback consistent with each other.
     */
    private ActivityRequest() {
    }

    @Override
    public void run() {
        // Only starts the call for the chosen action; results arrive later through the Volley
        // listeners, so run() returns before the callback fires.
        switch (action) {
            case ACTIVITY_APPROVE:
                approveActivityRequest();
                break;
            case GET_ACTIVITY_MEMBER:
                loadActivityMembers();
                break;
            case SEND_INVITATION:
                sendInvitationRequest();
                break;
            case QUIT_ACITVITY:
                quitActivityRequest();
                break;
            case CANCEL_ACTIVITY:
                cancelActivityRequest();
                break;
            case GET_ACTIVITY_REMIND:
                loadActivityRemind();
                break;
            case GET_JOINED_MEMBERIDS:
                loadJoinedMemberIds();
                break;
            case GET_APPLY_MEMBERS:
                loadApplyMembers();
                break;
            case REPLY_ACTIVITY_APPLY_COMMENT:
                replyApplyCommentRequest();
                break;
            case ACTIVITY_APPLY:
                applyActivityRequest();
                break;
            case GET_ACTIVITY_APPLY_COMMENTS:
                loadApplyComments();
                break;
            case CREATE_ACTIVITY_CHECK_IN:
                createCheckInRequest();
                break;
            case GET_ACTIVITY_CHECK_IN_LIST:
                loadCheckInList();
                break;
            case CLOSE_ACTIVITY_CHECK_IN:
                closeCheckInRequest();
                break;
            case ACTIVITY_CHECK_IN_SIGN_UP:
                checkInSignUpRequest();
                break;
            case GET_ACTIVITY_CHECK_IN_RECORD:
                loadCheckInRecord();
                break;
            case GET_ACTIVITY_MEMBER_DETAIL:
                loadMemberDetail();
                break;
            case GET_ACTIVITY_TICKET_LIST:
                loadTicketList();
                break;
            case GET_ACTIVITY_TICKET_DETAIL:
                loadTicketDetail();
                break;
            case GET_ACTIVITY_TICKET_DETAIL_BY_UUID:
                loadTicketDetailByUuid();
                break;
            case CONFIRM_TICKET:
                confirmTicketRequest();
                break;
            case REMOVE_MEMBER:
                removeMemberRequest();
                break;
            default:
                // Fallback for an action without a case above; it completes the callback without
                // any network call.
                callback.onComplete();
                break;
        }
    }

    /**
     * Not synchronized, so lazy creation assumes it is called from one thread; all handlers here
     * call it from the run() path of the same instance.
     */
    public Response.ErrorListener getErrorListener() {
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    // When handleServerError returns true the error counts as handled there, and
                    // the callback gets nothing; otherwise onError receives the code from
                    // NetworkErrorHelper.getErrorCode.
                    if (!NetworkErrorHelper.handleServerError(error, context)) {
                        callback.onError(NetworkErrorHelper.getErrorCode(error));
                    }
                }
            };
        }

        return errorListener;
    }

    private void loadActivityMembers() {
        final MembersParams membersParams = (MembersParams) params;
        Response.Listener<ActivityMembersResponse> listener = new Response.Listener<ActivityMembersResponse>() {
            @Override
            public void onResponse(ActivityMembersResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ActivityMembersResponse response) {
                // Shared handler shape: a null response or null meta means an unusable reply, a
                // failed meta forwards its own code, and only a successful meta reaches the typed
                // callback.
                if ((response != null) && (response.getMeta() != null)) {
                    if (response.getMeta().isSuccessed()) {
                        int count = response.getCount();
                        String pageToken = null;

                        // The next token stays null when the page object is missing, which callers
                        // can take as the last page; for example, a page whose next value is "p2"
                        // gives pageToken "p2".
                        if (response.getPage() != null) {
                            pageToken = response.getPage().getNext();
                        }
                        ((MembersCallback) callback).onMembers(response.getData(), count, pageToken);
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    // This handler uses 10000001 for a missing response or meta, while the other
                    // handlers use 30000000.
                    callback.onError(10000001);
                }
            }
        };
        ActivityApi.fetchMemberPage(membersParams.activityId, membersParams.pageToken, listener, getErrorListener());
    }

    private void loadMemberDetail() {
        final MemberDetailParams detailParams = (MemberDetailParams) params;
        Response.Listener<ActivityMemeberResponse> listener = new Response.Listener<ActivityMemeberResponse>() {
            @Override
            public void onResponse(ActivityMemeberResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ActivityMemeberResponse response) {
                if ((response != null) && (response.getMeta() != null)) {
                    if (response.getMeta().isSuccessed()) {
                        ActivityMember member = response.getData();
                        // A successful meta with null data is still reported as an error, so
                        // onMemberDetail never receives null.
                        if (member == null) {
                            callback.onError(30000000);
                        } else {
                            ((MemberDetailCallback) callback).onMemberDetail(response.getData());
                        }
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        ActivityApi.fetchMember(detailParams.activityId, detailParams.memberId, listener, getErrorListener());
    }

    private void sendInvitationRequest() {
        final SendInvitationParams sendParams = (SendInvitationParams) params;
        Response.Listener<ActivityMembersResponse> listener = new Response.Listener<ActivityMembersResponse>() {
            @Override
            public void onResponse(ActivityMembersResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ActivityMembersResponse response) {
                if ((response != null) && (response.getMeta() != null)) {
                    if (response.getMeta().isSuccessed()) {
                        ((SuccessCallback) callback).onSuccess();
                    } else {
                        // On some failure codes the caller's PublishInfo is changed before onError
                        // runs, so a caller reading the info in onError already sees the change.
                        int code = response.getMeta().getCode();
                        PublishInfo info = sendParams.publishInfo;
                        // 根据错误码更新本地活动信息
                        if (code == 2010002) {
                            // For code 2010002 the joined count is set equal to the maximum count
                            // of the activity.
                            info.getActivityInfo().setJoinedCount(info.getActivityInfo().getMaxCount());
                        } else if (code == 2010005) {
                            // Code 2010005 sets the status to 1 and code 2010006 sets it to 3; any
                            // other code leaves the info unchanged.
                            info.getActivityInfo().setStatus(1);
                        } else if (code == 2010006) {
                            info.getActivityInfo().setStatus(3);
                        }
                        callback.onError(code);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        // Only the id is taken from the PublishInfo; the user and group id lists are passed
        // through as given.
        ActivityApi.addMembers(sendParams.publishInfo.getId(), sendParams.userIds, sendParams.groupIds, listener, getErrorListener());
    }

    private void removeMemberRequest() {
        final RemoveMemberParams removeParams = (RemoveMemberParams) params;
        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {
                if ((response != null) && (response.getMeta() != null)) {
                    if (response.getMeta().isSuccessed()) {
                        ((SuccessCallback) callback).onSuccess();
                    } else {
                        int code = response.getMeta().getCode();
                        callback.onError(code);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        ActivityApi.removeMembers(removeParams.activityId, removeParams.members, removeParams.reason, listener, getErrorListener());
    }

    private void quitActivityRequest() {
        final QuitParams quitParams = (QuitParams) params;
        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {
                if ((response != null) && (response.getMeta() != null)) {
                    if (response.getMeta().isSuccessed()) {
                        // Routed through notifySuccess because the quit factory stores a plain
                        // RequestCallback, so a direct cast to SuccessCallback might fail.
                        notifySuccess();
                    } else {
                        int code = response.getMeta().getCode();
                        callback.onError(code);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        ActivityApi.quitActivity(quitParams.publishInfo.getId(), quitParams.reason, listener, getErrorListener());
    }

    private void cancelActivityRequest() {
        final CancelParams cancelParams = (CancelParams) params;
        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {
                if ((response != null) && (response.getMeta() != null)) {
                    if (response.getMeta().isSuccessed()) {
                        ((SuccessCallback) callback).onSuccess();
                    } else {
                        int code = response.getMeta().getCode();
                        callback.onError(code);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        ActivityApi.cancelActivity(cancelParams.publishInfo.getId(), cancelParams.reason, listener, getErrorListener());
    }

    private void loadActivityRemind() {
        // A null params is allowed and passed on as a null page token.
        String nextPage = null;
        if (params != null) {
            nextPage = (String) params;
        }
        ActivityApi.fetchReminders(nextPage, new Response.Listener<ActivityRemindRespones>() {
            @Override
            public void onResponse(ActivityRemindRespones response) {
                handleResponse(response);
            }

            public void handleResponse(ActivityRemindRespones response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        String pageToken = null;
                        if (response.getPage() != null) {
                            pageToken = response.getPage().getNext();
                        }
                        ((RemindCallback) callback).onRemindInfos(response.getData(), pageToken);
                    } else {
                        int code = response.getMeta().getCode();
                        callback.onError(code);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        }, getErrorListener());
    }

    private void loadJoinedMemberIds() {
        PublishInfo publishInfo = (PublishInfo) params;
        // When params is null the method returns without a call and no callback is invoked.
        if (publishInfo != null) {
            ActivityApi.fetchJoinedMemberIds(publishInfo.getId(), new Response.Listener<ActivityMemberIdsResponse>() {
                @Override
                public void onResponse(ActivityMemberIdsResponse response) {
                    handleResponse(response);
                }

                public void handleResponse(ActivityMemberIdsResponse response) {
                    if (response != null && response.getMeta() != null) {
                        if (response.getMeta().isSuccessed()) {
                            // Builds a set-like map from the id array, so duplicates collapse: ids
                            // [5, 9, 5] give keys 5 and 9, each mapped to null. A null array gives
                            // an empty map, which is still delivered as a success.
                            HashMap<Long, UserInfo> memberIds = new HashMap<Long, UserInfo>();
                            long[] ids = response.getData();
                            if (ids != null) {
                                for (int i = 0; i < ids.length; i++) {
                                    memberIds.put(ids[i], null);
                                }
                            }
                            ((JoinedMemberIdsCallback) callback).onJoinedMemberIds(memberIds);
                        } else {
                            int code = response.getMeta().getCode();
                            callback.onError(code);
                        }
                    } else {
                        callback.onError(30000000);
                    }
                }
            }, getErrorListener());
        }
    }

    private void approveActivityRequest() {
        LogManager.info(TAG, "Do activity approve");
        // Unboxes the Long that the approveActivity factory stored.
        long activityId = (Long) params;
        // The approval is carried out through ActivityApi.dismissReminder with the activity id.
        ActivityApi.dismissReminder(activityId, new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        ((SuccessCallback) callback).onSuccess();
                    } else {
                        int code = response.getMeta().getCode();
                        callback.onError(code);
                    }

                } else {
                    callback.onError(30000000);
                }
            }
        }, getErrorListener());
    }

    private void loadApplyComments() {
        LogManager.info(TAG, "Do get activity apply comments");
        long activityId = (Long) params;
        // Apply comments are fetched through ActivityApi.fetchCheckReplies; on success the whole
        // response is handed to the callback.
        ActivityApi.fetchCheckReplies(activityId, new Response.Listener<ActivityApplyCommentResponse>() {

            @Override
            public void onResponse(ActivityApplyCommentResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ActivityApplyCommentResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        ((ApplyCommentsCallback) callback).onApplyComments(response);

                    } else {
                        int code = response.getMeta().getCode();
                        callback.onError(code);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        }, getErrorListener());
    }

    private void applyActivityRequest() {
        LogManager.info(TAG, "Do apply activity.");

        ApplyParams applyParams = (ApplyParams) params;

        // Collects the images of every enroll info into one list, so they are sent in a single
        // upload. Two infos with 2 and 1 images give a list of 3, and infos whose image list is
        // null add nothing.
        List<ActivityEnrollInfo> enrollInfos = applyParams.enrollInfos;
        if (enrollInfos != null) {
            List<WZMediaFile> mediaFiles = null;
            for (ActivityEnrollInfo enrollInfo : enrollInfos) {
                List<WZMediaFile> imageFiles = enrollInfo.getImageEnrollInfo();
                if (imageFiles != null) {
                    if (mediaFiles == null) {
                        mediaFiles = new ArrayList<WZMediaFile>();
                    }
                    mediaFiles.addAll(imageFiles);
                }
            }

            // mediaFiles is non-null as soon as any info has a non-null image list, even an empty
            // one, so that case still goes through the upload step first.
            if (mediaFiles != null) {
                uploadApplyImages(mediaFiles);
                // Returns here because submission then happens only from the upload success
                // callback; falling through would submit before the images were uploaded.
                return;
            }
        }

        // Reached when the enroll info list is null or no info has an image list, so the apply is
        // sent straight away.
        submitApply();
    }

    private void uploadApplyImages(final List<WZMediaFile> mediaFiles) {
        UploadCallback uploadCallback = new UploadCallback() {
            @Override
            public void onUploadSuccess(UploadRequest request) {
                // Submission starts only after the whole upload request succeeds, and reads the
                // same params again.
                submitApply();
            }

            @Override
            public void onUploadFailed(UploadRequest request, int code) {
                // An upload failure passes the uploader's own code to onError, and the apply is
                // never submitted.
                callback.onError(code);
            }
        };

        // The UploadRequest hands the uploader the same list that was built, not a copy.
        MediaUploader.getInstance().uploadMedia(context, new UploadRequest() {
            @Override
            public List<WZMediaFile> getUploadFiles() {
                return mediaFiles;
            }
        }, uploadCallback);
    }

    private void submitApply() {
        // Called either directly from applyActivityRequest or from the upload callback, so it
        // reads params again instead of taking arguments.
        ApplyParams applyParams = (ApplyParams) params;

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        ((SuccessCallback) callback).onSuccess();
                    } else {
                        int code = response.getMeta().getCode();
                        callback.onError(code);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        // The enroll infos are sent as the same objects that were passed to the upload step.
        ActivityApi.applyActivity(applyParams.publishInfo.getId(), applyParams.contact, applyParams.enrollInfos, applyParams.remark, listener, getErrorListener());
    }

    private void createCheckInRequest() {
        final CheckInParams checkInParams = (CheckInParams) params;

        Response.Listener<ActivityCheckInResponse> listener = new Response.Listener<ActivityCheckInResponse>() {
            @Override
            public void onResponse(ActivityCheckInResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ActivityCheckInResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        // A successful meta with null data is reported as 30000000; otherwise the
                        // data is wrapped in a new WZActivityCheckIn before delivery.
                        if (response.data == null) {
                            ((CheckInCallback) callback).onError(30000000);
                        } else {
                            ((CheckInCallback) callback).onCheckInCreated(new WZActivityCheckIn(response.data));
                        }
                    } else {
                        int code = response.getMeta().getCode();
                        callback.onError(code);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        ActivityApi.checkIn(checkInParams.checkIn, checkInParams.remark, listener, getErrorListener());
    }

    private void loadCheckInList() {
        final CheckInListParams listParams = (CheckInListParams) params;

        Response.Listener<ActivityCheckInListRespones> listener = new Response.Listener<ActivityCheckInListRespones>() {
            @Override
            public void onResponse(ActivityCheckInListRespones response) {
                handleResponse(response);
            }

            public void handleResponse(ActivityCheckInListRespones response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        // A null data list is turned into an error, and a missing page gives a
                        // null next token, for example the last page.
                        if (response.data == null) {
                            ((CheckInListCallback) callback).onError(30000000);
                        } else {
                            String nextToken = null;
                            if (response.page != null) {
                                nextToken = response.page.getNext();
                            }
                            ((CheckInListCallback) callback).onCheckInsLoaded(response.data, nextToken);
                        }
                    } else {
                        int code = response.getMeta().getCode();
                        callback.onError(code);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        // The keyword field holds the page token given to getCheckInList.
        ActivityApi.fetchCheckInList(listParams.activityId, listParams.keyword, listener, getErrorListener());
    }

    private void loadTicketList() {
        final TicketListParams ticketParams = (TicketListParams) params;

        Response.Listener<ActivityTicketListResponse> listener = new Response.Listener<ActivityTicketListResponse>() {
            @Override
            public void onResponse(ActivityTicketListResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ActivityTicketListResponse response) {
                // No null check on the list itself: a successful meta forwards the response as is.
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        ((TicketListCallback) callback).onTicketList(response);
                    } else {
                        int errorCode = response.getMeta().getCode();
                        callback.onError(errorCode);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        ActivityApi.fetchTicketList(ticketParams.activityId, ticketParams.keyword, listener, getErrorListener());
    }

    private void loadTicketDetail() {
        final TicketDetailParams detailParams = (TicketDetailParams) params;
        Response.Listener<ActivityTicketDeatilResponse> listener = new Response.Listener<ActivityTicketDeatilResponse>() {
            @Override
            public void onResponse(ActivityTicketDeatilResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ActivityTicketDeatilResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        // A null detail with a successful meta counts as an error; otherwise it is
                        // wrapped in ActivityTicketDeatilInfo.
                        if (response.ticketDeatil == null) {
                            callback.onError(30000000);
                        } else {
                            ((TicketDetailCallback) callback).onTicketDetail(new ActivityTicketDeatilInfo(response.ticketDeatil));
                        }
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };

        ActivityApi.fetchTicketDetail(detailParams.activityId, detailParams.ticketId, listener, getErrorListener());
    }

    private void loadTicketDetailByUuid() {
        Response.Listener<ActivityTicketDeatilResponse> listener = new Response.Listener<ActivityTicketDeatilResponse>() {
            @Override
            public void onResponse(ActivityTicketDeatilResponse response) {
                handleResponse(response);
            }

            public void handleResponse(ActivityTicketDeatilResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {

                        // Same checks as the lookup by numeric id; only the ActivityApi method and
                        // its key differ.
                        if (response.ticketDeatil == null) {
                            callback.onError(30000000);
                        } else {
                            ((TicketDetailCallback) callback).onTicketDetail(new ActivityTicketDeatilInfo(response.ticketDeatil));
                        }
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        // params is the String id stored by getTicketDetailByUuid.
        ActivityApi.fetchTicketById((String) params, listener, getErrorListener());
    }

    private void confirmTicketRequest() {
        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        ((SuccessCallback) callback).onSuccess();
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        // The ticket confirmation is sent through ActivityApi.deleteTicket with the String id
        // stored by confirmTicket.
        ActivityApi.deleteTicket((String) params, listener, getErrorListener());
    }

    /**
     * Lets actions whose factories accept any RequestCallback report success: a SuccessCallback
     * gets onSuccess and any other callback gets onComplete. Quit, close check-in and check-in
     * sign-up use it.
     */
    private void notifySuccess() {
        if (callback instanceof SuccessCallback) {
            ((SuccessCallback) callback).onSuccess();
        } else {
            callback.onComplete();
        }
    }

    private void closeCheckInRequest() {
        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        notifySuccess();
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        // Unboxes the Long stored by closeCheckIn.
        ActivityApi.closeSignIn(((Long) params).longValue(), listener, getErrorListener());
    }

    private void checkInSignUpRequest() {
        final CheckInSignUpParams signUpParams = (CheckInSignUpParams) params;
        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        notifySuccess();
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        // Name and phone are sent as given together with the activity id.
        ActivityApi.recordSignIn(signUpParams.activityId, signUpParams.name, signUpParams.phone, listener, getErrorListener());
    }

    private void loadCheckInRecord() {
        final SignUpUserListParams recordParams = (SignUpUserListParams) params;
        Response.Listener<SignUpUserListResponse> listener = new Response.Listener<SignUpUserListResponse>() {
            @Override
            public void onResponse(SignUpUserListResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SignUpUserListResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        // A null data list is reported as 30000000; a response with users but no
                        // page object gives a null next token.
                        if (response.data == null) {
                            ((SignUpUserListCallback) callback).onError(30000000);
                        } else {
                            String nextToken = null;
                            if (response.page != null) {
                                nextToken = response.page.getNext();
                            }
                            // The count is a boxed Number-like field, so null falls back to 0; for
                            // example, a count of 42 gives total 42 and a missing count gives 0.
                            int total = 0;
                            if (response.count != null) {
                                total = response.count.intValue();
                            }
                            ((SignUpUserListCallback) callback).onSignUpUsers(response.data, nextToken, total);
                        }
                    } else {
                        int code = response.getMeta().getCode();
                        callback.onError(code);
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        ActivityApi.fetchSignInRecords(recordParams.activityId, recordParams.keyword, listener, getErrorListener());
    }

    private void replyApplyCommentRequest() {
        final ReplyCommentParams commentParams = (ReplyCommentParams) params;

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleResponse(response);
            }

            public void handleResponse(SimpleResponse response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        ((SuccessCallback) callback).onSuccess();
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        // The comment id and the reply text come from ReplyCommentParams.
        ActivityApi.replyToCheck(commentParams.commentId, commentParams.content, listener, getErrorListener());
    }

    private void loadApplyMembers() {
        final ApplyMembersParams membersParams = (ApplyMembersParams) params;
        Response.Listener<ActivityRemindRespones> listener = new Response.Listener<ActivityRemindRespones>() {
            @Override
            public void onResponse(ActivityRemindRespones response) {
                handleResponse(response);
            }

            public void handleResponse(ActivityRemindRespones response) {
                if (response != null && response.getMeta() != null) {
                    if (response.getMeta().isSuccessed()) {
                        ((RemindResponseCallback) callback).onRemind(response);
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    callback.onError(30000000);
                }
            }
        };
        // The keyword field holds the page token given to getApplyMembers, and the whole response
        // goes to onRemind on success.
        ActivityApi.fetchApplyChecks(membersParams.activityId, membersParams.keyword, listener, getErrorListener());
    }

    /**
     * Holds everything submitApply needs; the same instance is read both before and after an image
     * upload.
     */
    private static class ApplyParams {
        PublishInfo publishInfo;
        String contact;
        String remark;
        List<ActivityEnrollInfo> enrollInfos;

        /**
         * The contract argument is stored in the contact field, which is what submitApply sends.
         */
        public ApplyParams(PublishInfo publishInfo, String contract, List<ActivityEnrollInfo> enrollInfos, String remark) {
            this.publishInfo = publishInfo;
            this.contact = contract;
            this.remark = remark;
            this.enrollInfos = enrollInfos;
        }
    }

    /**
     * remark holds the reason given to createCheckIn.
     */
    private static class CheckInParams {
        WZActivityCheckIn checkIn;
        String remark;

        public CheckInParams(WZActivityCheckIn checkIn, String remark) {
            this.checkIn = checkIn;
            this.remark = remark;
        }
    }

    private static class CheckInListParams {
        long activityId;
        String keyword;

        public CheckInListParams(long activityId, String keyword) {
            this.activityId = activityId;
            this.keyword = keyword;
        }
    }

    /**
     * keyword holds the page token passed to getCheckInRecord.
     */
    private static class SignUpUserListParams {
        long activityId;
        String keyword;

        public SignUpUserListParams(long activityId, String nextPageToken) {
            this.activityId = activityId;
            this.keyword = nextPageToken;
        }
    }

    /**
     * keyword holds the page token passed to getTicketList.
     */
    private static class TicketListParams {
        long activityId;
        String keyword;

        public TicketListParams(long activityId, String nextPageToken) {
            this.activityId = activityId;
            this.keyword = nextPageToken;
        }
    }

    private static class TicketDetailParams {
        long activityId;
        long ticketId;

        public TicketDetailParams(long activityId, long ticketId) {
            this.activityId = activityId;
            this.ticketId = ticketId;
        }
    }

    private static class MemberDetailParams {
        long activityId;
        long memberId;

        public MemberDetailParams(long activityId, long memberId) {
            this.activityId = activityId;
            this.memberId = memberId;
        }
    }

    private static class CancelParams {
        private PublishInfo publishInfo;
        private String reason;

        public CancelParams(PublishInfo publishInfo, String reason) {
            this.publishInfo = publishInfo;
            this.reason = reason;
        }
    }

    private static class QuitParams {
        private PublishInfo publishInfo;
        private String reason;

        public QuitParams(PublishInfo publishInfo, String reason) {
            this.publishInfo = publishInfo;
            this.reason = reason;
        }
    }

    /**
     * publishInfo is the caller's own object, which sendInvitationRequest may change on failure.
     */
    private static class SendInvitationParams {
        private ArrayList<Long> userIds;
        private ArrayList<Long> groupIds;
        private PublishInfo publishInfo;

        public SendInvitationParams(PublishInfo publishInfo, ArrayList<Long> userIds, ArrayList<Long> groupIds) {
            this.publishInfo = publishInfo;
            this.userIds = userIds;
            this.groupIds = groupIds;
        }
    }

    /**
     * pageToken may be null and is forwarded unchanged.
     */
    private static class MembersParams {
        private String pageToken;
        private long activityId;

        public MembersParams(long activityId, String pageToken) {
            this.activityId = activityId;
            this.pageToken = pageToken;
        }
    }

    private static class RemoveMemberParams {
        List<ActivityMemberInfo> members;
        long activityId;
        String reason;

        public RemoveMemberParams(long activityId, List<ActivityMemberInfo> members, String reason) {
            this.activityId = activityId;
            this.members = members;
            this.reason = reason;
        }
    }

    /**
     * The publishId argument is stored as commentId; replyApplyComment passes its commentId into
     * it.
     */
    private static class ReplyCommentParams {
        long commentId;
        String content;

        public ReplyCommentParams(long publishId, String content) {
            this.commentId = publishId;
            this.content = content;
        }
    }

    /**
     * keyword holds the page token passed to getApplyMembers.
     */
    private static class ApplyMembersParams {
        private long activityId;
        private String keyword;

        public ApplyMembersParams(long activityId, String nextPage) {
            this.activityId = activityId;
            this.keyword = nextPage;
        }
    }

    private static class CheckInSignUpParams {
        long activityId;
        String name;
        String phone;

        /**
         * The contact argument is stored in phone, which checkInSignUpRequest sends.
         */
        public CheckInSignUpParams(long activityId, String name, String contact) {
            this.activityId = activityId;
            this.name = name;
            this.phone = contact;
        }
    }
}
