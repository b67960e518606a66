package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * https://server.example:8443/group/: the app's groups (GroupApi): create from picked users, my groups,
 * detail, share URL, members, invite, remove, quit, transfer, roles and member settings, applications to
 * join with their comments, and face-to-face groups by a four-digit code.
 * Tables:
 * - "group": name, group_type (0 chat, 1 face-to-face), icon_url, description, max_member, owner_id,
 *   apply_mode (true: an application waits for review), image_desc, face_code (face-to-face only)
 * - "group_member": group and group_id (the group's id), user_id, alias, group_role (0 owner, 1 admin, 2 member), status
 *   (0 added), disturb_mode, msg_mode; a member who leaves is removed
 * - "group_request": group_id, user_id, status (0 applying, 1 joined), comments [{author, text}]
 * A second instance answers https://server.example:8443/friend/group/ (GroupApi.getPermissionList): the choices of
 * who sees a publish or an activity: the service's fixed ones (type 0, by the names PermissionGroup matches) and
 * the user's groups (type 2, id and name of the group).
 */
public class GroupResource extends Resource {

    static final int OWNER = 0;
    static final int ADMIN = 1;
    static final int MEMBER = 2;

    /** How long a face-to-face code gathers people into the same group. */
    static final long FACE_TO_FACE_MINUTES = 30;

    /** The service's fixed permission groups (PermissionGroup type 0): ids 1, 2, 3. */
    static final String[] SYSTEM_PERMISSIONS = {"公开", "好友可见", "仅自己可见"};

    public GroupResource() {
        super("server.example", "/group/");
    }

    GroupResource(String prefix) {
        super("server.example", prefix);
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (prefix.equals("/friend/group/")) {
            return c.route("GET", "") ? c.ok(permissionGroups(c.user())) : null;
        }
        if (c.route("POST", "")) {
            return c.ok(create(c));
        }
        if (c.route("GET", "")) {
            Store.User me = c.user();
            List<JsonObject> groups = new ArrayList<JsonObject>();
            synchronized (store) {
                for (JsonObject m : store.where("group_member", "user_id", me.id)) {
                    JsonObject g = store.table("group").get(m.get("group").getAsLong());
                    if (g != null) {
                        groups.add(group(g, me));
                    }
                }
            }
            return c.page(groups);
        }
        if (c.route("POST", "facetoface/apply/")) {
            return c.ok(faceToFace(c));
        }
        if (c.route("GET", "request/")) {
            return c.page(requestsFor(c.user()));
        }
        if (c.route("GET", "request/*/")) {
            Store.User me = c.user();
            synchronized (store) {
                JsonObject r = request(c.argLong(0), me);
                JsonObject data = new JsonObject();
                data.add("comments", r.get("comments").deepCopy());
                return c.ok(data);
            }
        }
        if (c.route("POST", "request/*/comment/")) {
            Store.User me = c.user();
            String text = c.need("text");
            synchronized (store) {
                JsonObject r = request(c.argLong(0), me);
                JsonObject comment = comment(me, text);
                r.getAsJsonArray("comments").add(comment);
                r.addProperty("update_time", Store.now());
                return c.ok(comment);
            }
        }
        if (c.route("GET", "*/")) {
            Store.User me = c.user();
            synchronized (store) {
                return c.ok(group(find(c.argLong(0)), me));
            }
        }
        if (c.route("PUT", "*/")) {
            return c.ok(update(c));
        }
        if (c.route("GET", "*/shareurl/")) {
            c.user();
            JsonObject share = new JsonObject();
            share.addProperty("share_url", "intracircle://get/group/detail?id=" + find(c.argLong(0)).get("id").getAsLong());
            return c.ok(share);
        }
        if (c.route("GET", "*/member/")) {
            c.user();
            List<JsonObject> members = new ArrayList<JsonObject>();
            synchronized (store) {
                find(c.argLong(0));
                for (JsonObject m : membersOf(c.argLong(0))) {
                    members.add(member(m));
                }
            }
            return c.page(members);
        }
        if (c.route("POST", "*/member/")) {
            return c.ok(invite(c));
        }
        if (c.route("PUT", "*/member/*/")) {
            return c.ok(updateMember(c));
        }
        if (c.route("DELETE", "*/member/*/")) {
            Store.User me = c.user();
            synchronized (store) {
                remove(find(c.argLong(0)), me, c.argLong(1));
            }
            return c.ok();
        }
        if (c.route("POST", "*/member/remove/")) {
            Store.User me = c.user();
            JsonElement ids = c.body().get("member_ids");
            if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
                throw ApiException.badRequest("member_ids is required");
            }
            synchronized (store) {
                JsonObject g = find(c.argLong(0));
                for (JsonElement id : ids.getAsJsonArray()) {
                    remove(g, me, id.getAsLong());
                }
            }
            return c.ok();
        }
        if (c.route("POST", "*/member_quit/")) {
            return quit(c);
        }
        if (c.route("POST", "*/transfer/")) {
            return c.ok(transfer(c));
        }
        if (c.route("POST", "*/apply/")) {
            return c.ok(apply(c));
        }
        if (c.route("GET", "*/pending/")) {
            Store.User me = c.user();
            List<JsonObject> pending = new ArrayList<JsonObject>();
            synchronized (store) {
                JsonObject g = find(c.argLong(0));
                manager(g, me);
                for (JsonObject r : store.where("group_request", "group_id", g.get("id").getAsLong())) {
                    pending.add(newMember(r));
                }
            }
            return c.page(pending);
        }
        if (c.route("POST", "*/approve/")) {
            return c.ok(approve(c));
        }
        return null;
    }

    /** A group of the picked users (user ids in "members") with the caller as owner. */
    private JsonObject create(Call c) throws ApiException {
        Store.User me = c.user();
        String name = c.need("group_name");
        JsonElement ids = c.body().get("members");
        List<Store.User> picked = new ArrayList<Store.User>();
        if (ids != null && ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                Store.User u = store.user(id.getAsLong());
                if (u == null) {
                    throw ApiException.notFound("user " + id);
                }
                if (u.id != me.id && !picked.contains(u)) {
                    picked.add(u);
                }
            }
        }
        if (picked.isEmpty()) {
            throw ApiException.badRequest("members is required");
        }
        synchronized (store) {
            JsonObject g = newGroup(me, name, (int) c.num("group_type", 0), !"false".equals(c.str("apply_mode")));
            for (Store.User u : picked) {
                addMember(g, u.id, MEMBER);
            }
            return group(g, me);
        }
    }

    JsonObject newGroup(Store.User owner, String name, int type, boolean applyMode) {
        JsonObject g = new JsonObject();
        g.addProperty("name", name);
        g.addProperty("group_type", type);
        g.add("icon_url", JsonNull.INSTANCE);
        g.add("description", JsonNull.INSTANCE);
        g.addProperty("max_member", 500);
        g.addProperty("owner_id", owner.id);
        g.addProperty("apply_mode", applyMode);
        g.add("image_desc", new JsonArray());
        store.insert("group", g);
        addMember(g, owner.id, OWNER);
        return g;
    }

    JsonObject addMember(JsonObject g, long userId, int role) {
        JsonObject m = new JsonObject();
        m.addProperty("group", g.get("id").getAsLong());
        m.addProperty("group_id", g.get("id").getAsLong());
        m.addProperty("user_id", userId);
        m.add("alias", JsonNull.INSTANCE);
        m.addProperty("group_role", role);
        m.addProperty("status", 0);
        m.addProperty("disturb_mode", false);
        m.addProperty("msg_mode", 0);
        return store.insert("group_member", m);
    }

    /**
     * Face-to-face: the first person to enter a code makes a group; whoever enters the same code within
     * FACE_TO_FACE_MINUTES joins it. A code is four digits (0 to 9999).
     */
    private JsonObject faceToFace(Call c) throws ApiException {
        Store.User me = c.user();
        String raw = c.str("code");
        long code;
        try {
            code = raw == null ? -1 : Long.parseLong(raw);
        } catch (NumberFormatException e) {
            code = -1;
        }
        if (code < 0 || code > 9999) {
            throw ApiException.fail(2050006, "wrong face-to-face code");
        }
        OffsetDateTime since = OffsetDateTime.now().minusMinutes(FACE_TO_FACE_MINUTES);
        synchronized (store) {
            JsonObject found = null;
            for (JsonObject g : store.where("group", "face_code", code)) {
                if (OffsetDateTime.parse(g.get("create_time").getAsString()).isAfter(since)) {
                    found = g;
                    break;
                }
            }
            if (found == null) {
                found = newGroup(me, String.format("面对面群%04d", code), 1, false);
                found.addProperty("face_code", code);
            } else if (membership(found.get("id").getAsLong(), me.id) == null) {
                addMember(found, me.id, MEMBER);
            }
            JsonObject data = new JsonObject();
            data.add("group", group(found, me));
            return data;
        }
    }

    private JsonObject update(Call c) throws ApiException {
        Store.User me = c.user();
        synchronized (store) {
            JsonObject g = find(c.argLong(0));
            manager(g, me);
            if (c.body().has("group_name")) {
                String name = c.str("group_name");
                if (name == null || name.trim().isEmpty()) {
                    throw ApiException.badRequest("group_name is required");
                }
                g.addProperty("name", name);
            }
            if (c.body().has("description")) {
                g.addProperty("description", c.str("description"));
            }
            if (c.body().has("icon_url")) {
                g.addProperty("icon_url", c.str("icon_url"));
            }
            if (c.body().has("apply_mode")) {
                g.addProperty("apply_mode", c.body().get("apply_mode").getAsBoolean());
            }
            if (c.body().has("image_desc")) {
                g.add("image_desc", c.body().get("image_desc").deepCopy());
            }
            g.addProperty("update_time", Store.now());
            return group(g, me);
        }
    }

    /** Invites users (user_ids) into the group: any member may; they become members at once. */
    private JsonArray invite(Call c) throws ApiException {
        Store.User me = c.user();
        JsonElement ids = c.body().get("user_ids");
        if (ids == null || !ids.isJsonArray() || ids.getAsJsonArray().size() == 0) {
            throw ApiException.badRequest("user_ids is required");
        }
        synchronized (store) {
            JsonObject g = find(c.argLong(0));
            memberOf(g, me);
            JsonArray added = new JsonArray();
            for (JsonElement id : ids.getAsJsonArray()) {
                if (store.user(id.getAsLong()) == null) {
                    throw ApiException.notFound("user " + id);
                }
                JsonObject m = membership(g.get("id").getAsLong(), id.getAsLong());
                if (m == null) {
                    m = addMember(g, id.getAsLong(), MEMBER);
                    joined(g.get("id").getAsLong(), id.getAsLong());
                }
                added.add(member(m));
            }
            return added;
        }
    }

    /**
     * Changes a member: members set their own alias, do-not-disturb and message mode; the owner sets
     * another member's role (admin or member).
     */
    private JsonObject updateMember(Call c) throws ApiException {
        Store.User me = c.user();
        synchronized (store) {
            JsonObject g = find(c.argLong(0));
            JsonObject mine = memberOf(g, me);
            JsonObject m = store.table("group_member").get(c.argLong(1));
            if (m == null || m.get("group").getAsLong() != g.get("id").getAsLong()) {
                throw ApiException.notFound("member " + c.arg(1));
            }
            boolean self = m.get("user_id").getAsLong() == me.id;
            // the app sends the member's role with every change: a role is set only for another member
            // when it is a new one; a member's own role comes back unchanged
            boolean roleChange = !self && c.body().has("group_role")
                    && c.num("group_role", MEMBER) != m.get("group_role").getAsInt();
            if (!roleChange) {
                if (!self) {
                    throw ApiException.fail(403, "only the member changes its own settings");
                }
                if (c.body().has("alias")) {
                    m.addProperty("alias", c.str("alias"));
                }
                if (c.body().has("disturb_mode")) {
                    m.addProperty("disturb_mode", c.body().get("disturb_mode").getAsBoolean());
                }
                if (c.body().has("msg_mode")) {
                    m.addProperty("msg_mode", (int) c.num("msg_mode", 0));
                }
            }
            if (roleChange) {
                int role = (int) c.num("group_role", MEMBER);
                if (mine.get("group_role").getAsInt() != OWNER) {
                    throw ApiException.fail(403, "only the owner sets the roles of others");
                }
                if (role != ADMIN && role != MEMBER) {
                    throw ApiException.badRequest("group_role must be 1 or 2");
                }
                m.addProperty("group_role", role);
            }
            m.addProperty("update_time", Store.now());
            return member(m);
        }
    }

    /** The owner removes anyone but itself; an admin removes plain members. */
    private void remove(JsonObject g, Store.User me, long memberId) throws ApiException {
        JsonObject mine = manager(g, me);
        JsonObject m = store.table("group_member").get(memberId);
        if (m == null || m.get("group").getAsLong() != g.get("id").getAsLong()) {
            throw ApiException.notFound("member " + memberId);
        }
        if (m.get("group_role").getAsInt() <= mine.get("group_role").getAsInt()) {
            throw ApiException.fail(403, "may not remove this member");
        }
        store.table("group_member").remove(memberId);
    }

    /**
     * Leaving a group. The owner of more than three members must hand the group over first (2050005);
     * the owner of three or fewer disbands it. Not being a member answers 2050001.
     */
    private JsonObject quit(Call c) throws ApiException {
        Store.User me = c.user();
        synchronized (store) {
            JsonObject g = find(c.argLong(0));
            long groupId = g.get("id").getAsLong();
            JsonObject mine = membership(groupId, me.id);
            if (mine == null) {
                throw ApiException.fail(2050001, "not a member of the group");
            }
            List<JsonObject> members = membersOf(groupId);
            if (mine.get("group_role").getAsInt() == OWNER) {
                if (members.size() > 3) {
                    throw ApiException.fail(2050005, "transfer the group before leaving it");
                }
                for (JsonObject m : members) {
                    store.table("group_member").remove(m.get("id").getAsLong());
                }
                for (JsonObject r : store.where("group_request", "group_id", groupId)) {
                    store.table("group_request").remove(r.get("id").getAsLong());
                }
                store.table("group").remove(groupId);
            } else {
                store.table("group_member").remove(mine.get("id").getAsLong());
            }
        }
        return c.ok();
    }

    /** The owner hands the group to a member (member_id): the member becomes owner, the old owner a member. */
    private JsonObject transfer(Call c) throws ApiException {
        Store.User me = c.user();
        long memberId = c.num("member_id", 0);
        synchronized (store) {
            JsonObject g = find(c.argLong(0));
            JsonObject mine = memberOf(g, me);
            if (mine.get("group_role").getAsInt() != OWNER) {
                throw ApiException.fail(403, "only the owner transfers the group");
            }
            JsonObject m = store.table("group_member").get(memberId);
            if (m == null || m.get("group").getAsLong() != g.get("id").getAsLong()) {
                throw ApiException.notFound("member " + memberId);
            }
            if (m == mine) {
                throw ApiException.badRequest("already the owner");
            }
            m.addProperty("group_role", OWNER);
            mine.addProperty("group_role", MEMBER);
            g.addProperty("owner_id", m.get("user_id").getAsLong());
            g.addProperty("update_time", Store.now());
            return group(g, me);
        }
    }

    /**
     * Applying to join with a comment: with review on (apply_mode) an application waits for the owner or
     * an admin and a pending membership (status 2) is answered; a second one answers 2050004. With review
     * off the caller joins at once.
     */
    private JsonObject apply(Call c) throws ApiException {
        Store.User me = c.user();
        String text = c.str("comment");
        synchronized (store) {
            JsonObject g = find(c.argLong(0));
            long groupId = g.get("id").getAsLong();
            JsonObject m = membership(groupId, me.id);
            if (m != null) {
                return member(m);
            }
            if (!g.get("apply_mode").getAsBoolean()) {
                return member(addMember(g, me.id, MEMBER));
            }
            for (JsonObject r : store.where("group_request", "group_id", groupId)) {
                if (r.get("user_id").getAsLong() == me.id && r.get("status").getAsInt() == 0) {
                    throw ApiException.fail(2050004, "already applied");
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("group_id", groupId);
            r.addProperty("user_id", me.id);
            r.addProperty("status", 0);
            JsonArray comments = new JsonArray();
            if (text != null && !text.isEmpty()) {
                comments.add(comment(me, text));
            }
            r.add("comments", comments);
            store.insert("group_request", r);
            JsonObject pending = new JsonObject();
            pending.add("id", JsonNull.INSTANCE);
            pending.add("member", Call.GSON.toJsonTree(me));
            pending.addProperty("group", groupId);
            pending.add("alias", JsonNull.INSTANCE);
            pending.addProperty("group_role", MEMBER);
            pending.addProperty("status", 2);
            return pending;
        }
    }

    /** The owner or an admin approves the application of user_id: the user becomes a member. */
    private JsonObject approve(Call c) throws ApiException {
        Store.User me = c.user();
        long userId = c.num("user_id", 0);
        synchronized (store) {
            JsonObject g = find(c.argLong(0));
            manager(g, me);
            long groupId = g.get("id").getAsLong();
            JsonObject request = null;
            for (JsonObject r : store.where("group_request", "group_id", groupId)) {
                if (r.get("user_id").getAsLong() == userId && r.get("status").getAsInt() == 0) {
                    request = r;
                    break;
                }
            }
            JsonObject m = membership(groupId, userId);
            if (m == null) {
                if (request == null) {
                    throw ApiException.notFound("application of user " + userId);
                }
                m = addMember(g, userId, MEMBER);
            }
            joined(groupId, userId);
            return member(m);
        }
    }

    /** Marks the user's open applications to the group as joined. */
    private void joined(long groupId, long userId) {
        for (JsonObject r : store.where("group_request", "group_id", groupId)) {
            if (r.get("user_id").getAsLong() == userId) {
                r.addProperty("status", 1);
                r.addProperty("update_time", Store.now());
            }
        }
    }

    /** The applications the user sees: those to groups it owns or administers, and its own. */
    private List<JsonObject> requestsFor(Store.User me) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        synchronized (store) {
            for (JsonObject r : new ArrayList<JsonObject>(store.table("group_request").values())) {
                JsonObject m = membership(r.get("group_id").getAsLong(), me.id);
                if (r.get("user_id").getAsLong() == me.id || (m != null && m.get("group_role").getAsInt() <= ADMIN)) {
                    items.add(0, newMember(r));
                }
            }
        }
        return items;
    }

    /** An application the user may read and answer: its own, or one to a group it owns or administers. */
    private JsonObject request(long id, Store.User me) throws ApiException {
        JsonObject r = store.table("group_request").get(id);
        if (r == null) {
            throw ApiException.notFound("request " + id);
        }
        if (r.get("user_id").getAsLong() != me.id) {
            manager(find(r.get("group_id").getAsLong()), me);
        }
        return r;
    }

    private JsonObject comment(Store.User author, String text) {
        JsonObject comment = new JsonObject();
        comment.add("author", Call.GSON.toJsonTree(author));
        comment.addProperty("text", text);
        comment.addProperty("create_time", Store.now());
        return comment;
    }

    /** An application in the app's GroupNewMember shape: id, user, group, status, latest_comment. */
    private JsonObject newMember(JsonObject r) {
        JsonObject item = new JsonObject();
        item.addProperty("id", r.get("id").getAsLong());
        item.add("user", Call.GSON.toJsonTree(store.user(r.get("user_id").getAsLong())));
        JsonObject g = store.table("group").get(r.get("group_id").getAsLong());
        item.add("group", g == null ? JsonNull.INSTANCE : group(g, null));
        item.addProperty("status", r.get("status").getAsInt());
        JsonArray comments = r.getAsJsonArray("comments");
        item.add("latest_comment", comments.size() == 0 ? JsonNull.INSTANCE : comments.get(comments.size() - 1).deepCopy());
        item.addProperty("create_time", r.get("create_time").getAsString());
        return item;
    }

    JsonObject find(long id) throws ApiException {
        JsonObject g = store.table("group").get(id);
        if (g == null) {
            throw ApiException.notFound("group " + id);
        }
        return g;
    }

    /** The members of a group, oldest first. */
    List<JsonObject> membersOf(long groupId) {
        List<JsonObject> members = store.where("group_member", "group", groupId);
        List<JsonObject> oldestFirst = new ArrayList<JsonObject>();
        for (JsonObject m : members) {
            oldestFirst.add(0, m);
        }
        return oldestFirst;
    }

    JsonObject membership(long groupId, long userId) {
        for (JsonObject m : store.where("group_member", "group", groupId)) {
            if (m.get("user_id").getAsLong() == userId) {
                return m;
            }
        }
        return null;
    }

    private JsonObject memberOf(JsonObject g, Store.User me) throws ApiException {
        JsonObject m = membership(g.get("id").getAsLong(), me.id);
        if (m == null) {
            throw ApiException.fail(2050001, "not a member of the group");
        }
        return m;
    }

    /** The caller's membership when it is the owner or an admin of the group. */
    private JsonObject manager(JsonObject g, Store.User me) throws ApiException {
        JsonObject m = memberOf(g, me);
        if (m.get("group_role").getAsInt() > ADMIN) {
            throw ApiException.fail(403, "only the owner or an admin may do this");
        }
        return m;
    }

    /** A group in the app's Group shape; member_info is the viewer's membership (null for none). */
    /** The permission groups the user may pick: the fixed ones, then the groups the user is a member of. */
    private JsonArray permissionGroups(Store.User me) {
        JsonArray out = new JsonArray();
        for (int i = 0; i < SYSTEM_PERMISSIONS.length; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("id", i + 1);
            p.addProperty("type", 0);
            p.addProperty("group_name", SYSTEM_PERMISSIONS[i]);
            out.add(p);
        }
        synchronized (store) {
            for (JsonObject m : store.where("group_member", "user_id", me.id)) {
                JsonObject g = store.table("group").get(m.get("group").getAsLong());
                if (g != null) {
                    JsonObject p = new JsonObject();
                    p.addProperty("id", g.get("id").getAsLong());
                    p.addProperty("type", 2);
                    p.add("group_name", g.get("name"));
                    out.add(p);
                }
            }
        }
        return out;
    }

    JsonObject group(JsonObject g, Store.User viewer) {
        JsonObject out = new JsonObject();
        long id = g.get("id").getAsLong();
        out.addProperty("id", id);
        for (String field : new String[] {"name", "group_type", "icon_url", "description", "max_member",
                "apply_mode", "image_desc", "create_time", "update_time"}) {
            out.add(field, g.has(field) ? g.get(field).deepCopy() : JsonNull.INSTANCE);
        }
        out.addProperty("member_count", membersOf(id).size());
        out.add("owner", Call.GSON.toJsonTree(store.user(g.get("owner_id").getAsLong())));
        JsonObject mine = viewer == null ? null : membership(id, viewer.id);
        out.add("member_info", mine == null ? JsonNull.INSTANCE : member(mine));
        return out;
    }

    /** A membership in the app's GroupMember shape, with the user as "member". */
    JsonObject member(JsonObject m) {
        JsonObject out = m.deepCopy();
        out.remove("user_id");
        out.remove("group_id");
        out.add("member", Call.GSON.toJsonTree(store.user(m.get("user_id").getAsLong())));
        out.add("msgMode", m.get("msg_mode"));
        return out;
    }
}
