package backend;

import com.google.gson.JsonObject;

/**
 * https://api.backend.example:8443/account/: SMS codes, registering by phone, log-in and log-out.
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
        if (c.route("POST", "logout/")) {
            c.user();
            store.revokeToken(c.token());
            return c.ok();
        }
        return null;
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
}
