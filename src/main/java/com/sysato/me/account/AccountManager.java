/*
 * Keeps the app's single signed-in account session and turns account actions into AccountTask
 * jobs. Most remote operations build a callback, post an AccountTask to the dispatcher's handler,
 * and then, when the result comes back, update shared state (currentUser, authInfo, loggedIn, the
 * settings-sync flags) and report an event number through notifyListeners or notifyEmpty. Each
 * callback routes onComplete into its onError with 10000001. Session state lives in two places: it
 * is persisted through AppSettings, PreferenceStore and UserInfoDao, and mirrored in fields. That
 * is why restoreSession can rebuild it on start and why clearSessionData must wipe both. A
 * successful login runs onLoginSuccess, which enables authenticated HTTP, may start the
 * push-settings sync and creates the per-session manager singletons that logout resets.
 */
package com.sysato.me.account;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.intracircle.cnt.R;

import com.sysato.me.analytics.AdTrackingUtil;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.config.AppSettings;
import com.sysato.me.config.PreferenceStore;
import com.sysato.me.config.WooApplication;
import com.sysato.me.dao.UserInfoDao;
import com.sysato.me.model.response.PushCountResponse;
import com.sysato.me.model.vo.AuthInfo;
import com.sysato.me.model.vo.QRShareObject;
import com.sysato.me.model.vo.ThirdPartyUserInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.UserInfo.LoggedFrom;
import com.sysato.me.model.vo.WZActivityCheckIn;
import com.sysato.me.receiver.NotificationReceiver;
import com.sysato.me.receiver.PushReceiver;
import com.sysato.me.receiver.StringCallback;
import com.sysato.me.ui.view.emoticon.EmoticonImageLoader;
import com.sysato.me.util.DateUtils;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.log.LogManager;
import com.sysato.me.worker.MessageDispatcher;
import com.sysato.me.chat.message.ChatMessageManager;
import com.sysato.me.comment.CommentManager;
import com.sysato.me.d.emoji.EmojiPackageManager;
import com.sysato.me.d.group.GroupManager;
import com.sysato.me.notification.NotificationSettings;
import com.sysato.me.publish.task.PublishManager;
import com.sysato.me.data.user.FriendManager;
import com.sysato.me.wallet.WalletManager;

import java.util.ArrayList;
import java.util.Date;

public class AccountManager extends MessageDispatcher implements StringCallback {
    /**
     * Tasks receive the ordinal of a constant as the contact type (EMAIL 0, PHONE_NUM 1), so
     * reordering the constants changes the value that is sent.
     */
    public static enum AccountType {
        EMAIL,
        PHONE_NUM
    };

    /**
     * Only the ordinal of a scene (REGISTER 0, RESET_PASSWORD 1, THIRD_PARTY_REGISTER 2, COMMON 3)
     * reaches AccountTask, so new constants belong at the end.
     */
    public static enum AuthScene {
        REGISTER,
        RESET_PASSWORD,
        THIRD_PARTY_REGISTER,
        COMMON
    }

    /**
     * Lazily created by getInstance and never replaced; logout clears the session data but keeps
     * this object.
     */
    private static AccountManager instance;

    private static final String TAG = AccountManager.class.getSimpleName();

    /**
     * Registered once in start for the account-error and market-message broadcasts.
     */
    private NotificationReceiver notificationReceiver;

    /**
     * Mirrors BaseHttpAdapter's auth flag and only changes through setLoggedIn. restoreSession
     * leaves it false until refreshAuthToken or a login sets it.
     */
    private boolean loggedIn = false;

    /**
     * Set only by a successful syncSettings and reset by clearSessionData, so each new session
     * registers push settings again.
     */
    private boolean settingsSynced = false;
    /**
     * Guards against a second sync being posted while one is in flight; syncIfNeeded checks it.
     */
    private boolean settingsSyncing = false;

    /**
     * Token held in memory; it is null when no session exists. Every change to it is also saved
     * through AppSettings.saveAuthInfo.
     */
    private AuthInfo authInfo;
    /**
     * Package-private so other account classes can read the session user. getCurrentUser re-reads
     * the stored row, while this field holds the copy that the bind callbacks mutate and save.
     */
    UserInfo currentUser;

    /**
     * Parsed from the ISO string the server returns at login and kept in the "woozai_logged_time"
     * preference.
     */
    private Date loggedTime;


    /**
     * Auth is switched off before any session exists. Until setLoggedIn(true), requests go out
     * without credentials. The instance also registers as the push client-id listener, which is
     * how onIdReceived gets called.
     */
    private AccountManager() {
        PushReceiver.setClientIdListener(this);
        BaseHttpAdapter.setAuthEnabled(false);
        notificationReceiver = new NotificationReceiver();
    }

    /**
     * The first call creates the instance and starts it with the application context, which
     * restores any saved session. Later calls return the same object.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
            instance.start(WooApplication.getInstance().getApplicationContext());
        }

        return instance;
    }

    /**
     * The started flag from MessageDispatcher makes repeated calls no-ops, so the receiver is
     * registered and the session restored only once.
     */
    @Override
    public void start(Context context) {
        if (started) {
            return;
        }

        super.start(context);

        // Uses this.context, which super.start sets, so this line and the registration below must
        // stay after the super call.
        EmoticonImageLoader.getInstance().initialize(this.context);

        IntentFilter intentFilter = new IntentFilter();
        // Priority 1 places this receiver ahead of default-priority receivers for ordered
        // broadcasts of these actions.
        intentFilter.setPriority(1);
        intentFilter.addAction("com.sysato.me.broadcast.Account.ACCOUNT_ERROR");
        intentFilter.addAction("com.sysato.me.broadcast.Message.NEW_MESSAGE_INTRACIRCLE_MARKET_INTRACIRCLE_MARKET");
        // The overload with the RECEIVER_NOT_EXPORTED flag exists from API 33 (TIRAMISU); older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(notificationReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(notificationReceiver, intentFilter);
        }

        // Runs last, after the receiver is live, so session managers created by restoreSession can
        // already raise account broadcasts.
        restoreSession();
    }

    /**
     * Rebuilds the session from storage. It needs three things: a positive saved user id, a stored
     * UserInfo row for that id and a saved AuthInfo. If any is missing, the fields stay null. It
     * does not set loggedIn, so a caller must still run refreshAuthToken before authenticated
     * requests are enabled.
     */
    public void restoreSession() {
        long userId = AppSettings.getInstance().getUserId();
        if (userId <= 0) {
            return;
        }

        UserInfo userInfo = UserInfoDao.getUserInfo(userId);
        AuthInfo authInfo = AppSettings.getInstance().getAuthInfo();
        if (userInfo == null || authInfo == null) {
            return;
        }

        // An empty preference (written by clearSessionData) leaves loggedTime unchanged rather
        // than parsing "".
        String loggedAt = PreferenceStore.getString2("woozai_logged_time");
        if (!TextUtils.isEmpty(loggedAt)) {
            this.loggedTime = DateUtils.parseIsoDate(loggedAt);
        }

        this.currentUser = userInfo;
        this.authInfo = authInfo;
        // Recreates the per-session managers just as a fresh login would.
        initLoginManagers(this.authInfo, currentUser);
    }

    public UserInfo getCurrentUser() {
        // Returns the stored row for the session user rather than the cached field, so edits saved
        // by other code are seen. It returns null when nobody is signed in.
        return currentUser == null ? null : UserInfoDao.getUserInfo(currentUser.getUserId());
    }

    public long getUserId() {
        // Returns -1 as the "no user" value; real ids are positive, as restoreSession requires.
        return currentUser == null ? -1 : currentUser.getUserId();
    }

    public Date getLoggedTime() {
        return loggedTime;
    }

    /**
     * The guide flags are kept per user under keys that end in the user id; for user 42 this reads
     * "user_center_user_guide_42". All eight accessors dereference currentUser, so they must only
     * be called while a session exists.
     */
    public boolean isUserGuideShown() {
        return PreferenceStore.getBoolean2(String.format("user_center_user_guide_%d", currentUser.getUserId()), true);
    }

    public void setUserGuideShown(boolean flag) {
        PreferenceStore.putBoolean(String.format("user_center_user_guide_%d", currentUser.getUserId()), flag);
    }

    public boolean isCreateActivityGuideShown() {
        return PreferenceStore.getBoolean2(String.format("create_activity_user_guide_%d", currentUser.getUserId()), true);
    }

    public void setCreateActivityGuideShown(boolean flag) {
        PreferenceStore.putBoolean(String.format("create_activity_user_guide_%d", currentUser.getUserId()), flag);
    }

    public boolean isNewComerGuideShown() {
        // Unlike the other three flags, this one defaults to false. Registration and first-login
        // paths set it to true.
        return PreferenceStore.getBoolean2(String.format("new_comer_user_guide_%d", currentUser.getUserId()), false);
    }

    public void setNewComerGuideShown(boolean flag) {
        PreferenceStore.putBoolean(String.format("new_comer_user_guide_%d", currentUser.getUserId()), flag);
    }

    /**
     * Defaults to true, like the user-center and create-activity guide flags.
     */
    public boolean isOptimizeCreateActivity() {
        return PreferenceStore.getBoolean2(String.format("optimize_to_create_activity_%d", currentUser.getUserId()), true);
    }

    public void setOptimizeCreateActivity(boolean flag) {
        PreferenceStore.putBoolean(String.format("optimize_to_create_activity_%d", currentUser.getUserId()), flag);
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Push registration needs the client id, so its arrival is one of the three triggers for
     * syncIfNeeded, along with login and token refresh.
     */
    @Override
    public void onIdReceived(String clientId) {
        AppSettings.getInstance().setPushClientId(clientId);
        syncIfNeeded();
    }

    /**
     * The token counts as expired once half its lifetime has passed. For example, with expiresIn
     * 7200 s, an update 3,700 s ago gives 3700 > 3600, so it is expired, while 3,000 s ago is
     * still valid. A null token, a non-positive expiresIn, or a non-positive deltaTime
     * (update_time now or in the future) are all treated as expired.
     */
    public boolean isAuthExpired() {
        boolean expired = true;
        if (this.authInfo != null && this.authInfo.getExpiresIn() > 0) {
            long deltaTime = System.currentTimeMillis() - this.authInfo.getUpdate_time();
            expired = deltaTime <= 0 || deltaTime / 1000 > this.authInfo.getExpiresIn() / 2;
        }

        return expired;
    }

    /**
     * Asks the server for a share URL for the object and sends the object back through listeners
     * with its QR URL filled in (700021). A failure sends 700022 with a bundle holding error_code
     * and the original share_object.
     */
    public void generateQrCode(final QRShareObject shareObject) {
        AccountTask.QrShareUrlCallback callback = new AccountTask.QrShareUrlCallback() {
            @Override
            public void onShareUrl(String shareUrl) {
                // Object type 2 carries a WZActivityCheckIn. Its id and code are appended as query
                // parameters, so "…?x=1" with id 5 and code "ab" becomes "…?x=1&cid=5&code=ab".
                if (shareObject.getObjectType() == 2) {
                    WZActivityCheckIn content = (WZActivityCheckIn) shareObject.getObject();
                    shareUrl = shareUrl + "&cid=" + content.getId() + "&code=" + content.getCode();
                }

                shareObject.setQRUrl(shareUrl);
                notifyListeners(700021, shareObject);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", errorCode);
                bundle.putSerializable("share_object", shareObject);

                notifyListeners(700022, bundle);
            }
        };

        AccountTask task = AccountTask.newGetObjectQrShareUrl(context, shareObject.getObjectId(), shareObject.getObjectType(), callback);
        handler.post(task);
    }

    /**
     * The password is passed through FileUtils.encrypt before it goes into the task, so the plain
     * value never reaches AccountTask. Success sends 700001 with the user; failure sends 700002
     * with the error code.
     */
    public void loginWithPassword(String phoneNum, String password, String deviceId) {
        LogManager.info(TAG, "login: " + phoneNum);

        AccountTask.LoginCallback callback = new AccountTask.LoginCallback() {
            @Override
            public void onLoginSuccess(final AuthInfo authInfo, final UserInfo userInfo, final String logged_at) {
                // The session update is re-posted to the handler, so onLoginSuccess and the
                // listener notification run as a later handler message on the same queue as the
                // account tasks.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set before onLoginSuccess so the stored UserInfo row records the phone
                        // login source.
                        userInfo.setLoggedFrom(LoggedFrom.PHONE);

                        AccountManager.this.onLoginSuccess(authInfo, userInfo, logged_at);
                        notifyListeners(700001, userInfo);
                    }
                });
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(700002, errorCode);
            }
        };

        AccountTask task = AccountTask.newLogin(context, phoneNum, FileUtils.encrypt(password), deviceId, callback);
        handler.post(task);
    }

    /**
     * Success is reported as 700039 and failure as 700040 with the error code.
     */
    public void sendRegisterCode(String phoneNum) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
                notifyEmpty(700039);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(700040, errorCode);
            }
        };

        AccountTask task = AccountTask.newWebQrLoginScan(context, phoneNum, callback);
        handler.post(task);
    }

    /**
     * The reset-code request reports 700041 on success and 700042 with the error code on failure.
     */
    public void sendResetPasswordCode(String phoneNum) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
                notifyEmpty(700041);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(700042, errorCode);
            }
        };

        AccountTask task = AccountTask.newWebQrLoginConfirm(context, phoneNum, callback);
        handler.post(task);
    }

    /**
     * If the current token is still inside the first half of its lifetime, the session is marked
     * logged in right away and 700020 is sent. Otherwise the refresh token is exchanged for a new
     * AuthInfo first. The expired branch dereferences authInfo, so a session must have been
     * restored or logged in before this is called.
     */
    public void refreshAuthToken() {
        if (!isAuthExpired()) {
            setLoggedIn(true);
            notifyEmpty(700020);
        } else {
            AccountTask.TokenRefreshCallback callback = new AccountTask.TokenRefreshCallback() {
                @Override
                public void onTokenRefreshed(AuthInfo authInfo) {
                    AccountManager.this.authInfo = authInfo;
                    // Stamping the refresh time is what lets isAuthExpired measure the new token's
                    // age from now; the token is then saved so restoreSession picks it up next
                    // launch.
                    AccountManager.this.authInfo.setUpdate_time(System.currentTimeMillis());
                    AppSettings.getInstance().saveAuthInfo(AccountManager.this.authInfo);

                    setLoggedIn(true);
                    notifyEmpty(700020);

                    // Runs after setLoggedIn(true) because syncIfNeeded does nothing while
                    // loggedIn is false.
                    syncIfNeeded();
                }

                @Override
                public void onComplete() {
                    onError(10000001);
                }

                // On failure the old authInfo is kept and auth is still enabled, but no 700020 is
                // sent.
                @Override
                public void onError(int errorCode) {
                    setLoggedIn(true);
                }
            };

            AccountTask task = AccountTask.newRefreshToken(context, authInfo.getRefreshToken(), callback);
            handler.post(task);
        }
    }


    /**
     * Success and failure behave alike: the local session is wiped and 700003 is sent, so the user
     * ends up signed out whatever the server answers.
     */
    public void logout() {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
                clearSessionData();
                notifyEmpty(700003);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                clearSessionData();
                notifyEmpty(700003);
            }
        };

        AccountTask task = AccountTask.newLogout(context, callback);
        handler.post(task);
    }

    /**
     * Clears persisted state first (user id, token, login time), then the in-memory fields, then
     * resets the per-session manager singletons, and finally cancels every shown notification.
     * settingsSynced is reset so the next login registers push settings again. settingsSyncing is
     * not touched. The last line needs context, which start sets.
     */
    public void clearSessionData() {
        AppSettings.getInstance().setUserId(0);
        AppSettings.getInstance().saveAuthInfo(null);
        // Writes an empty string instead of removing the key; restoreSession skips empty values.
        PreferenceStore.putString("woozai_logged_time", "");
        // The group manager is deactivated before its instance is cleared, so the instance being
        // discarded has been switched off.
        GroupManager.getInstance().setActive(false);

        setLoggedIn(false);

        loggedTime = null;
        authInfo = null;
        currentUser = null;
        settingsSynced = false;

        FriendAccountManager.resetInstance();
        ChatMessageManager.resetInstance();
        CommentManager.resetInstance();
        EmojiPackageManager.resetInstance();
        FriendManager.clearInstance();
        GroupManager.getInstance().setActive(false);
        GroupManager.clearInstance();
        // This is the friend manager in the data.friend package, which is separate from the
        // data.user FriendManager cleared just above; both must be reset.
        com.sysato.me.data.friend.FriendManager.resetInstance();
        PublishManager.destroyInstance();
        NotificationSettings.reset();
        WalletManager.release();

        ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * Success wipes the session (700004), so the user has to sign in again with the new password.
     * Failure sends 700005 with the error code.
     */
    public void changePassword(String oldPassword, final String newPassword) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
                clearSessionData();
                notifyEmpty(700004);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(700005, errorCode);
            }
        };

        // An empty old password is sent as "" without encryption; any other value is encrypted
        // like the new one.
        oldPassword = TextUtils.isEmpty(oldPassword) ? "" : FileUtils.encrypt(oldPassword);
        AccountTask task = AccountTask.newChangePassword(context, oldPassword,
            FileUtils.encrypt(newPassword), callback);
        handler.post(task);
    }

    /**
     * The phone number is encrypted before it is handed to the task. Success sends 700037 and
     * failure sends 700038 with the error code.
     */
    public void requestPhoneVerification(String phoneNum) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
                notifyEmpty(700037);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(700038, errorCode);
            }
        };

        AccountTask task = AccountTask.newCheckPassword(context, FileUtils.encrypt(phoneNum), callback);
        handler.post(task);
    }

    /**
     * Goes through the registration request with the PHONE_NUM type (ordinal 1), so success is
     * reported as 700006 rather than the 700001 of password login.
     */
    public void loginWithPhone(String phoneNum, String verificationCode, String deviceId, String password) {
        doPhoneLogin(AccountType.PHONE_NUM.ordinal(), phoneNum,
            verificationCode, deviceId, password);
    }

    /**
     * Posts the edited profile and, if avatarPath is non-null, the avatar file. The server's reply
     * replaces the stored row, becomes the new currentUser, and is cached in the data.friend
     * FriendManager before 700008 is sent.
     */
    public void updateUserInfo(final UserInfo userInfo, final String avatarPath) {
        AccountTask.UserProfileCallback callback = new AccountTask.UserProfileCallback() {
            @Override
            public void onUserProfileLoaded(UserInfo userInfo) {
                UserInfoDao.saveUserInfo(userInfo);

                // Reloaded from the DAO so currentUser matches exactly what was just saved.
                currentUser = UserInfoDao.getUserInfo(userInfo.getUserId());
                com.sysato.me.data.friend.FriendManager.getInstance().cacheUserInfo(userInfo);

                notifyListeners(700008, userInfo);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(700009, errorCode);
            }
        };

        AccountTask task = AccountTask.newUpdateUserProfile(context, userInfo, avatarPath, callback);
        handler.post(task);
    }

    /**
     * Phone reset sends the PHONE_NUM ordinal as the contact type; results arrive as 700010 or
     * 700011.
     */
    public void resetPasswordByPhone(String phoneNum, String password, String verificationCode) {
        doResetPassword(AccountType.PHONE_NUM.ordinal(), phoneNum, password, verificationCode);
    }

    /**
     * Reads only the local store; it returns whatever UserInfoDao holds for the id and makes no
     * network request.
     */
    public UserInfo getUserInfo(long userId) {
        return UserInfoDao.getUserInfo(userId);
    }

    /**
     * Fetches a profile by id. The signed-in user's own id is sent as 0, so the request takes the
     * profile-by-id form with 0. currentUser is dereferenced, so this needs an active session.
     * Failures carry the requested user_id so listeners can tell which lookup failed.
     */
    public void fetchUserInfo(final long userId) {
        AccountTask.UserProfileCallback callback = new AccountTask.UserProfileCallback() {
            @Override
            public void onUserProfileLoaded(UserInfo userInfo) {
                UserInfoDao.saveUserInfo(userInfo);

                // 如果修改的是当前用户信息，则更新
                if (currentUser != null && userInfo.getUserId() == currentUser.getUserId()) {
                    currentUser = UserInfoDao.getUserInfo(userInfo.getUserId());
                }

                // 通知用户信息更新
                notifyListeners(700012, userInfo);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", errorCode);
                bundle.putLong("user_id", userId);
                notifyListeners(700013, bundle);
            }
        };

        AccountTask task = null;
        // For example, with currentUser id 42, fetchUserInfo(42) sends 0L and fetchUserInfo(7)
        // sends 7.
        if(userId == currentUser.getUserId()) {
            task = AccountTask.newGetUserProfileById(context, 0L, callback);
        } else {
            task = AccountTask.newGetUserProfileById(context, userId, callback);
        }
        handler.post(task);
    }

    /**
     * Like fetchUserInfo but keyed by the uuid string. The result bundle echoes user_uuid so
     * listeners can match it to their request (700023 on success, 700024 on failure).
     */
    public void fetchUserInfoByUuid(final String userUuid) {
        AccountTask.UserProfileCallback callback = new AccountTask.UserProfileCallback() {
            @Override
            public void onUserProfileLoaded(UserInfo userInfo) {
                UserInfoDao.saveUserInfo(userInfo);

                ///如果修改的是当前用户信息，则更新
                if (currentUser != null && userInfo.getUserId() == currentUser.getUserId()) {
                    currentUser = UserInfoDao.getUserInfo(userInfo.getUserId());
                }

                // 通知用户信息更新
                Bundle bundle = new Bundle();
                bundle.putSerializable("user_info", userInfo);
                bundle.putString("user_uuid", userUuid);

                notifyListeners(700023, bundle);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", errorCode);
                bundle.putString("user_uuid", userUuid);
                notifyListeners(700024, bundle);
            }
        };

        AccountTask task = AccountTask.newGetUserProfileByName(context,userUuid, callback);
        handler.post(task);
    }

    /**
     * Registers push settings with the server, passing offLine through unchanged. settingsSyncing
     * is set before posting so syncIfNeeded will not start another sync meanwhile. Both outcomes
     * clear it, and only success sets settingsSynced.
     */
    public void syncSettings(boolean offLine) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
                settingsSyncing = false;
                settingsSynced = true;
                notifyEmpty(700014);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                settingsSyncing = false;
                settingsSynced = false;
                notifyListeners(700015, errorCode);
            }
        };

        settingsSyncing = true;
        AccountTask task = AccountTask.newRegisterPush(context, offLine, callback);
        handler.post(task);
    }

    /**
     * Requests a verification code using the PHONE_NUM type and the scene's ordinal; REGISTER
     * sends 0 and RESET_PASSWORD sends 1.
     */
    public void sendVerifyCode(String contact, AuthScene authScene) {
        int type = AccountType.PHONE_NUM.ordinal();
        int scene = authScene.ordinal();

        doVerify(contact, type, scene);
    }

    /**
     * Sends a code the user entered for checking, with the same type and scene encoding as
     * sendVerifyCode; results arrive as 700018 or 700019.
     */
    public void sendVerifyCodeByEmail(String contact, String code, AuthScene authScene) {
        int type = AccountType.PHONE_NUM.ordinal();
        int scene = authScene.ordinal();

        doVerifyWithCode(contact, code, type, scene);
    }

    /**
     * Loads the unread counts kept on the server and passes each one to its manager. Failures are
     * only logged and no listener is notified.
     */
    public void fetchMissedNotifications() {
        AccountTask.PushCountCallback callback = new AccountTask.PushCountCallback() {
            @Override
            public void onPushCountLoaded(ArrayList<PushCountResponse.PushCount> pushCounts) {
                // A null or empty list leaves every existing count unchanged.
                if (pushCounts == null || pushCounts.isEmpty()) {
                    return;
                }

                for (PushCountResponse.PushCount pushCount : pushCounts) {
                    // Sub-types map to counts as follows: 1 is new friends (data.user
                    // FriendManager), 2 is publish reminders, 3 is likes and 4 is comments. Any
                    // other sub-type is skipped.
                    switch (pushCount.getSub_type()) {
                        case 1: {
                            FriendManager.getInstance().setNewFriendCount(pushCount.getCount());
                            break;
                        }

                        case 2: {
                            PublishManager.getInstance().setRemindCount(pushCount.getCount());
                            break;
                        }

                        case 3: {
                            CommentManager.getInstance().setLikeCount(pushCount.getCount());
                            break;
                        }

                        case 4: {
                            CommentManager.getInstance().setCommentCount(pushCount.getCount());
                            break;
                        }
                    }
                }
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                LogManager.error(TAG, "Get missed notifications failed: " + errorCode);
            }
        };

        AccountTask task = AccountTask.newGetMissedNotifyCount(context, callback);
        handler.post(task);
    }

    /**
     * Registers an account with the given contact and code, sending the app's channel label and
     * the encrypted password. Success logs the user in through onLoginSuccess, forces the newcomer
     * guide flag on, and sends 700006; failure sends 700007.
     */
    private void doPhoneLogin(int type, String contact, String code, String deviceId, String password) {
        AccountTask.LoginCallback callback = new AccountTask.LoginCallback() {
            @Override
            public void onLoginSuccess(final AuthInfo authInfo, final UserInfo userInfo, final String logged_at) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Registration is tracked here before the session is set up.
                        AdTrackingUtil.trackRegister(userInfo.getUserId());

                        userInfo.setLoggedFrom(LoggedFrom.PHONE);

                        AccountManager.this.onLoginSuccess(authInfo, userInfo, logged_at);
                        // Must come after onLoginSuccess, because the key it writes uses
                        // currentUser, which onLoginSuccess sets.
                        setNewComerGuideShown(true);
                        notifyListeners(700006, userInfo);
                    }
                });
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(700007, errorCode);
            }
        };

        AccountTask task = AccountTask.newRegister(context, type,
                                                   context.getString(R.string.label_umeng_channel),
                                                   contact, code, deviceId, FileUtils.encrypt(password),
                                                   callback);
        handler.post(task);
    }

    /**
     * Shared by resetPasswordByPhone. The password is encrypted and the reset does not change the
     * current session.
     */
    private void doResetPassword(int type, String contact, String password, String code) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
                notifyEmpty(700010);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode)  {
                notifyListeners(700011, errorCode);
            }
        };

        AccountTask task = AccountTask.newResetPassword(
            context, type, contact, code, FileUtils.encrypt(password), callback);
        handler.post(task);
    }

    /**
     * Shared by sendVerifyCode. Success is sent as the empty event 700016 and failure as 700017
     * with the error code.
     */
    private void doVerify(String contact, int type, int scene) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
                notifyEmpty(700016);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(700017, errorCode);
            }
        };

        AccountTask task = AccountTask.newGetVerifyCode(context, contact, type, scene, callback);
        handler.post(task);
    }

    /**
     * Shared by sendVerifyCodeByEmail; the code itself is passed as given, without encryption.
     */
    private void doVerifyWithCode(String contact, String code, int type, int scene) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
               notifyEmpty(700018);
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(700019, errorCode);
            }
        };

        AccountTask task = AccountTask.newVerifyAuthCode(context, contact, code, type, scene, callback);
        handler.post(task);
    }

    /**
     * Applies a login in this order: stamp and save the token, save the user id and login time,
     * store the user and reload it as currentUser, then enable auth. Auth must be on before
     * syncIfNeeded can start the push sync. The managers are created last, once the session is
     * fully in place.
     */
    private void onLoginSuccess(AuthInfo authInfo, UserInfo userInfo, String loggedAt) {
        // Stamping update_time here gives isAuthExpired its starting point for the new token.
        authInfo.setUpdate_time(System.currentTimeMillis());
        AppSettings.getInstance().saveAuthInfo(authInfo);

        AppSettings.getInstance().setUserId(userInfo.getUserId());
        // An empty loggedAt keeps the previous login time both in memory and in preferences.
        if (!TextUtils.isEmpty(loggedAt)) {
            PreferenceStore.putString("woozai_logged_time", loggedAt);
            this.loggedTime = DateUtils.parseIsoDate(loggedAt);
        }

        UserInfoDao.saveUserInfo(userInfo);

        this.currentUser = UserInfoDao.getUserInfo(userInfo.getUserId());
        this.authInfo = authInfo;

        setLoggedIn(true);
        syncIfNeeded();

        // The server's first-login flag decides whether the newcomer guide is switched on and a
        // registration is tracked.
        if (userInfo.isFirstLogin()) {
            setNewComerGuideShown(true);
            AdTrackingUtil.trackRegister(userInfo.getUserId());
        }

        initLoginManagers(authInfo, userInfo);
    }

    private void initLoginManagers(AuthInfo authInfo, UserInfo userInfo) {
        // Touching each manager's singleton creates it for the logged-in session
        NotificationSettings.getInstance();
        WalletManager.getInstance();
        com.sysato.me.data.friend.FriendManager.getInstance();
        FriendManager.getInstance();
        FriendAccountManager.getInstance();
        // Activated here and deactivated in clearSessionData, so the group manager's active state
        // follows the session.
        GroupManager.getInstance().setActive(true);
        ChatMessageManager.getInstance();
        EmojiPackageManager.getInstance();
        PublishManager.getInstance();
        CommentManager.getInstance();
    }

    /**
     * Starts the push-settings sync only when four conditions hold: the user is logged in, no sync
     * has succeeded yet, none is running, and a push client id is stored. Because login, token
     * refresh and the arrival of the client id all call this, whichever of them happens last
     * starts the sync.
     */
    private void syncIfNeeded() {
        if (!loggedIn || settingsSynced || settingsSyncing
            || TextUtils.isEmpty(AppSettings.getInstance().getPushClientId())) {
            return;
        }

        syncSettings(false);
    }

    /**
     * The only setter for loggedIn, so the field and BaseHttpAdapter's auth flag never disagree.
     */
    private void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        BaseHttpAdapter.setAuthEnabled(loggedIn);
    }

    /**
     * Creates an account from third-party data: channel label, nickname, type ordinal, openid and
     * unionid. Success tracks the registration, logs in, turns on the newcomer guide and sends
     * 700025; failure sends 700026.
     */
    public void registerByThirdParty(final ThirdPartyUserInfo info) {
        AccountTask.LoginCallback callback = new AccountTask.LoginCallback() {
            @Override
            public void onLoginSuccess(final AuthInfo authInfo, final UserInfo userInfo, final String loggedAt) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AdTrackingUtil.trackRegister(userInfo.getUserId());

                        // The third-party type's ordinal is converted to a LoggedFrom, so the two
                        // enums must keep matching numeric values.
                        userInfo.setLoggedFrom(LoggedFrom.valueOf(info.getType().ordinal()));

                        AccountManager.this.onLoginSuccess(authInfo, userInfo, loggedAt);
                        setNewComerGuideShown(true);
                        // When the provider supplied an avatar URL, it is copied onto the profile
                        // and saved with a separate updateUserInfo call (no local file). That
                        // later reports its own 700008 or 700009 after 700025.
                        if(!TextUtils.isEmpty(info.getAvatarUrl())) {
                            userInfo.setIconUrl(info.getAvatarUrl());
                            updateUserInfo(userInfo, null);
                        }

                        notifyListeners(700025, userInfo);
                    }
                });
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode)  {
                notifyListeners(700026, errorCode);
            }
        };

        AccountTask task = AccountTask.newThirdPartyRegister(context,
            context.getString(R.string.label_umeng_channel), info.getNickname(),
            info.getType().ordinal(), info.getOpenid(), info.getUnionid(), callback);
        handler.post(task);
    }

    /**
     * Logs in with the provider's type ordinal, openid and unionid. Success sends 700027 with the
     * user. Failure sends 700028 with a bundle that carries both the error code and the original
     * third-party info back to listeners.
     */
    public void loginByThirdParty(final ThirdPartyUserInfo info) {
        AccountTask.LoginCallback callback = new AccountTask.LoginCallback() {
            @Override
            public void onLoginSuccess(final AuthInfo authInfo, final UserInfo userInfo, final String logged_at) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        userInfo.setLoggedFrom(LoggedFrom.valueOf(info.getType().ordinal()));

                        AccountManager.this.onLoginSuccess(authInfo, userInfo, logged_at);
                        notifyListeners(700027, userInfo);
                    }
                });
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", errorCode);
                bundle.putSerializable("third_party_user_info", info);

                notifyListeners(700028, bundle);
            }
        };

        AccountTask task = AccountTask.newThirdPartyLogin(context, info.getType().ordinal(), info.getOpenid(),
            info.getUnionid(), callback);
        handler.post(task);
    }

    /**
     * Binds a phone contact to the signed-in account, using the PHONE_NUM type (ordinal 1).
     */
    public void bindPhoneNumber(final String phoneNum, String code, String password) {
        bindContact(AccountType.PHONE_NUM, phoneNum, code, password);
    }

    /**
     * On success the change is applied to currentUser on the handler and saved, and then 700033 is
     * sent; failure sends 700034. A non-empty password also marks the account's password as
     * initialised. currentUser must be set when the result arrives.
     */
    private void bindContact(final AccountType accountType, final String contact, String code, final String password) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!TextUtils.isEmpty(password)) {
                            currentUser.setPasswordInit(true);
                        }

                        switch (accountType) {
                            case EMAIL: {
                                currentUser.setEmail(contact);
                                UserInfoDao.saveUserInfo(currentUser);
                                break;
                            }

                            case PHONE_NUM: {
                                currentUser.setPhone(contact);
                                UserInfoDao.saveUserInfo(currentUser);
                                break;
                            }
                        }

                        notifyEmpty(700033);
                    }
                });
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(700034, errorCode);
            }
        };

        // The password is encrypted before it goes into the task, regardless of whether it is
        // empty.
        AccountTask task = AccountTask.newBindAccount(context, accountType.ordinal(), contact, code, FileUtils.encrypt(password), callback);
        handler.post(task);
    }

    /**
     * Replaces the bound phone. Unlike bindPhoneNumber, no password is sent, and the server
     * returns the full updated profile.
     */
    public void bindPhone(final String phoneNum, String code) {
        updatePhone(AccountType.PHONE_NUM.ordinal(), phoneNum, code);
    }

    /**
     * The returned profile is saved and reloaded as currentUser on the handler before 700035 is
     * sent; failure sends 700036.
     */
    private void updatePhone(int type, String contact, String code) {
        AccountTask.UserProfileCallback callback = new AccountTask.UserProfileCallback() {
            @Override
            public void onUserProfileLoaded(final UserInfo userInfo) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        UserInfoDao.saveUserInfo(userInfo);
                        currentUser = UserInfoDao.getUserInfo(userInfo.getUserId());
                        notifyEmpty(700035);
                    }
                });
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                notifyListeners(700036, errorCode);
            }
        };

        // A non-empty code is encrypted and an empty one is sent as "".
        code = TextUtils.isEmpty(code) ? "" : FileUtils.encrypt(code);
        AccountTask task = AccountTask.newUpdateBindAccount(context, type, contact, code, callback);
        handler.post(task);
    }

    /**
     * Links a third-party account using the provider's user id and access token. On success the
     * matching bound flag is set on currentUser and saved, and 700029 carries the type ordinal. A
     * type outside the three cases changes no flag but is still saved and reported. Failure sends
     * 700030 with error_code and third_party_type.
     */
    public void bindThirdPartyAccount(final ThirdPartyUserInfo.Type type, String userId, String accessToken) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
                switch (type) {
                    case WECHAT: {
                        currentUser.setWechatBinded(true);
                        break;
                    }

                    case QQ: {
                        currentUser.setQqBinded(true);
                        break;
                    }

                    case WEIBO: {
                        currentUser.setWeiboBinded(true);
                        break;
                    }
                }

                UserInfoDao.saveUserInfo(currentUser);
                notifyListeners(700029, type.ordinal());
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", errorCode);
                bundle.putInt("third_party_type", type.ordinal());

                notifyListeners(700030, bundle);
            }
        };

        AccountTask task = AccountTask.newThirdPartyBind(context, type.ordinal(), userId, accessToken, callback);
        handler.post(task);
    }

    /**
     * Removes a third-party link. On success the provider's bound flag is cleared, and if that
     * provider was the recorded login source, a replacement source is chosen before saving and
     * sending 700031 with the type ordinal.
     */
    public void unbindThirdPartyAccount(final ThirdPartyUserInfo.Type type) {
        AccountTask.SuccessCallback callback = new AccountTask.SuccessCallback() {
            @Override
            public void onSuccess() {
                switch (type) {
                    case WECHAT: {
                        currentUser.setWechatBinded(false);
                        break;
                    }

                    case QQ: {
                        currentUser.setQqBinded(false);
                        break;
                    }

                    case WEIBO: {
                        currentUser.setWeiboBinded(false);
                        break;
                    }
                }

                // The replacement is chosen in the order phone, WeChat, QQ, Weibo. For example,
                // after unbinding QQ from a QQ login with no phone but WeChat bound, the source
                // becomes WECHAT. If nothing is bound, the old source stays.
                if (currentUser.getLoggedFrom().value() == type.ordinal()) {
                    if (currentUser.isPhoneBinded()) {
                        currentUser.setLoggedFrom(LoggedFrom.PHONE);
                    } else if (currentUser.isWeChatBinded()) {
                        currentUser.setLoggedFrom(LoggedFrom.WECHAT);
                    } else if (currentUser.isQQBinded()) {
                        currentUser.setLoggedFrom(LoggedFrom.QQ);
                    } else if (currentUser.isWeiboBinded()) {
                        currentUser.setLoggedFrom(LoggedFrom.WEIBO);
                    }
                }

                UserInfoDao.saveUserInfo(currentUser);
                notifyListeners(700031, type.ordinal());
            }

            @Override
            public void onComplete() {
                onError(10000001);
            }

            @Override
            public void onError(int errorCode) {
                // The bundle includes the type ordinal so listeners can tell which provider's
                // unbind failed.
                Bundle bundle = new Bundle();
                bundle.putInt("error_code", errorCode);
                bundle.putInt("third_party_type", type.ordinal());
                notifyListeners(700032, bundle);
            }
        };

        AccountTask task = AccountTask.newThirdPartyUnbind(context, type.ordinal(), callback);
        handler.post(task);
    }
}
