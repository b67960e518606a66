package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's servers (server.example, api.example, app.server.example, api.backend.example,
 * all on port 8443): an HTTPS server on 127.0.0.1:8443 that routes each request by its Host header and
 * path to the resource that answers it; and the app's plain-http media hosts (image.media-cdn.example...),
 * reached through an http listener on 127.0.0.1:8080 that the app's JVM uses as its http proxy. Usage: java -jar backend-stand-in.jar KEYSTORE
 * [--version FILE] [--maintenance MINUTES] (SystemResource)
 */
public class BackendServer implements HttpHandler {

    private final Store store;
    private final List<Resource> resources = new ArrayList<Resource>();

    BackendServer(Store store) {
        this.store = store;
    }

    void add(Resource r) {
        r.store = store;
        resources.add(r);
    }

    static synchronized void log(String line) {
        System.out.println(Store.now() + " " + line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        String keystore = args.length > 0 ? args[0] : "keystore.jks";
        BackendServer backend = new BackendServer(new Store());
        backend.add(new FriendResource());
        backend.add(new PublicAccountResource());
        backend.add(new AccountResource());
        // before the publish resource: it answers publish/ID/ when ID is an activity
        for (String host : new String[] {"api.example", "app.server.example", "api.backend.example"}) backend.add(new ActivityResource(host));
        backend.add(new PaymentResource());
        backend.add(new FunctionResource());
        backend.add(new AdResource());
        backend.add(new SettingResource());
        backend.add(new CommentResource());
        backend.add(new SystemResource());
        SystemResource.dataDir = new File(new File(keystore).getAbsoluteFile().getParentFile(), "data");
        SystemResource.options(args, 1);
        backend.add(new ChatResource());
        backend.add(new EmojiResource());
        backend.add(new EmojiImageResource());
        backend.add(new GroupResource());
        backend.add(new GroupResource("/friend/group/"));
        backend.add(new FileResource());
        backend.add(new PublishResource());
        backend.add(new VoteResource());

        KeyStore ks = KeyStore.getInstance("JKS");
        InputStream in = new FileInputStream(keystore);
        try {
            ks.load(in, "changeit".toCharArray());
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // the media hosts are plain http: the app's JVM reaches them through this listener as its http proxy
        HttpServer media = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 64);
        media.createContext("/", backend);
        media.setExecutor(Executors.newFixedThreadPool(4));
        media.start();

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", backend);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        log("backend stand-in listening on https://127.0.0.1:8443 and (http proxy) 127.0.0.1:8080");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject reply;
        Call call = null;
        try {
            call = new Call(exchange, store);
            // a token the stand-in did not issue is refused, whatever the endpoint
            if (call.token() != null && store.userForToken(call.token()) == null) {
                throw ApiException.unauthorized();
            }
            reply = SystemResource.maintenanceReply(call);
            if (reply != null) {
                status = 503;
            }
            for (Resource r : resources) {
                if (reply != null) {
                    break;
                }
                if (r.host.equals(call.host) && call.path.startsWith(r.prefix)) {
                    call.rest = call.path.substring(r.prefix.length());
                    reply = r.handle(call);
                    if (reply != null) {
                        break;
                    }
                }
            }
            if (reply == null) {
                status = 404;
                reply = Call.meta(404, "no endpoint " + call.method + " " + call.host + call.path);
            }
        } catch (ApiException e) {
            status = e.status;
            reply = Call.meta(e.code, e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = Call.meta(500, String.valueOf(e));
            e.printStackTrace(System.out);
        }
        if (call != null && call.rawBody != null) {
            status = call.rawStatus;
        }
        log((call == null ? exchange.getRequestURI().toString() : call.toString()) + " -> " + status + " "
                + reply.getAsJsonObject("meta").get("code"));
        if (call != null && call.rawBody != null) {
            exchange.getResponseHeaders().set("Content-Type", call.rawType);
            exchange.sendResponseHeaders(status, call.rawBody.length == 0 ? -1 : call.rawBody.length);
            exchange.getResponseBody().write(call.rawBody);
            exchange.close();
            return;
        }
        byte[] bytes = Call.GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
