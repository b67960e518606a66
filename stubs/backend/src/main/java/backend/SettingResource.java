package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * https://server.example:8443/setting/ and /statistics/: service policy, common issues, feedback, the
 * user's notification settings (out_app, disturb_mode, no_alert_start/end), download and event reports.
 */
public class SettingResource extends Resource {

    public SettingResource() {
        super("server.example", "/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("GET", "setting/policy/")) {
            return c.ok("<html><body><h3>内圈服务条款</h3><p>使用本应用即表示你同意遵守本条款。</p></body></html>");
        }
        if (c.route("GET", "setting/issue/")) {
            JsonArray issues = new JsonArray();
            issues.add(issue("如何绑定手机？", "在“设置-账号绑定”中输入手机号和验证码即可。"));
            issues.add(issue("忘记密码怎么办？", "在登录界面点击“忘记密码”，用手机验证码重置。"));
            return c.ok(issues);
        }
        if (c.route("POST", "setting/feedback/")) {
            JsonObject record = new JsonObject();
            record.addProperty("user_id", c.user().id);
            record.addProperty("content", c.need("content"));
            store.insert("feedback", record);
            BackendServer.log("feedback from " + c.user().id + ": " + c.str("content"));
            return c.ok();
        }
        if (c.route("GET", "setting/")) {
            return c.ok(settingsOf(c.user().id));
        }
        if (c.route("PUT", "setting/")) {
            synchronized (store) {
                JsonObject s = settingsOf(c.user().id);
                for (String key : new String[] {"out_app", "disturb_mode", "no_alert_start", "no_alert_end"}) {
                    if (c.body().has(key)) {
                        s.add(key, c.body().get(key));
                    }
                }
                s.addProperty("update_time", Store.now());
                return c.ok(s);
            }
        }
        if (c.route("POST", "statistics/download/") || c.route("POST", "statistics/event/")) {
            JsonObject record = c.body().deepCopy();
            record.addProperty("kind", c.path);
            store.insert("statistics", record);
            if (record.has("events") && record.get("events").isJsonArray()) {
                for (com.google.gson.JsonElement e : record.getAsJsonArray("events")) {
                    BackendServer.log("statistics event " + e);
                }
            } else {
                BackendServer.log("statistics " + c.path + " " + c.body());
            }
            return c.ok();
        }
        return null;
    }

    private static JsonObject issue(String question, String answer) {
        JsonObject o = new JsonObject();
        o.addProperty("question", question);
        o.addProperty("answer", answer);
        return o;
    }

    /** The user's settings record, made with the defaults (alerts on, no quiet hours) when new. */
    private JsonObject settingsOf(long userId) {
        synchronized (store) {
            List<JsonObject> found = store.where("setting", "user_id", userId);
            if (!found.isEmpty()) {
                return found.get(0);
            }
            JsonObject s = new JsonObject();
            s.addProperty("user_id", userId);
            s.addProperty("out_app", true);
            s.addProperty("disturb_mode", false);
            s.addProperty("no_alert_start", "15:00:00");
            s.addProperty("no_alert_end", "00:00:00");
            return store.insert("setting", s);
        }
    }
}
