package backend;

import com.google.gson.JsonObject;

/**
 * https://server.example:8443/setting/function/N/: whether the user may use an app function (1: red
 * packets); every function is open.
 */
public class FunctionResource extends Resource {

    public FunctionResource() {
        super("server.example", "/setting/function/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("GET", "*/")) {
            c.user();
            JsonObject perm = new JsonObject();
            perm.addProperty("id", c.argLong(0));
            perm.addProperty("name", c.argLong(0) == 1 ? "red_packet" : "function");
            perm.addProperty("has_perm", true);
            return c.ok(perm);
        }
        return null;
    }
}
