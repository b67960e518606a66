package backend;

import com.google.gson.JsonObject;

/**
 * One resource of the API: the requests to its host under its path prefix. handle answers the full
 * reply (Call.ok, Call.page) or null when no endpoint matches (404).
 */
public abstract class Resource {

    final String host;
    final String prefix;
    protected Store store;

    protected Resource(String host, String prefix) {
        this.host = host;
        this.prefix = prefix;
    }

    protected abstract JsonObject handle(Call c) throws ApiException;
}
