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

    /** The newest version of the app the stand-in offers, and where it would be downloaded. */
    static final int LATEST_VERSION_CODE = 1;
    static final String LATEST_VERSION_NAME = "1.0";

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
            return c.ok(user);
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
            JsonObject version = new JsonObject();
            version.addProperty("version", LATEST_VERSION_NAME);
            version.addProperty("force_update", false);
            if (c.queryLong("version_code", 0) < LATEST_VERSION_CODE) {
                version.addProperty("update_url", "https://server.example:8443/download/intracircle-" + LATEST_VERSION_NAME + ".apk");
                version.addProperty("description", "新版本 " + LATEST_VERSION_NAME);
            }
            return c.ok(version);
        }
        return null;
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
        JsonObject data = new JsonObject();
        data.add("user", Call.GSON.toJsonTree(user));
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
            }
        }
        JsonObject data = new JsonObject();
        data.add("user", Call.GSON.toJsonTree(user));
        data.add("token", store.issueToken(user));
        data.addProperty("logged_at", Store.now());
        return c.ok(data);
    }
}
