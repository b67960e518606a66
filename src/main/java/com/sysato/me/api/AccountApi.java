/*
 * Turns each account call into one asynchronous HTTP request. A public method packs its arguments
 * into a JSON body with json(), or into the query string with encode() and String.format. It then
 * hands the method, url, response class and auth choice to send(), which wraps them in a
 * GsonRequest and queues it through dispatch. Every method returns at once; the result arrives
 * only through the listener, or as a VolleyError or ApiError through the error listener. The class
 * keeps no state of its own: the queue and the auth flag live in BaseHttpAdapter.
 */
package com.sysato.me.api;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.sysato.me.api.base.GsonRequest;
import com.sysato.me.config.AppSettings;
import com.sysato.me.model.response.AuthToken;
import com.sysato.me.model.response.LoginResponse;
import com.sysato.me.model.response.ObjectQRShareUrlResponse;
import com.sysato.me.model.response.PublicAccountListResponse;
import com.sysato.me.model.response.PushCountResponse;
import com.sysato.me.model.response.RegisterResponse;
import com.sysato.me.model.response.SimpleResponse;
import com.sysato.me.model.response.UpgradeVersionResponse;
import com.sysato.me.model.response.UserProfileResponse;
import com.sysato.me.model.vo.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static request builders for the account endpoints: login and register, tokens, passwords,
 * verification codes, profiles, bound accounts, web login by QR, public accounts and the version
 * check. The value each caller passes is sent under the key that says what it is (see
 * AccountTask and AccountManager for what reaches each parameter).
 */
public class AccountApi extends BaseHttpAdapter {

    /**
     * Base for every endpoint; it ends with a slash, so each path below is appended without a
     * leading one.
     */
    private static final String HOST = "https://api.backend.example:8443/account/";

    /**
     * Builds a request whose body is the given JSON object (none when body is null), with the
     * auth headers when auth is true and the default headers otherwise, and dispatches it.
     */
    private static <T> void send(int method, String url, Class<T> clazz, final JSONObject body,
            final boolean auth, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // The anonymous subclass captures body and auth, which must be final for that, and
        // overrides only how headers and body are produced; parsing and delivery stay in
        // GsonRequest.
        GsonRequest<T> request = new GsonRequest<T>(method, url, clazz, listener, errorListener) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when it performs the request, not when it is built, so
                // the bearer token is whichever one is saved at that moment; auth false sends only
                // the Accept header.
                return auth ? getAuthHeaders() : getDefaultHeaders();
            }

            @Override
            public String getBodyContentType() {
                // Declared for every call, GET and bodiless ones included, where no body follows
                // it.
                return "application/json";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                if (body == null) {
                    // Null is Volley's sign for no body; logout and every GET pass null here.
                    return null;
                }
                try {
                    // For example json("code", "12") is sent as the UTF-8 bytes of {"code":"12"},
                    // matching the declared type.
                    return body.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };

        // Queued on the shared queue; the listeners run later, so no result exists when send
        // returns.
        dispatch(request);
    }

    /**
     * Key/value pairs to a JSON object; a null value leaves its key out.
     */
    private static JSONObject json(Object... pairs) {
        // Keys sit at even indexes and values at odd ones; ints and booleans arrive boxed and are
        // written as JSON numbers and booleans.
        JSONObject json = new JSONObject();
        try {
            // The i + 1 bound drops an unpaired last key: with five arguments only pairs (0,1) and
            // (2,3) are written and index 4 is ignored.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // Every even argument must be a String; any other type throws ClassCastException,
                // which is not a JSONException and so leaves the method.
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // A JSONException ends the loop, so the returned object keeps only the pairs put
            // before it.
            e.printStackTrace();
        }
        return json;
    }

    private static String encode(String text) {
        try {
            // Null becomes an empty value rather than the text null; spaces become + and reserved
            // characters percent escapes, so "a b&c" is sent as a+b%26c.
            return text == null ? "" : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires UTF-8 support, so this branch only satisfies the checked exception.
            return "";
        }
    }

    /**
     * A non-empty url (the next page) is used as given, else the built one.
     */
    private static String pageUrl(String url, String firstPage) {
        // A caller asks for the first page with null or an empty string; any other url replaces
        // the built one completely, page size and keyword included.
        return !TextUtils.isEmpty(url) ? url : firstPage;
    }

    /**
     * Password login sends the encrypted password and no code. Phone quick login (LoginActivity)
     * sends no password and the SMS code in the third argument.
     */
    public static void login(String account, String password, String code,
            Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener) {
        // Sent without a bearer token; a null password or code is left out of the body by json(),
        // so the server sees only the keys that apply.
        send(Request.Method.POST, HOST + "login/", LoginResponse.class,
                json("account", account, "password", password, "code", code), false, listener, errorListener);
    }

    /**
     * Registers by phone with the SMS code and the encrypted password; type is the account type
     * ordinal, channel the release channel and clientId the device's push client id.
     */
    public static void register(int type, String channel, String phone, String code, String clientId,
            String password, Response.Listener<RegisterResponse> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, HOST + "register/", RegisterResponse.class,
                json("type", type, "channel", channel, "account", phone, "code", code,
                        "client_id", clientId, "password", password), false, listener, errorListener);
    }

    /**
     * Sends no body, only the auth headers; with auth disabled or no saved token it carries no
     * Authorization header at all.
     */
    public static void logout(Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        send(Request.Method.POST, HOST + "logout/", SimpleResponse.class, null, true, listener, errorListener);
    }

    public static void verifyPassword(String password, Response.Listener<SimpleResponse> listener,
            Response.ErrorListener errorListener) {
        send(Request.Method.POST, HOST + "password/verify/", SimpleResponse.class,
                json("password", password), true, listener, errorListener);
    }

    /**
     * An empty old password means the account has none set yet.
     */
    public static void changePassword(String oldPassword, String newPassword,
            Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        // A null old password is dropped from the body by json(), while an empty string is sent as
        // an empty value.
        send(Request.Method.PUT, HOST + "password/", SimpleResponse.class,
                json("old_password", oldPassword, "new_password", newPassword), true, listener, errorListener);
    }

    /**
     * Sets a new (encrypted) password for the account, proved by the SMS code; no session needed.
     */
    public static void resetPassword(int type, String account, String password, String code,
            Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        // Unauthenticated, so it works while signed out; type goes in as a JSON number.
        send(Request.Method.POST, HOST + "password/reset/", SimpleResponse.class,
                json("type", type, "account", account, "password", password, "code", code),
                false, listener, errorListener);
    }

    /**
     * The answer is the bare token, without meta.
     */
    public static void refreshAccessToken(String refreshToken, Response.Listener<AuthToken> listener,
            Response.ErrorListener errorListener) {
        // Uses the default headers only, so the current access token is never attached to its own
        // refresh.
        send(Request.Method.POST, HOST + "token/refresh/", AuthToken.class,
                json("refresh_token", refreshToken), false, listener, errorListener);
    }

    /**
     * Sends only the location, unlike updateUserProfile, which sends every profile field.
     */
    public static void updateLocation(String location, Response.Listener<UserProfileResponse> listener,
            Response.ErrorListener errorListener) {
        send(Request.Method.PUT, HOST + "user/location/", UserProfileResponse.class,
                json("location", location), true, listener, errorListener);
    }

    /**
     * Id 0 asks for the caller's own profile.
     */
    public static void getUserProfile(long userId, Response.Listener<UserProfileResponse> listener,
            Response.ErrorListener errorListener) {
        // Locale.US keeps the id in ASCII digits whatever the device language, so 42 always
        // becomes user/42/.
        send(Request.Method.GET, String.format(Locale.US, HOST + "user/%d/", userId), UserProfileResponse.class,
                null, true, listener, errorListener);
    }

    public static void getUserProfileByShortId(String shortId, Response.Listener<UserProfileResponse> listener,
            Response.ErrorListener errorListener) {
        // A null short id sends an empty short_id= value.
        send(Request.Method.GET, HOST + "user/?short_id=" + encode(shortId), UserProfileResponse.class,
                null, true, listener, errorListener);
    }

    /**
     * Registers this device's push client id for the session; offline is the flag of
     * AccountManager.syncSettings.
     */
    public static void setPushEnabled(boolean offline, Response.Listener<SimpleResponse> listener,
            Response.ErrorListener errorListener) {
        // The push client id is read from AppSettings when this method runs; if it is null, json()
        // leaves client_id out and only offline is sent.
        send(Request.Method.PUT, HOST + "push/", SimpleResponse.class,
                json("client_id", AppSettings.getInstance().getPushClientId(), "offline", offline),
                true, listener, errorListener);
    }

    /**
     * Asks the server to send an SMS code; type is the account type ordinal and scene the
     * AuthScene ordinal.
     */
    public static void requestVerifyCode(String phone, int type, int scene,
            Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        // Sent without a token, so codes can be requested before sign-in.
        send(Request.Method.POST, HOST + "verify_code/", SimpleResponse.class,
                json("account", phone, "type", type, "scene", scene), false, listener, errorListener);
    }

    public static void verifyCode(String phone, String code, int type, int scene,
            Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        // Same account, type and scene keys as requestVerifyCode plus the code, also
        // unauthenticated.
        send(Request.Method.POST, HOST + "verify_code/check/", SimpleResponse.class,
                json("account", phone, "code", code, "type", type, "scene", scene), false, listener, errorListener);
    }

    /**
     * Counts of missed notifications; subType -1 asks for every sub-type.
     */
    public static void getPushCount(int subType, Response.Listener<PushCountResponse> listener,
            Response.ErrorListener errorListener) {
        // Formatted with Locale.US, so -1 is sent as sub_type=-1.
        send(Request.Method.GET, String.format(Locale.US, HOST + "push/count/?sub_type=%d", subType), PushCountResponse.class,
                null, true, listener, errorListener);
    }

    public static void getObjectShareUrl(long objectId, int objectType,
            Response.Listener<ObjectQRShareUrlResponse> listener, Response.ErrorListener errorListener) {
        // Both ids go in as decimal numbers: object 7 of type 2 asks for
        // share/?object_id=7&object_type=2.
        send(Request.Method.GET, String.format(Locale.US, HOST + "share/?object_id=%d&object_type=%d", objectId, objectType),
                ObjectQRShareUrlResponse.class, null, true, listener, errorListener);
    }

    public static void updateUserProfile(UserInfo userInfo, Response.Listener<UserProfileResponse> listener,
            Response.ErrorListener errorListener) {
        // userInfo must not be null; a getter that returns null leaves its key out, so only fields
        // with a value are written.
        send(Request.Method.PUT, HOST + "user/", UserProfileResponse.class,
                json("nickname", userInfo.getNickName(), "avatar_url", userInfo.getIconUrl(),
                        "gender", userInfo.getGenderObj(), "birthday", userInfo.getBirthday(),
                        "description", userInfo.getDescription(), "address", userInfo.getAddress(),
                        "location", userInfo.getLocation()), true, listener, errorListener);
    }

    /**
     * Creates an account for a third-party identity (type: ThirdPartyUserInfo.Type ordinal).
     */
    public static void thirdPartyRegister(int platform, String channel, String nickname, int type,
            String openId, String unionId, Response.Listener<LoginResponse> listener,
            Response.ErrorListener errorListener) {
        // Unauthenticated; a null unionId is left out of the body.
        send(Request.Method.POST, HOST + "third_party/register/", LoginResponse.class,
                json("platform", platform, "channel", channel, "nickname", nickname, "type", type,
                        "openid", openId, "unionid", unionId), false, listener, errorListener);
    }

    /**
     * Logs in with a third-party identity; an identity the server does not know answers 2000003.
     */
    public static void thirdPartyLogin(int type, String openId, String unionId,
            Response.Listener<LoginResponse> listener, Response.ErrorListener errorListener) {
        // Only the identity is sent, no password or code, and the answer is read as a
        // LoginResponse like login.
        send(Request.Method.POST, HOST + "third_party/login/", LoginResponse.class,
                json("type", type, "openid", openId, "unionid", unionId), false, listener, errorListener);
    }

    public static void bindThirdParty(int type, String openId, String accessToken,
            Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        // The third-party access token travels in the body as access_token, separate from the
        // app's own bearer token in the header.
        send(Request.Method.POST, HOST + "third_party/bind/", SimpleResponse.class,
                json("type", type, "openid", openId, "access_token", accessToken), true, listener, errorListener);
    }

    public static void unbindThirdParty(int type, Response.Listener<SimpleResponse> listener,
            Response.ErrorListener errorListener) {
        // The body carries the type alone, with the session in the header.
        send(Request.Method.POST, HOST + "third_party/unbind/", SimpleResponse.class,
                json("type", type), true, listener, errorListener);
    }

    /**
     * Binds a phone (or email) to the account with its SMS code and, when given, an encrypted
     * password.
     */
    public static void bindAccount(int type, String account, String code, String password,
            Response.Listener<SimpleResponse> listener, Response.ErrorListener errorListener) {
        // A null password is left out by json(), so one call serves binding with and without a
        // password.
        send(Request.Method.POST, HOST + "bind/", SimpleResponse.class,
                json("type", type, "account", account, "code", code, "password", password),
                true, listener, errorListener);
    }

    /**
     * Replaces the bound phone (or email); answers the updated profile.
     */
    public static void updateAccount(int type, String account, String code,
            Response.Listener<UserProfileResponse> listener, Response.ErrorListener errorListener) {
        // Same path as bindAccount but PUT, with no password key.
        send(Request.Method.PUT, HOST + "bind/", UserProfileResponse.class,
                json("type", type, "account", account, "code", code), true, listener, errorListener);
    }

    public static void setFollowingUser(boolean follow, long userId, Response.Listener<SimpleResponse> listener,
            Response.ErrorListener errorListener) {
        // Follow true sends POST and false sends DELETE, on the same path and with no body.
        send(follow ? Request.Method.POST : Request.Method.DELETE,
                String.format(Locale.US, HOST + "user/%d/follow/", userId), SimpleResponse.class, null, true,
                listener, errorListener);
    }

    /**
     * Tells the server the web login code was scanned by this account.
     */
    public static void scanLoginCode(String code, Response.Listener<SimpleResponse> listener,
            Response.ErrorListener errorListener) {
        send(Request.Method.POST, HOST + "web_login/scan/", SimpleResponse.class,
                json("code", code), true, listener, errorListener);
    }

    public static void confirmLogin(String code, Response.Listener<SimpleResponse> listener,
            Response.ErrorListener errorListener) {
        // Sends the same code as scanLoginCode to web_login/confirm/; both need the session, and
        // the code is the only body field.
        send(Request.Method.POST, HOST + "web_login/confirm/", SimpleResponse.class,
                json("code", code), true, listener, errorListener);
    }

    public static void checkVersionUpdate(int versionCode, String versionName, String channel,
            Response.Listener<UpgradeVersionResponse> listener, Response.ErrorListener errorListener) {
        // Sent without a token; a version name such as 1.2 beta arrives as 1.2+beta, and a null
        // channel as an empty value.
        send(Request.Method.GET, String.format(Locale.US, HOST + "version/?version_code=%d&version_name=%s&channel=%s",
                versionCode, encode(versionName), encode(channel)), UpgradeVersionResponse.class,
                null, false, listener, errorListener);
    }

    public static void getFollowedAccounts(String url, Response.Listener<PublicAccountListResponse> listener,
            Response.ErrorListener errorListener) {
        // The first page holds 50 followed accounts; the other list calls ask for 20.
        send(Request.Method.GET, pageUrl(url, HOST + "public/followed/?page_size=50"),
                PublicAccountListResponse.class, null, true, listener, errorListener);
    }

    public static void searchPublicAccounts(String key, String url,
            Response.Listener<PublicAccountListResponse> listener, Response.ErrorListener errorListener) {
        // The keyword is encoded into the first-page url only; a later page url is used as given.
        send(Request.Method.GET, pageUrl(url, HOST + "public/search/?page_size=20&keyword=" + encode(key)),
                PublicAccountListResponse.class, null, true, listener, errorListener);
    }

    public static void getFollowers(String url, Response.Listener<PublicAccountListResponse> listener,
            Response.ErrorListener errorListener) {
        // Uses follower/ directly rather than the public/ prefix of the other list calls, with the
        // same paging.
        send(Request.Method.GET, pageUrl(url, HOST + "follower/?page_size=20"),
                PublicAccountListResponse.class, null, true, listener, errorListener);
    }

    public static void getRecommendedAccounts(String url, Response.Listener<PublicAccountListResponse> listener,
            Response.ErrorListener errorListener) {
        send(Request.Method.GET, pageUrl(url, HOST + "public/recommend/?page_size=20"),
                PublicAccountListResponse.class, null, true, listener, errorListener);
    }
}
