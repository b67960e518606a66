/*
 * Gives tests a local backend process. ensureStarted launches it with a script when its port
 * refuses a connection, and registers the stop script to run when the JVM exits. settle and
 * freshRequestQueue keep Volley and ad-SDK work from one test out of the next, lastSmsCode reads
 * codes from the backend's log, and request sends a direct HTTP call. The app's Volley queue is
 * reached by reflection on the static requestQueue field of BaseHttpAdapter: settle inspects it,
 * and freshRequestQueue stops and clears it.
 */
package cn.intracircle.cnt;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sysato.me.api.base.BaseHttpAdapter;
import com.teltenor.device.image.core.ImageLoader2;
import com.teltenor.http.HttpQueue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * For tests that talk to the backend stand-in (stubs/backend): starts it with stubs/backend/start.sh when
 * 127.0.0.1:8443 does not answer (and stops it when the tests end), and reads what it wrote to its log (target/backend.log).
 */
public final class BackendStandIn {

    private BackendStandIn() {
    }

    /**
     * Synchronized so two callers never launch the script together. The queue is replaced even
     * when the backend already answers, so every caller starts with a new Volley queue.
     */
    public static synchronized void ensureStarted() throws IOException, InterruptedException {
        freshRequestQueue();
        if (answers()) {
            return;
        }
        Process p = new ProcessBuilder("bash", "stubs/backend/start.sh").inheritIO().start();
        // A zero exit status is not enough: the port must also accept a connection afterwards,
        // else the caller gets an IllegalStateException.
        if (p.waitFor() != 0 || !answers()) {
            throw new IllegalStateException("the backend stand-in did not start (stubs/backend/start.sh)");
        }
        // started here: stopped when this test JVM ends
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                try {
                    // Errors from the stop script are ignored, as the JVM is exiting either way.
                    new ProcessBuilder("bash", "stubs/backend/stop.sh").start().waitFor();
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * A plain TCP connect with a 500 ms timeout. Any IOException, whether refused or timed out,
     * counts as not answering, and the socket is closed in both cases.
     */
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

    /**
     * Drops the app's Volley queue (it lives for the whole run), so that the next request makes a new one: a
     * request of an earlier test class whose answer Robolectric dropped at that test's end stays in flight
     * in the old queue and would hold back every later request to the same URL.
     */
    private static void freshRequestQueue() {
        try {
            Field field = BaseHttpAdapter.class.getDeclaredField("requestQueue");
            field.setAccessible(true);
            // Reads and clears the field under the BaseHttpAdapter class lock. stop() ends the old
            // queue's dispatcher threads, and the null field lets the next request build a new
            // queue.
            synchronized (BaseHttpAdapter.class) {
                RequestQueue queue = (RequestQueue) field.get(null);
                if (queue != null) {
                    queue.stop();
                    field.set(null, null);
                }
            }
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field becomes an unchecked error, so every test that
            // relies on this fails at once.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lets the app's requests in flight finish: idles the main looper until the app's Volley queue holds
     * none, at most about 10 s, then leaves that queue behind. For the end of a test that sent requests (after
     * its log-out): Robolectric drops what is still queued on the main looper when a test ends, and a request
     * whose answer is dropped stays in flight in the app's queue (it lives for the whole run), holding back
     * every later request to the same URL.
     */
    public static void settle() throws Exception {
        // Ad work is waited for first, because its answers also land on the main looper that the
        // loop below idles.
        settleAds();
        Field field = BaseHttpAdapter.class.getDeclaredField("requestQueue");
        field.setAccessible(true);
        Object queue = field.get(null);
        if (queue == null) {
            return;
        }
        // mCurrentRequests is Volley's set of requests that were added and have not finished. The
        // set itself is read, not a copy, so the loop sees it shrink.
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        Set<?> inFlight = (Set<?>) current.get(queue);
        // 200 rounds with a 50 ms sleep give the limit of about 10 s. Each round idles the main
        // looper first, so delivered answers run and their requests leave the set.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked under the set's own lock, because requests are added to and removed from it
            // on other threads.
            synchronized (inFlight) {
                if (inFlight.isEmpty()) {
                    break;
                }
            }
            Thread.sleep(50);
        }
        // what is still out (sent by a screen as the test ended) stays with the old queue
        freshRequestQueue();
    }

    /**
     * Lets the ad loads that a screen started end within the test: the ad SDK asks for ads on its own HTTP queue
     * thread (HttpQueue) and for their pictures on its image loader's threads (ImageLoader2), both living for the
     * whole run, and each hands its answer to the main looper. An answer handed over after the test's end (after
     * Robolectric emptied the main looper) ran in the next test's set-up, before its application was made: the ad
     * view's impression runnable then read the location through the SDK's static DeviceInfo, which still held the
     * earlier application (an NPE in ShadowContextImpl.checkPermission). Waits, at most about 10 s, until the
     * queue has run what it held and no picture is loading, idling the main looper.
     */
    private static void settleAds() throws Exception {
        // A marker task: its latch reaching zero is taken to mean the queue has run what was
        // queued ahead of it.
        final CountDownLatch queued = new CountDownLatch(1);
        HttpQueue.getInstance().enqueue(new HttpQueue.HttpTask() {
            @Override
            public void run() {
                queued.countDown();
            }
        });
        // The field is declared on ImageLoader and read from the ImageLoader2 instance on every
        // round, since the engine can be null until a load begins.
        Field engineField = ImageLoader.class.getDeclaredField("engine");
        engineField.setAccessible(true);
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean loading = queued.getCount() > 0;
            Object engine = engineField.get(ImageLoader2.getInstance());
            // A pool counts as busy when a thread is working or tasks wait in its queue. A field
            // that holds anything other than a ThreadPoolExecutor is ignored.
            for (String name : new String[] {"taskDistributor", "taskExecutor", "taskExecutorForCachedImages"}) {
                // getDeclaredField throws NoSuchFieldException when a name is absent, and that
                // ends settleAds and its caller with the exception.
                Field f = engine == null ? null : engine.getClass().getDeclaredField(name);
                if (f != null) {
                    f.setAccessible(true);
                    Object executor = f.get(engine);
                    if (executor instanceof ThreadPoolExecutor && (((ThreadPoolExecutor) executor).getActiveCount() > 0
                            || !((ThreadPoolExecutor) executor).getQueue().isEmpty())) {
                        loading = true;
                    }
                }
            }
            // Returns only when the marker has run, no pool is busy and the main looper has
            // nothing due. Otherwise it gives up without an error after 200 rounds of 50 ms.
            if (!loading && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    /** The last SMS code the stand-in sent to the account, or null. */
    public static String lastSmsCode(String account) throws IOException {
        // Reads the whole log on each call and keeps the last match, so a resent code replaces an
        // earlier one. A missing log file throws IOException.
        List<String> lines = Files.readAllLines(new File("target/backend.log").toPath(), StandardCharsets.UTF_8);
        // Pattern.quote stops characters in the account, such as a leading plus, from acting as
        // regex syntax. The code returned is the run of digits after the colon.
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

    /** A request to the stand-in as the token's user (none: null), with a JSON body or none; its answer, whole. */
    public static JSONObject request(String method, String url, JSONObject body, String token) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        http.setRequestMethod(method);
        if (token != null) {
            // Adds a Bearer header only when a token is given. A null token sends the request
            // without one.
            http.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/json");
            OutputStream out = http.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        // Statuses of 400 and above are read from the error stream, so a refusal's JSON body is
        // returned instead of being thrown as an IOException.
        InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads to the end of the stream. The whole body must be one JSON object, or the
        // JSONObject constructor throws.
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return new JSONObject(bytes.toString("UTF-8"));
    }
}
