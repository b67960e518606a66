/*
 * Builds one-shot request tasks for publish and activity data: each static factory fills a fresh
 * instance with a context, a callback, an Action and a payload in data, and returns it without
 * sending anything. run() switches on the Action, casts data back to the payload that factory
 * stored, and starts one request through PublishApi or ActivityApi, whose outcome arrives through
 * a pair of Volley listeners. The success listener checks the response and its meta before it
 * casts callback to the interface the factory took and delivers the result. Otherwise it calls
 * onError.
 */
package com.sysato.me.publish.task;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.api.ActivityApi;
import com.sysato.me.api.PublishApi;
import com.sysato.me.callback.CompletionCallback;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.model.response.MainPageContentResponse;
import com.sysato.me.model.response.Publish;
import com.sysato.me.model.response.PublishDetailResponse;
import com.sysato.me.model.response.PublishListResponse;
import com.sysato.me.model.response.PublishShareUrlResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.vo.PublishInfo;

import java.util.List;

/**
 * A Runnable so the caller decides where and when the request starts; the fields are set once by a
 * factory and only read afterwards by run() and the listeners.
 */
public class PublishTask2 implements Runnable {

    /**
     * Common base of every public callback, so the shared error paths can call onError without
     * knowing the concrete callback type. The code is either the server's meta code, a code from
     * NetworkErrorHelper.getErrorCode, or the fixed 10000001 used when a response, its meta or its
     * required data is missing.
     */
    private static interface ErrorCallback extends CompletionCallback {

        public void onError(int errCode);
    }

    /**
     * onPublishDetail is reached from both detail lookups, while onPublishDeleted is reached only
     * from the group-id lookup when the server answers with meta code 1000003.
     */
    public static interface PublishDetailCallback extends ErrorCallback {

        public void onPublishDetail(PublishInfo publishInfo);

        public void onPublishDeleted(PublishInfo publishInfo);
    }

    /**
     * The cursor is the next-page value from the response's page object, or null when the response
     * carries no page object.
     */
    public static interface PublishListCallback extends ErrorCallback {

        public void onPublishList(List<Publish> publishList, String cursor);
    }

    /**
     * Also taken by reportPublish, where onSuccess means the report request succeeded rather than
     * a deletion.
     */
    public static interface DeleteCallback extends ErrorCallback {

        public void onSuccess();
    }

    /**
     * Receives the share_url field of the response data.
     */
    public static interface ShareUrlCallback extends ErrorCallback {

        public void onShareUrl(String shareUrl);
    }
    
    /**
     * Receives the response's data object as delivered, with no null check on it.
     */
    public static interface MainPageCallback extends ErrorCallback {
        
        public void onMainPageData(MainPageContentResponse.MainPageData mainPageData);
    }

    /**
     * Each factory sets exactly one constant; run() maps each constant to one fetch or send
     * method. GET_PUBLISH_LIST is shared by two factories, and the two delete constants share one
     * method.
     */
    private static enum Action {
        DELETE_PUBLISH,
        GET_DETAIL,
        GET_SHAREURL,
        GET_ACTIVITY_HISTORY,
        GET_ACTIVITY_SHOW_LIST,
        REFRESH_MAIN_PAGE,
        GET_START_ACTIVITYS,
        GET_FRIEND_JOINED_ACTIVITYS,
        GET_RECOMMEND_ACTIVITYS,
        GET_PUBLISH_LIST,
        GET_VOTE_HISTORY,
        PUBLISH_REPORT,
        GET_ACTIVITY_DETAIL_WITH_GROUP_ID,
        DELETE_PUBLISHS_RELATIVE_CONTENTS
    }

    private static final String logTag = PublishTask2.class.getSimpleName();
    private Context context;
    /**
     * Stored as the base type and cast to the specific callback inside each listener; the cast
     * holds because each factory pairs its Action with the callback type that action's listener
     * expects.
     */
    private ErrorCallback callback;
    private Action action;
    /**
     * Payload whose runtime type depends on action: PublishInfo, DeleteParams, ListParams,
     * ReportParams, a String user id, a boxed Long group id or a boxed Integer page size.
     */
    private Object data;

    /**
     * Nothing is sent until run() is called on the returned task. The publish and operator id are
     * bundled in DeleteParams, and DELETE_PUBLISH makes runDelete call the plain delete endpoint.
     */
    public static PublishTask2 deletePublish(Context context, PublishInfo publish, String operatorId, DeleteCallback callback) {

        PublishTask2 deleteTask = new PublishTask2();
        deleteTask.context = context;
        deleteTask.callback = callback;
        deleteTask.data = new DeleteParams(publish, operatorId);
        deleteTask.action = Action.DELETE_PUBLISH;

        return deleteTask;
    }
    
    /**
     * Same payload and callback as deletePublish; only the Action differs, which makes runDelete
     * choose the endpoint that also removes related contents.
     */
    public static PublishTask2 deletePublishAndRelatives(Context context, PublishInfo publish, String operatorId, DeleteCallback callback) {
        
        PublishTask2 deleteTask = new PublishTask2();
        deleteTask.context = context;
        deleteTask.callback = callback;
        deleteTask.data = new DeleteParams(publish, operatorId);
        deleteTask.action = Action.DELETE_PUBLISHS_RELATIVE_CONTENTS;

        return deleteTask;
    }

    /**
     * The PublishInfo itself is the payload; fetchPublishDetail reads both its id and its uuid.
     */
    public static PublishTask2 getDetail(Context context, PublishInfo publish, PublishDetailCallback callback) {

        PublishTask2 getDetailTask = new PublishTask2();
        getDetailTask.context = context;
        getDetailTask.callback = callback;
        getDetailTask.data = publish;
        getDetailTask.action = Action.GET_DETAIL;

        return getDetailTask;
    }
    
    /**
     * groupId is autoboxed to a Long in data and unboxed again by the (Long) cast in
     * fetchPublishDetailByGroupId.
     */
    public static PublishTask2 getActivityDetailWithGroupId(Context context, long groupId, PublishDetailCallback callback) {
        
        PublishTask2 getDetailTask = new PublishTask2();
        getDetailTask.context = context;
        getDetailTask.callback = callback;
        getDetailTask.data = groupId;
        getDetailTask.action = Action.GET_ACTIVITY_DETAIL_WITH_GROUP_ID;

        return getDetailTask;
    }

    /**
     * fetchShareUrl reads only the publish id from this payload.
     */
    public static PublishTask2 getShareUrl(Context context, PublishInfo publish, ShareUrlCallback callback) {

        PublishTask2 getShareUrlTask = new PublishTask2();
        getShareUrlTask.context = context;
        getShareUrlTask.callback = callback;
        getShareUrlTask.data = publish;
        getShareUrlTask.action = Action.GET_SHAREURL;

        return getShareUrlTask;
    }

    /**
     * userId may be null; fetchActivityHistory passes a null id through to the API unchanged.
     */
    public static PublishTask2 getActivityHistory(Context context, String userId, PublishListCallback callback) {

        PublishTask2 getActivityTask = new PublishTask2();
        getActivityTask.context = context;
        getActivityTask.callback = callback;
        getActivityTask.data = userId;
        getActivityTask.action = Action.GET_ACTIVITY_HISTORY;

        return getActivityTask;
    }

    /**
     * Because groupId is a long, this call binds to the ListParams(long, String) constructor,
     * which sets groupId and cursor and leaves page at 0.
     */
    public static PublishTask2 getActivityShowList(Context context, long groupId, String cursor, PublishListCallback callback) {

        PublishTask2 getShowListTask = new PublishTask2();
        getShowListTask.context = context;
        getShowListTask.callback = callback;
        getShowListTask.data = new ListParams(groupId, cursor);
        getShowListTask.action = Action.GET_ACTIVITY_SHOW_LIST;

        return getShowListTask;
    }

    /**
     * pageSize is boxed to an Integer and unboxed in fetchMainPageContent.
     */
    public static PublishTask2 refreshMainPage(Context context, int pageSize, MainPageCallback callback) {

        PublishTask2 refreshMainPageTask = new PublishTask2();
        refreshMainPageTask.context = context;
        refreshMainPageTask.callback = callback;
        refreshMainPageTask.data = pageSize;
        refreshMainPageTask.action = Action.REFRESH_MAIN_PAGE;

        return refreshMainPageTask;
    }

    public static PublishTask2 getStartActivities(Context context, String userId, PublishListCallback callback) {

        PublishTask2 getStartedTask = new PublishTask2();
        getStartedTask.context = context;
        getStartedTask.callback = callback;
        getStartedTask.data = userId;
        getStartedTask.action = Action.GET_START_ACTIVITYS;

        return getStartedTask;
    }

    public static PublishTask2 getFriendJoinedActivities(Context context, String userId, PublishListCallback callback) {

        PublishTask2 getFriendAcsTask = new PublishTask2();
        getFriendAcsTask.context = context;
        getFriendAcsTask.callback = callback;
        getFriendAcsTask.data = userId;
        getFriendAcsTask.action = Action.GET_FRIEND_JOINED_ACTIVITYS;

        return getFriendAcsTask;
    }

    public static PublishTask2 getRecommendActivities(Context context, String userId, PublishListCallback callback) {

        PublishTask2 getRecomTask = new PublishTask2();
        getRecomTask.context = context;
        getRecomTask.callback = callback;
        getRecomTask.data = userId;
        getRecomTask.action = Action.GET_RECOMMEND_ACTIVITYS;

        return getRecomTask;
    }

    /**
     * With an int page and a String, Java picks the more specific ListParams(int, String) over
     * ListParams(long, String), so withoutUser becomes true. For example page 2 and cursor "c"
     * yield page 2, cursor "c", withoutUser true, and fetchPublishList takes the
     * requestPublishList branch.
     */
    public static PublishTask2 getPublishList(Context context, int page, String cursor, PublishListCallback callback) {

        PublishTask2 getPublishesTask = new PublishTask2();
        getPublishesTask.context = context;
        getPublishesTask.callback = callback;
        getPublishesTask.data = new ListParams(page, cursor);
        getPublishesTask.action = Action.GET_PUBLISH_LIST;

        return getPublishesTask;
    }

    /**
     * Uses the three-argument ListParams, which sets withoutUser false, so fetchPublishList sends
     * the user id as a string filter.
     */
    public static PublishTask2 getPublishListForUser(Context context, long userId, int page, String cursor, PublishListCallback callback) {

        PublishTask2 getPublishesTask = new PublishTask2();
        getPublishesTask.context = context;
        getPublishesTask.callback = callback;
        getPublishesTask.data = new ListParams(userId, page, cursor);
        getPublishesTask.action = Action.GET_PUBLISH_LIST;

        return getPublishesTask;
    }

    /**
     * userId may be null; fetchVoteHistory passes it through as null.
     */
    public static PublishTask2 getVoteHistory(Context context, String userId, PublishListCallback callback) {

        PublishTask2 getVoteHistoryTask = new PublishTask2();
        getVoteHistoryTask.context = context;
        getVoteHistoryTask.callback = callback;
        getVoteHistoryTask.data = userId;
        getVoteHistoryTask.action = Action.GET_VOTE_HISTORY;

        return getVoteHistoryTask;
    }

    /**
     * Reuses DeleteCallback, so a successful report is reported through onSuccess and failures
     * through onError.
     */
    public static PublishTask2 reportPublish(Context context, long publishId, String reason, DeleteCallback callback) {

        PublishTask2 publishReportTask = new PublishTask2();
        publishReportTask.context = context;
        publishReportTask.callback = callback;
        publishReportTask.data = new ReportParams(publishId, reason);
        publishReportTask.action = Action.PUBLISH_REPORT;

        return publishReportTask;
    }

    /**
     * Private so tasks are created only through the factories, which keeps action, data and
     * callback consistent with each other.
     */
    private PublishTask2() {
    }

    /**
     * Only starts a request; results reach the callback later from the listeners, not before run()
     * returns.
     */
    @Override
    public void run() {
        // Every current Action constant has its own case, so the default branch is reached only by
        // a constant added without a matching case.
        switch (action) {
            case REFRESH_MAIN_PAGE: {
                fetchMainPageContent();
                break;
            }
            case GET_ACTIVITY_HISTORY: {
                fetchActivityHistory();
                break;
            }
            case GET_DETAIL: {
                fetchPublishDetail();
                break;
            }
            case GET_ACTIVITY_DETAIL_WITH_GROUP_ID: {
                fetchPublishDetailByGroupId();
                break;
            }
            case GET_SHAREURL: {
                fetchShareUrl();
                break;
            }
            case GET_PUBLISH_LIST: {
                fetchPublishList();
                break;
            }
            case GET_START_ACTIVITYS: {
                fetchStartActivities();
                break;
            }
            case GET_ACTIVITY_SHOW_LIST: {
                fetchActivityShowList();
                break;
            }
            case GET_VOTE_HISTORY: {
                fetchVoteHistory();
                break;
            }
            case GET_RECOMMEND_ACTIVITYS: {
                fetchRecommendActivities();
                break;
            }
            case GET_FRIEND_JOINED_ACTIVITYS: {
                fetchFriendJoinedActivities();
                break;
            }
            // Both delete actions share runDelete; the boolean is true only for DELETE_PUBLISH and
            // selects the plain delete endpoint.
            case DELETE_PUBLISH:
            case DELETE_PUBLISHS_RELATIVE_CONTENTS: {
                runDelete(action == Action.DELETE_PUBLISH);
                break;
            }
            case PUBLISH_REPORT: {
                sendReport();
                break;
            }
            // Issues no request and just signals completion, and only when a callback was
            // supplied.
            default: {
                if (null != callback) {
                    callback.onComplete();
                }
                break;
            }
        }
    }

    /**
     * Sends publishId and reason from ReportParams; success goes to onSuccess, a failed meta to
     * onError with its code.
     */
    private void sendReport() {
        ReportParams params = (ReportParams) data;
        PublishApi.reportPublish(params.publishId, params.reason, 
                new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                if (null != response && null != response.getMeta()) {
                    if (response.getMeta().isSuccessed()) {
                        ((DeleteCallback) callback).onSuccess();
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    // A null response or null meta is reported with the fixed code 10000001.
                    callback.onError(10000001);
                }
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When the helper reports the error as handled, the callback receives no onError
                // at all, so a caller waiting for a result gets nothing in that case.
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    int errCode = NetworkErrorHelper.getErrorCode(error);
                    callback.onError(errCode);
                }
            }
        });
    }

    /**
     * Looks up one publish by both id and uuid, and wraps the returned Publish in a new
     * PublishInfo rather than updating the one passed in.
     */
    private void fetchPublishDetail() {
        PublishInfo publishInfo = (PublishInfo) data;

        LogManager.info(logTag, "Get publish detail.");

        PublishApi.getPublishDetail(
            publishInfo.getId(),
            publishInfo.getUuid(), 
            new Response.Listener<PublishDetailResponse>() {

                @Override
                public void onResponse(PublishDetailResponse response) {
                    if (null != response && null != response.getMeta()) {
                        if (response.getMeta().isSuccessed()) {
                            // A successful meta with no data is treated as an error with code
                            // 10000001 instead of delivering an empty detail.
                            if (null != response.getData()) {
                                Publish publish = response.getData();
                                PublishInfo publishInfo = new PublishInfo(publish);
                                // The new PublishInfo gets status 2 before delivery; the object
                                // passed to the factory is left untouched.
                                publishInfo.setStatus(2);

                                ((PublishDetailCallback) callback).onPublishDetail(publishInfo);
                            } else {
                                callback.onError(10000001);
                            }
                        } else {
                            callback.onError(response.getMeta().getCode());
                        }
                    } else {
                        callback.onError(10000001);
                    }
                }
            }, 
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!NetworkErrorHelper.handleServerError(error, context)) {
                        int errCode = NetworkErrorHelper.getErrorCode(error);
                        callback.onError(errCode);
                    }
                }
            });
    }
    
    /**
     * Loads the detail by group id through ActivityApi.fetchActivityChat, which answers with a
     * PublishDetailResponse; unlike fetchPublishDetail it also separates meta code 1000003 from
     * other failures.
     */
    private void fetchPublishDetailByGroupId() {
        Response.Listener<PublishDetailResponse> responseHandler = new Response.Listener<PublishDetailResponse>() {

            @Override
            public void onResponse(PublishDetailResponse response) {
                if (null != response && null != response.getMeta()) {
                    if (response.getMeta().isSuccessed()) {
                        if (null != response.getData()) {
                            Publish publish = response.getData();
                            PublishInfo publishInfo = new PublishInfo(publish);
                            // Same status value as the id-and-uuid lookup, so both detail paths
                            // deliver PublishInfo objects in the same state.
                            publishInfo.setStatus(2);

                            ((PublishDetailCallback) callback).onPublishDetail(publishInfo);
                        } else {
                            callback.onError(10000001);
                        }
                    } else if(response.getMeta().getCode() == 1000003) {
                        // the activity has been deleted
                        Publish publish = response.getData();
                        // Unlike the success branch, this wrapper is not given status 2, and it
                        // goes to onPublishDeleted instead of onError.
                        PublishInfo publishInfo = new PublishInfo(publish);

                        ((PublishDetailCallback) callback).onPublishDeleted(publishInfo);
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    callback.onError(10000001);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    int errCode = NetworkErrorHelper.getErrorCode(error);
                    callback.onError(errCode);
                }
            }
        };
        
        // The cast unboxes the Long that getActivityDetailWithGroupId stored from its long
        // argument.
        ActivityApi.fetchActivityChat((Long)data, responseHandler, errorListener);
    }

    /**
     * One payload type for three list requests; which fields are meaningful depends on the
     * constructor used, and unset numeric fields stay 0.
     */
    private static class ListParams {

        /**
         * Read only by fetchPublishList to choose between the unfiltered and the per-user request;
         * the show-list path ignores it.
         */
        boolean withoutUser;
        long groupId;
        long userId;
        int page;
        String cursor;

        public ListParams(int page, String cursor) {
            this.withoutUser = true;
            this.page = page;
            this.cursor = cursor;
        }

        public ListParams(long userId, int page, String cursor) {
            this.withoutUser = false;
            this.userId = userId;
            this.page = page;
            this.cursor = cursor;
        }

        /**
         * Used for the activity show list; page keeps its default 0 and withoutUser is false
         * though no user id is set.
         */
        public ListParams(long groupId, String cursor) {
            this.withoutUser = false;
            this.groupId = groupId;
            this.cursor = cursor;
        }
    }

    /**
     * Lists activities related to a group, paged by cursor; only groupId and cursor are read from
     * ListParams.
     */
    private void fetchActivityShowList() {

        LogManager.info(logTag, "Get activity show list.");

        ListParams params = (ListParams) data;

        PublishApi.listRelatedActivities(params.groupId, params.cursor, 
                new Response.Listener<PublishListResponse>() {

                    @Override
                    public void onResponse(PublishListResponse response) {
                        if (null != response && null != response.getMeta()) {
                            if (response.getMeta().isSuccessed()) {
                                // Stays null when the response has no page object, which callers
                                // receive as "no next cursor".
                                String cursor = null;
                                if (null != response.getPage()) {
                                    cursor = response.getPage().getNext();
                                }
                                ((PublishListCallback) callback).onPublishList(response.getData(), cursor);
                            } else {
                                callback.onError(response.getMeta().getCode());
                            }
                        } else {
                            callback.onError(10000001);
                        }
                    }
                }, 
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            int errCode = NetworkErrorHelper.getErrorCode(error);
                            callback.onError(errCode);
                        }
                    }
                });
    }

    /**
     * Routes the GET_PUBLISH_LIST payload: withoutUser true for getPublishList, false for
     * getPublishListForUser.
     */
    private void fetchPublishList() {
        ListParams params = (ListParams) data;

        if (params.withoutUser) {
            requestPublishList(params.page, params.cursor);
        } else {
            requestPublishListForUser(params.userId, params.page, params.cursor);
        }
    }

    /**
     * The cursor arrives here as firstId and is passed as the third argument, with null in the
     * user position for the unfiltered list.
     */
    private void requestPublishList(int page, String firstId) {
        PublishApi.listPublishes(page, null, firstId, 
                new Response.Listener<PublishListResponse>() {

                    @Override
                    public void onResponse(PublishListResponse response) {
                        if (null != response && null != response.getMeta()) {
                            if (response.getMeta().isSuccessed()) {
                                String cursor = null;
                                if (null != response.getPage()) {
                                    cursor = response.getPage().getNext();
                                }
                                ((PublishListCallback) callback).onPublishList(response.getData(), cursor);
                            } else {
                                callback.onError(response.getMeta().getCode());
                            }
                        } else {
                            callback.onError(10000001);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            int errCode = NetworkErrorHelper.getErrorCode(error);
                            callback.onError(errCode);
                        }
                    }
                });
    }

    private void requestPublishListForUser(long userId, int page, String firstId) {
        // The numeric user id is sent as its decimal string, for example 42 becomes "42".
        PublishApi.listPublishes(page, String.valueOf(userId), firstId, 
                new Response.Listener<PublishListResponse>() {

                    @Override
                    public void onResponse(PublishListResponse response) {
                        if (null != response && null != response.getMeta()) {
                            if (response.getMeta().isSuccessed()) {
                                String cursor = null;
                                if (null != response.getPage()) {
                                    cursor = response.getPage().getNext();
                                }
                                ((PublishListCallback) callback).onPublishList(response.getData(), cursor);
                            } else {
                                callback.onError(response.getMeta().getCode());
                            }
                        } else {
                            callback.onError(10000001);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            int errCode = NetworkErrorHelper.getErrorCode(error);
                            callback.onError(errCode);
                        }
                    }
                });
    }

    /**
     * Bundles the publish to delete with the id of the operator performing the deletion.
     */
    private static class DeleteParams {

        PublishInfo publish;
        String operatorId;

        public DeleteParams(PublishInfo publish, String operatorId) {
            this.publish = publish;
            this.operatorId = operatorId;
        }
    }

    /**
     * deleteOnly is true for DELETE_PUBLISH and false for DELETE_PUBLISHS_RELATIVE_CONTENTS; both
     * endpoints receive the same publish, operator id and listeners.
     */
    private void runDelete(boolean deleteOnly) {
        DeleteParams params = (DeleteParams) data;
        PublishInfo publish = params.publish;

        // Logs id and uuid together, for example id 17 with uuid "abc" logs "Delete publish:
        // 17[abc]".
        LogManager.info(logTag, "Delete publish: " + publish.getId() + "[" + publish.getUuid() + "]");

        // Built once and handed to whichever delete endpoint is chosen, so both deletions report
        // results identically.
        Response.Listener<SimpleResponse> responseHandler = new Response.Listener<SimpleResponse>() {

            @Override
            public void onResponse(SimpleResponse response) {
                if (null != response && null != response.getMeta()) {
                    if (response.getMeta().isSuccessed()) {
                        ((DeleteCallback) callback).onSuccess();
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    callback.onError(10000001);
                }
            }
        };

        // Differs from the other error listeners by turning error code 404 into onSuccess.
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    int errCode = NetworkErrorHelper.getErrorCode(error);
                    // a publish that no longer exists counts as deleted
                    if (errCode != 404) {
                        callback.onError(errCode);
                    } else {
                        ((DeleteCallback) callback).onSuccess();
                    }
                }
            }
        };

        // Chooses the endpoint only after both listeners exist, since either call needs them.
        if (deleteOnly) {
            PublishApi.deletePublish(publish, params.operatorId, responseHandler, errorListener);
        } else {
            PublishApi.deletePublishRelativeContents(publish, params.operatorId, responseHandler, errorListener);
        }
    }

    /**
     * Requests the share URL for the publish id; a successful meta with no data is reported as
     * code 10000001.
     */
    private void fetchShareUrl() {

        PublishInfo publish = (PublishInfo) data;

        LogManager.info(logTag, "Get publish shareUrl.");
        PublishApi.getPublishShareUrl(publish.getId(), new Response.Listener<PublishShareUrlResponse>() {

            @Override
            public void onResponse(PublishShareUrlResponse response) {
                if (null != response && null != response.getMeta()) {
                    if (response.getMeta().isSuccessed()) {
                        if (null != response.getData()) {
                            ((ShareUrlCallback) callback).onShareUrl(response.getData().getShare_url());
                        } else {
                            callback.onError(10000001);
                        }
                    } else {
                        callback.onError(response.getMeta().getCode());
                    }
                } else {
                    callback.onError(10000001);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    int errCode = NetworkErrorHelper.getErrorCode(error);
                    callback.onError(errCode);
                }
            }
        });
    }

    /**
     * The null check means a null payload leaves userId null, and that null is passed to
     * listUserActivities as is.
     */
    private void fetchActivityHistory() {
        String userId = null;

        if (null != data) {
            userId = (String) data;
        }

        PublishApi.listUserActivities(userId, 
                new Response.Listener<PublishListResponse>() {

                    @Override
                    public void onResponse(PublishListResponse response) {
                        if (null != response && null != response.getMeta()) {
                            if (response.getMeta().isSuccessed()) {
                                String cursor = null;
                                if (null != response.getPage()) {
                                    cursor = response.getPage().getNext();
                                }
                                ((PublishListCallback) callback).onPublishList(response.getData(), cursor);
                            } else {
                                callback.onError(response.getMeta().getCode());
                            }
                        } else {
                            callback.onError(10000001);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            int errCode = NetworkErrorHelper.getErrorCode(error);
                            callback.onError(errCode);
                        }
                    }
                });
    }
    
    /**
     * Loads the main page with the page size given to refreshMainPage and hands the response's
     * data field straight to the callback.
     */
    private void fetchMainPageContent() {

        // Unboxes the Integer stored by refreshMainPage; the payload must be that Integer for this
        // cast to succeed.
        int pageSize = (Integer) data;

        PublishApi.getMainPageContent(pageSize, 
                new Response.Listener<MainPageContentResponse>() {

                    @Override
                    public void onResponse(MainPageContentResponse response) {
                        if (null != response && null != response.getMeta()) {
                            if (response.getMeta().isSuccessed()) {
                                ((MainPageCallback) callback).onMainPageData(response.data);
                            } else {
                                callback.onError(response.getMeta().getCode());
                            }
                        } else {
                            callback.onError(10000001);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            int errCode = NetworkErrorHelper.getErrorCode(error);
                            callback.onError(errCode);
                        }
                    }
                });
    }

    /**
     * Lists activities started by the user id from data, delivering the list with the next cursor.
     */
    private void fetchStartActivities() {

        String userId = (String) data;

        PublishApi.listStartedActivities(userId, 
                new Response.Listener<PublishListResponse>() {

                    @Override
                    public void onResponse(PublishListResponse response) {
                        if (null != response && null != response.getMeta()) {
                            if (response.getMeta().isSuccessed()) {
                                String cursor = null;
                                if (null != response.getPage()) {
                                    cursor = response.getPage().getNext();
                                }
                                ((PublishListCallback) callback).onPublishList(response.getData(), cursor);
                            } else {
                                callback.onError(response.getMeta().getCode());
                            }
                        } else {
                            callback.onError(10000001);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            int errCode = NetworkErrorHelper.getErrorCode(error);
                            callback.onError(errCode);
                        }
                    }
                });
    }

    /**
     * Same flow as fetchStartActivities, but through listFriendActivities.
     */
    private void fetchFriendJoinedActivities() {

        String userId = (String) data;

        PublishApi.listFriendActivities(userId, 
                new Response.Listener<PublishListResponse>() {

                    @Override
                    public void onResponse(PublishListResponse response) {
                        if (null != response && null != response.getMeta()) {
                            if (response.getMeta().isSuccessed()) {
                                String cursor = null;
                                if (null != response.getPage()) {
                                    cursor = response.getPage().getNext();
                                }
                                ((PublishListCallback) callback).onPublishList(response.getData(), cursor);
                            } else {
                                callback.onError(response.getMeta().getCode());
                            }
                        } else {
                            callback.onError(10000001);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            int errCode = NetworkErrorHelper.getErrorCode(error);
                            callback.onError(errCode);
                        }
                    }
                });
    }

    /**
     * Backs GET_RECOMMEND_ACTIVITYS by calling listLikedActivities with the user id from data.
     */
    private void fetchRecommendActivities() {

        String userId = (String) data;

        PublishApi.listLikedActivities(userId, 
                new Response.Listener<PublishListResponse>() {

                    @Override
                    public void onResponse(PublishListResponse response) {
                        if (null != response && null != response.getMeta()) {
                            if (response.getMeta().isSuccessed()) {
                                String cursor = null;
                                if (null != response.getPage()) {
                                    cursor = response.getPage().getNext();
                                }
                                ((PublishListCallback) callback).onPublishList(response.getData(), cursor);
                            } else {
                                callback.onError(response.getMeta().getCode());
                            }
                        } else {
                            callback.onError(10000001);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            int errCode = NetworkErrorHelper.getErrorCode(error);
                            callback.onError(errCode);
                        }
                    }
                });
    }

    /**
     * Lists the votes of a user; like fetchActivityHistory, a null payload is passed through as a
     * null user id.
     */
    private void fetchVoteHistory() {

        String userId = null;

        if (null != data) {
            userId = (String) data;
        }

        PublishApi.listUserVotes(userId, 
                new Response.Listener<PublishListResponse>() {

                    @Override
                    public void onResponse(PublishListResponse response) {
                        if (null != response && null != response.getMeta()) {
                            if (response.getMeta().isSuccessed()) {
                                String cursor = null;
                                if (null != response.getPage()) {
                                    cursor = response.getPage().getNext();
                                }
                                ((PublishListCallback) callback).onPublishList(response.getData(), cursor);
                            } else {
                                callback.onError(response.getMeta().getCode());
                            }
                        } else {
                            callback.onError(10000001);
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (!NetworkErrorHelper.handleServerError(error, context)) {
                            int errCode = NetworkErrorHelper.getErrorCode(error);
                            callback.onError(errCode);
                        }
                    }
                });
    }

    /**
     * Payload for reportPublish, read only by sendReport.
     */
    private static class ReportParams {
        long publishId;
        String reason;

        public ReportParams(long publishId, String reason) {
            this.publishId = publishId;
            this.reason = reason;
        }
    }
}
