package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for https://api.backend.example:8443/friend/ and account/user/search/ (the app's FriendApi,
 * but for the activity friends): the user search, the friend list by status, asking, approving, alias and
 * disturb mode, deleting and the contact import. Added before AccountResource, whose user/N/ would take
 * user/search/.
 *
 * Table "friend": one record for each side of a relation, user_id (whose record), friend_id (the other
 * user), status as the owner sees it (0 friends, 1 the other asked me, 2 I asked the other), alias,
 * comment (the request's message), disturb_mode. A user with no record for another is a stranger (4).
 * Other resources may read friendship with FriendResource.status(store, a, b).
 */
public class FriendResource extends Resource {

    static final int ADDED = 0;
    static final int PENDING = 1;
    static final int INVITING = 2;
    static final int STRANGER = 4;

    public FriendResource() {
        super("api.backend.example", "/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("GET", "account/user/search/")) {
            return search(c);
        }
        if (c.route("GET", "friend/")) {
            // the caller's relations of the status: 0 friends, 1 asked by others, 2 asked by the caller
            Store.User me = c.user();
            long status = c.queryLong("status", ADDED);
            List<JsonObject> list = new ArrayList<JsonObject>();
            synchronized (store) {
                for (JsonObject r : store.where("friend", "user_id", me.id)) {
                    if (r.get("status").getAsInt() == status) {
                        JsonObject ship = friendShip(r);
                        if (ship != null) {
                            list.add(ship);
                        }
                    }
                }
            }
            return c.page(list);
        }
        if (c.route("POST", "friend/")) {
            return ask(c);
        }
        if (c.route("POST", "friend/approve/")) {
            return approve(c);
        }
        if (c.route("POST", "friend/import/")) {
            return importContacts(c);
        }
        if (c.route("PUT", "friend/*/")) {
            Store.User me = c.user();
            synchronized (store) {
                JsonObject r = record(store, me.id, c.argLong(0));
                if (r == null) {
                    throw ApiException.notFound("friend " + c.arg(0));
                }
                if (c.body().has("alias")) {
                    r.addProperty("alias", c.str("alias"));
                }
                if (c.body().has("disturb_mode")) {
                    r.addProperty("disturb_mode", c.body().get("disturb_mode").getAsBoolean());
                }
                r.addProperty("update_time", Store.now());
                return c.ok(friendShip(r));
            }
        }
        if (c.route("DELETE", "friend/*/")) {
            // ends the relation (or the request) on both sides
            Store.User me = c.user();
            long other = c.argLong(0);
            synchronized (store) {
                JsonObject mine = record(store, me.id, other);
                if (mine == null) {
                    throw ApiException.notFound("friend " + other);
                }
                store.table("friend").remove(mine.get("id").getAsLong());
                JsonObject theirs = record(store, other, me.id);
                if (theirs != null) {
                    store.table("friend").remove(theirs.get("id").getAsLong());
                }
            }
            return c.ok();
        }
        return null;
    }

    /**
     * The caller asks "friend" to be friends with the comment: the caller's record says 2, the other's 1.
     * When the other had asked the caller already, both become friends (0). Asking oneself, a user that
     * does not exist or a friend is refused.
     */
    private JsonObject ask(Call c) throws ApiException {
        Store.User me = c.user();
        long otherId = c.num("friend", 0);
        String comment = c.str("comment");
        synchronized (store) {
            Store.User other = store.user(otherId);
            if (other == null) {
                throw ApiException.notFound("user " + otherId);
            }
            if (other.id == me.id) {
                throw ApiException.badRequest("cannot ask oneself");
            }
            JsonObject mine = record(store, me.id, other.id);
            JsonObject theirs = record(store, other.id, me.id);
            if (mine != null && mine.get("status").getAsInt() == ADDED) {
                throw ApiException.fail(409, "already friends");
            }
            if (mine != null && mine.get("status").getAsInt() == PENDING) {
                // the other asked first: asking back is agreeing
                mine.addProperty("status", ADDED);
                mine.addProperty("update_time", Store.now());
                if (theirs != null) {
                    theirs.addProperty("status", ADDED);
                    theirs.addProperty("update_time", Store.now());
                }
                return c.ok(friendShip(mine));
            }
            if (mine == null) {
                mine = new JsonObject();
                mine.addProperty("user_id", me.id);
                mine.addProperty("friend_id", other.id);
                mine.addProperty("disturb_mode", false);
                store.insert("friend", mine);
            }
            mine.addProperty("status", INVITING);
            mine.addProperty("comment", comment);
            mine.addProperty("update_time", Store.now());
            if (theirs == null) {
                theirs = new JsonObject();
                theirs.addProperty("user_id", other.id);
                theirs.addProperty("friend_id", me.id);
                theirs.addProperty("disturb_mode", false);
                store.insert("friend", theirs);
            }
            theirs.addProperty("status", PENDING);
            theirs.addProperty("comment", comment);
            theirs.addProperty("update_time", Store.now());
            return c.ok(friendShip(mine));
        }
    }

    /** The caller approves the request of "friend" (with an optional alias): both sides become 0. */
    private JsonObject approve(Call c) throws ApiException {
        Store.User me = c.user();
        long otherId = c.num("friend", 0);
        synchronized (store) {
            JsonObject mine = record(store, me.id, otherId);
            if (mine == null || mine.get("status").getAsInt() == INVITING) {
                throw ApiException.notFound("request of user " + otherId);
            }
            mine.addProperty("status", ADDED);
            String alias = c.str("alias");
            if (alias != null && !alias.isEmpty()) {
                mine.addProperty("alias", alias);
            }
            mine.addProperty("update_time", Store.now());
            JsonObject theirs = record(store, otherId, me.id);
            if (theirs != null) {
                theirs.addProperty("status", ADDED);
                theirs.addProperty("update_time", Store.now());
            }
            return c.ok(friendShip(mine));
        }
    }

    /**
     * The caller's contacts {phone_account, name}: each one whose phone is a user's (not the caller) comes
     * back as {phone_name, friend, alias, status} with the caller's relation to that user.
     */
    private JsonObject importContacts(Call c) throws ApiException {
        Store.User me = c.user();
        List<JsonObject> found = new ArrayList<JsonObject>();
        JsonElement accounts = c.body().get("accounts");
        if (accounts != null && accounts.isJsonArray()) {
            synchronized (store) {
                for (JsonElement e : (JsonArray) accounts) {
                    JsonObject contact = e.getAsJsonObject();
                    if (!contact.has("phone_account") || contact.get("phone_account").isJsonNull()) {
                        continue;
                    }
                    String phone = contact.get("phone_account").getAsString().replaceAll("[^0-9+]", "");
                    if (phone.startsWith("+86")) {
                        phone = phone.substring(3);
                    }
                    Store.User u = store.userByAccount(phone);
                    if (u == null || u.id == me.id) {
                        continue;
                    }
                    JsonObject r = record(store, me.id, u.id);
                    JsonObject match = new JsonObject();
                    match.add("phone_name", contact.get("name"));
                    match.add("friend", profile(store, me.id, u));
                    match.add("alias", r == null ? null : r.get("alias"));
                    match.addProperty("status", r == null ? STRANGER : r.get("status").getAsInt());
                    found.add(match);
                }
            }
        }
        return c.ok(found);
    }

    /**
     * Users (not public accounts) whose phone or e-mail is the keyword or whose nickname holds it, each with
     * the caller's relation; an empty keyword finds nobody.
     */
    private JsonObject search(Call c) throws ApiException {
        Store.User me = c.user();
        String keyword = c.query("keyword");
        keyword = keyword == null ? "" : keyword.trim();
        List<JsonObject> found = new ArrayList<JsonObject>();
        if (!keyword.isEmpty()) {
            synchronized (store) {
                for (Store.User u : store.users.values()) {
                    if (u.role == 1) {
                        continue;
                    }
                    if (keyword.equals(u.phone_num) || keyword.equals(u.email) || String.valueOf(u.id).equals(keyword)
                            || (u.nickname != null && u.nickname.contains(keyword))) {
                        found.add(profile(store, me.id, u));
                    }
                }
            }
        }
        return c.page(found);
    }

    /** The owner's record of the other user, or null. */
    static JsonObject record(Store store, long userId, long friendId) {
        for (JsonObject r : store.where("friend", "user_id", userId)) {
            if (r.get("friend_id").getAsLong() == friendId) {
                return r;
            }
        }
        return null;
    }

    /** The relation of a to b as a sees it: 0, 1, 2, or 4 for none. */
    static int status(Store store, long a, long b) {
        synchronized (store) {
            JsonObject r = record(store, a, b);
            return r == null ? STRANGER : r.get("status").getAsInt();
        }
    }

    /** The user as the viewer sees it: the profile with friend_status. */
    static JsonObject profile(Store store, long viewerId, Store.User u) {
        JsonObject p = Call.GSON.toJsonTree(u).getAsJsonObject();
        p.addProperty("friend_status", status(store, viewerId, u.id));
        return p;
    }

    /** A record in the shape of the app's FriendShip; null when the other user is gone. */
    private JsonObject friendShip(JsonObject r) {
        Store.User other = store.user(r.get("friend_id").getAsLong());
        if (other == null) {
            return null;
        }
        JsonObject ship = new JsonObject();
        ship.add("id", r.get("id"));
        ship.add("friend", profile(store, r.get("user_id").getAsLong(), other));
        ship.add("status", r.get("status"));
        ship.add("alias", r.get("alias"));
        ship.add("comment", r.get("comment"));
        ship.add("disturb_mode", r.get("disturb_mode"));
        ship.add("create_time", r.get("create_time"));
        ship.add("update_time", r.get("update_time"));
        return ship;
    }
}
