package backend;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * http://image.media-cdn.example/emoji/DIR/N.png: the media host of the emoji pictures (plain placeholder
 * pictures of the stand-in, resources emoji/DIR/N.png), reached over plain http: the app's JVM sends its
 * http requests to the stand-in's http listener as to a proxy (pom.xml: http.proxyHost, http.proxyPort).
 * Keeps no table.
 */
public class EmojiImageResource extends Resource {

    public EmojiImageResource() {
        super("image.media-cdn.example", "/emoji/");
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("GET", "*/*") && c.arg(0).matches("[a-z]+") && c.arg(1).matches("\\d+\\.png")) {
            byte[] png = bytes("/emoji/" + c.arg(0) + "/" + c.arg(1));
            if (png == null) {
                return c.raw(404, "text/plain", new byte[0]);
            }
            return c.raw(200, "image/png", png);
        }
        return null;
    }

    /** The resource's bytes, or null when there is none. */
    static byte[] bytes(String path) {
        InputStream in = EmojiImageResource.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
