package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * https://app.server.example:8443/vote/: votes (publishes of type 3, kept in PublishResource's table "publish"):
 * create, vote, the voters of an option, the caller's votes (made or voted in). A vote record also holds
 * vote_type, maxChoice (0: any number), isRegisteredBallot, end_time (absent: open) and options [{id, name,
 * media_files}]. Table "ballot": {vote_id, option_id, user_id, member (the user), unique_code}, one a chosen
 * option. Answers add the counts of each option, votedCount (people who voted), voted and votedOptionsIds
 * (the caller's).
 */
public class VoteResource extends PublishResource {

    public VoteResource() {
        super("/vote/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("POST", "")) {
            Store.User me = c.user();
            JsonElement options = c.body().get("options");
            if (options == null || !options.isJsonArray() || options.getAsJsonArray().size() < 2) {
                throw ApiException.badRequest("a vote needs two options at least");
            }
            String end = c.str("end_time");
            if (end != null && (time(end) == null || !time(end).isAfter(OffsetDateTime.now()))) {
                throw ApiException.badRequest("end_time must be a time to come");
            }
            int max = (int) c.num("max_choice", 1);
            if (max < 0 || max > options.getAsJsonArray().size()) {
                throw ApiException.badRequest("max_choice " + max + " for " + options.getAsJsonArray().size() + " options");
            }
            synchronized (store) {
                JsonObject same = byUuid(me.id, c.str("uuid"));
                if (same != null) {
                    return c.ok(view(same, me));
                }
                JsonObject vote = newPublish(c, me, 3);
                vote.addProperty("text_content", c.str("text_content"));
                vote.addProperty("vote_type", (int) c.num("vote_type", 0));
                vote.addProperty("maxChoice", max);
                vote.addProperty("isRegisteredBallot", "true".equals(c.str("is_realname")));
                vote.addProperty("end_time", end);
                JsonArray kept = new JsonArray();
                for (JsonElement e : options.getAsJsonArray()) {
                    JsonObject o = e.getAsJsonObject();
                    JsonObject option = new JsonObject();
                    option.addProperty("id", store.nextId());
                    if (o.has("media_files")) {
                        option.add("media_files", o.get("media_files"));
                    } else {
                        String name = o.has("name") && !o.get("name").isJsonNull() ? o.get("name").getAsString() : "";
                        if (name.trim().isEmpty()) {
                            throw ApiException.badRequest("an option needs a name or an image");
                        }
                        option.addProperty("name", name);
                    }
                    kept.add(option);
                }
                vote.add("options", kept);
                return c.ok(view(store.insert("publish", vote), me));
            }
        }
        if (c.route("POST", "*/vote/")) {
            Store.User me = c.user();
            synchronized (store) {
                JsonObject vote = findVote(c.argLong(0), me);
                OffsetDateTime end = time(vote.has("end_time") && !vote.get("end_time").isJsonNull()
                        ? vote.get("end_time").getAsString() : null);
                if (end != null && !end.isAfter(OffsetDateTime.now())) {
                    throw ApiException.fail(2100002, "the vote has ended");
                }
                if (!chosenBy(vote, me.id).isEmpty()) {
                    throw ApiException.fail(2100001, "already voted");
                }
                JsonElement chosen = c.body().get("options");
                Set<Long> ids = new HashSet<Long>();
                if (chosen != null && chosen.isJsonArray()) {
                    for (JsonElement e : chosen.getAsJsonArray()) {
                        ids.add(e.getAsLong());
                    }
                }
                Set<Long> known = new HashSet<Long>();
                for (JsonElement o : vote.getAsJsonArray("options")) {
                    known.add(o.getAsJsonObject().get("id").getAsLong());
                }
                int max = vote.get("maxChoice").getAsInt();
                if (ids.isEmpty() || !known.containsAll(ids) || (max > 0 && ids.size() > max)) {
                    throw ApiException.badRequest("choose 1 to " + (max > 0 ? max : known.size()) + " of the vote's options");
                }
                for (Long id : ids) {
                    JsonObject ballot = new JsonObject();
                    ballot.addProperty("vote_id", c.argLong(0));
                    ballot.addProperty("option_id", id);
                    ballot.addProperty("user_id", me.id);
                    ballot.add("member", Call.GSON.toJsonTree(me));
                    ballot.addProperty("unique_code", c.str("unique_code"));
                    store.insert("ballot", ballot);
                }
            }
            return c.ok();
        }
        if (c.route("GET", "option/*/member/")) {
            c.user();
            List<JsonObject> members = new ArrayList<JsonObject>();
            for (JsonObject ballot : store.where("ballot", "option_id", c.argLong(0))) {
                JsonObject m = new JsonObject();
                m.add("id", ballot.get("id"));
                m.add("member", Call.GSON.toJsonTree(store.user(ballot.get("user_id").getAsLong())));
                m.add("create_time", ballot.get("create_time"));
                members.add(m);
            }
            return c.page(members);
        }
        if (c.route("GET", "user/")) {
            Store.User me = c.user();
            List<JsonObject> items = new ArrayList<JsonObject>();
            synchronized (store) {
                for (JsonObject p : newestFirst()) {
                    if (isGone(p, me) || p.get("type").getAsInt() != 3) {
                        continue;
                    }
                    if (authorId(p) == me.id || !chosenBy(p, me.id).isEmpty()) {
                        items.add(view(p, me));
                    }
                }
            }
            return c.page(items);
        }
        return null;
    }

    private JsonObject findVote(long id, Store.User me) throws ApiException {
        JsonObject vote = find(id, me);
        if (vote.get("type").getAsInt() != 3) {
            throw ApiException.notFound("vote " + id);
        }
        return vote;
    }

    private List<Long> chosenBy(JsonObject vote, long userId) {
        List<Long> ids = new ArrayList<Long>();
        for (JsonObject ballot : store.where("ballot", "vote_id", vote.get("id").getAsLong())) {
            if (ballot.get("user_id").getAsLong() == userId) {
                ids.add(ballot.get("option_id").getAsLong());
            }
        }
        return ids;
    }

    /** A publish as the caller sees it; a vote with its counts and the caller's choice. */
    static JsonObject voteView(Store store, JsonObject p, JsonObject v, Store.User me) {
        if (p.get("type").getAsInt() != 3) {
            return v;
        }
        List<JsonObject> ballots = store.where("ballot", "vote_id", p.get("id").getAsLong());
        Set<Long> voters = new HashSet<Long>();
        JsonArray mine = new JsonArray();
        for (JsonObject b : ballots) {
            voters.add(b.get("user_id").getAsLong());
            if (b.get("user_id").getAsLong() == me.id) {
                mine.add(b.get("option_id").getAsLong());
            }
        }
        for (JsonElement e : v.getAsJsonArray("options")) {
            JsonObject o = e.getAsJsonObject();
            int count = 0;
            for (JsonObject b : ballots) {
                count += b.get("option_id").getAsLong() == o.get("id").getAsLong() ? 1 : 0;
            }
            o.addProperty("count", count);
        }
        v.addProperty("votedCount", voters.size());
        v.addProperty("voted", mine.size() > 0);
        v.add("votedOptionsIds", mine);
        return v;
    }
}
