package cn.intracircle.cnt;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * For tests that talk to the backend stand-in (stubs/backend): starts it with stubs/backend/start.sh when
 * 127.0.0.1:8443 does not answer (and stops it when the tests end), and reads what it wrote to its log (target/backend.log).
 */
public final class BackendStandIn {

    private BackendStandIn() {
    }

    public static synchronized void ensureStarted() throws IOException, InterruptedException {
        if (answers()) {
            return;
        }
        Process p = new ProcessBuilder("bash", "stubs/backend/start.sh").inheritIO().start();
        if (p.waitFor() != 0 || !answers()) {
            throw new IllegalStateException("the backend stand-in did not start (stubs/backend/start.sh)");
        }
        // started here: stopped when this test JVM ends
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    new ProcessBuilder("bash", "stubs/backend/stop.sh").start().waitFor();
                } catch (Exception ignored) {
                }
            }
        });
    }

    private static boolean answers() {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress("127.0.0.1", 8443), 500);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The last SMS code the stand-in sent to the account, or null. */
    public static String lastSmsCode(String account) throws IOException {
        List<String> lines = Files.readAllLines(new File("target/backend.log").toPath(), StandardCharsets.UTF_8);
        Pattern p = Pattern.compile("SMS code for " + Pattern.quote(account) + ": (\\d+)");
        String code = null;
        for (String line : lines) {
            Matcher m = p.matcher(line);
            if (m.find()) {
                code = m.group(1);
            }
        }
        return code;
    }
}
