package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * https://api.backend.example:8443/account/: SMS codes, registering by phone, log-in and log-out, password reset, profiles, counts of missed
 * notifications, followed and recommended public accounts (follows: table "follow", user_id and target_id)
 * and the version check.
 */
public class AccountResource extends Resource {

    public AccountResource() {
        super("api.backend.example", "/account/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("POST", "verify_code/")) {
            store.sendCode(c.need("account"));
            return c.ok();
        }
        if (c.route("POST", "verify_code/check/")) {
            if (!store.checkCode(c.need("account"), c.str("code"))) {
                throw ApiException.fail(2000005, "wrong verify code");
            }
            return c.ok();
        }
        if (c.route("POST", "login/")) {
            return login(c);
        }
        if (c.route("POST", "register/")) {
            return register(c);
        }
        if (c.route("POST", "password/reset/")) {
            // a new (encrypted) password for the account, proved by the code sent to it
            String account = c.need("account");
            String password = c.need("password");
            synchronized (store) {
                Store.User user = store.userByAccount(account);
                if (user == null) {
                    throw ApiException.notFound("account " + account);
                }
                if (!store.useCode(account, c.str("code"))) {
                    throw ApiException.fail(2000005, "wrong verify code");
                }
                user.password = password;
                user.password_inited = true;
            }
            return c.ok();
        }
        if (c.route("POST", "third_party/login/")) {
            return thirdPartyLogin(c, false);
        }
        if (c.route("POST", "third_party/register/")) {
            return thirdPartyLogin(c, true);
        }
        if (c.route("POST", "logout/")) {
            c.user();
            store.revokeToken(c.token());
            return c.ok();
        }
        if (c.route("GET", "user/*/")) {
            // id 0 is the caller's own profile
            long id = c.argLong(0);
            Store.User user = id == 0 ? c.user() : store.user(id);
            if (user == null) {
                throw ApiException.notFound("user " + id);
            }
            if (id == 0) {
                return c.ok(user);
            }
            // another user as the caller sees it: friend_status and whether the caller follows
            JsonObject profile = FriendResource.profile(store, c.user().id, user);
            profile.addProperty("followed", follows(c.user().id, user.id));
            return c.ok(profile);
        }
        if (c.route("GET", "user/")) {
            // a user by the short id of its QR code (share/): its phone number, or its id when it has none
            String shortId = c.query("short_id");
            Store.User user = shortId == null ? null : store.userByAccount(shortId);
            if (user == null) {
                user = store.user(c.queryLong("short_id", -1));
            }
            if (user == null) {
                throw ApiException.notFound("user " + c.query("short_id"));
            }
            c.user();
            return c.ok(user);
        }
        if (c.route("PUT", "user/")) {
            return c.ok(updateProfile(c.user(), c, "nickname", "avatar_url", "gender", "birthday", "description",
                    "address", "location"));
        }
        if (c.route("PUT", "user/location/")) {
            return c.ok(updateProfile(c.user(), c, "location"));
        }
        if (c.route("POST", "password/verify/")) {
            Store.User user = c.user();
            if (user.password == null || !user.password.equals(c.str("password"))) {
                throw ApiException.fail(2000004, "wrong password");
            }
            return c.ok();
        }
        if (c.route("PUT", "password/")) {
            // the old (encrypted) password must be the user's, unless none was set yet
            Store.User user = c.user();
            String newPassword = c.need("new_password");
            synchronized (store) {
                if (user.password != null && !user.password.equals(c.str("old_password"))) {
                    throw ApiException.fail(2000004, "wrong password");
                }
                user.password = newPassword;
                user.password_inited = true;
                user.update_time = Store.now();
            }
            return c.ok();
        }
        if (c.route("PUT", "push/")) {
            // the device's push client id for the session (table "push_client": user_id, client_id, offline)
            JsonObject record = new JsonObject();
            record.addProperty("user_id", c.user().id);
            record.addProperty("client_id", c.str("client_id"));
            record.addProperty("offline", c.str("offline"));
            store.insert("push_client", record);
            return c.ok();
        }
        if (c.route("GET", "share/")) {
            return c.ok(shareUrl(c));
        }
        if (c.route("POST", "bind/") || c.route("PUT", "bind/")) {
            return bind(c);
        }
        if (c.route("POST", "third_party/bind/")) {
            return bindThirdParty(c);
        }
        if (c.route("POST", "third_party/unbind/")) {
            Store.User user = c.user();
            int type = (int) c.num("type", -1);
            synchronized (store) {
                if (!thirdPartyBound(user, type)) {
                    throw ApiException.fail(2000009, "third-party account not bound");
                }
                if (user.phone_num == null && user.email == null && boundCount(user) == 1) {
                    throw ApiException.fail(2000010, "the only way to log in cannot be unbound");
                }
                setThirdPartyBound(user, type, false);
                for (Map.Entry<String, Long> e : new ArrayList<Map.Entry<String, Long>>(thirdPartyUsers.entrySet())) {
                    if (e.getValue() == user.id && e.getKey().startsWith(type + ":")) {
                        thirdPartyUsers.remove(e.getKey());
                    }
                }
            }
            return c.ok();
        }
        if (c.route("POST", "web_login/scan/")) {
            return webLogin(c, false);
        }
        if (c.route("POST", "web_login/confirm/")) {
            return webLogin(c, true);
        }
        if (c.route("GET", "push/count/")) {
            return pushCounts(c, c.user().id, c.queryLong("sub_type", -1));
        }
        if (c.route("GET", "public/followed/")) {
            List<Store.User> followed = new ArrayList<Store.User>();
            for (JsonObject follow : store.where("follow", "user_id", c.user().id)) {
                Store.User target = store.user(follow.get("target_id").getAsLong());
                if (target != null) {
                    followed.add(target);
                }
            }
            return c.page(followed);
        }
        if (c.route("GET", "public/recommend/")) {
            // the public accounts (role 1) the caller does not follow yet
            Store.User me = c.user();
            List<Store.User> recommended = new ArrayList<Store.User>();
            synchronized (store) {
                for (Store.User u : store.users.values()) {
                    if (u.role == 1 && u.id != me.id && !follows(me.id, u.id)) {
                        recommended.add(u);
                    }
                }
            }
            return c.page(recommended);
        }
        if (c.route("GET", "version/")) {
            // the latest release (SystemResource's data): offered when newer than the caller's version
            JsonObject latest = SystemResource.latestVersion();
            JsonObject version = new JsonObject();
            version.add("version", latest.get("version"));
            version.add("force_update", latest.get("force_update"));
            if (c.queryLong("version_code", 0) < latest.get("version_code").getAsLong()) {
                version.addProperty("update_url", SystemResource.DOWNLOAD + latest.get("file").getAsString());
                version.add("description", latest.get("description"));
            }
            return c.ok(version);
        }
        return null;
    }

    /** Sets the profile fields the body holds (of those named) and answers the user. */
    private Store.User updateProfile(Store.User user, Call c, String... fields) {
        synchronized (store) {
            JsonObject body = c.body();
            for (String f : fields) {
                if (!body.has(f)) {
                    continue;
                }
                String v = body.get(f).isJsonNull() ? null : body.get(f).getAsString();
                if (f.equals("nickname") && v != null && !v.isEmpty()) {
                    user.nickname = v;
                } else if (f.equals("avatar_url")) {
                    user.avatar_url = v;
                } else if (f.equals("gender")) {
                    user.gender = v == null ? null : Integer.valueOf((int) Double.parseDouble(v));
                } else if (f.equals("birthday")) {
                    user.birthday = v;
                } else if (f.equals("description")) {
                    user.description = v;
                } else if (f.equals("address")) {
                    user.address = v;
                } else if (f.equals("location")) {
                    user.location = v;
                }
            }
            user.update_time = Store.now();
            return user;
        }
    }

    /**
     * The link a QR code carries for a user (type 1), a check-in (2) or an activity (3), kept in table
     * "share" (object_id, object_type, share_url).
     */
    private JsonObject shareUrl(Call c) throws ApiException {
        c.user();
        long id = c.queryLong("object_id", -1);
        int type = (int) c.queryLong("object_type", -1);
        String url;
        if (type == 1) {
            if (store.user(id) == null) {
                throw ApiException.notFound("user " + id);
            }
            Store.User user = store.user(id);
            url = SHARE_BASE + "user.html?id=" + (user.phone_num != null ? user.phone_num : String.valueOf(id));
        } else if (type == 3) {
            // an activity (ActivityResource: a publish of type 4): the page of its share id
            JsonObject activity = store.table("publish").get(id);
            if (activity == null) {
                throw ApiException.notFound("activity " + id);
            }
            url = SHARE_BASE + "activity.html?id=" + text(activity, "share_id", id);
        } else if (type == 2) {
            // a check-in (ActivityResource's table "activity_sign": activity_id, code)
            JsonObject check = store.table("activity_sign").get(id);
            if (check == null) {
                throw ApiException.notFound("check-in " + id);
            }
            long activityId = check.get("activity_id").getAsLong();
            JsonObject activity = store.table("publish").get(activityId);
            // the activity's share id (QRScanActivity opens it); the app appends the check-in's cid and code itself
            url = SHARE_BASE + "checkin.html?id=" + text(activity, "share_id", activityId);
        } else {
            throw ApiException.badRequest("object_type " + type);
        }
        synchronized (store) {
            for (JsonObject share : store.where("share", "share_url", url)) {
                if (share.get("object_id").getAsLong() == id) {
                    return share; // two check-ins of one activity share its link
                }
            }
            JsonObject share = new JsonObject();
            share.addProperty("object_id", id);
            share.addProperty("object_type", type);
            share.addProperty("share_url", url);
            return store.insert("share", share);
        }
    }

    static final String SHARE_BASE = "https://server.example:8443/share/";

    private static String text(JsonObject record, String field, long dflt) {
        return record != null && record.has(field) && !record.get(field).isJsonNull()
                ? record.get(field).getAsString() : String.valueOf(dflt);
    }

    /**
     * Binds (POST) or replaces (PUT) the caller's phone (type 1) or email (type 0), proved by the code
     * sent to it (PUT sends the code encrypted); POST may set a first (encrypted) password too.
     */
    private JsonObject bind(Call c) throws ApiException {
        Store.User user = c.user();
        String account = c.need("account");
        String code = c.need("code");
        synchronized (store) {
            Store.User holder = store.userByAccount(account);
            if (holder != null && holder.id != user.id) {
                throw ApiException.fail(2000001, "account already exists");
            }
            if (!store.useCode(account, code) && !store.useCodeDigest(account, code)) {
                throw ApiException.fail(2000005, "wrong verify code");
            }
            if (c.num("type", 1) == 0) {
                user.email = account;
            } else {
                user.phone_num = account;
            }
            String password = c.str("password");
            if (c.method.equals("POST") && password != null && !password.equals(EMPTY_DIGEST)) {
                user.password = password;
                user.password_inited = true;
            }
            user.update_time = Store.now();
        }
        return c.method.equals("PUT") ? c.ok(user) : c.ok();
    }

    /** The encrypted form (MD5) of an empty password. */
    private static final String EMPTY_DIGEST = "d41d8cd98f00b204e9800998ecf8427e";

    private JsonObject bindThirdParty(Call c) throws ApiException {
        Store.User user = c.user();
        int type = (int) c.num("type", -1);
        String key = type + ":" + c.need("openid");
        synchronized (store) {
            Long other = thirdPartyUsers.get(key);
            if (other != null && other != user.id) {
                throw ApiException.fail(2000008, "third-party account bound to another user");
            }
            thirdPartyUsers.put(key, user.id);
            setThirdPartyBound(user, type, true);
        }
        return c.ok();
    }

    private static boolean thirdPartyBound(Store.User u, int type) {
        return type == 0 ? u.wechat_binded : type == 1 ? u.qq_binded : type == 2 && u.weibo_binded;
    }

    private static int boundCount(Store.User u) {
        return (u.wechat_binded ? 1 : 0) + (u.qq_binded ? 1 : 0) + (u.weibo_binded ? 1 : 0);
    }

    private static void setThirdPartyBound(Store.User u, int type, boolean bound) {
        if (type == 0) {
            u.wechat_binded = bound;
        } else if (type == 1) {
            u.qq_binded = bound;
        } else if (type == 2) {
            u.weibo_binded = bound;
        }
    }

    /**
     * A web page's log-in code (table "web_login": code, user_id, confirmed): the app that scans it
     * claims it, and the same user confirms it; a confirmed code is used up (2000016).
     */
    private JsonObject webLogin(Call c, boolean confirm) throws ApiException {
        Store.User user = c.user();
        String code = c.need("code");
        synchronized (store) {
            List<JsonObject> found = store.where("web_login", "code", code);
            JsonObject login = found.isEmpty() ? null : found.get(0);
            if (login != null && login.get("confirmed").getAsBoolean()) {
                throw ApiException.fail(2000016, "log-in code used");
            }
            if (!confirm) {
                if (login == null) {
                    login = new JsonObject();
                    login.addProperty("code", code);
                    store.insert("web_login", login);
                }
                login.addProperty("user_id", user.id);
                login.addProperty("confirmed", false);
            } else {
                if (login == null || login.get("user_id").getAsLong() != user.id) {
                    throw ApiException.fail(2000016, "log-in code not scanned by this user");
                }
                login.addProperty("confirmed", true);
                BackendServer.log("web log-in " + code + " confirmed for user " + user.id);
            }
        }
        return c.ok();
    }

    private boolean follows(long userId, long targetId) {
        for (JsonObject follow : store.where("follow", "user_id", userId)) {
            if (follow.get("target_id").getAsLong() == targetId) {
                return true;
            }
        }
        return false;
    }

    /**
     * The user's unread notifications (table "push": user_id, push_type, sub_type, read) counted by push type
     * and sub-type; subType -1 counts every sub-type.
     */
    private JsonObject pushCounts(Call c, long userId, long subType) {
        Map<String, JsonObject> counts = new LinkedHashMap<String, JsonObject>();
        for (JsonObject push : store.where("push", "user_id", userId)) {
            int sub = push.get("sub_type").getAsInt();
            if ((subType != -1 && sub != subType) || (push.has("read") && push.get("read").getAsBoolean())) {
                continue;
            }
            int type = push.get("push_type").getAsInt();
            JsonObject count = counts.get(type + "/" + sub);
            if (count == null) {
                count = new JsonObject();
                count.addProperty("push_type", type);
                count.addProperty("sub_type", sub);
                count.addProperty("count", 0);
                counts.put(type + "/" + sub, count);
            }
            count.addProperty("count", count.get("count").getAsInt() + 1);
        }
        return c.ok(new ArrayList<JsonObject>(counts.values()));
    }

    /**
     * With a code (phone quick log-in) the code must be the one sent to the account, and a new phone
     * number becomes a new user; with a password it must be the user's.
     */
    private JsonObject login(Call c) throws ApiException {
        String account = c.need("account");
        String code = c.str("code");
        Store.User user;
        synchronized (store) {
            user = store.userByAccount(account);
            if (code != null && !code.isEmpty()) {
                if (!store.useCode(account, code)) {
                    throw ApiException.fail(2000005, "wrong verify code");
                }
                if (user == null) {
                    String tail = account.length() > 4 ? account.substring(account.length() - 4) : account;
                    user = store.addUser(account, "用户" + tail);
                }
            } else {
                String password = c.need("password");
                if (user == null || user.password == null || !user.password.equals(password)) {
                    throw ApiException.fail(2000004, "wrong account or password");
                }
            }
        }
        return loggedIn(c, user);
    }

    /** The log-in answer: the user (first_login only the first time), its token and the time. */
    private JsonObject loggedIn(Call c, Store.User user) {
        JsonObject data = new JsonObject();
        synchronized (store) {
            data.add("user", Call.GSON.toJsonTree(user));
            user.first_login = false;
        }
        data.add("token", store.issueToken(user));
        data.addProperty("logged_at", Store.now());
        return c.ok(data);
    }

    /**
     * Registers a phone number with the code sent to it and the (encrypted) password: answers the new
     * user and its token in one flat object, the app's RegisterUserInfo.
     */
    private JsonObject register(Call c) throws ApiException {
        String account = c.need("account");
        String password = c.need("password");
        Store.User user;
        synchronized (store) {
            if (store.userByAccount(account) != null) {
                throw ApiException.fail(2000001, "account already exists");
            }
            if (!store.useCode(account, c.str("code"))) {
                throw ApiException.fail(2000005, "wrong verify code");
            }
            String tail = account.length() > 4 ? account.substring(account.length() - 4) : account;
            user = store.addUser(account, "用户" + tail);
            user.password = password;
            user.password_inited = true;
            // registering is the account's first log-in: the newcomer screens show for it only
            user.first_login = false;
        }
        JsonObject data = new JsonObject();
        data.addProperty("id", user.id);
        data.addProperty("nickname", user.nickname);
        data.addProperty("phone_account", user.phone_num);
        data.addProperty("create_time", user.create_time);
        data.addProperty("update_time", user.update_time);
        data.addProperty("password_init", true);
        data.addProperty("role", user.role);
        JsonObject token = store.issueToken(user);
        for (String key : token.keySet()) {
            data.add(key, token.get(key));
        }
        return c.ok(data);
    }

    /** Third-party identities ("type:openid") to user ids. */
    private final Map<String, Long> thirdPartyUsers = new LinkedHashMap<String, Long>();

    /**
     * Logs in with a third-party identity; an unknown one answers 2000003 unless registering, which
     * makes a user with the given nickname for it. Answers like login/.
     */
    private JsonObject thirdPartyLogin(Call c, boolean register) throws ApiException {
        String key = c.num("type", -1) + ":" + c.need("openid");
        Store.User user;
        synchronized (store) {
            Long id = thirdPartyUsers.get(key);
            user = id == null ? null : store.user(id);
            if (user == null && !register) {
                throw ApiException.fail(2000003, "third-party account not registered");
            }
            if (user == null) {
                String nickname = c.str("nickname");
                user = store.addUser(null, nickname == null || nickname.isEmpty() ? "用户" : nickname);
                thirdPartyUsers.put(key, user.id);
                setThirdPartyBound(user, (int) c.num("type", -1), true);
            }
        }
        return loggedIn(c, user);
    }
}
