package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request: its method, host, path (after the resource's prefix), query, body and caller, and the
 * replies in the shapes the app's response classes read: {"meta": {"code", "message"}, "data", "count",
 * "page": {"next"}}.
 */
public class Call {

    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    final HttpExchange exchange;
    final Store store;
    final String method;
    final String host;
    final String path;
    String rest = "";
    private final Map<String, String> query = new LinkedHashMap<String, String>();
    private final List<String> args = new ArrayList<String>();
    private final String bodyText;
    /** The body as sent (the ad service's protobuf messages are not text). */
    final byte[] bodyBytes;
    private JsonObject body;

    Call(HttpExchange exchange, Store store) throws IOException {
        this.exchange = exchange;
        this.store = store;
        this.method = exchange.getRequestMethod();
        String h = exchange.getRequestHeaders().getFirst("Host");
        this.host = h == null ? "" : h.replaceAll(":\\d+$", "");
        this.path = exchange.getRequestURI().getRawPath();
        parseForm(exchange.getRequestURI().getRawQuery(), query);
        this.bodyBytes = read(exchange.getRequestBody());
        this.bodyText = new String(bodyBytes, StandardCharsets.UTF_8);
    }

    /**
     * Whether this is a request of the method on the pattern (the path after the resource's prefix; a "*"
     * segment matches one segment, read back with arg).
     */
    public boolean route(String method, String pattern) {
        if (!this.method.equalsIgnoreCase(method)) {
            return false;
        }
        String[] want = pattern.split("/", -1);
        String[] have = rest.split("/", -1);
        if (want.length != have.length) {
            return false;
        }
        List<String> found = new ArrayList<String>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].equals("*")) {
                if (have[i].isEmpty()) {
                    return false;
                }
                found.add(have[i]);
            } else if (!want[i].equals(have[i])) {
                return false;
            }
        }
        args.clear();
        args.addAll(found);
        return true;
    }

    public String arg(int i) {
        return args.get(i);
    }

    public long argLong(int i) throws ApiException {
        try {
            return Long.parseLong(args.get(i));
        } catch (NumberFormatException e) {
            throw ApiException.badRequest("bad id " + args.get(i));
        }
    }

    public String query(String name) {
        return query.get(name);
    }

    public long queryLong(String name, long dflt) {
        String v = query.get(name);
        try {
            return v == null || v.isEmpty() ? dflt : Long.parseLong(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** The body as JSON, or its form fields as strings. Empty when there is none. */
    public JsonObject body() {
        if (body == null) {
            body = new JsonObject();
            String t = bodyText.trim();
            if (t.startsWith("{")) {
                try {
                    body = JsonParser.parseString(t).getAsJsonObject();
                } catch (RuntimeException e) {
                    body = new JsonObject();
                }
            } else if (!t.isEmpty()) {
                Map<String, String> form = new LinkedHashMap<String, String>();
                parseForm(t, form);
                for (Map.Entry<String, String> e : form.entrySet()) {
                    body.addProperty(e.getKey(), e.getValue());
                }
            }
        }
        return body;
    }

    public String str(String name) {
        JsonElement e = body().get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    public String need(String name) throws ApiException {
        String v = str(name);
        if (v == null || v.isEmpty()) {
            throw ApiException.badRequest(name + " is required");
        }
        return v;
    }

    public long num(String name, long dflt) {
        String v = str(name);
        try {
            return v == null || v.isEmpty() ? dflt : (long) Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** The bearer token of the request, or null. */
    String token() {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return null;
        }
        return auth.substring(7).trim();
    }

    /** The user whose token the request carries; a missing or unknown token is answered with 401. */
    public Store.User user() throws ApiException {
        Store.User u = store.userForToken(token());
        if (u == null) {
            throw ApiException.unauthorized();
        }
        return u;
    }

    /** A reply that is not the JSON envelope (the ad service answers protobuf): sent as it is. */
    int rawStatus;
    String rawType;
    byte[] rawBody;

    public JsonObject raw(int status, String contentType, byte[] bytes) {
        rawStatus = status;
        rawType = contentType;
        rawBody = bytes;
        return meta(status, "raw " + bytes.length + " bytes");
    }

    public static JsonObject meta(int code, String message) {
        JsonObject meta = new JsonObject();
        meta.addProperty("code", code);
        meta.addProperty("message", message);
        JsonObject reply = new JsonObject();
        reply.add("meta", meta);
        return reply;
    }

    /** Success with the data (a record, a JsonElement, a list...); null sends no data. */
    public JsonObject ok(Object data) {
        JsonObject reply = meta(200, "ok");
        if (data != null) {
            reply.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
        }
        return reply;
    }

    public JsonObject ok() {
        return ok(null);
    }

    /**
     * One page of the items: page_size from the query (20 by default), page (1 first); count is the total
     * and page.next the URL of the next page, null on the last one.
     */
    public JsonObject page(List<?> items) {
        int size = (int) Math.max(1, queryLong("page_size", 20));
        int page = (int) Math.max(1, queryLong("page", 1));
        int from = Math.min(items.size(), (page - 1) * size);
        int to = Math.min(items.size(), from + size);
        JsonObject reply = ok(new ArrayList<Object>(items.subList(from, to)));
        reply.addProperty("count", items.size());
        JsonObject p = new JsonObject();
        if (to < items.size()) {
            Map<String, String> q = new LinkedHashMap<String, String>(query);
            q.put("page", String.valueOf(page + 1));
            StringBuilder url = new StringBuilder("https://").append(exchange.getRequestHeaders().getFirst("Host"))
                    .append(path).append('?');
            for (Map.Entry<String, String> e : q.entrySet()) {
                url.append(encode(e.getKey())).append('=').append(encode(e.getValue())).append('&');
            }
            url.setLength(url.length() - 1);
            p.addProperty("next", url.toString());
        } else {
            p.add("next", JsonNull.INSTANCE);
        }
        reply.add("page", p);
        return reply;
    }

    private static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public String toString() {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        boolean text = type == null || type.contains("json") || type.contains("form") || type.startsWith("text/");
        String shown = text ? bodyText : bodyBytes.length + " bytes of " + type;
        return method + " " + host + exchange.getRequestURI() + (bodyText.isEmpty() ? "" : " " + shown);
    }
}
