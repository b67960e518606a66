package backend;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * https://api.example:8443/message/: chat messages (ChatMessageApi). POST sends a message to a user (type 0,
 * receiver_id a user id) or to a group (type 1, receiver_id a group id); GET hands the caller the messages
 * sent to them that they have not fetched yet, oldest first, page_size at a time (a fetched message is not
 * handed out again).
 *
 * Tables: "message" holds each message in the JSON shape of the app's ChatMessage (msg_id, send_time, type,
 * content_type, receiver_id, sender (a user), text, emoji, media_files); "message_inbox" one record per
 * receiver still to fetch it: {user_id, message_id}. Other resources post a message (a red packet, a group
 * event) with deliver().
 */
public class ChatResource extends Resource {

    /** The content types of the app's LocalMessage.ContentType. */
    static final int TEXT = 0, IMAGE = 1, AUDIO = 3, SHARE_PUBLISH = 5, SHARE_OBJECT = 6;

    public ChatResource() {
        super("api.example", "/message/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("POST", "")) {
            return c.ok(send(c));
        }
        if (c.route("GET", "")) {
            return fetch(c);
        }
        return null;
    }

    private JsonObject send(Call c) throws ApiException {
        Store.User me = c.user();
        int type = (int) c.num("type", 0);
        long receiver = c.num("receiver_id", -1);
        int contentType = (int) c.num("content_type", TEXT);
        JsonObject message = new JsonObject();
        message.addProperty("msg_id", c.str("msg_id") == null ? UUID.randomUUID().toString() : c.str("msg_id"));
        JsonObject body = c.body();
        if (body.has("emoji") && body.get("emoji").isJsonObject()) {
            message.add("emoji", body.get("emoji"));
        } else if (body.has("media_files") && body.get("media_files").isJsonArray()
                && body.getAsJsonArray("media_files").size() > 0) {
            message.add("media_files", body.get("media_files"));
        } else if (body.has("share_id")) {
            message.addProperty("text", shared(c.num("share_id", -1), contentType, c.str("obj_type")));
        } else if (c.str("text") != null && !c.str("text").trim().isEmpty()) {
            message.addProperty("text", c.str("text"));
        } else if (c.str("content_id") != null) {
            message.addProperty("text", PaymentResource.chatText(store, contentType, c.str("content_id")));
        } else {
            throw ApiException.badRequest("empty message");
        }
        return deliver(store, me, type, receiver, contentType, message);
    }

    /**
     * Posts the message (its content fields filled in) from the sender to a user (type 0) or a group
     * (type 1): fills in its sender, type, receiver and time, keeps it and puts it in each receiver's inbox
     * (a group's members but the sender). Answers the kept message.
     */
    static JsonObject deliver(Store store, Store.User sender, int type, long receiverId, int contentType,
            JsonObject message) throws ApiException {
        List<Long> to = new ArrayList<Long>();
        if (type == 0) {
            if (store.user(receiverId) == null) {
                throw ApiException.notFound("user " + receiverId);
            }
            to.add(receiverId);
        } else if (type == 1) {
            List<Long> members = groupMembers(store, receiverId);
            if (!members.contains(sender.id)) {
                throw ApiException.fail(403, "not a member of group " + receiverId);
            }
            to.addAll(members);
            to.remove(sender.id);
        } else {
            throw ApiException.badRequest("bad type " + type);
        }
        if (!message.has("msg_id")) {
            message.addProperty("msg_id", UUID.randomUUID().toString());
        }
        message.addProperty("type", type);
        message.addProperty("content_type", contentType);
        message.addProperty("receiver_id", receiverId);
        message.add("sender", Call.GSON.toJsonTree(sender));
        message.addProperty("send_time", Store.now());
        synchronized (store) {
            store.insert("message", message);
            for (Long user : to) {
                JsonObject box = new JsonObject();
                box.addProperty("user_id", user);
                box.addProperty("message_id", message.get("id").getAsLong());
                store.insert("message_inbox", box);
            }
        }
        return message;
    }

    /** The shared publish (its record) or group ({"obj_type": 0, "obj": the group}) as the message text. */
    private String shared(long id, int contentType, String objType) throws ApiException {
        if (contentType == SHARE_OBJECT || objType != null) {
            JsonObject group = store.table("group").get(id);
            if (group == null) {
                throw ApiException.notFound("group " + id);
            }
            GroupResource groups = new GroupResource();
            groups.store = store;
            JsonObject obj = new JsonObject();
            obj.addProperty("obj_type", 0);
            obj.add("obj", groups.group(group, null));
            return Call.GSON.toJson(obj);
        }
        JsonObject publish = store.table("publish").get(id);
        if (publish == null) {
            throw ApiException.notFound("publish " + id);
        }
        return Call.GSON.toJson(publish);
    }

    /** The caller's messages not fetched yet, oldest first, page_size at a time; count is all still waiting. */
    private JsonObject fetch(Call c) throws ApiException {
        Store.User me = c.user();
        int size = (int) Math.max(1, c.queryLong("page_size", 20));
        List<JsonObject> taken = new ArrayList<JsonObject>();
        int waiting;
        synchronized (store) {
            List<JsonObject> box = store.where("message_inbox", "user_id", me.id);
            waiting = box.size();
            for (int i = box.size() - 1; i >= 0 && taken.size() < size; i--) {
                JsonObject entry = box.get(i);
                store.table("message_inbox").remove(entry.get("id").getAsLong());
                JsonObject message = store.table("message").get(entry.get("message_id").getAsLong());
                if (message != null) {
                    taken.add(message);
                }
            }
        }
        JsonObject reply = c.page(taken);
        reply.addProperty("count", waiting);
        return reply;
    }

    /** The user ids of the group's members (GroupResource's table "group_member": group, user_id). */
    static List<Long> groupMembers(Store store, long groupId) {
        List<Long> ids = new ArrayList<Long>();
        for (JsonObject m : store.where("group_member", "group", groupId)) {
            ids.add(m.get("user_id").getAsLong());
        }
        return ids;
    }
}
