package backend;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * https://ads.example:8443/addam/v1/: the ad service of the bundled ad SDK. It speaks the SDK's protobuf
 * messages (the field numbers of com.teltenor.dam.models.rest.DamModels), written and read here in the
 * protobuf wire format:
 * - token: a TokenReq gets a TokenResp (1 token, 2 damid); the tokens it gave are kept.
 * - supply: a BidRequest (3 token, 6 DamPosition: 1 positionid, 2 width, 3 height, 5 admaxcount, 8 type:
 *   1 banner, 2 interstitial, 3 splash, 4 native/feed, 5 focus) is answered with a BidResponse (1 respcode,
 *   2 Adobj) holding one image-and-text ad (adtype 2) for that slot and format, sized as asked: its icon and
 *   creative are solid PNG files served under files/, its impression, click-detection and download
 *   tracking URLs come back here. The click of a splash or interstitial ad downloads the app (files/app.apk,
 *   its MD5 in extinfo); that of a banner, native or focus ad opens a landing page (page/ADID).
 *   A token it did not give is answered with respcode 2 (invalid token). It has no ad for a slot whose id
 *   starts with "noad" (204, no content): a test asks that slot for the no-ad path.
 * - click, event, third: UserActionReport clicks (5 ClickAction: 2 adid, 3 slotid, 4/5 point) and download
 *   events (6 DownloadAction: 2 adid, 3 type), third-party reports; imp, clk, track: the GET tracking URLs.
 *   Each is logged and counted on the ad.
 * - slots (no slot is given to a third-party network), config and layout/config (empty: the SDK's own
 *   layouts), apps and session (taken), files/app.apk (a fixed 100 KiB body, ranges allowed).
 * Tables: "ad_tokens" {token, damid, appid}; "ads" {adid, slot, format, width, height, click, impressions,
 * clicks, events (list of event names)}.
 */
public class AdResource extends Resource {

    static final int FILE_SIZE = 100 * 1024;
    private static final String PROTOBUF = "application/x-protobuf";
    private static final String BASE = "https://ads.example:8443/addam/v1/";
    private static final String[] FORMATS = {"", "横幅", "插屏", "开屏", "信息流", "焦点图"};
    private static final String[] DOWNLOAD_ACTIONS = {"DN_DOWNLOAD", "DN_START", "DN_PAUSE", "DN_RESUME",
        "DN_ONGOING", "DN_SUCCESS", "DN_FAILED", "DN_FILE_INVALID", "DN_EXIST", "DN_INSTALL", "DN_INSTALL_COMPLETE"};
    /** the solid colour of each format's creative */
    private static final int[] COLOURS = {0x9E9E9E, 0x4B8BE5, 0xE5A04B, 0xE5574B, 0x4BB56E, 0x8E5BE5};
    private int issued;

    public AdResource() {
        super("ads.example", "/addam/v1/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("POST", "supply")) {
            return supply(c);
        }
        if (c.route("POST", "token")) {
            return token(c);
        }
        if (c.route("POST", "click") || c.route("POST", "event")) {
            report(c);
            return c.raw(204, PROTOBUF, new byte[0]);
        }
        if (c.route("POST", "third")) {
            Map<Integer, List<Object>> m = read(c.bodyBytes);
            for (Object a : all(m, 4)) {
                Map<Integer, List<Object>> action = read((byte[]) a);
                BackendServer.log("ad service: third-party report, action " + num(action, 1) + " slot " + str(action, 3));
            }
            return c.raw(204, PROTOBUF, new byte[0]);
        }
        if (c.route("GET", "imp") || c.route("GET", "clk") || c.route("GET", "track")) {
            track(c);
            return c.raw(204, "text/plain", new byte[0]);
        }
        if (c.route("GET", "page/*")) {
            JsonObject ad = ad(c.arg(0));
            String title = ad == null ? c.arg(0) : ad.get("title").getAsString();
            BackendServer.log("ad service: landing page of " + c.arg(0) + " shown");
            String html = "<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
                    + "</h1><p>广告的落地页</p></body></html>";
            return c.raw(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
        if (c.route("GET", "slots")) {
            // no slot of this app is given to a third-party network
            return c.raw(200, PROTOBUF, new byte[0]);
        }
        if (c.route("POST", "apps") || c.route("POST", "session")) {
            return c.raw(204, PROTOBUF, new byte[0]);
        }
        if (c.route("GET", "config")) {
            return c.raw(200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        }
        if (c.route("GET", "layout/config")) {
            return c.raw(200, "application/json", "{\"data\":[]}".getBytes(StandardCharsets.UTF_8));
        }
        if (c.route("GET", "files/app.apk")) {
            return file(c);
        }
        if (c.route("GET", "files/*")) {
            // creative-TYPE-WxH.png or icon-TYPE.png: a solid image in the format's colour
            String name = c.arg(0);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(creative|icon)-(\\d)(?:-(\\d+)x(\\d+))?\\.png").matcher(name);
            if (!m.matches()) {
                return null;
            }
            int type = Integer.parseInt(m.group(2)) % COLOURS.length;
            int w = m.group(3) == null ? 96 : Math.min(1280, Math.max(1, Integer.parseInt(m.group(3))));
            int h = m.group(4) == null ? 96 : Math.min(1280, Math.max(1, Integer.parseInt(m.group(4))));
            return c.raw(200, "image/png", png(w, h, COLOURS[type]));
        }
        return null;
    }

    private JsonObject token(Call c) {
        Map<Integer, List<Object>> req = read(c.bodyBytes);
        Map<Integer, List<Object>> app = read(bytes(req, 2));
        int n;
        synchronized (this) {
            n = ++issued;
        }
        JsonObject t = new JsonObject();
        t.addProperty("token", "adtoken-" + n);
        t.addProperty("damid", "damid-" + n);
        t.addProperty("appid", str(app, 1));
        store.insert("ad_tokens", t);
        BackendServer.log("ad service: token adtoken-" + n + " for app " + str(app, 1));
        Pb out = new Pb();
        out.str(1, "adtoken-" + n);
        out.str(2, "damid-" + n);
        return c.raw(200, PROTOBUF, out.bytes());
    }

    private JsonObject supply(Call c) {
        Map<Integer, List<Object>> req = read(c.bodyBytes);
        Map<Integer, List<Object>> pos = read(bytes(req, 6));
        String token = str(req, 3);
        String slot = str(pos, 1);
        int type = (int) num(pos, 8);
        int width = (int) num(pos, 2);
        int height = (int) num(pos, 3);
        if (store.where("ad_tokens", "token", token).isEmpty()) {
            BackendServer.log("ad service: bid request with a token it did not give (" + token + "): invalid token");
            return c.raw(200, PROTOBUF, new Pb().num(1, 2).bytes());
        }
        if (slot.startsWith("noad")) {
            BackendServer.log("ad service: no ad for slot " + slot);
            return c.raw(204, PROTOBUF, new byte[0]);
        }
        String format = type > 0 && type < FORMATS.length ? FORMATS[type] : "图文";
        // a slot that asks no size (0 or -1) gets a 16:9 creative
        if (width <= 0) {
            width = 640;
        }
        if (height <= 0) {
            height = width * 9 / 16;
        }
        boolean download = type == 2 || type == 3;
        JsonObject ad = new JsonObject();
        ad.addProperty("slot", slot);
        ad.addProperty("format", format);
        ad.addProperty("width", width);
        ad.addProperty("height", height);
        ad.addProperty("impressions", 0);
        ad.addProperty("clicks", 0);
        ad.add("events", new com.google.gson.JsonArray());
        store.insert("ads", ad);
        String adid = "ad-" + ad.get("id").getAsLong();
        String click = download ? BASE + "files/app.apk" : BASE + "page/" + adid;
        synchronized (store) {
            ad.addProperty("adid", adid);
            ad.addProperty("title", "内圈精选" + format + "广告");
            ad.addProperty("click", click);
        }
        String q = "?adid=" + adid + "&slot=" + enc(slot);

        Pb obj = new Pb();
        obj.str(1, adid);
        obj.num(2, 2);
        obj.str(3, "内圈精选" + format + "广告");
        obj.str(4, download ? "点击下载应用" : "点击查看详情");
        obj.str(5, "广告服务为" + format + "广告位投放的广告（" + width + "x" + height + "）");
        obj.str(6, BASE + "files/icon-" + type + ".png");
        obj.str(7, BASE + "files/creative-" + type + "-" + width + "x" + height + ".png");
        obj.str(8, BASE + "files/creative-" + type + "-" + width + "x" + height + ".png");
        obj.str(9, click);
        obj.str(10, BASE + "imp" + q + "&w=$$ADW$$&h=$$ADH$$");
        obj.str(12, BASE + "clk" + q + "&x=$$DOWNX$$&y=$$DOWNY$$");
        obj.num(18, width);
        obj.num(19, height);
        if (download) {
            obj.str(20, "{\"file_md5\":\"" + md5(apk()) + "\"}");
            Pb tracking = new Pb();
            tracking.str(1, BASE + "track" + q + "&ev=download_start");
            tracking.str(2, BASE + "track" + q + "&ev=download_complete");
            tracking.str(3, BASE + "track" + q + "&ev=install_start");
            tracking.str(4, BASE + "track" + q + "&ev=install_complete");
            obj.msg(21, tracking);
        }
        BackendServer.log("ad service: " + format + " ad " + adid + " for slot " + slot + " (" + width + "x" + height
                + "), click " + click);
        Pb resp = new Pb();
        resp.num(1, 0);
        resp.msg(2, obj);
        return c.raw(200, PROTOBUF, resp.bytes());
    }

    /** A UserActionReport: its clicks and download events, counted on their ads. */
    private void report(Call c) {
        Map<Integer, List<Object>> m = read(c.bodyBytes);
        for (Object a : all(m, 5)) {
            Map<Integer, List<Object>> click = read((byte[]) a);
            JsonObject ad = ad(str(click, 2));
            synchronized (store) {
                if (ad != null) {
                    ad.addProperty("clicks", ad.get("clicks").getAsInt() + 1);
                }
            }
            BackendServer.log("ad service: click on " + str(click, 2) + " in slot " + str(click, 3) + " at "
                    + flt(click, 4) + "," + flt(click, 5));
        }
        for (Object a : all(m, 6)) {
            Map<Integer, List<Object>> action = read((byte[]) a);
            int t = (int) num(action, 3);
            String name = t >= 0 && t < DOWNLOAD_ACTIONS.length ? DOWNLOAD_ACTIONS[t] : String.valueOf(t);
            event(str(action, 2), name);
            BackendServer.log("ad service: download event " + name + " of " + str(action, 2) + " (" + str(action, 10) + ")");
        }
    }

    /** imp, clk, track: the GET tracking URLs the SDK calls. */
    private void track(Call c) {
        String adid = c.query("adid");
        JsonObject ad = ad(adid);
        String what = c.rest.equals("imp") ? "impression" : c.rest.equals("clk") ? "click detection" : c.query("ev");
        synchronized (store) {
            if (ad != null && c.rest.equals("imp")) {
                ad.addProperty("impressions", ad.get("impressions").getAsInt() + 1);
            }
        }
        if (c.rest.equals("track")) {
            event(adid, what);
        }
        BackendServer.log("ad service: " + what + " of " + adid + " in slot " + c.query("slot")
                + (c.query("w") != null ? " (" + c.query("w") + "x" + c.query("h") + ")" : ""));
    }

    private void event(String adid, String name) {
        JsonObject ad = ad(adid);
        synchronized (store) {
            if (ad != null) {
                ad.getAsJsonArray("events").add(name);
            }
        }
    }

    private JsonObject ad(String adid) {
        List<JsonObject> found = adid == null ? new ArrayList<JsonObject>() : store.where("ads", "adid", adid);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The file, or from the start of a "bytes=N-" range to its end (206). */
    private JsonObject file(Call c) {
        byte[] body = apk();
        c.exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = c.exchange.getRequestHeaders().getFirst("Range");
        // Only an open-ended "bytes=N-" range is honoured. A "bytes=N-M" range, a suffix range,
        // several ranges, or a start at or past FILE_SIZE all get the whole 100 KiB file with
        // status 200, which HTTP allows a server to do when it ignores Range.
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from < FILE_SIZE) {
                byte[] rest = new byte[FILE_SIZE - from];
                System.arraycopy(body, from, rest, 0, rest.length);
                c.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (FILE_SIZE - 1) + "/" + FILE_SIZE);
                return c.raw(206, "application/vnd.android.package-archive", rest);
            }
        }
        BackendServer.log("ad service: app file downloaded");
        return c.raw(200, "application/vnd.android.package-archive", body);
    }

    private static byte[] apk() {
        byte[] body = new byte[FILE_SIZE];
        for (int i = 0; i < FILE_SIZE; i++) {
            body[i] = (byte) (i * 31 + 7);
        }
        return body;
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte d : MessageDigest.getInstance("MD5").digest(b)) {
                sb.append(String.format("%02x", d));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** A solid RGB PNG of w x h. */
    static byte[] png(int w, int h, int rgb) {
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (rgb >> 16);
                raw[i++] = (byte) (rgb >> 8);
                raw[i++] = (byte) rgb;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, w);
        int32(ihdr, h);
        ihdr.write(8);
        ihdr.write(2);
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int32(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        int32(out, (int) crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    /** A message being written in the protobuf wire format. */
    static class Pb {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Pb num(int field, long v) {
            varint(field << 3);
            varint(v);
            return this;
        }

        Pb str(int field, String v) {
            return len(field, v.getBytes(StandardCharsets.UTF_8));
        }

        Pb msg(int field, Pb m) {
            return len(field, m.bytes());
        }

        private Pb len(int field, byte[] b) {
            varint((field << 3) | 2);
            varint(b.length);
            out.write(b, 0, b.length);
            return this;
        }

        private void varint(long v) {
            while ((v & ~0x7FL) != 0) {
                out.write((int) ((v & 0x7F) | 0x80));
                v >>>= 7;
            }
            out.write((int) v);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /**
     * The fields of a message in the wire format: a varint as Long, a 32-bit value as Float, a
     * length-delimited one as byte[]. A body that is not a message gives what was read before the fault.
     */
    static Map<Integer, List<Object>> read(byte[] data) {
        Map<Integer, List<Object>> fields = new LinkedHashMap<Integer, List<Object>>();
        int[] pos = {0};
        try {
            // Fields are read only by wire type, with no schema: a 64-bit (wire type 1) value is
            // skipped and never stored, and a group or any other wire type ends the read, keeping
            // the fields read so far, whereas a schema-based protobuf parser keeps 64-bit fields
            // and reads groups.
            while (data != null && pos[0] < data.length) {
                long tag = varint(data, pos);
                int wire = (int) (tag & 7);
                Object v;
                if (wire == 0) {
                    v = varint(data, pos);
                } else if (wire == 5) {
                    int bits = (data[pos[0]] & 0xFF) | (data[pos[0] + 1] & 0xFF) << 8 | (data[pos[0] + 2] & 0xFF) << 16
                            | (data[pos[0] + 3] & 0xFF) << 24;
                    pos[0] += 4;
                    // Every 32-bit field comes back as a Float here, so a fixed32 or sfixed32
                    // integer reads as a float built from the same little-endian bits, not as the
                    // integer a schema-based protobuf parser would give.
                    v = Float.intBitsToFloat(bits);
                } else if (wire == 1) {
                    pos[0] += 8;
                    continue;
                } else if (wire == 2) {
                    int n = (int) varint(data, pos);
                    byte[] b = new byte[n];
                    System.arraycopy(data, pos[0], b, 0, n);
                    pos[0] += n;
                    v = b;
                } else {
                    break;
                }
                int field = (int) (tag >>> 3);
                if (!fields.containsKey(field)) {
                    fields.put(field, new ArrayList<Object>());
                }
                fields.get(field).add(v);
            }
        } catch (RuntimeException e) {
            BackendServer.log("ad service: message unreadable after " + pos[0] + " bytes");
        }
        return fields;
    }

    private static long varint(byte[] data, int[] pos) {
        long result = 0;
        for (int shift = 0; shift < 64; shift += 7) {
            int b = data[pos[0]++];
            result |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return result;
            }
        }
        throw new IllegalArgumentException("malformed varint");
    }

    private static List<Object> all(Map<Integer, List<Object>> m, int field) {
        List<Object> l = m.get(field);
        return l == null ? new ArrayList<Object>() : l;
    }

    private static byte[] bytes(Map<Integer, List<Object>> m, int field) {
        List<Object> l = all(m, field);
        return l.isEmpty() || !(l.get(0) instanceof byte[]) ? new byte[0] : (byte[]) l.get(0);
    }

    private static String str(Map<Integer, List<Object>> m, int field) {
        return new String(bytes(m, field), StandardCharsets.UTF_8);
    }

    private static long num(Map<Integer, List<Object>> m, int field) {
        List<Object> l = all(m, field);
        return l.isEmpty() || !(l.get(0) instanceof Long) ? 0 : (Long) l.get(0);
    }

    private static float flt(Map<Integer, List<Object>> m, int field) {
        List<Object> l = all(m, field);
        return l.isEmpty() || !(l.get(0) instanceof Float) ? 0 : (Float) l.get(0);
    }
}
