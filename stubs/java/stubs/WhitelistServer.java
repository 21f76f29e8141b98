package stubs;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;

/**
 * Stand-in for the whitelist CDN that HttpClient2.fetchWhitelist reads
 * (https://{domestic|overseas}.sdk.example/prod/whitelist/&lt;gameId&gt;_unisec.json): a static-file
 * server over a folder. A file that is there is served as it is; any other path answers 404.
 */
public final class WhitelistServer {
    private WhitelistServer() {
    }

    public static void serve(File folder) throws Exception {
        HttpsServer server = StubServer.https();
        try {
            server.removeContext("/prod/whitelist/");
        } catch (IllegalArgumentException none) {
            // first time
        }
        server.createContext("/prod/whitelist/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/prod/whitelist/".length());
            File file = new File(folder, name);
            if (!name.contains("/") && file.isFile()) {
                StubServer.reply(exchange, 200, "application/json", Files.readAllBytes(file.toPath()));
            } else {
                StubServer.reply(exchange, 404, "text/plain", "not found".getBytes());
            }
        });
    }
}
