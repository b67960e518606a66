/*
 * Keeps the signed-in user's follow list and several account lists in step with the server, and
 * sends each result to registered listener Handlers as a numbered message. Requests go through
 * AccountApi with Volley listeners. Results are merged into followedUsers, officialAccounts,
 * recommendedAccounts or accountList, and paging state is kept as the next-page URL the server
 * returns. Follow changes and recommended-page merges are posted to the inherited worker handler,
 * so start must run before they are used; getInstance does this. A remind push turns on a per-user
 * preference flag, and a non-empty recommended page turns it off again.
 */
package com.sysato.me.account;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;
import com.sysato.me.api.AccountApi;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.config.WooApplication;
import com.sysato.me.dao.UserInfoDao;
import com.sysato.me.model.response.Page;
import com.sysato.me.model.response.PublicAccountListResponse;
import com.sysato.me.model.response.UserProfile;
import com.sysato.me.model.vo.AccountList;
import com.sysato.me.model.vo.PublicAccountList;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.receiver.PushReceiver;
import com.sysato.me.receiver.RemindCallback;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.worker.MessageDispatcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FriendAccountManager extends MessageDispatcher implements RemindCallback {

    private final static String TAG = FriendAccountManager.class.getSimpleName();

    /**
     * Created lazily by getInstance for the user id AccountManager reports at that moment.
     */
    private static FriendAccountManager instance = null;

    /**
     * Used only to make the recommend flag's preference key distinct for each user.
     */
    private long userId;
    /**
     * Collects the pages of one follow-list refresh. It is emptied when a refresh starts, after
     * the full list is posted, and on failure.
     */
    private ArrayList<UserInfo> followedUsers = new ArrayList<UserInfo>();
    /**
     * Stops loadMoreRecommendOfficialAccounts from starting a second request while one is in
     * flight. It is set before the request and cleared in both response listeners.
     */
    private boolean loadingRecommend = false;
    /**
     * Recommended official accounts filled by loadRecommendOfficialPage. getAccounts and
     * hasMoreAccounts read it, and its next-page URL drives paging.
     */
    private AccountList accountList = new AccountList();

    /**
     * Filled from searchPublicAccounts results by loadAccountPage and sent with message 800003.
     */
    private PublicAccountList officialAccounts = new PublicAccountList();
    /**
     * Filled from the getFollowers endpoint by loadRecommendedAccounts and sent with message
     * 800009.
     */
    private PublicAccountList recommendedAccounts = new PublicAccountList();

    /**
     * Registers this object for remind pushes. Context and handler stay null until start is
     * called.
     */
    public FriendAccountManager(long userId) {
        this.userId = userId;

        PushReceiver.setRecommendListener(this);
    }

    public static FriendAccountManager getInstance() {
        if (instance == null) {
            instance = new FriendAccountManager(AccountManager.getInstance().getUserId());
            instance.start(WooApplication.getInstance().getApplicationContext());
        }

        return instance;
    }

    /**
     * The next getInstance call then creates and starts a fresh manager.
     */
    public static void resetInstance() {
        instance = null;
    }

    public boolean isRecommendOfficialEnabled() {
        // The key ends in the user id, so user 42 and user 7 read separate flags. A missing key
        // reads as false.
        String key = String.format("woozai_notification_recommend_official_%d", userId);
        return PreferenceStore.getBoolean2(key, false);
    }

    public void setRecommendOfficialEnabled(boolean enabled) {
        String key = String.format("woozai_notification_recommend_official_%d", userId);
        PreferenceStore.putBoolean(key, enabled);
        // Listeners get empty message 800013 on every call, even when the value did not change.
        notifyEmpty(800013);
    }

    /**
     * Sends a copy because handleFollowingPage clears followedUsers right after this call, which
     * would otherwise empty the list listeners receive.
     */
    private void postUserList(ArrayList<UserInfo> users) {
        ArrayList<UserInfo> userList = new ArrayList<UserInfo>();
        userList.addAll(users);
        notifyListeners(800001, userList);
    }

    private void onFollowListFailed(int code) {
        // Drops any pages gathered so far, so the next refresh starts from an empty list.
        followedUsers.clear();
        notifyEmpty(800002);
    }

    private void onOfficialAccountsFailed(int code) {
        notifyEmpty(800010);
    }

    /**
     * When next is false, the stored list is replaced. When it is true, the page is appended.
     */
    private void handleRecommendedAccounts(PublicAccountListResponse response, boolean next) {
        List<UserInfo> userInfos = toUserInfos(response);

        if (!next) {
            recommendedAccounts.getPublicAccounts().clear();
        }

        recommendedAccounts.addAll(userInfos);

        // A missing page block stores an empty next URL, which callers can read as no further
        // page.
        if (response.getPage() != null) {
        	recommendedAccounts.setNextUrl(response.getPage().getNext());
        } else {
        	recommendedAccounts.setNextUrl("");
        }

        // Listeners receive the shared recommendedAccounts object itself, which later pages keep
        // changing.
        notifyListeners(800009, recommendedAccounts);
    }

    private void handleFollowingPage(PublicAccountListResponse response, boolean next) {
        // Null data counts as an empty page.
        ArrayList<UserProfile> datas = response.getData() != null ? response.getData() : new ArrayList<UserProfile>();
        Page page = response.getPage();

        ArrayList<UserInfo> userInfos = new ArrayList<UserInfo>();
        for (UserProfile userProfile : datas) {
            UserInfo info = new UserInfo(userProfile);
            // Every entry is marked followed because the list comes from the followed-accounts
            // endpoint.
            info.setFollowed(true);
            userInfos.add(info);
        }

        // next is derived from url != null, so only the first page of a refresh clears earlier
        // results.
        if (!next) {
            followedUsers.clear();
        }

        followedUsers.addAll(userInfos);

        // Keep loading until the last page, then post the whole list
        if (page != null && !TextUtils.isEmpty(page.getNext())) {
            // Chains one request per page. For example, 3 pages cause two further requests and
            // then a single post holding all users.
            loadFollowingPage(page.getNext());
        } else {
            postUserList(followedUsers);
            followedUsers.clear();
        }
    }

    /**
     * A null url requests the first page. The same null check tells handleFollowingPage whether to
     * append.
     */
    private void loadFollowingPage(final String url) {
        AccountApi.getFollowedAccounts(url, new Response.Listener<PublicAccountListResponse>() {

            @Override
            public void onResponse(PublicAccountListResponse response) {
                if (!response.getMeta().isSuccessed()) {
                    onFollowListFailed(response.getMeta().getCode());
                } else {
                    handleFollowingPage(response, url != null);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // When the helper reports that it handled the error, no failure message is sent.
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    onFollowListFailed(NetworkErrorHelper.getErrorCode(error));
                }
            }
        });
    }

    /**
     * A null response or null data gives an empty list, so callers can still add it.
     */
    private List<UserInfo> toUserInfos(PublicAccountListResponse response) {
        List<UserInfo> userInfos = new ArrayList<UserInfo>();

        if (response != null && response.getData() != null) {
            Iterator<UserProfile> iter = response.getData().iterator();
            while (iter.hasNext()) {
                UserProfile userProfile = iter.next();
                UserInfo userInfo = new UserInfo(userProfile);
                userInfos.add(userInfo);
            }
        }

        return userInfos;
    }

    private void handleOfficialAccounts(PublicAccountListResponse response, boolean next) {
        List<UserInfo> userInfos = toUserInfos(response);

        if (!next) {
            officialAccounts.getPublicAccounts().clear();
        }

        officialAccounts.addAll(userInfos);

        // A missing page block or missing next URL is stored as an empty string.
        String nextUrl = response.getPage() != null ? response.getPage().getNext() : null;
        if (nextUrl != null) {
        	officialAccounts.setNextUrl(nextUrl);
        } else {
        	officialAccounts.setNextUrl("");
        }

        notifyListeners(800003, officialAccounts);
    }

    private void onFriendListFailed() {
        notifyEmpty(800004);
    }

    /**
     * Searches accounts by key. url selects a page, and next decides between replacing and
     * appending. Every failure sends 800004 without the error code.
     */
    public void loadAccountPage(String key, final boolean next, String url) {
        AccountApi.searchPublicAccounts(key, url, new Response.Listener<PublicAccountListResponse>() {

            @Override
            public void onResponse(PublicAccountListResponse response) {
                if (response.getMeta().isSuccessed()) {
                    handleOfficialAccounts(response, next);
                } else {
                    onFriendListFailed();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    onFriendListFailed();
                }
            }
        });
    }

    public void refreshFriendList() {
        LogManager.info(TAG, "refreshFriendList");
        // Starts the page chain from the first page. The complete list arrives as message 800001.
        loadFollowingPage(null);
    }

    /**
     * follow is the user's current state: true means followed, so the task unfollows (!follow).
     * Success sends 800007 for an unfollow and 800005 for a follow. Errors send 800008 or 800006
     * with a Bundle.
     */
    public void followUser(final UserInfo userInfo, final boolean follow) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onComplete() {
                // A completion without success or error is reported as error 10000001.
                onError(10000001);
            }

            @Override
            public void onSuccess() {
                // On success the followed state flips and the follower count moves with it
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userInfo.setFollowed(!follow);
                        int followerCount = userInfo.getFollowerCount() + (follow ? -1 : 1);
                        // The count is clamped at zero. For example, unfollowing with a count of 0
                        // gives -1, which is stored as 0, and following with 5 gives 6.
                        userInfo.setFollowerCount(followerCount >= 0 ? followerCount : 0);
                        // The updated user is saved before listeners are notified.
                        UserInfoDao.saveUserInfo(userInfo);

                        notifyListeners(
                                follow ?
                                    800007 :
                                    800005,
                                userInfo);
                    }});
            }

            @Override
            public void onError(final int error) {
                // The Bundle carries the unchanged user and the code, so listeners can show the
                // failure for that user.
                Bundle bundle = new Bundle();
                bundle.putSerializable("user_info", userInfo);
                bundle.putInt("error_code", error);

                notifyListeners(
                        follow ?
                            800008 :
                            800006,
                        bundle);
            }};

        AccountTask task = AccountTask.newFollowAccount(context, userInfo.getUserId(), !follow, callback);
        // The task runs on the worker thread, and its callbacks drive the messages above.
        handler.post(task);
    }

    /**
     * Pages through the getFollowers endpoint. Any failure sends 800010.
     */
    public void loadRecommendedAccounts(final boolean next, String url) {
        AccountApi.getFollowers(url, new Response.Listener<PublicAccountListResponse>() {

            @Override
            public void onResponse(PublicAccountListResponse response) {
                if (!response.getMeta().isSuccessed()) {
                    onOfficialAccountsFailed(response.getMeta().getCode());
                } else {
                    handleRecommendedAccounts(response, next);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    onOfficialAccountsFailed(NetworkErrorHelper.getErrorCode(error));
                }
            }
        });
    }

    public List<UserInfo> getAccounts(Long mark, int limit) {
        return accountList.getAccountInfos(mark, limit);
    }

    /**
     * With no mark, the result is true once anything has loaded. With a mark, it is true if
     * accountList has entries after it or a next-page URL exists.
     */
    public boolean hasMoreAccounts(Long mark) {
        boolean hasMore = false;

        if (mark == null) {
            hasMore = !accountList.isEmpty();
        } else {
            hasMore = accountList.hasPublishAfter(mark);
            if (!hasMore) {
                hasMore = !TextUtils.isEmpty(accountList.getNextPage());
            } else {
                hasMore = true;
            }
        }

        return hasMore;
    }

    /**
     * Returns false only when no request is in flight, no reload is asked, the list is non-empty
     * and there is no next-page URL. While a request is running, nothing is requested and true is
     * returned.
     */
    public boolean loadMoreRecommendOfficialAccounts(boolean reload) {
        boolean hasMore = true;

        if (!loadingRecommend) {
            LogManager.info(TAG, "loadRecommendOfficialAccountFromServer: " + reload);
            if (reload || accountList.isEmpty()) {
                loadRecommendOfficialPage(null);
            } else {
                if (!TextUtils.isEmpty(accountList.getNextPage())) {
                    loadRecommendOfficialPage(accountList.getNextPage());
                } else {
                    LogManager.verbose(TAG, "No more can load");
                    hasMore = false;
                }
            }
        }

        return hasMore;
    }

    private void loadRecommendOfficialPage(final String url) {
        // Set before the request so a second call cannot start another page in the meantime.
        loadingRecommend = true;

        AccountApi.getRecommendedAccounts(url, new Response.Listener<PublicAccountListResponse>() {

            @Override
            public void onResponse(final PublicAccountListResponse response) {
                loadingRecommend = false;
                if (response.getMeta().isSuccessed()) {
                    // accountList is changed on the worker thread. loadingRecommend is already
                    // cleared on the thread that delivered the response.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            List<UserInfo> infos = new ArrayList<UserInfo>();
                            ArrayList<UserProfile> userProfiles = response.getData();
                            if (userProfiles != null && !userProfiles.isEmpty()) {
                                Iterator<UserProfile> iter = userProfiles.iterator();
                                while (iter.hasNext()) {
                                    UserProfile profile = iter.next();
                                    UserInfo info = new UserInfo(profile);
                                    infos.add(info);
                                }
                                // Any non-empty page clears the remind flag, which also sends
                                // 800013.
                                if (isRecommendOfficialEnabled()) {
                                    setRecommendOfficialEnabled(false);
                                }
                            }

                            // A first-page load replaces the list. Later pages append to it.
                            if (url == null) {
                                accountList.reset();
                            }

                            if (!infos.isEmpty()) {
                                accountList.appendAccounts(infos);
                            }

                            // If the response has no page block, the previous next-page URL is
                            // kept.
                            if (response.getPage() != null) {
                                accountList.setNextPage(response.getPage().getNext());
                            }

                            // The payload is true when the list was replaced and false when a page
                            // was appended.
                            notifyListeners(800011, Boolean.valueOf(url == null));
                        }
                    });
                } else {
                    // The server's failure code is sent as an Integer payload.
                    notifyListeners(800012, Integer.valueOf(response.getMeta().getCode()));
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingRecommend = false;
                if (!NetworkErrorHelper.handleServerError(error, context)) {
                    int errorCode = NetworkErrorHelper.getErrorCode(error);
                    notifyListeners(800012, Integer.valueOf(errorCode));
                }
            }
        });
    }

    @Override
    public void onRemind(JsonObject message, int token) {
    	handler.post(new Runnable() {
            @Override
            public void run() {
                setRecommendOfficialEnabled(true);
            }});
    }

}
