package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Activities (events): every request of api/ActivityApi (https://api.example:8443/activity/), the activity calls
 * of api/PublishApi (https://app.server.example:8443/activity/...: create, update, delete with a comment, main
 * page, user/start/friend/like lists, related publishes; and the detail GET publish/ID/ when ID is an activity,
 * so that the viewer's own fields are filled in) and FriendApi's friends who joined an activity
 * (https://api.backend.example:8443/activity/ID/friendjoined/). One instance a host.
 *
 * Tables:
 * - "publish": an activity is a publish of type 4 (so the publish resource's report, share and comments find it):
 *   the fields the app sends (title, text_content, activity_type, max_count, start_time, end_time, deadline,
 *   address, loc_latitude, loc_longitude, phone_no, allow_invite, recommend_friends, check_applicant,
 *   extra_fields with ids, groups, media_files, cover), author (user), author_id, status (0 open, 3 canceled),
 *   chat_group_id: the activity's chat group, made with it in GroupResource's tables (group_type 2, the app's
 *   GroupType.ACTIVITY; owner the author; members join and leave it with the activity), answered as the
 *   viewer's group (member_info). The detail by share_id (publish/0/?share_id=) finds an activity by its
 *   share_id, else by its id (AccountResource's share link).
 *   joined, joined_count, apply_status and friends_joined are filled in per viewer when answered.
 * - "activity_member": activity_id, user_id, member (user), join_code, extra_infos.
 * - "activity_alert": user_id (to whom), type (ActivityRemind.Type: 0 joined, 1 invite, 2 removed, 3 quit,
 *   7 canceled, 8 approved, 10 application, 11 check-in made), activity_id, owner, sender, sender_id, comment,
 *   apply_status (0 approved, 1 invited, 2 waiting, 3 refused), comments {author, comment}, sign.
 * - "activity_alert_reply": alert_id, author, comment.
 * - "activity_sign": a check-in: activity_id, code, status (open), reason, author.
 * - "activity_sign_record": sign_id, user_id, user, status 1 (the maker's is made with the check-in); record/
 *   answers each member, with status 0 for those who have none.
 * - "activity_ticket": activity_id, user_id, member, join_code, uuid, ticket_status (0 valid, 1 used), used_time.
 * Friends are read from the friend resource's table "friend" (see friendIds).
 */
public class ActivityResource extends Resource {

    static final int ACTIVITY = 4;

    public ActivityResource(String host) {
        super(host, "/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (host.equals("app.server.example")) {
            return publishApi(c);
        }
        if (host.equals("api.backend.example")) {
            if (c.route("GET", "activity/*/friendjoined/")) {
                Store.User me = c.user();
                JsonObject activity = activity(c.argLong(0));
                List<JsonObject> friends = new ArrayList<JsonObject>();
                List<Long> friendIds = friendIds(me.id);
                for (JsonObject m : store.where("activity_member", "activity_id", activity.get("id").getAsLong())) {
                    if (friendIds.contains(m.get("user_id").getAsLong())) {
                        friends.add(friendShip(m));
                    }
                }
                return c.page(friends);
            }
            return null;
        }
        return activityApi(c);
    }

    /** app.server.example: PublishApi's activity calls. */
    private JsonObject publishApi(Call c) throws ApiException {
        if (c.route("GET", "publish/*/")) {
            JsonObject a = store.table("publish").get(c.argLong(0));
            if (c.argLong(0) <= 0 && c.query("share_id") != null) {
                for (JsonObject x : activities()) {
                    if (c.query("share_id").equals(x.has("share_id") ? str(x, "share_id") : x.get("id").getAsString())) {
                        a = x;
                    }
                }
            }
            if (a == null || !isActivity(a)) {
                return null; // the publish resource answers
            }
            return c.ok(view(a, c.user()));
        }
        if (c.route("POST", "activity/")) {
            Store.User me = c.user();
            JsonObject a = new JsonObject();
            fill(a, c);
            a.addProperty("type", ACTIVITY);
            a.add("author", Call.GSON.toJsonTree(me));
            a.addProperty("author_id", me.id);
            a.addProperty("status", 0);
            a.addProperty("like_count", 0);
            a.addProperty("comment_count", 0);
            synchronized (store) {
                store.insert("publish", a);
                addMember(a, me, null);
                a.add("chat_group_id", groups().newGroup(me, str(a, "title"), 2, false).get("id"));
            }
            return c.ok(view(a, me));
        }
        if (c.route("PUT", "activity/*/")) {
            Store.User me = c.user();
            JsonObject a = activity(c.argLong(0));
            owner(a, me);
            synchronized (store) {
                fill(a, c);
                a.addProperty("update_time", Store.now());
                alertMembers(a, me, 6, null);
            }
            return c.ok(view(a, me));
        }
        if (c.route("DELETE", "activity/*/")) {
            // deleting an activity, with a comment for its members
            Store.User me = c.user();
            JsonObject a = activity(c.argLong(0));
            owner(a, me);
            synchronized (store) {
                alertMembers(a, me, 4, c.str("comment"));
                store.table("publish").remove(a.get("id").getAsLong());
            }
            return c.ok();
        }
        if (c.route("GET", "activity/main/")) {
            return c.ok(mainPage(c.user(), (int) c.queryLong("flag", 15)));
        }
        if (c.route("GET", "activity/user/")) {
            // the activities the caller made or joined
            Store.User me = c.user();
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject a : activities()) {
                if (isMember(a, me.id)) {
                    items.add(view(a, me));
                }
            }
            return c.page(items);
        }
        if (c.route("GET", "activity/start/")) {
            return c.page(startList(c.user()));
        }
        if (c.route("GET", "activity/friend/joined/")) {
            return c.page(friendList(c.user()));
        }
        if (c.route("GET", "activity/like/")) {
            return c.page(likeList(c.user()));
        }
        if (c.route("GET", "activity/*/related/")) {
            // the publishes made in the activity, as the publish lists answer them (with their parent activity)
            Store.User me = c.user();
            long id = activity(c.argLong(0)).get("id").getAsLong();
            PublishResource publishes = new PublishResource();
            publishes.store = store;
            List<JsonObject> items = new ArrayList<JsonObject>();
            int pinned = 0;
            for (JsonObject p : newestFirst(store.table("publish").values())) {
                if (parentId(p) == id) {
                    // the pinned ones (to_top 1) first, each part newest first
                    items.add(p.has("to_top") && p.get("to_top").getAsInt() > 0 ? pinned++ : items.size(), publishes.view(p, me));
                }
            }
            return c.page(items);
        }
        return null;
    }

    /** api.example: ActivityApi. */
    private JsonObject activityApi(Call c) throws ApiException {
        if (c.route("GET", "activity/chat/*/")) {
            for (JsonObject a : activities()) {
                if (a.has("chat_group_id") && a.get("chat_group_id").getAsLong() == c.argLong(0)) {
                    return c.ok(view(a, c.user()));
                }
            }
            throw ApiException.notFound("activity of chat " + c.arg(0));
        }
        if (c.route("GET", "activity/*/member/")) {
            Store.User me = c.user();
            JsonObject a = activity(c.argLong(0));
            return c.page(store.where("activity_member", "activity_id", a.get("id").getAsLong()));
        }
        if (c.route("POST", "activity/*/member/")) {
            return invite(c);
        }
        if (c.route("GET", "activity/*/member/*/")) {
            c.user();
            JsonObject a = activity(c.argLong(0));
            JsonObject m = member(a, c.argLong(1));
            if (m == null) {
                throw ApiException.fail(2010003, "not a member");
            }
            return c.ok(m);
        }
        if (c.route("POST", "activity/*/member/remove/")) {
            Store.User me = c.user();
            JsonObject a = activity(c.argLong(0));
            owner(a, me);
            JsonElement ids = c.body().get("member_ids");
            synchronized (store) {
                if (ids != null && ids.isJsonArray()) {
                    for (JsonElement id : ids.getAsJsonArray()) {
                        JsonObject m = member(a, id.getAsLong());
                        if (m != null && m.get("user_id").getAsLong() != me.id) {
                            removeMember(m);
                            alert(m.get("user_id").getAsLong(), 2, a, me, me, c.str("comment"), 0);
                        }
                    }
                }
            }
            return c.ok();
        }
        if (c.route("POST", "activity/*/quit/")) {
            Store.User me = c.user();
            JsonObject a = activity(c.argLong(0));
            synchronized (store) {
                JsonObject m = member(a, me.id);
                if (m == null) {
                    throw ApiException.fail(2010003, "not a member");
                }
                if (a.get("author_id").getAsLong() == me.id) {
                    throw ApiException.fail(403, "the author cancels, he does not quit");
                }
                removeMember(m);
                alert(a.get("author_id").getAsLong(), 3, a, me, me, c.str("comment"), 0);
            }
            return c.ok();
        }
        if (c.route("POST", "activity/*/cancel/")) {
            Store.User me = c.user();
            JsonObject a = activity(c.argLong(0));
            owner(a, me);
            synchronized (store) {
                if (a.get("status").getAsInt() == 3) {
                    throw ApiException.fail(2010006, "already canceled");
                }
                a.addProperty("status", 3);
                a.addProperty("comment", c.str("comment"));
                alertMembers(a, me, 7, c.str("comment"));
            }
            return c.ok();
        }
        if (c.route("GET", "activity/alert/")) {
            Store.User me = c.user();
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject alert : store.where("activity_alert", "user_id", me.id)) {
                items.add(alertView(alert, me));
            }
            return c.page(items);
        }
        if (c.route("PUT", "activity/alert/*/")) {
            return approve(c);
        }
        if (c.route("GET", "activity/*/joined/")) {
            c.user();
            JsonArray ids = new JsonArray();
            for (JsonObject m : store.where("activity_member", "activity_id", activity(c.argLong(0)).get("id").getAsLong())) {
                ids.add(m.get("user_id").getAsLong());
            }
            return c.ok(ids);
        }
        if (c.route("POST", "activity/*/apply/") || c.route("POST", "activity/*/apply/check/")) {
            return apply(c);
        }
        if (c.route("GET", "activity/*/apply/check/")) {
            Store.User me = c.user();
            JsonObject a = activity(c.argLong(0));
            owner(a, me);
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject alert : store.where("activity_alert", "activity_id", a.get("id").getAsLong())) {
                if (alert.get("type").getAsInt() == 10) {
                    items.add(alertView(alert, me));
                }
            }
            return c.page(items);
        }
        if (c.route("GET", "activity/check/*/reply/")) {
            c.user();
            return c.page(oldestFirst(store.where("activity_alert_reply", "alert_id", alert(c.argLong(0)).get("id").getAsLong())));
        }
        if (c.route("POST", "activity/check/*/reply/")) {
            Store.User me = c.user();
            JsonObject alert = alert(c.argLong(0));
            JsonObject reply = new JsonObject();
            reply.addProperty("alert_id", alert.get("id").getAsLong());
            reply.add("author", Call.GSON.toJsonTree(me));
            reply.addProperty("comment", c.need("comment"));
            store.insert("activity_alert_reply", reply);
            return c.ok();
        }
        if (c.route("POST", "activity/*/sign/")) {
            return createSign(c);
        }
        if (c.route("GET", "activity/*/sign/")) {
            Store.User me = c.user();
            JsonObject a = activity(c.argLong(0));
            List<JsonObject> items = new ArrayList<JsonObject>();
            for (JsonObject sign : store.where("activity_sign", "activity_id", a.get("id").getAsLong())) {
                items.add(signView(sign, me));
            }
            return c.page(items);
        }
        if (c.route("PUT", "activity/sign/*/")) {
            Store.User me = c.user();
            JsonObject sign = sign(c.argLong(0));
            owner(activity(sign.get("activity_id").getAsLong()), me);
            sign.addProperty("status", c.body().has("status") && c.body().get("status").getAsBoolean());
            return c.ok();
        }
        if (c.route("POST", "activity/sign/*/record/")) {
            return recordSign(c);
        }
        if (c.route("GET", "activity/sign/*/record/")) {
            c.user();
            return c.page(signRecords(sign(c.argLong(0))));
        }
        if (c.route("GET", "activity/*/ticket/")) {
            // the author sees every ticket, a member his own
            Store.User me = c.user();
            JsonObject a = activity(c.argLong(0));
            boolean author = a.get("author_id").getAsLong() == me.id;
            List<JsonObject> items = new ArrayList<JsonObject>();
            int used = 0;
            for (JsonObject t : store.where("activity_ticket", "activity_id", a.get("id").getAsLong())) {
                if (author || t.get("user_id").getAsLong() == me.id) {
                    items.add(t);
                    if (t.get("ticket_status").getAsInt() == 1) {
                        used++;
                    }
                }
            }
            JsonObject reply = c.page(items);
            reply.addProperty("used_count", used);
            return reply;
        }
        if (c.route("GET", "activity/*/ticket/*/")) {
            Store.User me = c.user();
            // the ticket by its id, or by the member's join code (the ticket screen asks by the code)
            JsonObject t = store.table("activity_ticket").get(c.argLong(1));
            for (JsonObject x : store.where("activity_ticket", "activity_id", c.argLong(0))) {
                t = x.get("join_code").getAsLong() == c.argLong(1) ? x : t;
            }
            if (t == null || t.get("activity_id").getAsLong() != c.argLong(0)) {
                throw ApiException.fail(2010016, "no such ticket");
            }
            return c.ok(ticketView(t, me));
        }
        if (c.route("GET", "activity/ticket/")) {
            Store.User me = c.user();
            return c.ok(ticketView(ticketByUuid(c.query("id")), me));
        }
        if (c.route("PUT", "activity/ticket/")) {
            // the author uses (checks) a member's ticket
            Store.User me = c.user();
            synchronized (store) {
                JsonObject t = ticketByUuid(c.query("id"));
                JsonObject a = activity(t.get("activity_id").getAsLong());
                owner(a, me);
                if (t.get("ticket_status").getAsInt() == 1) {
                    throw ApiException.fail(2010017, "ticket used");
                }
                if (ended(a)) {
                    throw ApiException.fail(2010015, "ticket expired");
                }
                t.addProperty("ticket_status", 1);
                t.addProperty("used_time", Store.now());
                alert(t.get("user_id").getAsLong(), 14, a, me, me, null, 0);
            }
            return c.ok();
        }
        return null;
    }

    // ---- create and edit

    private static final String[] FIELDS = {"uuid", "title", "text_content", "activity_type", "max_count", "start_time",
            "end_time", "deadline", "address", "loc_latitude", "loc_longitude", "phone_no", "allow_invite",
            "check_applicant", "groups", "media_files", "cover"};

    /** The sent fields into the activity; the times must be in order. */
    private void fill(JsonObject a, Call c) throws ApiException {
        JsonObject body = c.body();
        if (!a.has("id") && (body.get("title") == null || body.get("title").getAsString().isEmpty())) {
            throw ApiException.badRequest("title is required");
        }
        OffsetDateTime start = time(body.has("start_time") ? body : a, "start_time");
        OffsetDateTime end = time(body.has("end_time") ? body : a, "end_time");
        OffsetDateTime deadline = time(body.has("deadline") ? body : a, "deadline");
        if (start != null && end != null && end.isBefore(start)) {
            throw ApiException.badRequest("end_time before start_time");
        }
        if (deadline != null && end != null && deadline.isAfter(end)) {
            throw ApiException.badRequest("deadline after end_time");
        }
        for (String f : FIELDS) {
            if (body.has(f)) {
                a.add(f, body.get(f));
            }
        }
        if (!a.has("deadline") && a.has("end_time")) {
            a.add("deadline", a.get("end_time")); // none picked: sign-up runs to the end, as the app's form shows it
        }
        if (body.has("recommend_friend")) {
            a.add("recommend_friends", body.get("recommend_friend"));
        }
        if (body.has("check_applicant")) {
            a.add("origin_check_applicant", body.get("check_applicant"));
        }
        if (body.has("extra_fields") && body.get("extra_fields").isJsonArray()) {
            JsonArray fields = new JsonArray();
            for (JsonElement e : body.getAsJsonArray("extra_fields")) {
                JsonObject f = e.getAsJsonObject().deepCopy();
                if (!f.has("id") || f.get("id").isJsonNull()) {
                    f.addProperty("id", store.nextId());
                }
                if (f.has("options") && f.get("options").isJsonArray()) {
                    for (JsonElement o : f.getAsJsonArray("options")) {
                        if (!o.getAsJsonObject().has("id")) {
                            o.getAsJsonObject().addProperty("id", store.nextId());
                        }
                    }
                }
                fields.add(f);
            }
            a.add("extra_fields", fields);
        }
    }

    private static OffsetDateTime time(JsonObject o, String field) throws ApiException {
        JsonElement e = o.get(field);
        if (e == null || e.isJsonNull() || e.getAsString().isEmpty()) {
            return null;
        }
        try {
            return OffsetDateTime.parse(e.getAsString());
        } catch (RuntimeException ex) {
            throw ApiException.badRequest("bad " + field + " " + e.getAsString());
        }
    }

    // ---- joining

    private JsonObject apply(Call c) throws ApiException {
        Store.User me = c.user();
        JsonObject a = activity(c.argLong(0));
        synchronized (store) {
            if (member(a, me.id) != null) {
                throw ApiException.fail(3000001, "already a member");
            }
            JsonObject invite = pending(a, me.id, 1);
            if (invite == null) {
                checkOpen(a);
            }
            JsonArray infos = enrollInfos(a, c.body().get("extra_infos"));
            if (invite == null && bool(a, "check_applicant")) {
                if (pending(a, me.id, 10) != null) {
                    throw ApiException.fail(3000001, "already applied");
                }
                JsonObject alert = alert(a.get("author_id").getAsLong(), 10, a, me, me, c.str("comment"), 2);
                alert.add("extra_infos", infos);
                JsonObject comments = new JsonObject();
                comments.add("author", Call.GSON.toJsonTree(me));
                comments.addProperty("comment", c.str("comment") == null ? "" : c.str("comment"));
                alert.add("comments", comments);
                return c.ok();
            }
            if (invite != null) {
                invite.addProperty("apply_status", 0);
            }
            addMember(a, me, infos);
            alert(a.get("author_id").getAsLong(), 0, a, me, me, c.str("comment"), 0);
        }
        return c.ok();
    }

    /** PUT alert/ID/: the author approves an application, or the invited user accepts an invitation. */
    private JsonObject approve(Call c) throws ApiException {
        Store.User me = c.user();
        synchronized (store) {
            JsonObject alert = alert(c.argLong(0));
            int type = alert.get("type").getAsInt();
            if (alert.get("user_id").getAsLong() != me.id) {
                throw ApiException.fail(403, "not your alert");
            }
            if ((type == 10 || type == 1) && alert.get("apply_status").getAsInt() != 0) {
                JsonObject a = activity(alert.get("activity_id").getAsLong());
                Store.User user = store.user(type == 10 ? alert.get("sender_id").getAsLong() : me.id);
                if (member(a, user.id) == null) {
                    checkFull(a);
                    addMember(a, user, alert.has("extra_infos") ? alert.getAsJsonArray("extra_infos") : null);
                }
                alert.addProperty("apply_status", 0);
                if (type == 10) {
                    alert(user.id, 8, a, store.user(a.get("author_id").getAsLong()), me, null, 0);
                } else {
                    alert(a.get("author_id").getAsLong(), 0, a, store.user(a.get("author_id").getAsLong()), me, null, 0);
                }
            }
            alert.addProperty("read", true);
        }
        return c.ok();
    }

    /** POST ID/member/: invites users and the members of groups; answers the member page. */
    private JsonObject invite(Call c) throws ApiException {
        Store.User me = c.user();
        JsonObject a = activity(c.argLong(0));
        synchronized (store) {
            if (member(a, me.id) == null) {
                throw ApiException.fail(2010003, "not a member");
            }
            if (a.get("author_id").getAsLong() != me.id && !bool(a, "allow_invite")) {
                throw ApiException.fail(403, "inviting is not allowed");
            }
            List<Long> ids = new ArrayList<Long>();
            JsonElement users = c.body().get("user_ids");
            if (users != null && users.isJsonArray()) {
                for (JsonElement e : users.getAsJsonArray()) {
                    ids.add(e.getAsLong());
                }
            }
            JsonElement groups = c.body().get("groups");
            if (groups != null && groups.isJsonArray()) {
                for (JsonElement g : groups.getAsJsonArray()) {
                    for (long id : groupMemberIds(g.getAsLong())) {
                        ids.add(id);
                    }
                }
            }
            for (long id : ids) {
                if (store.user(id) != null && member(a, id) == null && pending(a, id, 1) == null) {
                    alert(id, 1, a, store.user(a.get("author_id").getAsLong()), me, null, 1);
                }
            }
        }
        return c.page(store.where("activity_member", "activity_id", a.get("id").getAsLong()));
    }

    private void checkOpen(JsonObject a) throws ApiException {
        if (a.get("status").getAsInt() == 3) {
            throw ApiException.fail(2010006, "activity canceled");
        }
        if (ended(a)) {
            throw ApiException.fail(2010007, "activity ended");
        }
        OffsetDateTime deadline = time(a, "deadline");
        if (deadline != null && deadline.isBefore(OffsetDateTime.now())) {
            throw ApiException.fail(2010005, "enrolment ended");
        }
        checkFull(a);
    }

    private void checkFull(JsonObject a) throws ApiException {
        long max = a.has("max_count") && !a.get("max_count").isJsonNull() ? a.get("max_count").getAsLong() : 0;
        if (max > 0 && store.where("activity_member", "activity_id", a.get("id").getAsLong()).size() >= max) {
            throw ApiException.fail(2010002, "activity full");
        }
    }

    /** The sent answers ({id, value, media_files}) with the activity's field each answers. */
    private JsonArray enrollInfos(JsonObject a, JsonElement sent) {
        JsonArray infos = new JsonArray();
        if (sent == null || !sent.isJsonArray()) {
            return infos;
        }
        for (JsonElement e : sent.getAsJsonArray()) {
            JsonObject answer = e.getAsJsonObject();
            JsonObject info = new JsonObject();
            if (a.has("extra_fields")) {
                for (JsonElement f : a.getAsJsonArray("extra_fields")) {
                    if (answer.has("id") && f.getAsJsonObject().get("id").getAsLong() == answer.get("id").getAsLong()) {
                        info = f.getAsJsonObject().deepCopy();
                    }
                }
            }
            info.add("id", answer.get("id"));
            info.add("value", answer.has("value") ? answer.get("value") : JsonNull.INSTANCE);
            if (answer.has("media_files")) {
                info.add("images", answer.get("media_files"));
            }
            infos.add(info);
        }
        return infos;
    }

    private void addMember(JsonObject a, Store.User user, JsonArray infos) {
        long aid = a.get("id").getAsLong();
        JsonObject m = new JsonObject();
        m.addProperty("activity_id", aid);
        m.addProperty("user_id", user.id);
        m.add("member", Call.GSON.toJsonTree(user));
        m.addProperty("join_code", 100000 + store.where("activity_member", "activity_id", aid).size() + 1);
        m.add("extra_infos", infos == null ? new JsonArray() : infos);
        store.insert("activity_member", m);
        if (a.has("chat_group_id")) {
            groups().addMember(store.table("group").get(a.get("chat_group_id").getAsLong()), user.id, GroupResource.MEMBER);
        }
        if (a.get("author_id").getAsLong() != user.id) {
            JsonObject t = new JsonObject();
            t.addProperty("activity_id", aid);
            t.addProperty("user_id", user.id);
            t.add("member", m.get("member"));
            t.add("join_code", m.get("join_code"));
            // derived from the ticket (its activity and holder's account), so a run that makes the same activity id
            // for the same phone gives the same ticket code
            String holder = user.phone_num != null ? user.phone_num : String.valueOf(user.id);
            t.addProperty("uuid", UUID.nameUUIDFromBytes(("ticket " + aid + " " + holder)
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString().replace("-", ""));
            t.addProperty("ticket_status", 0);
            t.add("used_time", JsonNull.INSTANCE);
            store.insert("activity_ticket", t);
        }
    }

    private void removeMember(JsonObject m) {
        store.table("activity_member").remove(m.get("id").getAsLong());
        JsonObject a = store.table("publish").get(m.get("activity_id").getAsLong());
        if (a != null && a.has("chat_group_id")) {
            JsonObject chat = groups().membership(a.get("chat_group_id").getAsLong(), m.get("user_id").getAsLong());
            if (chat != null) {
                store.table("group_member").remove(chat.get("id").getAsLong());
            }
        }
        for (JsonObject t : store.where("activity_ticket", "user_id", m.get("user_id").getAsLong())) {
            if (t.get("activity_id").getAsLong() == m.get("activity_id").getAsLong()) {
                store.table("activity_ticket").remove(t.get("id").getAsLong());
            }
        }
    }

    // ---- check-ins

    private JsonObject createSign(Call c) throws ApiException {
        Store.User me = c.user();
        JsonObject a = activity(c.argLong(0));
        owner(a, me);
        if (a.get("status").getAsInt() == 3) {
            throw ApiException.fail(2010006, "activity canceled");
        }
        if (ended(a)) {
            throw ApiException.fail(2010007, "activity ended");
        }
        String code = c.str("code");
        if (code == null || code.isEmpty()) {
            code = String.format("%04d", (int) (Math.random() * 10000));
        }
        JsonObject sign = new JsonObject();
        sign.addProperty("activity_id", a.get("id").getAsLong());
        sign.addProperty("code", code);
        sign.addProperty("status", true);
        sign.addProperty("reason", c.str("reason"));
        sign.add("author", Call.GSON.toJsonTree(me));
        synchronized (store) {
            store.insert("activity_sign", sign);
            addSignRecord(sign, me); // the maker is checked in by making it, as the app counts him
            for (JsonObject m : store.where("activity_member", "activity_id", a.get("id").getAsLong())) {
                if (m.get("user_id").getAsLong() != me.id) {
                    alert(m.get("user_id").getAsLong(), 11, a, me, me, null, 0).add("sign", sign.deepCopy());
                }
            }
        }
        return c.ok(signView(sign, me));
    }

    private JsonObject recordSign(Call c) throws ApiException {
        JsonObject sign = sign(c.argLong(0));
        Store.User me = c.user();
        synchronized (store) {
            JsonObject a = activity(sign.get("activity_id").getAsLong());
            if (!sign.get("status").getAsBoolean()) {
                throw ApiException.fail(2010009, "check-in closed");
            }
            if (member(a, me.id) == null) {
                throw ApiException.fail(2010003, "not a member");
            }
            if (!sign.get("code").getAsString().equals(c.str("code"))) {
                throw ApiException.fail(2010010, "wrong check-in code");
            }
            if (signed(sign, me.id)) {
                return c.ok();
            }
            addSignRecord(sign, me);
        }
        return c.ok();
    }

    private void addSignRecord(JsonObject sign, Store.User user) {
        JsonObject record = new JsonObject();
        record.addProperty("sign_id", sign.get("id").getAsLong());
        record.addProperty("user_id", user.id);
        record.add("user", Call.GSON.toJsonTree(user));
        record.addProperty("status", 1);
        store.insert("activity_sign_record", record);
    }

    /**
     * The check-in's records as the app lists them: every member of the activity, those who checked in first
     * (status 1, newest first), then the others (status 0), so the count is the number of members.
     */
    private List<JsonObject> signRecords(JsonObject sign) throws ApiException {
        JsonObject a = activity(sign.get("activity_id").getAsLong());
        List<JsonObject> rows = new ArrayList<JsonObject>();
        synchronized (store) {
            for (JsonObject r : store.where("activity_sign_record", "sign_id", sign.get("id").getAsLong())) {
                if (isMember(a, r.get("user_id").getAsLong())) {
                    rows.add(r);
                }
            }
            for (JsonObject m : store.where("activity_member", "activity_id", a.get("id").getAsLong())) {
                if (!signed(sign, m.get("user_id").getAsLong())) {
                    JsonObject row = new JsonObject();
                    row.add("id", m.get("id"));
                    row.add("sign_id", sign.get("id"));
                    row.add("user_id", m.get("user_id"));
                    row.add("user", m.get("member"));
                    row.addProperty("status", 0);
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    private boolean signed(JsonObject sign, long userId) {
        for (JsonObject r : store.where("activity_sign_record", "sign_id", sign.get("id").getAsLong())) {
            if (r.get("user_id").getAsLong() == userId) {
                return true;
            }
        }
        return false;
    }

    /** The check-in as the caller sees it: the code only for the author. */
    private JsonObject signView(JsonObject sign, Store.User me) {
        JsonObject v = sign.deepCopy();
        v.addProperty("signed", signed(sign, me.id));
        v.addProperty("signed_count", store.where("activity_sign_record", "sign_id", sign.get("id").getAsLong()).size());
        if (sign.getAsJsonObject("author").get("id").getAsLong() != me.id) {
            v.add("code", JsonNull.INSTANCE);
        }
        return v;
    }

    // ---- lists

    private JsonObject mainPage(Store.User me, int flag) {
        JsonObject data = new JsonObject();
        List<JsonObject> open = new ArrayList<JsonObject>();
        for (JsonObject a : activities()) {
            if (a.get("status").getAsInt() != 3 && !ended(a)) {
                open.add(a);
            }
        }
        if ((flag & 1) != 0) {
            // hot: the open activities with the most members
            List<JsonObject> hot = new ArrayList<JsonObject>(open);
            Collections.sort(hot, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject x, JsonObject y) {
                    return joinedCount(y) - joinedCount(x);
                }
            });
            JsonArray ads = new JsonArray();
            for (JsonObject a : hot.subList(0, Math.min(5, hot.size()))) {
                JsonObject ad = new JsonObject();
                ad.add("activity", view(a, me));
                ad.add("advertise", new JsonObject());
                ads.add(ad);
            }
            data.add("advertise_activity", ads);
        }
        if ((flag & 2) != 0) {
            data.add("start_activity", Call.GSON.toJsonTree(startList(me)));
        }
        if ((flag & 4) != 0) {
            // shows made in open activities
            JsonArray shows = new JsonArray();
            for (JsonObject p : newestFirst(store.table("publish").values())) {
                long parent = parentId(p);
                if (parent != 0 && !isActivity(p) && shows.size() < 10) {
                    JsonObject a = store.table("publish").get(parent);
                    if (a != null) {
                        JsonObject show = p.deepCopy();
                        show.add("parent", view(a, me));
                        shows.add(show);
                    }
                }
            }
            data.add("activity_show", shows);
        }
        if ((flag & 8) != 0) {
            data.add("friend_joined_activity", Call.GSON.toJsonTree(friendList(me)));
        }
        if ((flag & 0x10) != 0) {
            data.add("activity_you_like", Call.GSON.toJsonTree(likeList(me)));
        }
        return data;
    }

    /** The caller's open activities (made or joined), the soonest first. */
    private List<JsonObject> startList(Store.User me) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject a : activities()) {
            if (a.get("status").getAsInt() != 3 && !ended(a) && isMember(a, me.id)) {
                items.add(view(a, me));
            }
        }
        Collections.sort(items, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject x, JsonObject y) {
                return str(x, "start_time").compareTo(str(y, "start_time"));
            }
        });
        return items;
    }

    /** Open activities that a friend of the caller joined and the caller did not. */
    private List<JsonObject> friendList(Store.User me) {
        List<Long> friends = friendIds(me.id);
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject a : activities()) {
            if (a.get("status").getAsInt() == 3 || ended(a) || isMember(a, me.id)) {
                continue;
            }
            for (JsonObject m : store.where("activity_member", "activity_id", a.get("id").getAsLong())) {
                if (friends.contains(m.get("user_id").getAsLong())) {
                    items.add(view(a, me));
                    break;
                }
            }
        }
        return items;
    }

    /** Recommended: open activities the caller has not joined, and those he liked. */
    private List<JsonObject> likeList(Store.User me) {
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject a : activities()) {
            boolean liked = false;
            for (JsonObject like : store.where("like", "user_id", me.id)) {
                liked |= like.get("object_id").getAsLong() == a.get("id").getAsLong();
            }
            if (liked || a.get("status").getAsInt() != 3 && !ended(a) && !isMember(a, me.id)) {
                items.add(view(a, me));
            }
        }
        return items;
    }

    // ---- views

    /** The activity as the viewer sees it. */
    private JsonObject view(JsonObject a, Store.User me) {
        JsonObject v = a.deepCopy();
        long aid = a.get("id").getAsLong();
        List<JsonObject> members = store.where("activity_member", "activity_id", aid);
        v.addProperty("joined", isMember(a, me.id));
        v.addProperty("joined_count", members.size());
        int applyStatus = 0;
        if (pending(a, me.id, 1) != null) {
            applyStatus = 1;
        } else if (pending(a, me.id, 10) != null) {
            applyStatus = 2;
        }
        v.addProperty("apply_status", applyStatus);
        JsonObject m = member(a, me.id);
        if (m != null) {
            v.add("joinCode", m.get("join_code"));
        }
        List<Long> friends = friendIds(me.id);
        JsonArray friendsJoined = new JsonArray();
        JsonArray usersJoined = new JsonArray();
        for (JsonObject x : members) {
            if (friends.contains(x.get("user_id").getAsLong())) {
                friendsJoined.add(friendShip(x));
            }
            if (usersJoined.size() < 10) {
                usersJoined.add(x.get("member"));
            }
        }
        v.addProperty("friends_joined_count", friendsJoined.size());
        v.add("friends_joined", friendsJoined);
        v.add("users_joined", usersJoined);
        v.addProperty("like_count", store.where("like", "object_id", aid).size());
        v.addProperty("comment_count", store.where("comment", "object_id", aid).size());
        boolean liked = false;
        for (JsonObject like : store.where("like", "object_id", aid)) {
            liked |= like.get("user_id").getAsLong() == me.id;
        }
        v.addProperty("has_me", liked);
        if (a.has("chat_group_id")) {
            JsonObject g = store.table("group").get(a.get("chat_group_id").getAsLong());
            v.add("chatGroup", g == null ? JsonNull.INSTANCE : groups().group(g, me));
        }
        return v;
    }

    /** GroupResource's views and records, on this store. */
    private GroupResource groups() {
        GroupResource groups = new GroupResource();
        groups.store = store;
        return groups;
    }

    private JsonObject alertView(JsonObject alert, Store.User me) {
        JsonObject v = alert.deepCopy();
        JsonObject a = store.table("publish").get(alert.get("activity_id").getAsLong());
        v.add("activity", a == null ? alert.get("activity") : view(a, me));
        return v;
    }

    private JsonObject ticketView(JsonObject t, Store.User me) throws ApiException {
        JsonObject a = activity(t.get("activity_id").getAsLong());
        if (t.get("user_id").getAsLong() != me.id && a.get("author_id").getAsLong() != me.id) {
            throw ApiException.fail(2010016, "not your ticket");
        }
        JsonObject v = t.deepCopy();
        // the link of the ticket's QR code, which QRScanActivity knows by "/ticket.html?" (UrlParams.isTicketUrl)
        v.addProperty("web_url", AccountResource.SHARE_BASE + "ticket.html?id=" + t.get("uuid").getAsString());
        v.add("expire_time", a.get("end_time"));
        if (v.get("ticket_status").getAsInt() == 0 && ended(a)) {
            v.addProperty("ticket_status", 2);
        }
        v.add("activity", view(a, me));
        return v;
    }

    /** A member as a friendship row (FriendShip: id, friend, status). */
    private JsonObject friendShip(JsonObject member) {
        JsonObject f = new JsonObject();
        f.add("id", member.get("user_id"));
        f.add("friend", member.get("member"));
        f.addProperty("status", 2);
        return f;
    }

    // ---- records

    private JsonObject alert(long userId, int type, JsonObject a, Store.User owner, Store.User sender, String comment, int applyStatus) {
        JsonObject alert = new JsonObject();
        alert.addProperty("user_id", userId);
        alert.addProperty("type", type);
        alert.addProperty("activity_id", a.get("id").getAsLong());
        alert.add("activity", a.deepCopy());
        alert.add("owner", Call.GSON.toJsonTree(owner));
        alert.add("sender", Call.GSON.toJsonTree(sender));
        alert.addProperty("sender_id", sender.id);
        alert.addProperty("comment", comment);
        alert.addProperty("apply_status", applyStatus);
        JsonObject m = member(a, userId);
        if (m != null) {
            alert.add("join_code", m.get("join_code"));
        }
        return store.insert("activity_alert", alert);
    }

    private void alertMembers(JsonObject a, Store.User me, int type, String comment) {
        for (JsonObject m : store.where("activity_member", "activity_id", a.get("id").getAsLong())) {
            if (m.get("user_id").getAsLong() != me.id) {
                alert(m.get("user_id").getAsLong(), type, a, me, me, comment, 0);
            }
        }
    }

    /** The user's alert of the type on the activity still waiting (apply_status 1 or 2). */
    private JsonObject pending(JsonObject a, long userId, int type) {
        for (JsonObject alert : store.where("activity_alert", "activity_id", a.get("id").getAsLong())) {
            long who = type == 10 ? alert.get("sender_id").getAsLong() : alert.get("user_id").getAsLong();
            if (alert.get("type").getAsInt() == type && who == userId && alert.get("apply_status").getAsInt() != 0) {
                return alert;
            }
        }
        return null;
    }

    /** The member by user id or by member record id. */
    private JsonObject member(JsonObject a, long id) {
        for (JsonObject m : store.where("activity_member", "activity_id", a.get("id").getAsLong())) {
            if (m.get("user_id").getAsLong() == id || m.get("id").getAsLong() == id) {
                return m;
            }
        }
        return null;
    }

    private boolean isMember(JsonObject a, long userId) {
        return member(a, userId) != null;
    }

    private int joinedCount(JsonObject a) {
        return store.where("activity_member", "activity_id", a.get("id").getAsLong()).size();
    }

    private List<JsonObject> activities() {
        List<JsonObject> items = new ArrayList<JsonObject>();
        for (JsonObject p : newestFirst(store.table("publish").values())) {
            if (isActivity(p)) {
                items.add(p);
            }
        }
        return items;
    }

    private JsonObject activity(long id) throws ApiException {
        JsonObject a = store.table("publish").get(id);
        if (a == null || !isActivity(a)) {
            throw ApiException.notFound("activity " + id);
        }
        return a;
    }

    private JsonObject alert(long id) throws ApiException {
        JsonObject alert = store.table("activity_alert").get(id);
        if (alert == null) {
            throw ApiException.notFound("alert " + id);
        }
        return alert;
    }

    private JsonObject sign(long id) throws ApiException {
        JsonObject sign = store.table("activity_sign").get(id);
        if (sign == null) {
            throw ApiException.notFound("check-in " + id);
        }
        return sign;
    }

    private JsonObject ticketByUuid(String uuid) throws ApiException {
        for (JsonObject t : store.table("activity_ticket").values()) {
            if (t.get("uuid").getAsString().equals(uuid)) {
                return t;
            }
        }
        throw ApiException.fail(2010016, "no such ticket");
    }

    private static void owner(JsonObject a, Store.User me) throws ApiException {
        if (a.get("author_id").getAsLong() != me.id) {
            throw ApiException.fail(403, "not your activity");
        }
    }

    private static boolean isActivity(JsonObject p) {
        return p.has("type") && !p.get("type").isJsonNull() && "4".equals(p.get("type").getAsString());
    }

    private static boolean ended(JsonObject a) {
        try {
            OffsetDateTime end = time(a, "end_time");
            return end != null && end.isBefore(OffsetDateTime.now());
        } catch (ApiException e) {
            return false;
        }
    }

    private static boolean bool(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsBoolean();
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    /** The activity a publish was made in (parent_id or parent.id), or 0. */
    private static long parentId(JsonObject p) {
        if (p.has("parent_id") && !p.get("parent_id").isJsonNull()) {
            return p.get("parent_id").getAsLong();
        }
        if (p.has("parent") && p.get("parent").isJsonObject() && p.getAsJsonObject("parent").has("id")) {
            return p.getAsJsonObject("parent").get("id").getAsLong();
        }
        return 0;
    }

    private static List<JsonObject> newestFirst(java.util.Collection<JsonObject> records) {
        List<JsonObject> items = new ArrayList<JsonObject>(records);
        Collections.reverse(items);
        return items;
    }

    private static List<JsonObject> oldestFirst(List<JsonObject> newestFirst) {
        List<JsonObject> items = new ArrayList<JsonObject>(newestFirst);
        Collections.reverse(items);
        return items;
    }

    /** The user's friends: the friend resource's table "friend" (user_id, friend_id, status 0 = friends). */
    private List<Long> friendIds(long userId) {
        List<Long> ids = new ArrayList<Long>();
        for (JsonObject f : store.where("friend", "user_id", userId)) {
            if (f.has("friend_id") && f.has("status") && f.get("status").getAsInt() == 0) {
                ids.add(f.get("friend_id").getAsLong());
            }
        }
        return ids;
    }

    /** The members of a group: the group resource's table "group_member" (group_id, user_id). */
    private List<Long> groupMemberIds(long groupId) {
        List<Long> ids = new ArrayList<Long>();
        for (JsonObject m : store.where("group_member", "group_id", groupId)) {
            if (m.has("user_id")) {
                ids.add(m.get("user_id").getAsLong());
            }
        }
        return ids;
    }
}
