/*
 * Runs one account operation against the server for each task instance. A static factory fills in
 * the context, the callback, a Command and a params value, and run() switches on the command to
 * the matching do-method. Each do-method builds a Volley Response.Listener, calls one AccountApi
 * method, and sorts the reply: a missing response or meta gives a fixed error code, an
 * unsuccessful meta gives the server's code, and anything else reaches the typed callback. Network
 * failures pass through one lazily built error listener that offers them to NetworkErrorHelper
 * first. Profile updates with a local avatar path upload the image before the update request, and
 * password changes send a logout before reporting success.
 */
package com.sysato.me.account;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sysato.me.config.AppSettings;
import com.sysato.me.model.response.AuthToken;
import com.sysato.me.model.response.LoginResponse;
import com.sysato.me.model.response.ObjectQRShareUrlResponse;
import com.sysato.me.model.response.PushCountResponse;
import com.sysato.me.model.response.RegisterResponse;
import com.sysato.me.model.response.RegisterUserInfo;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.UserProfileResponse;
import com.sysato.me.model.vo.AuthInfo;
import com.sysato.me.model.vo.UserInfo;
import com.sysato.me.model.vo.WZMediaFile;
import com.sysato.me.callback.CompletionCallback;
import com.sysato.me.upload.MediaUploader;
import com.sysato.me.upload.UploadCallback;
import com.sysato.me.upload.UploadRequest;
import com.sysato.me.network.NetworkErrorHelper;
import com.sysato.me.api.AccountApi;
import com.sysato.me.util.FileUtils;
import com.sysato.me.util.log.LogManager;

import java.util.ArrayList;
import java.util.List;

public class AccountTask implements Runnable {

    /**
     * Tag for the LogManager.error calls in run() and in the two parameter guards.
     */
    private static final String TAG = AccountTask.class.getSimpleName();

    /**
     * Used only on failure and upload paths: it is handed to NetworkErrorHelper.handleServerError
     * when a network error occurs and to MediaUploader when an avatar is uploaded.
     */
    private Context context;
    /**
     * Holds the command's input in whatever shape its factory chose: one of the private holder
     * classes, a bare String (refresh token, old password, short id, web login code), a Long user
     * id, a Boolean push flag, or null for logout and the missed-count query. Each do-method casts
     * params back to that shape, so a factory and its do-method must always be changed together or
     * the cast fails at run time.
     */
    private Object params;
    /**
     * Set once by the factory and read only by the switch in run(); GET_USER_PROFILE is set by two
     * different factories.
     */
    private Command command;
    /**
     * Declared as the base ErrorCallback so one field serves every command. Success paths downcast
     * it to the subtype the factory's signature required; for example, newRegister takes a
     * LoginCallback and doRegister casts to LoginCallback. Changing a factory's callback parameter
     * type without changing the matching cast would surface as a ClassCastException when the reply
     * arrives.
     */
    private ErrorCallback callback;

    /**
     * Created on first use by getErrorListener and then reused, so every request this task sends,
     * including the profile request that follows an avatar upload, reports network errors the same
     * way.
     */
    private Response.ErrorListener errorListener;

    /**
     * Private base of every callback type. Failures arrive through onError with an int code. The
     * onComplete method inherited from CompletionCallback is called by this class only when run()
     * or a parameter guard rejects the task before anything is sent. Callers implement one of the
     * public subinterfaces below.
     */
    private static interface ErrorCallback extends CompletionCallback {
        public void onError(int errorCode);
    }

    /**
     * For commands whose reply carries nothing beyond the meta success flag; the handler calls
     * onSuccess only after that flag is true.
     */
    public static interface SuccessCallback extends ErrorCallback {
        public void onSuccess();
    }

    /**
     * The third argument is the reply's login time for the login paths, while doRegister fills it
     * with the new user's create time.
     */
    public static interface LoginCallback extends ErrorCallback {
        public void onLoginSuccess(AuthInfo authInfo, UserInfo userInfo, String loginTime);
    }

    /**
     * Gets an AuthInfo built from the bare AuthToken reply of a refresh request.
     */
    public static interface TokenRefreshCallback extends ErrorCallback {
        public void onTokenRefreshed(AuthInfo authInfo);
    }

    /**
     * Shared by the profile lookup, the profile update, the location command and the bind-account
     * update; each one builds a new UserInfo from the reply data before calling it.
     */
    public static interface UserProfileCallback extends ErrorCallback {
        public void onUserProfileLoaded(UserInfo userInfo);
    }

    /**
     * Receives the list exactly as returned by the response's getData().
     */
    public static interface PushCountCallback extends ErrorCallback {
        public void onPushCountLoaded(ArrayList<PushCountResponse.PushCount> pushCounts);
    }

    /**
     * Receives the share_url field of the reply's data object, which may itself be null.
     */
    public static interface QrShareUrlCallback extends ErrorCallback {
        public void onShareUrl(String shareUrl);
    }

    /**
     * The holder classes below carry each command's inputs from its factory to its do-method.
     * Their fields are package-visible and are read directly by the do-methods.
     */
    private static class LoginParams {

        String account;
        String password;
        String clientId;

        public LoginParams(String account, String password, String clientId) {
            this.account = account;
            this.password = password;
            this.clientId = clientId;
        }
    }

    /**
     * The constructor takes codeType and codeLength before phone, while newGetVerifyCode and
     * AccountApi.requestVerifyCode take phone first; match arguments by name when editing any of
     * the three.
     */
    private static class VerifyCodeParams {

        int codeType;
        String phone;
        int codeLength;

        public VerifyCodeParams(int codeType, int codeLength, String phone) {
            this.codeType = codeType;
            this.phone = phone;
            this.codeLength = codeLength;
        }
    }

    /**
     * The constructor order (type, length, phone, code) differs from newVerifyAuthCode's order
     * (phone, code, type, length), which is the order AccountApi.verifyCode receives.
     */
    private static class VerifyAuthCodeParams {

        int codeType;
        String phone;
        int codeLength;
        String code;

        public VerifyAuthCodeParams(int codeType, int codeLength, String phone, String code) {
            this.codeType = codeType;
            this.phone = phone;
            this.codeLength = codeLength;
            this.code = code;
        }
    }

    private static class QrShareUrlParams {

        long objectId;
        int objectType;

        public QrShareUrlParams(long objectId, int objectType) {
            this.objectId = objectId;
            this.objectType = objectType;
        }
    }

    /**
     * Consumed only by doChangePassword, which checks the type with instanceof before casting.
     */
    private static class ChangePasswordParams {

        String oldPassword;
        String newPassword;

        public ChangePasswordParams(String oldPassword, String newPassword) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
        }
    }

    /**
     * The constructor takes code before newPassword, but doResetPassword passes newPassword before
     * code to AccountApi.resetPassword; keep each field in its own slot.
     */
    private static class ResetPasswordParams {

        int type;
        String account;
        String code;
        String newPassword;

        public ResetPasswordParams(int type, String account, String code, String newPassword) {
            this.type = type;
            this.account = account;
            this.code = code;
            this.newPassword = newPassword;
        }
    }

    private static class RegisterParams {

        int type;
        String phone;
        String password;
        String code;
        String nickname;
        String email;

        public RegisterParams(int type, String phone, String password,
                String code, String nickname, String email) {
            this.type = type;
            this.phone = phone;
            this.password = password;
            this.code = code;
            this.nickname = nickname;
            this.email = email;
        }
    }

    /**
     * userInfo is the caller's object and is changed in place: after a successful avatar upload
     * the uploaded URL is written into it before the update request is sent.
     */
    private static class UpdateProfileParams {

        UserInfo userInfo;
        String iconPath;

        public UpdateProfileParams(UserInfo userInfo, String iconPath) {
            this.userInfo = userInfo;
            this.iconPath = iconPath;
        }
    }

    private static class ThirdPartyRegisterParams {

        int platform;
        String openId;
        String nickname;
        int type;
        String accessToken;
        String avatarUrl;

        public ThirdPartyRegisterParams(String openId, String nickname, int type,
                String accessToken, String avatarUrl) {
            this.openId = openId;
            this.nickname = nickname;
            this.type = type;
            this.accessToken = accessToken;
            this.avatarUrl = avatarUrl;
        }
    }

    private static class ThirdPartyLoginParams {

        int type;
        String openId;
        String accessToken;

        public ThirdPartyLoginParams(int type, String openId, String accessToken) {
            this.type = type;
            this.openId = openId;
            this.accessToken = accessToken;
        }
    }

    private static class ThirdPartyBindParams {

        int type;
        String openId;
        String accessToken;

        public ThirdPartyBindParams(int type, String openId, String accessToken) {
            this.type = type;
            this.openId = openId;
            this.accessToken = accessToken;
        }
    }

    /**
     * The id is an int here, while FollowAccountParams and the profile lookup use a long.
     */
    private static class ThirdPartyUnbindParams {

        int userId;

        public ThirdPartyUnbindParams(int userId) {
            this.userId = userId;
        }
    }

    private static class BindAccountParams {

        int type;
        String openId;
        String accessToken;
        String nickname;

        public BindAccountParams(int type, String openId, String accessToken, String nickname) {
            this.type = type;
            this.openId = openId;
            this.accessToken = accessToken;
            this.nickname = nickname;
        }
    }

    private static class UpdateBindAccountParams {

        int type;
        String openId;
        String accessToken;

        public UpdateBindAccountParams(int type, String openId, String accessToken) {
            this.type = type;
            this.openId = openId;
            this.accessToken = accessToken;
        }
    }

    /**
     * AccountApi.setFollowingUser receives follow first and userId second, the reverse of this
     * constructor's order.
     */
    private static class FollowAccountParams {

        long userId;
        boolean follow;

        public FollowAccountParams(long userId, boolean follow) {
            this.userId = userId;
            this.follow = follow;
        }
    }

    /**
     * Each value has its own case in run(). GET_USER_PROFILE is shared by the by-id and by-name
     * lookups, and the do-method tells them apart by the runtime type of params.
     */
    public static enum Command {

        LOGIN,
        LOGOUT,
        CHANGE_PASSWORD,
        REFRESH_TOKEN,
        REGISTER,
        UPDATE_USER_PROFILE,
        RESET_PASSWORD,
        GET_USER_PROFILE,
        REGISTER_PUSH,
        GET_VERFITY_CODE,
        VERFITY_AUTH_CODE,
        GET_MISSED_NOTIFY_COUNT,
        UPDATE_USER_LOCATION,
        GET_OBJECT_QR_SHARE_URL,
        THIRD_PARTY_REGISTER,
        THIRD_PARTY_LOGIN,
        THIRD_PARTY_BIND,
        THIRD_PARTY_UNBIND,
        BIND_ACCOUNT,
        UPDATE_BIND_ACCOUNT,
        CHECK_PASSWORD,
        WEB_QR_LOGIN_SCAN,
        WEB_QR_LOGIN_CONFIRM,
        FOLLOW_ACCOUNT,
    }

    /**
     * Factories are the only way to build a task because the constructor is private. Each one sets
     * context, callback and command and stores its inputs in params, and nothing is sent until
     * run() executes.
     */
    public static AccountTask newLogin(Context context, String account, String password, String clientId, LoginCallback callback) {

        AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.LOGIN;
        task.params = new LoginParams(account, password, clientId);

        return task;
    }

    /**
     * params stays null; doLogout sends a request with no arguments besides its listeners.
     */
    public static AccountTask newLogout(Context context, SuccessCallback callback) {

        AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.LOGOUT;

        return task;
    }

    /**
     * Its callback is only told of success after the follow-up logout in onPasswordChanged has
     * finished.
     */
    public static AccountTask newChangePassword(Context context, String oldPassword, String newPassword, SuccessCallback callback) {

        AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.CHANGE_PASSWORD;
        task.params = new ChangePasswordParams(oldPassword, newPassword);

        return task;
    }

    /**
     * The password is stored as a bare String and cast back in doCheckPassword.
     */
    public static AccountTask newCheckPassword(Context context, String oldPassword, SuccessCallback callback) {

        AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.CHECK_PASSWORD;
        task.params = oldPassword;

        return task;
    }

    /**
     * Its arguments go into ResetPasswordParams, whose constructor keeps code before newPassword.
     */
    public static AccountTask newResetPassword(Context context, int type, String account, String code,
            String newPassword, SuccessCallback callback) {

        AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.RESET_PASSWORD;
        task.params = new ResetPasswordParams(type, account, code, newPassword);

        return task;
    }

    /**
     * The refresh token is stored as a bare String, and doRefreshToken casts it back.
     */
    public static AccountTask newRefreshToken(Context context, String refreshToken, TokenRefreshCallback callback) {

        AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.REFRESH_TOKEN;
        task.params = refreshToken;

        return task;
    }

    /**
     * Takes a LoginCallback because doRegister reports a new account as a login with a token and a
     * user.
     */
    public static AccountTask newRegister(Context context, int type, String phone, String password,
            String code, String nickname, String email, LoginCallback callback) {

        AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.REGISTER;
        task.params = new RegisterParams(type, phone, password, code, nickname, email);

        return task;
    }

    /**
     * A local iconPath makes the task upload the image first; otherwise only the profile request
     * is sent.
     */
    public static AccountTask newUpdateUserProfile(Context context, UserInfo userInfo, String iconPath, UserProfileCallback callback) {

        AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.UPDATE_USER_PROFILE;
        task.params = new UpdateProfileParams(userInfo, iconPath);

        return task;
    }

    /**
     * The long id is autoboxed to Long, which is the type doGetUserProfileByName tests for with
     * instanceof.
     */
    public static AccountTask newGetUserProfileById(Context context, long userId, UserProfileCallback callback) {

        AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.GET_USER_PROFILE;
        task.params = userId;

        return task;
    }

    /**
     * Stores the short id as a String, which sends the by-short-id request; it shares
     * GET_USER_PROFILE with the by-id factory.
     */
    public static AccountTask newGetUserProfileByName(Context context, String shortId, UserProfileCallback callback) {

        AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.GET_USER_PROFILE;
        task.params = shortId;

        return task;
    }

    /**
     * The primitive flag is boxed to a Boolean and unboxed again by the cast in doRegisterPush.
     */
    public static AccountTask newRegisterPush(Context context, boolean enabled, SuccessCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.REGISTER_PUSH;
        task.params = enabled;

        return task;
    }

    public static AccountTask newGetVerifyCode(Context context, String phone, int codeType, int codeLength, SuccessCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.GET_VERFITY_CODE;
        task.params = new VerifyCodeParams(codeType, codeLength, phone);

        return task;
    }

    public static AccountTask newVerifyAuthCode(Context context, String phone, String code,
            int codeType, int codeLength, SuccessCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.VERFITY_AUTH_CODE;
        task.params = new VerifyAuthCodeParams(codeType, codeLength, phone, code);

        return task;
    }

    /**
     * Leaves params null; doGetMissedNotifyCount sends a fixed argument instead.
     */
    public static AccountTask newGetMissedNotifyCount(Context context, PushCountCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.GET_MISSED_NOTIFY_COUNT;

        return task;
    }

    public static AccountTask newGetObjectQrShareUrl(Context context, long objectId, int objectType, QrShareUrlCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.params = new QrShareUrlParams(objectId, objectType);
        task.command = Command.GET_OBJECT_QR_SHARE_URL;

        return task;
    }

    /**
     * The LoginCallback gets the token from the reply, but this path does not store it through
     * AppSettings.
     */
    public static AccountTask newThirdPartyRegister(Context context, String openId,
            String nickname, int type, String accessToken, String avatarUrl,
            final LoginCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.THIRD_PARTY_REGISTER;
        task.params = new ThirdPartyRegisterParams(openId, nickname, type, accessToken, avatarUrl);

        return task;
    }

    /**
     * Unlike the other factories, its do-method checks the params type before casting.
     */
    public static AccountTask newThirdPartyLogin(Context context, int type, String openId,
            String accessToken, final LoginCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.THIRD_PARTY_LOGIN;
        task.params = new ThirdPartyLoginParams(type, openId, accessToken);

        return task;
    }

    public static AccountTask newThirdPartyBind(Context context, int type, String openId,
            String accessToken, final SuccessCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.THIRD_PARTY_BIND;
        task.params = new ThirdPartyBindParams(type, openId, accessToken);

        return task;
    }

    public static AccountTask newThirdPartyUnbind(Context context, int userId, final SuccessCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.THIRD_PARTY_UNBIND;
        task.params = new ThirdPartyUnbindParams(userId);

        return task;
    }

    public static AccountTask newBindAccount(Context context, int type, String openId,
            String accessToken, String nickname, final SuccessCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.BIND_ACCOUNT;
        task.params = new BindAccountParams(type, openId, accessToken, nickname);

        return task;
    }

    /**
     * Takes a UserProfileCallback because the reply carries the updated profile, not just a
     * success flag.
     */
    public static AccountTask newUpdateBindAccount(Context context, int type, String openId,
            String accessToken, UserProfileCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.UPDATE_BIND_ACCOUNT;
        task.params = new UpdateBindAccountParams(type, openId, accessToken);

        return task;
    }

    public static AccountTask newFollowAccount(Context context, long userId,
            boolean follow, SuccessCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.FOLLOW_ACCOUNT;
        task.params = new FollowAccountParams(userId, follow);

        return task;
    }

    /**
     * The login code is stored as a bare String; the scan and confirm commands send the same kind
     * of value to different AccountApi calls.
     */
    public static AccountTask newWebQrLoginScan(Context context, String loginCode,
            SuccessCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.WEB_QR_LOGIN_SCAN;
        task.params = loginCode;

        return task;
    }

    public static AccountTask newWebQrLoginConfirm(Context context, String loginCode,
            SuccessCallback callback) {

        final AccountTask task = new AccountTask();

        task.context = context;
        task.callback = callback;
        task.command = Command.WEB_QR_LOGIN_CONFIRM;
        task.params = loginCode;

        return task;
    }

    /**
     * Private so that every task comes from a factory that sets command and callback; run() with a
     * null command would throw from the enum switch, and a null callback would fail when the first
     * reply arrives.
     */
    private AccountTask() {
    }

    /**
     * Returns the task's single Volley error listener and creates it the first time it is needed.
     * On a VolleyError, the error goes first to NetworkErrorHelper.handleServerError with the
     * task's context. Only when that call returns false does the callback get onError, with the
     * code NetworkErrorHelper.getErrorCode derives. An error the helper reports as handled
     * therefore produces no callback on this task.
     */
    private Response.ErrorListener getErrorListener() {
        if (errorListener == null) {
            errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (!NetworkErrorHelper.handleServerError(error, context)) {
                        callback.onError(NetworkErrorHelper.getErrorCode(error));
                    }
                }
            };
        }
        return errorListener;
    }

    /**
     * Runs exactly one do-method for the command. Each do-method hands its listeners to AccountApi
     * or MediaUploader and returns, so the callback hears about the outcome later from those
     * listeners, or at once only when a guard rejects the params.
     */
    @Override
    public void run() {
        switch (command) {
            case LOGIN:
                doLogin();
                break;
            case LOGOUT:
                doLogout();
                break;
            case CHANGE_PASSWORD:
                doChangePassword();
                break;
            case REFRESH_TOKEN:
                doRefreshToken();
                break;
            case REGISTER:
                doRegister();
                break;
            case UPDATE_USER_PROFILE:
                doUpdateUserProfile();
                break;
            case RESET_PASSWORD:
                doResetPassword();
                break;
            // Both profile-lookup factories land here; doGetUserProfileByName chooses the by-id or
            // by-short-id request from the runtime type of params.
            case GET_USER_PROFILE:
                doGetUserProfileByName();
                break;
            case REGISTER_PUSH:
                doRegisterPush();
                break;
            case GET_VERFITY_CODE:
                doGetVerifyCode();
                break;
            case VERFITY_AUTH_CODE:
                doVerifyAuthCode();
                break;
            case GET_MISSED_NOTIFY_COUNT:
                doGetMissedNotifyCount();
                break;
            // Routes to doGetUserProfile, which sends params as a String to
            // AccountApi.updateLocation and reports the profile it returns.
            case UPDATE_USER_LOCATION:
                doGetUserProfile();
                break;
            case GET_OBJECT_QR_SHARE_URL:
                doGetObjectQrShareUrl();
                break;
            case THIRD_PARTY_REGISTER:
                doThirdPartyRegister();
                break;
            case THIRD_PARTY_LOGIN:
                doThirdPartyLogin();
                break;
            case THIRD_PARTY_BIND:
                doThirdPartyBind();
                break;
            case THIRD_PARTY_UNBIND:
                doThirdPartyUnbind();
                break;
            case BIND_ACCOUNT:
                doBindAccount();
                break;
            case UPDATE_BIND_ACCOUNT:
                doUpdateBindAccount();
                break;
            case CHECK_PASSWORD:
                doCheckPassword();
                break;
            case WEB_QR_LOGIN_SCAN:
                doWebQrLoginScan();
                break;
            case WEB_QR_LOGIN_CONFIRM:
                doWebQrLoginConfirm();
                break;
            case FOLLOW_ACCOUNT:
                doFollowAccount();
                break;
            // Reached only for a Command that has no case above. It logs the problem and ends with
            // onComplete rather than onError.
            default:
                LogManager.error(TAG, "Invalid account command!");
                callback.onComplete();
                break;
        }
    }

    /**
     * Sends the account, password and client id and turns the LoginResponse into a LoginCallback
     * result. The checks run in order: no response or no meta gives 30000000, an unsuccessful meta
     * gives the server's meta code, and a missing data, user or token gives 30000000 again. Only
     * after all three pass is the token saved and the callback told.
     */
    private void doLogin() {

        final LoginParams loginParams = (LoginParams)params;

        Response.Listener<LoginResponse> listener = new Response.Listener<LoginResponse>() {
            @Override
            public void onResponse(LoginResponse response) {
                handleLoginResponse(response);
            }

            public void handleLoginResponse(LoginResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                if (response.getData() == null || response.getData().getUser() == null ||
                        response.getData().getToken() == null) {
                    callback.onError(30000000);
                    return;
                }

                // The AuthInfo is stored through AppSettings before onLoginSuccess is called.
                // doThirdPartyLogin does the same, while the register paths and doRefreshToken
                // pass the token on without saving it in this class.
                final AuthInfo authInfo = new AuthInfo(response.getData().getToken());
                AppSettings.getInstance().saveAuthInfo(authInfo);

                ((LoginCallback)callback).onLoginSuccess(
                        authInfo,
                        new UserInfo(response.getData().getUser()),
                        response.getData().getLoginTime());
            }
        };

        // A network failure skips the handler above and goes to the shared error listener built by
        // getErrorListener.
        AccountApi.login(loginParams.account, loginParams.password, loginParams.clientId, listener, getErrorListener());
    }

    /**
     * The register reply comes as a flat RegisterUserInfo with snake_case getters. This handler
     * copies the user fields into a new UserInfo and the token fields into a new AuthInfo by hand,
     * then reports the result as a login. The token is not stored through AppSettings here.
     */
    private void doRegister() {

        final RegisterParams registerParams = (RegisterParams)params;

        Response.Listener<RegisterResponse> listener = new Response.Listener<RegisterResponse>() {

            @Override
            public void onResponse(RegisterResponse response) {
                handleRegisterResponse(response);
            }

            public void handleRegisterResponse(RegisterResponse response) {
                // Data is tested before the meta success flag. A failed reply without data
                // therefore reports 30000000 instead of the server's code, while a failed reply
                // that does carry data reports the meta code.
                if (response == null || response.getMeta() == null || response.getData() == null) {
                    callback.onError(30000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                RegisterUserInfo registerUserInfo = response.getData();

                // Assembled with setters because RegisterUserInfo is not the type the UserInfo
                // copy constructor takes elsewhere in this class; any field not set here stays as
                // the no-arg constructor leaves it.
                UserInfo userInfo = new UserInfo();
                userInfo.setUserId(registerUserInfo.getId());
                userInfo.setNickName(registerUserInfo.getNickname());
                userInfo.setIconUrl(registerUserInfo.getIcon_url());
                userInfo.setPhone(registerUserInfo.getPhone_account());
                userInfo.setEmail(registerUserInfo.getEmail_account());
                userInfo.setBirthday(registerUserInfo.getBirthday());
                userInfo.setCreateTime(registerUserInfo.getCreate_time());
                userInfo.setUpdateTime(registerUserInfo.getUpdate_time());
                userInfo.setPasswordInit(registerUserInfo.isPassword_init());
                userInfo.setRole(registerUserInfo.getRole());

                // Built with the no-arg constructor and setters because the token fields sit
                // directly on RegisterUserInfo rather than in an AuthToken, as they do in the
                // login reply.
                AuthInfo authInfo = new AuthInfo();
                authInfo.setAccessToken(registerUserInfo.getAccess_token());
                authInfo.setExpiresIn(registerUserInfo.getExpires_in());
                authInfo.setRefreshToken(registerUserInfo.getRefresh_token());
                authInfo.setScope(registerUserInfo.getScope());
                authInfo.setTokenType(registerUserInfo.getToken_type());

                ((LoginCallback)callback).onLoginSuccess(authInfo, userInfo, userInfo.getCreateTime());
            }
        };

        AccountApi.register(registerParams.type, registerParams.phone,
                registerParams.password, registerParams.code, registerParams.nickname,
                registerParams.email, listener, getErrorListener());
    }

    /**
     * Sends the logout request and clears no local state in this class. A missing response or meta
     * reports 100000000, a failed meta reports its own code, and anything else calls onSuccess.
     */
    private void doLogout() {

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        AccountApi.logout(listener, getErrorListener());
    }

    /**
     * Sends the String stored by newCheckPassword to AccountApi.verifyPassword. A missing response
     * or meta reports 20000001, the same code doRefreshToken uses for a null body.
     */
    private void doCheckPassword() {

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(20000001);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        AccountApi.verifyPassword((String)params, listener, getErrorListener());
    }

    private void doChangePassword() {

        // Rejects a task whose params is not a ChangePasswordParams; instanceof is also false for
        // null. The guard ends with onComplete instead of onError and sends nothing.
        if (params == null || !(params instanceof ChangePasswordParams)) {
            LogManager.error(TAG, "Can not do change password without ChangePasswordInfo!");
            callback.onComplete();
            return;
        }

        final ChangePasswordParams changeParams = (ChangePasswordParams)params;

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                // Success is not reported here. onPasswordChanged sends a logout first and calls
                // onSuccess once that finishes, so the caller hears back only after two round
                // trips.
                onPasswordChanged();
            }
        };

        AccountApi.changePassword(changeParams.oldPassword, changeParams.newPassword,
                listener, getErrorListener());
    }

    private void doResetPassword() {

        final ResetPasswordParams resetParams = (ResetPasswordParams)params;

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        // AccountApi.resetPassword receives newPassword before code, the reverse of the
        // ResetPasswordParams constructor.
        AccountApi.resetPassword(resetParams.type, resetParams.account,
                resetParams.newPassword, resetParams.code, listener, getErrorListener());
    }

    // Logs out after a password change; success is reported whatever the logout result.
    private void onPasswordChanged() {
        // Uses its own listeners instead of getErrorListener. A logout network error is therefore
        // never passed to NetworkErrorHelper and never turns into onError, and the logout response
        // body is not examined.
        AccountApi.logout(new Response.Listener<SimpleResponse>() {
            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                ((SuccessCallback)callback).onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ((SuccessCallback)callback).onSuccess();
            }
        });
    }

    /**
     * Sends the refresh token and expects a bare AuthToken rather than a meta-wrapped reply, so
     * only a null body counts as failure and reports 20000001. The new AuthInfo goes straight to
     * the callback and is not saved here.
     */
    private void doRefreshToken() {
        AccountApi.refreshAccessToken((String)params, new Response.Listener<AuthToken>() {
            @Override
            public void onResponse(AuthToken response) {
                handleAuthToken(response);
            }

            public void handleAuthToken(AuthToken response) {
                if (response == null) {
                    callback.onError(20000001);
                } else {
                    AuthInfo authInfo = new AuthInfo(response);
                    ((TokenRefreshCallback)callback).onTokenRefreshed(authInfo);
                }
            }
        }, getErrorListener());
    }

    /**
     * Serves UPDATE_USER_LOCATION: it sends params as a String to AccountApi.updateLocation and
     * reports the profile in the reply. Data is checked before meta, so a failed reply without
     * data reports 100000000 instead of the server's code.
     */
    private void doGetUserProfile() {

        Response.Listener<UserProfileResponse> listener = new Response.Listener<UserProfileResponse>() {
            @Override
            public void onResponse(UserProfileResponse response) {
                handleUserProfileResponse(response);
            }

            public void handleUserProfileResponse(UserProfileResponse response) {
                if (response == null || response.getMeta() == null || response.getData() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                UserInfo userInfo = new UserInfo(response.getData());
                ((UserProfileCallback)callback).onUserProfileLoaded(userInfo);
            }
        };

        AccountApi.updateLocation((String)params, listener, getErrorListener());
    }

    private void doUpdateUserProfile() {

        final UpdateProfileParams updateParams = ((UpdateProfileParams)params);

        // Uploads only when the path is non-empty and FileUtils.isLocalFile accepts it. A null or
        // empty iconPath stops the check before isLocalFile runs, and any other path skips the
        // upload so the UserInfo is sent as the caller gave it.
        if (!TextUtils.isEmpty(updateParams.iconPath) && FileUtils.isLocalFile(updateParams.iconPath)) {
            doUploadAvatarThenUpdate();
        } else {
            doUpdateProfileRequest();
        }
    }

    /**
     * Serves both profile-lookup factories. A Long params, which is the autoboxed id, calls
     * getUserProfile, and a String calls getUserProfileByShortId. Any other params type sends no
     * request.
     */
    private void doGetUserProfileByName() {

        Response.Listener<UserProfileResponse> listener = new Response.Listener<UserProfileResponse>() {
            @Override
            public void onResponse(UserProfileResponse response) {
                handleUserProfileResponse(response);
            }

            public void handleUserProfileResponse(UserProfileResponse response) {
                if (response == null || response.getMeta() == null || response.getData() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                UserInfo userInfo = new UserInfo(response.getData());
                ((UserProfileCallback)callback).onUserProfileLoaded(userInfo);
            }
        };

        if (params instanceof Long) {
            AccountApi.getUserProfile((Long)params, listener, getErrorListener());
        } else if (params instanceof String) {
            AccountApi.getUserProfileByShortId((String)params, listener, getErrorListener());
        }
    }

    /**
     * Unboxes the Boolean stored by newRegisterPush and reports success from the meta flag alone.
     */
    private void doRegisterPush() {

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {

            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        AccountApi.setPushEnabled((Boolean)params, listener, getErrorListener());
    }

    /**
     * Requests a verification code for the phone with the given type and length. A missing
     * response or meta reports 100000000.
     */
    private void doGetVerifyCode() {

        final VerifyCodeParams codeParams = (VerifyCodeParams)params;

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {

            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        AccountApi.requestVerifyCode(codeParams.phone, codeParams.codeType, codeParams.codeLength,
                listener, getErrorListener());
    }

    /**
     * Sends the phone and code first and the type and length after, keeping the factory's order
     * rather than the VerifyAuthCodeParams constructor's order.
     */
    private void doVerifyAuthCode() {

        final VerifyAuthCodeParams authParams = (VerifyAuthCodeParams)params;

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {

            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        AccountApi.verifyCode(authParams.phone, authParams.code,
                authParams.codeType, authParams.codeLength, listener, getErrorListener());
    }

    /**
     * Passes a fixed first argument to AccountApi.getPushCount. Data is checked before meta, and
     * on success the response's list is handed over unchanged.
     */
    private void doGetMissedNotifyCount() {

        Response.Listener<PushCountResponse> listener = new Response.Listener<PushCountResponse>() {

            @Override
            public void onResponse(PushCountResponse response) {
                handlePushCountResponse(response);
            }

            public void handlePushCountResponse(PushCountResponse response) {
                if (response == null || response.getMeta() == null || response.getData() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((PushCountCallback)callback).onPushCountLoaded(response.getData());
            }
        };

        AccountApi.getPushCount(-1, listener, getErrorListener());
    }

    private void doGetObjectQrShareUrl() {

        final QrShareUrlParams urlParams = (QrShareUrlParams)params;

        Response.Listener<ObjectQRShareUrlResponse> listener = new Response.Listener<ObjectQRShareUrlResponse>() {

            @Override
            public void onResponse(ObjectQRShareUrlResponse response) {
                handleQrShareUrlResponse(response);
            }

            public void handleQrShareUrlResponse(ObjectQRShareUrlResponse response) {
                // Reads the public data field directly, not through a getter. A null data reports
                // 100000000 even when meta carries a failure code, and a null share_url inside a
                // present data object is passed through to onShareUrl.
                if (response == null || response.getMeta() == null || response.data == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((QrShareUrlCallback)callback).onShareUrl(response.data.share_url);
            }
        };

        AccountApi.getObjectShareUrl(urlParams.objectId, urlParams.objectType, listener, getErrorListener());
    }

    /**
     * Uploads the local icon through MediaUploader as a one-file AvatarUploadTask. On success it
     * writes the uploaded URL into the caller's UserInfo and then sends the profile update. An
     * upload failure code goes straight to onError without passing through NetworkErrorHelper, and
     * no profile request is sent.
     */
    private void doUploadAvatarThenUpdate() {

        final UpdateProfileParams updateParams = ((UpdateProfileParams)params);

        AvatarUploadTask task = new AvatarUploadTask(updateParams.iconPath);

        MediaUploader.getInstance().uploadMedia(context, task, new UploadCallback() {

            @Override
            public void onUploadSuccess(UploadRequest request) {
                // The cast requires the request handed back to be an AvatarUploadTask; its
                // mediaFile is where the URL is read from.
                AvatarUploadTask uploadedTask = (AvatarUploadTask)request;
                updateParams.userInfo.setIconUrl(uploadedTask.mediaFile.getUrl());
                doUpdateProfileRequest();
            }

            @Override
            public void onUploadFailed(UploadRequest request, int errorCode) {
                callback.onError(errorCode);
            }
        });
    }

    /**
     * Reads userInfo from params again instead of taking it as an argument. After an upload, it
     * therefore sends the same object with the new icon URL already set.
     */
    private void doUpdateProfileRequest() {

        final UpdateProfileParams updateParams = ((UpdateProfileParams)params);

        Response.Listener<UserProfileResponse> listener = new Response.Listener<UserProfileResponse>() {

            @Override
            public void onResponse(UserProfileResponse response) {
                handleUserProfileResponse(response);
            }

            public void handleUserProfileResponse(UserProfileResponse response) {
                if (response == null || response.getMeta() == null || response.getData() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                UserInfo userInfo = new UserInfo(response.getData());
                ((UserProfileCallback)callback).onUserProfileLoaded(userInfo);
            }
        };

        AccountApi.updateUserProfile(updateParams.userInfo, listener, getErrorListener());
    }

    /**
     * Uses the same checks and error codes as doLogin, but the token from the reply goes only to
     * the callback and is not stored through AppSettings.
     */
    private void doThirdPartyRegister() {

        final ThirdPartyRegisterParams registerParams = (ThirdPartyRegisterParams)params;

        Response.Listener<LoginResponse> listener = new Response.Listener<LoginResponse>() {

            @Override
            public void onResponse(LoginResponse response) {
                handleLoginResponse(response);
            }

            public void handleLoginResponse(LoginResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                if (response.getData() == null || response.getData().getUser() == null ||
                        response.getData().getToken() == null) {
                    callback.onError(30000000);
                    return;
                }

                final AuthInfo authInfo = new AuthInfo(response.getData().getToken());
                ((LoginCallback)callback).onLoginSuccess(
                        authInfo, new UserInfo(response.getData().getUser()),
                        response.getData().getLoginTime());
            }
        };

        AccountApi.thirdPartyRegister(registerParams.platform, registerParams.openId,
                registerParams.nickname, registerParams.type, registerParams.accessToken,
                registerParams.avatarUrl, listener, getErrorListener());
    }

    private void doThirdPartyLogin() {

        // Same guard as doChangePassword: a null or wrongly typed params is logged, ends with
        // onComplete, and sends no request.
        if (params == null || !(params instanceof ThirdPartyLoginParams)) {
            LogManager.error(TAG, "Can not login without ThirdPartyLoginInfo!");
            callback.onComplete();
            return;
        }

        final ThirdPartyLoginParams loginParams = (ThirdPartyLoginParams)params;

        Response.Listener<LoginResponse> listener = new Response.Listener<LoginResponse>() {

            @Override
            public void onResponse(LoginResponse response) {
                handleLoginResponse(response);
            }

            public void handleLoginResponse(LoginResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                if (response.getData() == null || response.getData().getUser() == null ||
                        response.getData().getToken() == null) {
                    callback.onError(30000000);
                    return;
                }

                final AuthInfo authInfo = new AuthInfo(response.getData().getToken());
                // Like doLogin, the token is saved before onLoginSuccess is called.
                AppSettings.getInstance().saveAuthInfo(authInfo);

                ((LoginCallback)callback).onLoginSuccess(
                        authInfo, new UserInfo(response.getData().getUser()),
                        response.getData().getLoginTime());
            }
        };

        AccountApi.thirdPartyLogin(loginParams.type, loginParams.openId, loginParams.accessToken,
                listener, getErrorListener());
    }

    /**
     * A missing response or meta reports 100000000 here, while doBindAccount, doFollowAccount and
     * the web QR commands use 30000000.
     */
    private void doThirdPartyBind() {
        final ThirdPartyBindParams bindParams = (ThirdPartyBindParams)params;

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {

            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        AccountApi.bindThirdParty(bindParams.type, bindParams.openId, bindParams.accessToken,
                listener, getErrorListener());
    }

    /**
     * Sends the holder's int userId; only the meta flag decides success.
     */
    private void doThirdPartyUnbind() {

        final ThirdPartyUnbindParams unbindParams = (ThirdPartyUnbindParams)params;

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {

            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(100000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        AccountApi.unbindThirdParty(unbindParams.userId, listener, getErrorListener());
    }

    /**
     * Sends type, open id, access token and nickname. The listener is built before params is cast,
     * but a wrong params type still throws before any request goes out.
     */
    private void doBindAccount() {
        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {

            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        final BindAccountParams bindParams = (BindAccountParams)params;

        AccountApi.bindAccount(bindParams.type, bindParams.openId, bindParams.accessToken,
                bindParams.nickname, listener, getErrorListener());
    }

    private void doUpdateBindAccount() {
        Response.Listener<UserProfileResponse> listener = new Response.Listener<UserProfileResponse>() {

            @Override
            public void onResponse(UserProfileResponse response) {
                handleUserProfileResponse(response);
            }

            public void handleUserProfileResponse(UserProfileResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }

                // Here missing data is checked together with meta success, after the meta null
                // check, so it reports the meta's code instead of a fixed code.
                if (!response.getMeta().isSuccessed() || response.getData() == null) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((UserProfileCallback)callback).onUserProfileLoaded(new UserInfo(response.getData()));
            }
        };

        final UpdateBindAccountParams bindParams = (UpdateBindAccountParams)params;

        AccountApi.updateAccount(bindParams.type, bindParams.openId, bindParams.accessToken,
                listener, getErrorListener());
    }

    private void doFollowAccount() {

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {

            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        final FollowAccountParams followParams = (FollowAccountParams)params;

        // AccountApi.setFollowingUser takes follow before userId, the reverse of the
        // FollowAccountParams constructor.
        AccountApi.setFollowingUser(followParams.follow, followParams.userId, listener, getErrorListener());
    }

    /**
     * Sends the stored login code to AccountApi.scanLoginCode. A missing response or meta reports
     * 30000000, and otherwise the meta flag alone decides between onError and onSuccess.
     */
    private void doWebQrLoginScan() {

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {

            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        AccountApi.scanLoginCode((String)params, listener, getErrorListener());
    }

    /**
     * Sends the stored login code to AccountApi.confirmLogin, using the same result handling as
     * doWebQrLoginScan.
     */
    private void doWebQrLoginConfirm() {

        Response.Listener<SimpleResponse> listener = new Response.Listener<SimpleResponse>() {

            @Override
            public void onResponse(SimpleResponse response) {
                handleSimpleResponse(response);
            }

            public void handleSimpleResponse(SimpleResponse response) {
                if (response == null || response.getMeta() == null) {
                    callback.onError(30000000);
                    return;
                }

                if (!response.getMeta().isSuccessed()) {
                    callback.onError(response.getMeta().getCode());
                    return;
                }

                ((SuccessCallback)callback).onSuccess();
            }
        };

        AccountApi.confirmLogin((String)params, listener, getErrorListener());
    }

    /**
     * Inner class that wraps one local image file as an UploadRequest. doUploadAvatarThenUpdate
     * reads mediaFile back after the upload to get the URL.
     */
    private class AvatarUploadTask extends UploadRequest {

        private WZMediaFile mediaFile;

        public AvatarUploadTask(String iconPath) {
            mediaFile = WZMediaFile.createLocalImageFile(iconPath);
        }

        @Override
        public List<WZMediaFile> getUploadFiles() {
            List<WZMediaFile> mediaFiles = new ArrayList<WZMediaFile>();
            mediaFiles.add(mediaFile);
            return mediaFiles;
        }
    }
}
