package backend;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * https://ads.example:8443/addam/v1/: the ad service of the bundled ad SDK, as a service that has no
 * ad to show. It speaks the SDK's protobuf messages: a bid request is answered 204 (no content),
 * a token request gets a token (TokenResp: 1 token, 2 damid), the app's slots are an empty
 * AppInfoResponse, reports are taken with 204, the SDK and layout configs are empty JSON. It also
 * serves files/app.apk (a fixed 100 KiB body, ranges allowed) for the SDK's downloader.
 */
public class AdResource extends Resource {

    static final int FILE_SIZE = 100 * 1024;
    private static final String PROTOBUF = "application/x-protobuf";
    private int issued;

    public AdResource() {
        super("ads.example", "/addam/v1/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("POST", "supply")) {
            BackendServer.log("ad service: no ad for this bid request");
            return c.raw(204, PROTOBUF, new byte[0]);
        }
        if (c.route("POST", "token")) {
            int n;
            synchronized (this) {
                n = ++issued;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            field(out, 1, "adtoken-" + n);
            field(out, 2, "damid-" + n);
            return c.raw(200, PROTOBUF, out.toByteArray());
        }
        if (c.route("GET", "slots")) {
            // no slot of this app is given to a third-party network
            return c.raw(200, PROTOBUF, new byte[0]);
        }
        if (c.route("POST", "click") || c.route("POST", "event") || c.route("POST", "third")
                || c.route("POST", "apps") || c.route("POST", "session")) {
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
        return null;
    }

    /** The file, or from the start of a "bytes=N-" range to its end (206). */
    private JsonObject file(Call c) {
        byte[] body = new byte[FILE_SIZE];
        for (int i = 0; i < FILE_SIZE; i++) {
            body[i] = (byte) (i * 31 + 7);
        }
        c.exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = c.exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from < FILE_SIZE) {
                byte[] rest = new byte[FILE_SIZE - from];
                System.arraycopy(body, from, rest, 0, rest.length);
                c.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (FILE_SIZE - 1) + "/" + FILE_SIZE);
                return c.raw(206, "application/vnd.android.package-archive", rest);
            }
        }
        return c.raw(200, "application/vnd.android.package-archive", body);
    }

    /** A length-delimited field of the protobuf wire format. */
    private static void field(ByteArrayOutputStream out, int number, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.write((number << 3) | 2);
        out.write(bytes.length);
        out.write(bytes, 0, bytes.length);
    }
}
