package backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

/**
 * The service's own state, no table: the latest release of the app (a data file under stubs/backend/data,
 * data/version.json unless the stand-in's option `--version FILE` or a test names another) with its file at
 * https://server.example:8443/download/NAME, and a maintenance window during which every other request (but the ad
 * service's) is
 * answered HTTP 503 with meta code 1000000 and the window (meta.range). Only the stand-in's option
 * `--maintenance MINUTES` or a test's call sets maintenance: POST /system/maintenance/ {"minutes": N} (0 ends
 * it); a test's POST /system/version/ {"file": NAME} picks another release file.
 */
public class SystemResource extends Resource {

    static final String DOWNLOAD = "https://server.example:8443/download/";

    /** stubs/backend/data. */
    static File dataDir = new File("stubs/backend/data");
    private static String versionFile = "version.json";
    private static JsonObject maintenance;

    public SystemResource() {
        super("server.example", "/");
    }

    /** The options after the key store: --version FILE, --maintenance MINUTES. */
    static void options(String[] args, int from) {
        for (int i = from; i + 1 < args.length; i += 2) {
            if (args[i].equals("--version")) {
                versionFile = new File(args[i + 1]).getName();
            } else if (args[i].equals("--maintenance")) {
                setMaintenance(Long.parseLong(args[i + 1]));
            }
        }
    }

    static synchronized JsonObject latestVersion() {
        try {
            String text = new String(Files.readAllBytes(new File(dataDir, versionFile).toPath()), StandardCharsets.UTF_8);
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("no release data " + versionFile, e);
        }
    }

    private static synchronized void setMaintenance(long minutes) {
        if (minutes <= 0) {
            maintenance = null;
            BackendServer.log("maintenance ended");
            return;
        }
        OffsetDateTime start = OffsetDateTime.now(ZoneOffset.ofHours(8)).truncatedTo(ChronoUnit.SECONDS);
        JsonObject range = new JsonObject();
        range.addProperty("start_time", start.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        range.addProperty("end_time", start.plusMinutes(minutes).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        maintenance = range;
        BackendServer.log("maintenance until " + range.get("end_time").getAsString());
    }

    /** During maintenance the answer to any request but the switch itself, else null. */
    static synchronized JsonObject maintenanceReply(Call c) {
        // the ad service (ads.example) is another service: not under this maintenance
        if (maintenance == null || c.host.equals("ads.example")
                || (c.host.equals("server.example") && c.path.startsWith("/system/"))) {
            return null;
        }
        JsonObject reply = Call.meta(1000000, "server under maintenance");
        reply.getAsJsonObject("meta").add("range", maintenance.deepCopy());
        return reply;
    }

    @Override
    protected JsonObject handle(Call c) throws ApiException {
        if (c.route("POST", "system/maintenance/")) {
            setMaintenance(c.num("minutes", 0));
            return c.ok();
        }
        if (c.route("POST", "system/version/")) {
            synchronized (SystemResource.class) {
                versionFile = new File(c.need("file")).getName();
            }
            return c.ok(latestVersion());
        }
        if (c.route("GET", "download/*")) {
            // the release's package: a body of the release's size made from its name (no real package)
            JsonObject latest = latestVersion();
            if (!c.arg(0).equals(latest.get("file").getAsString())) {
                throw ApiException.notFound("file " + c.arg(0));
            }
            byte[] body = new byte[64 * 1024];
            byte[] name = c.arg(0).getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < body.length; i++) {
                body[i] = name[i % name.length];
            }
            return c.raw(200, "application/vnd.android.package-archive", body);
        }
        return null;
    }
}
