package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the public-account calls of https://api.backend.example:8443/account/ that AccountResource
 * does not answer: the search, following and unfollowing a user, and the caller's followers (fans).
 * The public accounts are the service's own data: public_accounts.json (in the jar), loaded before the first
 * request is answered as users of role 1 (their phone numbers let their keepers log in). Follows go into
 * table "follow" (user_id follows target_id), which AccountResource reads for public/followed/ and
 * public/recommend/; the target's follower_count follows them.
 */
public class PublicAccountResource extends Resource {

    private boolean loaded;

    public PublicAccountResource() {
        super("api.backend.example", "/account/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        load();
        if (c.route("GET", "public/search/")) {
            // public accounts whose name or description holds the keyword
            Store.User me = c.user();
            String keyword = c.query("keyword");
            keyword = keyword == null ? "" : keyword.trim();
            List<JsonObject> found = new ArrayList<JsonObject>();
            if (!keyword.isEmpty()) {
                synchronized (store) {
                    for (Store.User u : store.users.values()) {
                        if (u.role == 1 && ((u.nickname != null && u.nickname.contains(keyword))
                                || (u.description != null && u.description.contains(keyword)))) {
                            found.add(seenBy(me.id, u));
                        }
                    }
                }
            }
            return c.page(found);
        }
        if (c.route("POST", "user/*/follow/")) {
            Store.User me = c.user();
            synchronized (store) {
                Store.User target = store.user(c.argLong(0));
                if (target == null) {
                    throw ApiException.notFound("user " + c.arg(0));
                }
                if (target.id == me.id) {
                    throw ApiException.badRequest("cannot follow oneself");
                }
                if (follow(me.id, target.id) == null) {
                    JsonObject f = new JsonObject();
                    f.addProperty("user_id", me.id);
                    f.addProperty("target_id", target.id);
                    store.insert("follow", f);
                    target.follower_count = followers(target.id).size();
                }
            }
            return c.ok();
        }
        if (c.route("DELETE", "user/*/follow/")) {
            Store.User me = c.user();
            synchronized (store) {
                JsonObject f = follow(me.id, c.argLong(0));
                if (f == null) {
                    throw ApiException.notFound("follow of user " + c.arg(0));
                }
                store.table("follow").remove(f.get("id").getAsLong());
                Store.User target = store.user(c.argLong(0));
                if (target != null) {
                    target.follower_count = followers(target.id).size();
                }
            }
            return c.ok();
        }
        if (c.route("GET", "follower/")) {
            // the users who follow the caller, newest first
            Store.User me = c.user();
            List<JsonObject> fans = new ArrayList<JsonObject>();
            synchronized (store) {
                for (JsonObject f : followers(me.id)) {
                    Store.User u = store.user(f.get("user_id").getAsLong());
                    if (u != null) {
                        fans.add(seenBy(me.id, u));
                    }
                }
            }
            return c.page(fans);
        }
        return null;
    }

    /** The user's profile as the viewer sees it: friend_status and whether the viewer follows. */
    private JsonObject seenBy(long viewerId, Store.User u) {
        JsonObject p = FriendResource.profile(store, viewerId, u);
        p.addProperty("followed", follow(viewerId, u.id) != null);
        return p;
    }

    private JsonObject follow(long userId, long targetId) {
        for (JsonObject f : store.where("follow", "user_id", userId)) {
            if (f.get("target_id").getAsLong() == targetId) {
                return f;
            }
        }
        return null;
    }

    private List<JsonObject> followers(long targetId) {
        return store.where("follow", "target_id", targetId);
    }

    /** Adds the service's public accounts (public_accounts.json) as users of role 1, once. */
    private void load() {
        synchronized (store) {
            if (loaded) {
                return;
            }
            loaded = true;
            InputStream in = PublicAccountResource.class.getResourceAsStream("/public_accounts.json");
            if (in == null) {
                return;
            }
            JsonArray accounts = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
            for (JsonElement e : accounts) {
                JsonObject a = e.getAsJsonObject();
                Store.User u = store.addUser(a.get("phone_num").getAsString(), a.get("nickname").getAsString());
                u.role = 1;
                u.first_login = false;
                u.description = a.get("description").getAsString();
                u.account_info = a.get("account_info").getAsString();
                u.follower_count = 0;
            }
        }
    }
}
