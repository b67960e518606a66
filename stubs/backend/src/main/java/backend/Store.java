package backend;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's data, in memory: users, the tokens it issued, the SMS codes it sent, and named tables
 * of JSON records for the other resources. Callers lock on the store while they read and change it.
 */
public class Store {

    /** A user, in the JSON shape of the app's UserProfile. */
    public static class User {
        public long id;
        public String nickname;
        public String avatar_url;
        public String phone_num;
        public String email;
        public String birthday;
        public Integer gender;
        public String description;
        public String address;
        public String location;
        public int role;
        /** a public account's introduction, and how many follow the user (FriendResource's public accounts) */
        public String account_info;
        public Integer follower_count;
        public boolean password_inited;
        public boolean first_login = true;
        public boolean wechat_binded;
        public boolean qq_binded;
        public boolean weibo_binded;
        public String create_time;
        public String update_time;
        transient String password;
    }

    private final SecureRandom random = new SecureRandom();
    private long lastId = 10000;
    final Map<Long, User> users = new LinkedHashMap<Long, User>();
    private final Map<String, Long> tokens = new HashMap<String, Long>();
    private final Map<String, String> refreshTokens = new HashMap<String, String>();
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, Map<Long, JsonObject>> tables = new HashMap<String, Map<Long, JsonObject>>();

    public synchronized long nextId() {
        return ++lastId;
    }

    public static String now() {
        return OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    public synchronized User user(long id) {
        return users.get(id);
    }

    public synchronized User userByAccount(String account) {
        for (User u : users.values()) {
            if (account.equals(u.phone_num) || account.equals(u.email)) {
                return u;
            }
        }
        return null;
    }

    /** A new user with the phone number as account. */
    public synchronized User addUser(String phone, String nickname) {
        User u = new User();
        u.id = nextId();
        u.phone_num = phone;
        u.nickname = nickname;
        u.create_time = now();
        u.update_time = u.create_time;
        users.put(u.id, u);
        return u;
    }

    /** Issues an access token for the user: {access_token, refresh_token, token_type, expires_in, scope}. */
    public synchronized JsonObject issueToken(User u) {
        String access = randomHex(16);
        String refresh = randomHex(16);
        tokens.put(access, u.id);
        refreshTokens.put(refresh, access);
        JsonObject t = new JsonObject();
        t.addProperty("access_token", access);
        t.addProperty("refresh_token", refresh);
        t.addProperty("token_type", "Bearer");
        t.addProperty("expires_in", 7 * 24 * 3600);
        t.addProperty("scope", "app");
        return t;
    }

    public synchronized User userForToken(String token) {
        Long id = token == null ? null : tokens.get(token);
        return id == null ? null : users.get(id);
    }

    public synchronized void revokeToken(String token) {
        tokens.remove(token);
    }

    /** A new SMS code for the account; a real service would text it, the stand-in logs it. */
    public synchronized String sendCode(String account) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(account, code);
        BackendServer.log("SMS code for " + account + ": " + code);
        return code;
    }

    /** Whether the code is the last one sent to the account; a code is good once. */
    public synchronized boolean useCode(String account, String code) {
        if (code != null && code.equals(codes.get(account))) {
            codes.remove(account);
            return true;
        }
        return false;
    }

    /** Like useCode, for a code the app sends encrypted (MD5, as FileUtils.encrypt). */
    public synchronized boolean useCodeDigest(String account, String digest) {
        String code = codes.get(account);
        if (code == null || digest == null) {
            return false;
        }
        try {
            byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(code.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(String.format("%02x", b));
            }
            if (hex.toString().equals(digest)) {
                codes.remove(account);
                return true;
            }
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return false;
    }

    public synchronized boolean checkCode(String account, String code) {
        return code != null && code.equals(codes.get(account));
    }

    /** The records of a named table by id, in the order they were added (create it when new). */
    public synchronized Map<Long, JsonObject> table(String name) {
        Map<Long, JsonObject> t = tables.get(name);
        if (t == null) {
            t = new LinkedHashMap<Long, JsonObject>();
            tables.put(name, t);
        }
        return t;
    }

    /** Adds the record with a new id (its "id" field), and its create and update times. */
    public synchronized JsonObject insert(String table, JsonObject record) {
        long id = nextId();
        record.addProperty("id", id);
        if (!record.has("create_time")) {
            record.addProperty("create_time", now());
        }
        record.addProperty("update_time", now());
        table(table).put(id, record);
        return record;
    }

    /** The records of the table whose field has the value, newest first. */
    public synchronized List<JsonObject> where(String table, String field, Object value) {
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject r : table(table).values()) {
            if (r.has(field) && !r.get(field).isJsonNull() && r.get(field).getAsString().equals(String.valueOf(value))) {
                found.add(0, r);
            }
        }
        return found;
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
