/*
 * Serves the wallet, pay-password, trade-order and red-packet routes of the payment service from
 * one shared store, and locks on that store wherever a balance, status or count changes. handle
 * sends each route to its method. pay and wechatPaid turn a waiting order into a withdrawal in
 * progress, a wallet top-up, or a packet built by makePacket. open and unpack then move shares of
 * packets into the callers' wallets.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * https://server.example:8443/payment/: the wallet (balance in fen, pay password), trade orders paid from
 * the wallet or by WeChat (whose pay service stands in as never paid: only a test reports a payment, at
 * wechat_notify/), red packets sent, opened ("tiny
 * packets") and, for split packets, helped open ("unpack"). Money comes in only by a paid top-up or an opened
 * share; a red packet sent into a chat carries the packet's JSON (chatText, for ChatResource).
 *
 * Tables: "wallet" by user id {pay_pwd_init, amount, withdraw_max, withdraw_min, withdraw_times} (fen);
 * "pay_password" by user id {password}; "trade" {owner_id, no, product {no, name, price}, detail, type,
 * total_fee, pay_mode, status}; "packet" {owner_id, owner, no, type 1 normal / 2 split, amount, unpack_num,
 * used, unpacked_count, status, desc, cover}; "tiny_packet" (one opener's share) {owner_id, owner, no,
 * packet_no, packet, value, type, status, unpacked_count, web_url}; "unpack" (a help to open a share)
 * {owner_id, owner, tiny_packet_no, tiny_packet, value, owned_value, unpacked_time}.
 */
public class PaymentResource extends Resource {

    /** Trade status codes of the app: 1 waiting, 2 in progress, 3 paid, 4 failed, 5 rebate, 6 closed. */
    static final int WAITING = 1, IN_PROGRESS = 2, PAID = 3;
    /** Product numbers of the app (BonusProductFactory): packets normal and split, top-up, withdraw. */
    static final String NORMAL_PACKET = "ic01000001", SPLIT_PACKET = "ic01000002", TOP_UP = "ic01000004",
            WITHDRAW = "ic01000005";

    private final SecureRandom random = new SecureRandom();

    public PaymentResource() {
        super("server.example", "/payment/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("GET", "wallet/")) {
            return c.ok(wallet(c.user()));
        }
        if (c.route("POST", "reset_password/")) {
            return resetPassword(c);
        }
        if (c.route("POST", "change_password/")) {
            return changePassword(c);
        }
        if (c.route("POST", "trade/")) {
            return c.ok(createTrade(c));
        }
        if (c.route("GET", "trade/detail/")) {
            return c.ok(trade(c.user(), c.query("trade_no")));
        }
        if (c.route("GET", "trade/")) {
            return c.page(store.where("trade", "owner_id", c.user().id));
        }
        if (c.route("POST", "pay/")) {
            return c.ok(pay(c));
        }
        if (c.route("GET", "pay_params/")) {
            return c.ok(payParams(c));
        }
        if (c.route("POST", "wechat_notify/")) {
            return c.ok(wechatPaid(c));
        }
        if (c.route("GET", "packet/")) {
            return withAmount(c.page(store.where("packet", "owner_id", c.user().id)), "packet", "owner_id", c.user().id, "amount");
        }
        if (c.route("GET", "packet/detail/")) {
            return c.ok(packet(c.user(), c.query("packet_no")));
        }
        if (c.route("POST", "packet/tiny_packet/")) {
            return c.ok(open(c));
        }
        if (c.route("GET", "packet/tiny_packet/")) {
            String no = c.query("packet_no");
            return withAmount(c.page(store.where("tiny_packet", "packet_no", no)), "tiny_packet", "packet_no", no, "value");
        }
        if (c.route("GET", "tiny_packet/detail/")) {
            return c.ok(tinyPacket(c.query("tiny_packet_no")));
        }
        if (c.route("GET", "tiny_packet/")) {
            long me = c.user().id;
            return withAmount(c.page(store.where("tiny_packet", "owner_id", me)), "tiny_packet", "owner_id", me, "value");
        }
        if (c.route("POST", "tiny_packet/unpack/")) {
            return c.ok(unpack(c));
        }
        if (c.route("GET", "tiny_packet/unpack/")) {
            String no = c.query("tiny_packet_no");
            return withAmount(c.page(store.where("unpack", "tiny_packet_no", no)), "unpack", "tiny_packet_no", no, "owned_value");
        }
        if (c.route("GET", "unpack_packet/")) {
            long me = c.user().id;
            return withAmount(c.page(store.where("unpack", "owner_id", me)), "unpack", "owner_id", me, "owned_value");
        }
        return null;
    }

    /**
     * The user's wallet (amounts in fen), made empty on first use: {pay_pwd_init, amount, withdraw_max,
     * withdraw_min, withdraw_times}.
     */
    JsonObject wallet(Store.User user) {
        synchronized (store) {
            JsonObject w = store.table("wallet").get(user.id);
            if (w == null) {
                w = new JsonObject();
                w.addProperty("pay_pwd_init", false);
                w.addProperty("amount", 0L);
                w.addProperty("withdraw_max", 500000L);
                w.addProperty("withdraw_min", 100L);
                w.addProperty("withdraw_times", 3);
                store.table("wallet").put(user.id, w);
            }
            return w;
        }
    }

    private void addBalance(Store.User user, long fen) {
        JsonObject w = wallet(user);
        w.addProperty("amount", w.get("amount").getAsLong() + fen);
    }

    /** The pay password is set again with a code sent to the user's account. */
    private JsonObject resetPassword(Call c) throws ApiException {
        Store.User user = c.user();
        String account = c.need("account");
        if (!store.useCode(account, c.str("code"))) {
            throw ApiException.fail(2000005, "wrong verify code");
        }
        setPassword(user, c.need("password"));
        return c.ok();
    }

    /** Sets the first pay password (no old one needed then), or changes it given the old one. */
    private JsonObject changePassword(Call c) throws ApiException {
        Store.User user = c.user();
        synchronized (store) {
            JsonObject w = wallet(user);
            if (w.get("pay_pwd_init").getAsBoolean() && !c.need("old_password").equals(payPassword(user))) {
                throw ApiException.fail(2000004, "wrong pay password");
            }
            setPassword(user, c.need("new_password"));
        }
        return c.ok();
    }

    private void setPassword(Store.User user, String password) {
        synchronized (store) {
            JsonObject p = new JsonObject();
            p.addProperty("password", password);
            store.table("pay_password").put(user.id, p);
            wallet(user).addProperty("pay_pwd_init", true);
        }
    }

    private String payPassword(Store.User user) {
        JsonObject p = store.table("pay_password").get(user.id);
        return p == null ? null : p.get("password").getAsString();
    }

    private static JsonObject product(String no) throws ApiException {
        String name;
        if (NORMAL_PACKET.equals(no)) {
            name = "普通红包";
        } else if (SPLIT_PACKET.equals(no)) {
            name = "拼手气红包";
        } else if (TOP_UP.equals(no)) {
            name = "零钱充值";
        } else if (WITHDRAW.equals(no)) {
            name = "零钱提现";
        } else {
            throw ApiException.fail(2120009, "no product " + no);
        }
        JsonObject p = new JsonObject();
        p.addProperty("no", no);
        p.addProperty("name", name);
        p.addProperty("desc", name);
        return p;
    }

    /** A new order, waiting to be paid: {no, product, detail, type, total_fee, pay_mode, status, ...}. */
    private JsonObject createTrade(Call c) throws ApiException {
        Store.User user = c.user();
        long fee = c.num("total_fee", 0);
        if (fee <= 0) {
            throw ApiException.badRequest("total_fee must be positive");
        }
        JsonObject order = new JsonObject();
        order.addProperty("owner_id", user.id);
        order.addProperty("no", "T" + store.nextId());
        JsonObject product = product(c.need("product_no"));
        product.addProperty("price", fee);
        order.add("product", product);
        order.addProperty("detail", c.str("detail"));
        order.addProperty("comment", (String) null);
        order.addProperty("count", 1);
        order.addProperty("type", c.num("type", 1));
        order.addProperty("total_fee", fee);
        order.add("pay_mode", c.body().get("pay_mode")); // the mode the app chose, else none yet
        order.addProperty("status", WAITING);
        order.addProperty("rebate_value", 0L);
        return store.insert("trade", order);
    }

    private JsonObject trade(Store.User user, String no) throws ApiException {
        for (JsonObject t : store.where("trade", "no", no)) {
            if (t.get("owner_id").getAsLong() == user.id) {
                return t;
            }
        }
        throw ApiException.fail(2120006, "no trade " + no);
    }

    /**
     * Pays a waiting order from the wallet with the pay password: a withdrawal leaves the balance and is
     * in progress; a red packet leaves it and the packet is made, its number written into the order's
     * detail. A top-up cannot be paid from the wallet.
     */
    private JsonObject pay(Call c) throws ApiException {
        Store.User user = c.user();
        synchronized (store) {
            JsonObject order = trade(user, c.need("trade_no"));
            if (order.get("status").getAsInt() != WAITING) {
                throw ApiException.fail(2120006, "trade already paid or closed");
            }
            if (!wallet(user).get("pay_pwd_init").getAsBoolean()) {
                throw ApiException.fail(2000013, "pay password not set");
            }
            if (!c.need("password").equals(payPassword(user))) {
                throw ApiException.fail(2000004, "wrong pay password");
            }
            String product = order.getAsJsonObject("product").get("no").getAsString();
            long fee = order.get("total_fee").getAsLong();
            if (TOP_UP.equals(product)) {
                throw ApiException.fail(2120009, "a top-up is paid by WeChat");
            }
            JsonObject w = wallet(user);
            if (w.get("amount").getAsLong() < fee) {
                throw ApiException.fail(2120008, "balance not enough");
            }
            if (WITHDRAW.equals(product)) {
                if (w.get("withdraw_times").getAsInt() <= 0) {
                    throw ApiException.fail(2120009, "no withdrawals left today");
                }
                w.addProperty("withdraw_times", w.get("withdraw_times").getAsInt() - 1);
                addBalance(user, -fee);
                order.addProperty("status", IN_PROGRESS);
            } else {
                addBalance(user, -fee);
                JsonObject packet = makePacket(user, order, product);
                order.addProperty("detail", packet.toString());
                order.addProperty("status", PAID);
            }
            order.addProperty("pay_mode", 1);
            order.addProperty("update_time", Store.now());
            return order;
        }
    }

    private JsonObject makePacket(Store.User user, JsonObject order, String product) throws ApiException {
        JsonObject packet;
        try {
            JsonElement detail = order.get("detail");
            packet = detail == null || detail.isJsonNull() ? new JsonObject()
                    : JsonParser.parseString(detail.getAsString()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw ApiException.badRequest("bad red packet detail");
        }
        packet.addProperty("owner_id", user.id);
        packet.add("owner", Call.GSON.toJsonTree(user));
        packet.addProperty("no", "P" + store.nextId());
        packet.addProperty("type", SPLIT_PACKET.equals(product) ? 2 : 1);
        packet.addProperty("amount", order.get("total_fee").getAsLong());
        if (!packet.has("unpack_num")) {
            packet.addProperty("unpack_num", 1);
        }
        packet.addProperty("used", 0L);
        packet.addProperty("unpacked_count", 0);
        packet.addProperty("status", 0);
        return store.insert("packet", packet);
    }

    /**
     * WeChat pay parameters of a waiting order. The stand-in's WeChat never reports a payment, so the
     * order stays waiting.
     */
    private JsonObject payParams(Call c) throws ApiException {
        JsonObject order = trade(c.user(), c.query("trade_no"));
        if (order.get("status").getAsInt() != WAITING) {
            throw ApiException.fail(2120006, "trade already paid or closed");
        }
        if (c.query("pay_mode") != null) {
            order.addProperty("pay_mode", c.queryLong("pay_mode", 2)); // the mode the app pays by
        }
        // In WeChat Pay, appid and partnerid come from the merchant account, prepayid is issued by
        // WeChat's unified-order call, and sign is computed over the other fields with the
        // merchant key. This stub makes no such call: appid, partnerid and sign are fixed, and the
        // prepay id is only the order number with a prefix, so the app cannot complete a real
        // payment with these parameters.
        JsonObject wechat = new JsonObject();
        wechat.addProperty("appid", "wx-stand-in");
        wechat.addProperty("partnerid", "stand-in");
        wechat.addProperty("prepayid", "prepay-" + order.get("no").getAsString());
        wechat.addProperty("package", "Sign=WXPay");
        wechat.addProperty("noncestr", Long.toHexString(random.nextLong()));
        wechat.addProperty("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        wechat.addProperty("sign", "stand-in");
        JsonObject params = new JsonObject();
        params.add("wechat", wechat);
        return params;
    }

    /**
     * What WeChat's pay service would tell the server once an order is paid ({"prepayid"}); the stand-in's
     * WeChat never pays, so only a test calls this. A top-up goes into the wallet, a red packet is made.
     */
    private JsonObject wechatPaid(Call c) throws ApiException {
        // WeChat Pay reports a payment with a signed notification naming the merchant's order
        // number, and the receiving server checks that signature before trusting it. This stub
        // reads only a prepayid from the JSON body, checks no signature, and finds the order by
        // stripping the prepay- prefix that payParams added.
        String prepay = c.need("prepayid");
        synchronized (store) {
            JsonObject order = findOne("trade", "no", prepay.replaceFirst("^prepay-", ""), "trade");
            if (order.get("status").getAsInt() != WAITING) {
                return order;
            }
            Store.User user = store.user(order.get("owner_id").getAsLong());
            String product = order.getAsJsonObject("product").get("no").getAsString();
            if (TOP_UP.equals(product)) {
                addBalance(user, order.get("total_fee").getAsLong());
            } else if (NORMAL_PACKET.equals(product) || SPLIT_PACKET.equals(product)) {
                order.addProperty("detail", makePacket(user, order, product).toString());
            }
            order.addProperty("pay_mode", 2);
            order.addProperty("status", PAID);
            order.addProperty("update_time", Store.now());
            return order;
        }
    }

    private JsonObject findOne(String table, String field, String value, String what) throws ApiException {
        List<JsonObject> found = store.where(table, field, value);
        if (found.isEmpty()) {
            throw ApiException.fail(2120004, "no " + what + " " + value);
        }
        return found.get(0);
    }

    /** The packet, with the caller's own opened share of it ("tiny_packet") when there is one. */
    private JsonObject packet(Store.User user, String no) throws ApiException {
        synchronized (store) {
            JsonObject packet = findOne("packet", "no", no, "red packet").deepCopy();
            for (JsonObject t : store.where("tiny_packet", "packet_no", no)) {
                if (t.get("owner_id").getAsLong() == user.id) {
                    packet.add("tiny_packet", t);
                }
            }
            return packet;
        }
    }

    /**
     * Opens a share of a packet: a normal packet gives each of its count an equal share, a split packet a
     * random share of what is left (the last share takes the rest). The share goes to the opener's wallet.
     */
    private JsonObject open(Call c) throws ApiException {
        Store.User user = c.user();
        synchronized (store) {
            JsonObject packet = findOne("packet", "no", c.need("packet_no"), "red packet");
            for (JsonObject t : store.where("tiny_packet", "packet_no", packet.get("no").getAsString())) {
                if (t.get("owner_id").getAsLong() == user.id) {
                    return t;
                }
            }
            int count = packet.get("unpack_num").getAsInt();
            int opened = packet.get("unpacked_count").getAsInt();
            long left = packet.get("amount").getAsLong() - packet.get("used").getAsLong();
            if (opened >= count || left <= 0) {
                throw ApiException.fail(2120003, "red packet all taken");
            }
            long value;
            if (opened == count - 1) {
                value = left;
            } else if (packet.get("type").getAsInt() == 2) {
                long fair = left / (count - opened);
                value = Math.max(1, Math.min(left - (count - opened - 1), 1 + (long) (random.nextDouble() * fair * 2)));
            } else {
                value = packet.get("amount").getAsLong() / count;
            }
            packet.addProperty("used", packet.get("used").getAsLong() + value);
            packet.addProperty("unpacked_count", opened + 1);
            if (opened + 1 >= count) {
                packet.addProperty("status", 2);
            }
            addBalance(user, value);

            JsonObject tiny = new JsonObject();
            tiny.addProperty("owner_id", user.id);
            tiny.add("owner", Call.GSON.toJsonTree(user));
            tiny.addProperty("no", "TP" + store.nextId());
            tiny.addProperty("packet_no", packet.get("no").getAsString());
            tiny.add("packet", packet.deepCopy());
            tiny.addProperty("value", value);
            tiny.addProperty("type", packet.get("type").getAsInt());
            tiny.addProperty("status", 0);
            tiny.addProperty("unpacked_count", 0);
            tiny.addProperty("web_url", "https://app.server.example:8443/packet/" + tiny.get("no").getAsString() + "/");
            return store.insert("tiny_packet", tiny);
        }
    }

    private JsonObject tinyPacket(String no) throws ApiException {
        return findOne("tiny_packet", "no", no, "opened red packet");
    }

    /**
     * Helps open someone's share of a split packet, once per helper: the helper gets 1% of the share (at
     * least 1 fen) from the stand-in, and the share's record counts the help.
     */
    private JsonObject unpack(Call c) throws ApiException {
        Store.User user = c.user();
        synchronized (store) {
            JsonObject tiny = tinyPacket(c.need("tiny_packet_no"));
            if (tiny.get("owner_id").getAsLong() == user.id) {
                throw ApiException.fail(2120003, "cannot help open one's own red packet");
            }
            for (JsonObject u : store.where("unpack", "tiny_packet_no", tiny.get("no").getAsString())) {
                if (u.get("owner_id").getAsLong() == user.id) {
                    return u;
                }
            }
            long owned = Math.max(1, tiny.get("value").getAsLong() / 100);
            addBalance(user, owned);
            tiny.addProperty("unpacked_count", tiny.get("unpacked_count").getAsInt() + 1);
            JsonObject u = new JsonObject();
            u.addProperty("owner_id", user.id);
            u.add("owner", Call.GSON.toJsonTree(user));
            u.addProperty("tiny_packet_no", tiny.get("no").getAsString());
            u.add("tiny_packet", tiny.deepCopy());
            u.addProperty("value", tiny.get("value").getAsLong());
            u.addProperty("owned_value", owned);
            u.addProperty("unpacked_time", Store.now());
            JsonObject saved = store.insert("unpack", u);
            return saved;
        }
    }

    /**
     * What a chat message about a red packet carries as its text (ChatResource): the packet itself (content
     * type 8, by its number) or a share of a split packet to help open (9, by the share's number), as JSON;
     * else the id as it was sent.
     */
    static String chatText(Store store, int contentType, String no) {
        String table = contentType == 8 ? "packet" : contentType == 9 ? "tiny_packet" : null;
        if (table != null && no != null) {
            synchronized (store) {
                List<JsonObject> found = store.where(table, "no", no);
                if (!found.isEmpty()) {
                    return found.get(0).toString();
                }
            }
        }
        return no;
    }

    /** A list reply with the sum of the field over all the records matched ("amount"). */
    private JsonObject withAmount(JsonObject reply, String table, String field, Object value, String sumOf) {
        long sum = 0;
        List<JsonObject> all = new ArrayList<JsonObject>(store.where(table, field, value));
        for (JsonObject r : all) {
            if (r.has(sumOf) && !r.get(sumOf).isJsonNull()) {
                sum += r.get(sumOf).getAsLong();
            }
        }
        reply.addProperty("amount", sum);
        return reply;
    }
}
