/*
 * Robolectric tests of HttpClient2 against local stub servers: fetchWhitelist reading a per-game
 * file, and postJson telling a JSON-object answer, a non-object answer and an HTTP error apart.
 */
package app.sdkutil;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import stubs.StubServer;
import stubs.WhitelistServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClient2Test {

    @Test
    public void fetchWhitelistGivesTheFileOrEmpty() throws Exception {
        File folder = Files.createTempDirectory("whitelist").toFile();
        Files.write(new File(folder, "g18_unisec.json").toPath(), "{\"uids\":[\"7\"]}".getBytes());
        // The stored name is the game id plus "_unisec.json", so "g18" finds the file and "g19"
        // finds nothing.
        WhitelistServer.serve(folder);

        assertEquals("{\"uids\":[\"7\"]}", HttpClient2.fetchWhitelist("g18", true));
        // Either value of the flag gives the same answer for an existing file.
        assertEquals("{\"uids\":[\"7\"]}", HttpClient2.fetchWhitelist("g18", false));
        assertEquals("", HttpClient2.fetchWhitelist("g19", false));
    }

    @Test
    public void postJsonAnswersBodyRequestFailOrEmpty() throws Exception {
        HttpServer server = StubServer.http();
        server.createContext("/", exchange -> {
            String body = StubServer.body(exchange);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/echo")) {
                StubServer.reply(exchange, 200, body);
            } else if (path.equals("/array")) {
                StubServer.reply(exchange, 200, "[" + body + "]");
            } else {
                StubServer.reply(exchange, 500, "{\"error\":\"down\"}");
            }
        });
        String base = StubServer.baseUrl(server);
        try {
            assertEquals("{\"order\":5}", HttpClient2.postJson("{\"order\":5}", base + "/echo"));
            // A 200 answer that is a JSON array rather than an object gives "request-fail".
            assertEquals("request-fail", HttpClient2.postJson("{\"order\":5}", base + "/array"));
            // A 500 status gives "", not the error body.
            assertEquals("", HttpClient2.postJson("{\"order\":5}", base + "/down"));
        } finally {
            server.stop(0);
        }
    }
}
