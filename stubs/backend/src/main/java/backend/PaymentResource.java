package backend;

import com.google.gson.JsonObject;

/**
 * https://server.example:8443/payment/: the user's wallet.
 */
public class PaymentResource extends Resource {

    public PaymentResource() {
        super("server.example", "/payment/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("GET", "wallet/")) {
            return c.ok(wallet(c.user()));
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
}
