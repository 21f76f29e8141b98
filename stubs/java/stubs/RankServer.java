package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device-rank service (https://rank.service.example/rank and
 * https://rank.oversea.example/rank) on the one HTTPS server of this machine. It answers
 * {code, rank, msg} from a table of device models (device_model of the query) that the caller
 * fills: code 0 with the model's rank, 404 for a model it lacks. With a client key it first checks
 * X-Client-Sign, the HMAC-SHA256 (hex) of "GET" + path?query (+ X-Client-Time + X-Client-Nonce
 * when sent): 401 when it is missing or wrong.
 */
public final class RankServer {
    private RankServer() {
    }

    /** ranks: device model to its rank, as JSON text written into the answer as it is. */
    public static void serve(Map<String, String> ranks, String clientKey) throws Exception {
        HttpsServer server = StubServer.https();
        stop();
        server.createContext("/rank", exchange -> {
            String model = null;
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                if (pair.startsWith("device_model=")) {
                    model = URLDecoder.decode(pair.substring("device_model=".length()), "UTF-8");
                }
            }
            String answer;
            if (null != clientKey && !signed(exchange, clientKey)) {
                answer = "{\"code\":401,\"msg\":\"bad sign\"}";
            } else if (ranks.containsKey(model)) {
                answer = "{\"code\":0,\"rank\":" + ranks.get(model) + ",\"msg\":\"\"}";
            } else {
                answer = "{\"code\":404,\"msg\":\"unknown device model\"}";
            }
            StubServer.reply(exchange, 200, answer);
        });
    }

    /** No service: the path answers 404. */
    public static void stop() throws Exception {
        try {
            StubServer.https().removeContext("/rank");
        } catch (IllegalArgumentException none) {
            // not served
        }
    }

    private static boolean signed(HttpExchange exchange, String key) {
        String src = "GET" + exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
        String time = exchange.getRequestHeaders().getFirst("X-Client-Time");
        if (null != time) {
            String nonce = exchange.getRequestHeaders().getFirst("X-Client-Nonce");
            src += time + (null == nonce ? "" : nonce);
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(src.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString().equals(exchange.getRequestHeaders().getFirst("X-Client-Sign"));
        } catch (Exception e) {
            return false;
        }
    }
}
