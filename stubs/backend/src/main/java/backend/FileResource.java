package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * https://api.example:8443/file/: the media file store. POST upload/ with {"files": [{id, media_type, md5,
 * size}]} answers one upload URL a file, in the same order ({id, url}); the app PUTs the file's bytes to that
 * URL (its query is the one-time upload ticket) and keeps the URL without the query, where GET media/NAME
 * serves the bytes back with their media type. Table "file": {id, name, owner_id, media_type, md5, size,
 * ticket, uploaded, url}; the bytes are kept by name beside the table.
 */
public class FileResource extends Resource {

    private final Map<String, byte[]> bytes = new HashMap<String, byte[]>();

    public FileResource() {
        super("api.example", "/file/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("POST", "upload/")) {
            Store.User me = c.user();
            JsonElement files = c.body().get("files");
            if (files == null || !files.isJsonArray() || files.getAsJsonArray().size() == 0) {
                throw ApiException.badRequest("files is required");
            }
            List<JsonObject> urls = new ArrayList<JsonObject>();
            for (JsonElement e : files.getAsJsonArray()) {
                JsonObject f = e.getAsJsonObject();
                String type = f.has("media_type") ? f.get("media_type").getAsString() : "application/octet-stream";
                JsonObject record = new JsonObject();
                record.addProperty("owner_id", me.id);
                record.addProperty("media_type", type);
                record.add("md5", f.get("md5"));
                record.add("size", f.get("size"));
                record.addProperty("ticket", UUID.randomUUID().toString().replace("-", ""));
                record.addProperty("uploaded", false);
                synchronized (store) {
                    store.insert("file", record);
                    String name = record.get("id").getAsString() + "." + extension(type);
                    record.addProperty("name", name);
                    record.addProperty("url", "https://api.example:8443/file/media/" + name);
                }
                JsonObject url = new JsonObject();
                url.add("id", f.get("id"));
                url.addProperty("url", record.get("url").getAsString() + "?ticket=" + record.get("ticket").getAsString());
                urls.add(url);
            }
            return c.ok(Call.GSON.toJsonTree(urls));
        }
        if (c.route("PUT", "media/*")) {
            JsonObject record = byName(c.arg(0));
            if (record == null || !record.get("ticket").getAsString().equals(c.query("ticket"))) {
                throw new ApiException(403, 403, "no upload ticket for " + c.arg(0));
            }
            if (record.has("md5") && !record.get("md5").isJsonNull()
                    && !record.get("md5").getAsString().equalsIgnoreCase(md5(c.bodyBytes))) {
                throw new ApiException(400, 400, "the bytes do not match the md5 given");
            }
            synchronized (store) {
                bytes.put(c.arg(0), c.bodyBytes);
                record.addProperty("size", c.bodyBytes.length);
                record.addProperty("uploaded", true);
                record.addProperty("ticket", "");
            }
            return c.ok();
        }
        if (c.route("GET", "media/*")) {
            JsonObject record = byName(c.arg(0));
            byte[] data;
            synchronized (store) {
                data = bytes.get(c.arg(0));
            }
            if (record == null || data == null) {
                throw new ApiException(404, 404, "no file " + c.arg(0));
            }
            return c.raw(200, record.get("media_type").getAsString(), data);
        }
        return null;
    }

    private JsonObject byName(String name) {
        synchronized (store) {
            for (JsonObject r : store.table("file").values()) {
                if (name.equals(r.get("name").getAsString())) {
                    return r;
                }
            }
        }
        return null;
    }

    private static String extension(String mediaType) {
        String sub = mediaType.substring(mediaType.indexOf('/') + 1).toLowerCase();
        if (sub.equals("jpeg")) {
            return "jpg";
        }
        if (sub.equals("mpeg")) {
            return "mp3";
        }
        if (sub.equals("3gpp")) {
            return "3gp";
        }
        return sub.matches("[a-z0-9]+") ? sub : "bin";
    }

    private static String md5(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(data);
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
