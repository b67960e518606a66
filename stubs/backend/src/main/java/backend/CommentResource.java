package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * https://api.backend.example:8443/publish/: comments and likes of a publish (a publish of PublishResource's table
 * "publish" not deleted, or an activity of ActivityResource's "activity"), and the caller's history: the comments
 * and likes others gave to the caller's publishes, and the replies to the caller's comments, each with the
 * publish it belongs to. Tables "comment": {object_id, object_type, author_id, author, text, media_files,
 * parent}; "like": {object_id, user_id, author, unique_code}.
 */
public class CommentResource extends Resource {

    private final PublishResource publishes = new PublishResource();

    public CommentResource() {
        super("api.backend.example", "/publish/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        publishes.store = store;
        if (c.route("GET", "*/comment/")) {
            return c.page(store.where("comment", "object_id", c.argLong(0)));
        }
        if (c.route("POST", "*/comment/")) {
            return c.ok(addComment(c, c.argLong(0)));
        }
        if (c.route("DELETE", "*/comment/*/")) {
            Store.User me = c.user();
            synchronized (store) {
                JsonObject comment = store.table("comment").get(c.argLong(1));
                if (comment == null || comment.get("object_id").getAsLong() != c.argLong(0)) {
                    throw ApiException.notFound("comment " + c.arg(1));
                }
                if (comment.getAsJsonObject("author").get("id").getAsLong() != me.id) {
                    throw ApiException.fail(403, "not your comment");
                }
                store.table("comment").remove(c.argLong(1));
            }
            return c.ok();
        }
        if (c.route("POST", "*/like/")) {
            Store.User me = c.user();
            long publishId = c.argLong(0);
            synchronized (store) {
                object(publishId);
                if (likeOf(me.id, publishId) != null) {
                    throw ApiException.fail(3000001, "already liked");
                }
                JsonObject like = new JsonObject();
                like.addProperty("object_id", publishId);
                like.addProperty("user_id", me.id);
                like.add("author", Call.GSON.toJsonTree(me));
                like.addProperty("unique_code", c.str("unique_code"));
                store.insert("like", like);
            }
            return c.ok();
        }
        if (c.route("DELETE", "*/like/")) {
            Store.User me = c.user();
            synchronized (store) {
                JsonObject like = likeOf(me.id, c.argLong(0));
                if (like != null) {
                    store.table("like").remove(like.get("id").getAsLong());
                }
            }
            return c.ok();
        }
        if (c.route("GET", "comment/")) {
            Store.User me = c.user();
            List<JsonObject> items = new ArrayList<JsonObject>();
            synchronized (store) {
                for (JsonObject comment : new ArrayList<JsonObject>(store.table("comment").values())) {
                    JsonObject parent = comment.getAsJsonObject("parent");
                    boolean toMe = parent != null ? parent.get("author_id").getAsLong() == me.id
                            : ownerOf(comment.get("object_id").getAsLong()) == me.id;
                    if (toMe && comment.get("author_id").getAsLong() != me.id) {
                        items.add(0, withObject("comment", comment, me));
                    }
                }
            }
            return c.page(items);
        }
        if (c.route("GET", "like/")) {
            Store.User me = c.user();
            List<JsonObject> items = new ArrayList<JsonObject>();
            synchronized (store) {
                for (JsonObject like : new ArrayList<JsonObject>(store.table("like").values())) {
                    if (ownerOf(like.get("object_id").getAsLong()) == me.id && like.get("user_id").getAsLong() != me.id) {
                        items.add(0, withObject("like", like, me));
                    }
                }
            }
            return c.page(items);
        }
        return null;
    }

    private JsonObject addComment(Call c, long publishId) throws ApiException {
        Store.User me = c.user();
        String text = c.str("text");
        JsonElement media = c.body().get("media_files");
        if ((text == null || text.isEmpty()) && media == null) {
            throw ApiException.badRequest("text or media_files is required");
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("object_id", publishId);
        comment.addProperty("object_type", (int) c.num("object_type", 0));
        comment.addProperty("author_id", me.id);
        comment.add("author", Call.GSON.toJsonTree(me));
        comment.addProperty("text", text);
        if (media != null) {
            comment.add("media_files", media);
        }
        synchronized (store) {
            object(publishId);
            long parentId = c.num("parent", 0);
            if (parentId != 0) {
                JsonObject parent = store.table("comment").get(parentId);
                if (parent == null) {
                    throw ApiException.notFound("comment " + parentId);
                }
                comment.add("parent", parent.deepCopy());
            }
            return store.insert("comment", comment);
        }
    }

    private JsonObject likeOf(long userId, long publishId) {
        for (JsonObject like : store.where("like", "user_id", userId)) {
            if (like.get("object_id").getAsLong() == publishId) {
                return like;
            }
        }
        return null;
    }

    /** The publish or activity commented on or liked; a deleted or unknown one is answered 404. */
    private JsonObject object(long publishId) throws ApiException {
        JsonObject p = publishes.activity(publishId);
        if (p == null || PublishResource.deleted(p)) {
            throw ApiException.notFound("publish " + publishId);
        }
        return p;
    }

    private long ownerOf(long publishId) {
        JsonObject p = publishes.activity(publishId);
        return p == null || PublishResource.deleted(p) ? -1 : PublishResource.authorId(p);
    }

    /** A history row: the comment or like under its name, and the publish it belongs to as "object". */
    private JsonObject withObject(String name, JsonObject record, Store.User me) {
        long publishId = record.get("object_id").getAsLong();
        JsonObject publish = store.table("publish").get(publishId);
        if (publish != null) {
            publish = publishes.view(publish, me);
        } else {
            publish = publishes.activity(publishId);
        }
        JsonObject row = new JsonObject();
        row.add(name, record);
        row.add("object", publish);
        return row;
    }
}
