package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in plumbing: the servers that the stand-ins in stubs/ answer on, all on this machine.
 * {@link #https()} is the one HTTPS server on port 443 that the fixed host names of the code
 * reach (stubs/hosts maps them to 127.0.0.1); its certificate is made by the build
 * (target/stubs/keystore.jks) and trusted by the test JVM. {@link #http()} gives a plain HTTP
 * server on a free port, for base URLs that are settings.
 */
public final class StubServer {
    private static final String KEYSTORE = "target/stubs/keystore.jks";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private StubServer() {
    }

    public static HttpsServer https() throws Exception {
        // kept in the system properties: each Robolectric sandbox loads this class anew, and all
        // of them share the one port
        synchronized (System.class) {
            HttpsServer https = (HttpsServer) System.getProperties().get(HttpsServer.class);
            if (https != null) {
                return https;
            }
            KeyStore ks = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ctx));
            https.start();
            System.getProperties().put(HttpsServer.class, https);
            return https;
        }
    }

    public static HttpServer http() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        return server;
    }

    public static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    public static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void reply(HttpExchange exchange, int code, String json) throws IOException {
        reply(exchange, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
