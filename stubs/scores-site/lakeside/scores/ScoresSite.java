/*
 * Stand-in for the Lakeside scores website (https://lakeside-scores.example), which can't be had
 * here. It serves HTTPS on 127.0.0.1: PUT /api/matches/<id> keeps the body a scorer sends (the
 * {"state": …} JSON that ScoreSnapshot reads), and GET /api/matches/<id> answers the latest one, or
 * 404 for an id it has not been sent. The app reaches it through stubs/scores-site/hosts and the
 * certificate that the build makes.
 * Start it after a build, as root (port 443):
 *   java stubs/scores-site/lakeside/scores/ScoresSite.java target/lakeside-scores.p12 changeit
 */
package lakeside.scores;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ScoresSite implements AutoCloseable {
    private static final String MATCHES = "/api/matches/";
    private final Map<String, byte[]> matches = new ConcurrentHashMap<>();
    private final HttpsServer server;

    public ScoresSite(String keystore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) { store.load(in, password.toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(MATCHES, this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring(MATCHES.length());
        byte[] body = null;
        int code;
        if ("PUT".equals(exchange.getRequestMethod())) {
            matches.put(id, exchange.getRequestBody().readAllBytes());
            code = 204;
        } else if ("GET".equals(exchange.getRequestMethod())) {
            body = matches.get(id);
            code = body == null ? 404 : 200;
        } else code = 405;
        if (body == null) { exchange.sendResponseHeaders(code, -1); exchange.close(); return; }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
    }

    @Override public void close() { server.stop(0); }

    public static void main(String[] args) throws Exception {
        new ScoresSite(args[0], args[1]);
        System.out.println("Lakeside scores stand-in on https://lakeside-scores.example (127.0.0.1:443)");
    }
}
