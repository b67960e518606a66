/*
 * Sets two switches on the test backend's system resource by HTTP POST: the release file it serves
 * and a maintenance window. Each call sends a small JSON body and throws on any status other than
 * 200.
 */
package cn.intracircle.cnt;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * For tests: sets the backend stand-in's own service state (stubs/backend SystemResource), which only a
 * test or the stand-in's start options may set: the latest release file and the maintenance window.
 */
public final class ServiceState {

    private ServiceState() {
    }

    /** The release the stand-in offers: a file under stubs/backend/data (version.json by default). */
    public static void latestVersion(String file) throws Exception {
        // The file name goes into the JSON text unescaped, so it must contain no quote or
        // backslash.
        post("version/", "{\"file\":\"" + file + "\"}");
    }

    /** A maintenance window of the minutes from now; 0 ends it. */
    public static void maintenance(int minutes) throws Exception {
        // The minutes go into the JSON as a bare number.
        post("maintenance/", "{\"minutes\":" + minutes + "}");
    }

    private static void post(String path, String json) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("https://server.example:8443/system/" + path).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        OutputStream out = http.getOutputStream();
        out.write(json.getBytes("UTF-8"));
        out.close();
        if (http.getResponseCode() != 200) {
            throw new IllegalStateException("stand-in refused " + path + ": " + http.getResponseCode());
        }
        InputStream in = http.getInputStream();
        // Reads the body to its end before closing, so HttpURLConnection can reuse the connection
        // for the next call.
        while (in.read() >= 0) {
        }
        in.close();
    }
}
