package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * https://api.backend.example:8443/message/: the emoji packages of the service (EmojiApi): the package
 * list, a package's emoji, and the package an emoji belongs to ("related"). The packages are the service's
 * own data, read from the resource emoji/packages.json; their pictures are served by EmojiImageResource at
 * http://image.media-cdn.example/emoji/DIR/N.png. Emoji ids run on through the packages (1, 2, ...).
 * Keeps no table.
 */
public class EmojiResource extends Resource {

    /** Each package in the JSON shape of the app's WZEmojiPackage, with its emoji (WZEmoji) under "emojis". */
    private final Map<Long, JsonObject> packages = new LinkedHashMap<Long, JsonObject>();

    public EmojiResource() {
        super("api.backend.example", "/message/");
        InputStream in = EmojiResource.class.getResourceAsStream("/emoji/packages.json");
        try {
            long emojiId = 0;
            for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject data = e.getAsJsonObject();
                String dir = data.get("dir").getAsString();
                JsonObject p = new JsonObject();
                p.add("id", data.get("id"));
                p.add("name", data.get("name"));
                p.addProperty("url", "http://emoji-bucket.storage.example/emoji/" + dir + "/package.xml");
                p.add("update_time", data.get("update_time"));
                JsonArray emojis = new JsonArray();
                int n = 0;
                for (JsonElement name : data.getAsJsonArray("emojis")) {
                    n++;
                    emojiId++;
                    String path = "/emoji/" + dir + "/" + n + ".png";
                    JsonObject file = new JsonObject();
                    file.addProperty("id", 943302 + emojiId);
                    file.addProperty("type", 0);
                    file.addProperty("url", "http://image.media-cdn.example" + path);
                    file.addProperty("image_width", 64);
                    file.addProperty("image_height", 64);
                    file.addProperty("size", EmojiImageResource.bytes(path).length);
                    JsonObject emoji = new JsonObject();
                    emoji.addProperty("id", emojiId);
                    emoji.add("name", name);
                    emoji.add("update_time", data.get("update_time"));
                    emoji.add("media_file", file);
                    emojis.add(emoji);
                }
                p.add("emojis", emojis);
                packages.put(p.get("id").getAsLong(), p);
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException("emoji/packages.json: " + e);
        }
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("GET", "package/")) {
            c.user();
            List<JsonObject> list = new ArrayList<JsonObject>();
            for (JsonObject p : packages.values()) {
                JsonObject head = p.deepCopy();
                head.remove("emojis");
                list.add(head);
            }
            return c.page(list);
        }
        if (c.route("GET", "package/*/emoji/")) {
            c.user();
            JsonObject p = packages.get(c.argLong(0));
            if (p == null) {
                throw ApiException.notFound("emoji package " + c.arg(0));
            }
            List<JsonElement> emojis = new ArrayList<JsonElement>();
            for (JsonElement e : p.getAsJsonArray("emojis")) {
                emojis.add(e);
            }
            return c.page(emojis);
        }
        if (c.route("GET", "emoji/*/related/")) {
            c.user();
            for (JsonObject p : packages.values()) {
                for (JsonElement e : p.getAsJsonArray("emojis")) {
                    if (e.getAsJsonObject().get("id").getAsLong() == c.argLong(0)) {
                        return c.ok(p);
                    }
                }
            }
            throw ApiException.notFound("emoji " + c.arg(0));
        }
        return null;
    }
}
