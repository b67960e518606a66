package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * https://app.server.example:8443/publish/: shows (type 2) and activity notices (type 5): the lists (all, or one
 * user's; by type), create, detail (by id, or by share_id), report, pin in an activity, delete, the share URL.
 * Table "publish" (also votes, see VoteResource): the app's Publish shape (author as made), each record with author_id,
 * parent_id (the activity it belongs to, or absent), deleted (true once its author removed it), share_id; an
 * activity's organiser deleting a show marks it audit_status "3" with the reason in comment. Answers add the
 * caller's view: author (the user now), parent, like_count, comment_count, has_me (from CommentResource's
 * tables "like" and "comment"). Table "report": {publish_id, user_id, content}. Activities themselves are
 * ActivityResource's: a parent is looked up in its table "activity", then in "publish".
 */
public class PublishResource extends Resource {

    public PublishResource() {
        super("app.server.example", "/publish/");
    }

    protected PublishResource(String prefix) {
        super("app.server.example", prefix);
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("GET", "")) {
            Store.User me = c.user();
            long userId = c.queryLong("user_id", 0);
            long type = c.queryLong("type", -1);
            List<JsonObject> items = new ArrayList<JsonObject>();
            synchronized (store) {
                for (JsonObject p : newestFirst()) {
                    if (isGone(p, me) || (type != -1 && p.get("type").getAsLong() != type)
                            || (userId != 0 && p.get("author_id").getAsLong() != userId)) {
                        continue;
                    }
                    items.add(view(p, me));
                }
            }
            return c.page(items);
        }
        if (c.route("POST", "")) {
            Store.User me = c.user();
            int type = (int) c.queryLong("type", c.num("type", 2));
            if (type != 2 && type != 5) {
                throw ApiException.badRequest("type " + type + " is not a show or a notice");
            }
            String text = c.str("text_content");
            JsonElement media = c.body().get("media_files");
            boolean hasMedia = media != null && media.isJsonArray() && media.getAsJsonArray().size() > 0;
            if ((text == null || text.trim().isEmpty()) && !hasMedia) {
                throw ApiException.badRequest("text_content or media_files is required");
            }
            synchronized (store) {
                JsonObject same = byUuid(me.id, c.str("uuid"));
                if (same != null) {
                    return c.ok(view(same, me));
                }
                JsonObject p = newPublish(c, me, type);
                p.addProperty("text_content", text);
                return c.ok(view(store.insert("publish", p), me));
            }
        }
        if (c.route("POST", "top/")) {
            Store.User me = c.user();
            synchronized (store) {
                JsonObject p = find(Long.parseLong(c.need("publish_id")), me);
                JsonObject parent = parentOf(p);
                long organiser = parent == null ? -1 : authorId(parent);
                if (organiser != me.id) {
                    throw ApiException.fail(403, "only the activity's organiser pins its shows");
                }
                p.addProperty("to_top", Integer.parseInt(c.need("type")));
                p.addProperty("update_time", Store.now());
                return c.ok(view(p, me));
            }
        }
        if (c.route("GET", "*/")) {
            Store.User me = c.user();
            synchronized (store) {
                JsonObject p = null;
                String shareId = c.query("share_id");
                if (c.argLong(0) <= 0 && shareId != null) {
                    for (JsonObject r : store.table("publish").values()) {
                        if (r.has("share_id") && shareId.equals(r.get("share_id").getAsString())) {
                            p = r;
                        }
                    }
                    if (p == null || deleted(p)) {
                        throw ApiException.notFound("publish shared as " + shareId);
                    }
                    if (p.get("type").getAsInt() == 4) {
                        return null; // an activity: ActivityResource answers
                    }
                } else {
                    p = store.table("publish").get(c.argLong(0));
                    if (p != null && p.has("type") && p.get("type").getAsInt() == 4) {
                        return null; // an activity: ActivityResource answers
                    }
                    p = find(c.argLong(0), me);
                }
                return c.ok(view(p, me));
            }
        }
        if (c.route("POST", "*/report/")) {
            Store.User me = c.user();
            synchronized (store) {
                find(c.argLong(0), me);
                JsonObject report = new JsonObject();
                report.addProperty("publish_id", c.argLong(0));
                report.addProperty("user_id", me.id);
                report.addProperty("content", c.str("content"));
                store.insert("report", report);
            }
            BackendServer.log("report on publish " + c.arg(0) + ": " + c.str("content"));
            return c.ok();
        }
        if (c.route("POST", "*/delete/")) {
            Store.User me = c.user();
            synchronized (store) {
                JsonObject p = find(c.argLong(0), me);
                List<JsonObject> gone = new ArrayList<JsonObject>();
                gone.add(p);
                if ("1".equals(c.query("relative"))) {
                    gone.addAll(store.where("publish", "parent_id", p.get("id").getAsLong()));
                }
                JsonObject parent = parentOf(p);
                if (authorId(p) == me.id) {
                    for (JsonObject g : gone) {
                        g.addProperty("deleted", true);
                    }
                } else if (parent != null && authorId(parent) == me.id) {
                    p.addProperty("audit_status", "3");
                    p.addProperty("comment", c.str("comment"));
                } else {
                    throw ApiException.fail(403, "not yours to delete");
                }
            }
            return c.ok();
        }
        if (c.route("GET", "*/shareurl/")) {
            Store.User me = c.user();
            synchronized (store) {
                JsonObject p = find(c.argLong(0), me);
                if (!p.has("share_id")) {
                    p.addProperty("share_id", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
                }
                JsonObject share = new JsonObject();
                share.addProperty("share_url", "https://app.server.example:8443/share/publish/detail?id="
                        + p.get("share_id").getAsString());
                return c.ok(share);
            }
        }
        return null;
    }

    /** A new publish of the caller from the fields the app sends for every type (not yet inserted). */
    protected JsonObject newPublish(Call c, Store.User me, int type) throws ApiException {
        JsonObject p = new JsonObject();
        p.addProperty("type", type);
        p.addProperty("uuid", c.str("uuid"));
        p.addProperty("author_id", me.id);
        p.add("author", Call.GSON.toJsonTree(me));
        p.addProperty("title", c.str("title"));
        JsonElement media = c.body().get("media_files");
        p.add("media_files", media != null && media.isJsonArray() ? media : new JsonArray());
        JsonElement groups = c.body().get("groups");
        p.add("groups", groups != null && groups.isJsonArray() ? groups : new JsonArray());
        long parentId = c.num("parent_id", 0);
        if (parentId != 0) {
            if (activity(parentId) == null) {
                throw ApiException.notFound("activity " + parentId);
            }
            p.addProperty("parent_id", parentId);
            p.addProperty("allow_joiner", "true".equals(c.str("allow_joiner")));
            p.addProperty("to_top", 0);
        }
        p.addProperty("deleted", false);
        p.addProperty("share_id", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
        return p;
    }

    /** The caller's publish by the uuid it made it with (a resent create), or null. */
    protected JsonObject byUuid(long authorId, String uuid) {
        if (uuid == null) {
            return null;
        }
        for (JsonObject p : store.where("publish", "uuid", uuid)) {
            if (authorId(p) == authorId && !deleted(p)) {
                return p;
            }
        }
        return null;
    }

    /** The publish by id, unless its author deleted it or the caller may not see it. */
    protected JsonObject find(long id, Store.User me) throws ApiException {
        JsonObject p = store.table("publish").get(id);
        if (p == null || !p.has("author_id") || deleted(p)) {
            throw ApiException.notFound("publish " + id);
        }
        return p;
    }

    /** Whether the lists leave it out for the caller: deleted, or removed by the organiser (its author still sees it). */
    protected static boolean isGone(JsonObject p, Store.User me) {
        return !p.has("author_id") || deleted(p)
                || ("3".equals(str(p, "audit_status")) && authorId(p) != me.id);
    }

    protected List<JsonObject> newestFirst() {
        List<JsonObject> all = new ArrayList<JsonObject>(store.table("publish").values());
        java.util.Collections.reverse(all);
        return all;
    }

    /** Whether its author deleted it (records of other resources have no such field). */
    protected static boolean deleted(JsonObject p) {
        return p.has("deleted") && p.get("deleted").getAsBoolean();
    }

    protected static long authorId(JsonObject p) {
        if (p.has("author_id")) {
            return p.get("author_id").getAsLong();
        }
        JsonElement a = p.get("author");
        return a != null && a.isJsonObject() ? a.getAsJsonObject().get("id").getAsLong() : -1;
    }

    private static String str(JsonObject p, String field) {
        JsonElement e = p.get(field);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** An activity by id: ActivityResource's record, or a publish of type 4. */
    protected JsonObject activity(long id) {
        JsonObject a = store.table("activity").get(id);
        return a != null ? a : store.table("publish").get(id);
    }

    protected JsonObject parentOf(JsonObject p) {
        return p.has("parent_id") ? activity(p.get("parent_id").getAsLong()) : null;
    }

    /** The publish as the caller sees it. */
    protected JsonObject view(JsonObject p, Store.User me) {
        JsonObject v = p.deepCopy();
        v.remove("author_id");
        v.remove("deleted");
        v.remove("share_id");
        v.remove("parent_id");
        Store.User author = store.user(authorId(p));
        v.add("author", Call.GSON.toJsonTree(author));
        JsonObject parent = parentOf(p);
        if (parent != null) {
            JsonObject pv = parent.deepCopy();
            pv.addProperty("type", 4);
            v.add("parent", pv);
        }
        long id = p.get("id").getAsLong();
        List<JsonObject> likes = store.where("like", "object_id", id);
        boolean mine = false;
        for (JsonObject like : likes) {
            mine |= like.get("user_id").getAsLong() == me.id;
        }
        v.addProperty("like_count", likes.size());
        v.addProperty("has_me", mine);
        v.addProperty("comment_count", store.where("comment", "object_id", id).size());
        return VoteResource.voteView(store, p, v, me);
    }

    /** Parses a time the app sends (ISO 8601 with an offset), or null. */
    protected static OffsetDateTime time(String s) {
        try {
            return s == null ? null : OffsetDateTime.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
