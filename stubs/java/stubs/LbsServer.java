package stubs;

import com.netease.ntunisdk.AESCryptoUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the LBS service behind the SDK prop UNISDK_LBS_URL, on a plain HTTP server of this
 * machine. Every /v1/&lt;method&gt; call (neighbor, a serverName, weather ...) places the caller at
 * lat/log of its query (or at the AES encrypted_lat_log when encrypted=true), keeps the player of
 * its body (user.roleid, else uid, else udid) there per gameid and serverid, and answers the other
 * players kept: within distance metres and period seconds when those are given, nearest first,
 * paged by cursor (the offset) and limit (20 when not given), in encrypted form when asked.
 */
public final class LbsServer {
    private final HttpServer server;
    private final String aesKey;
    private final List<JSONObject> players = new ArrayList<>();

    /** aesKey: the key that the SDK encrypts coordinates with. */
    public LbsServer(String aesKey) throws IOException {
        this.aesKey = aesKey;
        server = StubServer.http();
        server.createContext("/v1/", exchange -> {
            try {
                StubServer.reply(exchange, 200, answer(exchange).toString());
            } catch (Exception e) {
                StubServer.reply(exchange, 400, "{\"code\":400,\"msg\":\"" + e.getMessage() + "\"}");
            }
        });
    }

    /** The base URL to set as UNISDK_LBS_URL. */
    public String url() {
        return StubServer.baseUrl(server) + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject answer(HttpExchange exchange) throws Exception {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : null == raw ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        boolean encrypted = "true".equals(query.get("encrypted"));
        String[] latLog = encrypted ? AESCryptoUtils.decrypt(query.get("encrypted_lat_log"), aesKey).split(",")
                : new String[]{query.get("lat"), query.get("log")};
        double lat = Double.parseDouble(latLog[0]);
        double log = Double.parseDouble(latLog[1]);
        String area = query.get("gameid") + "|" + (query.containsKey("serverid") ? query.get("serverid") : "0");
        long now = System.currentTimeMillis();

        String body = StubServer.body(exchange);
        JSONObject user = body.isEmpty() ? null : new JSONObject(body).optJSONObject("user");
        String id = null == user ? "" : first(user.optString("roleid"), user.optString("uid"), user.optString("udid"));
        if (!id.isEmpty()) {
            players.removeIf(p -> area.equals(p.optString("area")) && id.equals(p.optString("id")));
            players.add(new JSONObject().put("area", area).put("id", id).put("user", user)
                    .put("lat", lat).put("log", log).put("time", now));
        }

        int distance = intOf(query.get("distance"), 0);
        int period = intOf(query.get("period"), 0);
        List<JSONObject> near = new ArrayList<>();
        for (JSONObject p : players) {
            double metres = metres(lat, log, p.getDouble("lat"), p.getDouble("log"));
            if (area.equals(p.optString("area")) && !id.equals(p.optString("id"))
                    && (0 == distance || metres <= distance) && (0 == period || now - p.getLong("time") <= period * 1000L)) {
                near.add(new JSONObject(p.toString()).put("metres", metres));
            }
        }
        near.sort((a, b) -> Double.compare(a.optDouble("metres"), b.optDouble("metres")));
        int cursor = intOf(query.get("cursor"), 0);
        int limit = intOf(query.get("limit"), 20);
        JSONArray results = new JSONArray();
        for (int i = cursor; i < near.size() && i < cursor + limit; i++) {
            JSONObject p = near.get(i);
            JSONObject location = new JSONObject();
            if (encrypted) {
                location.put("encrypted", true).put("encrypted_lat_log",
                        AESCryptoUtils.encrypt(p.getDouble("lat") + "," + p.getDouble("log"), aesKey));
            } else {
                location.put("lat", p.getDouble("lat")).put("log", p.getDouble("log"));
            }
            results.put(new JSONObject().put("user", p.get("user")).put("location", location));
        }
        String method = exchange.getRequestURI().getPath().substring("/v1/".length());
        return new JSONObject().put("code", 0).put("method", method).put("results", results)
                .put("cursor", cursor + limit < near.size() ? cursor + limit : 0);
    }

    private static String first(String... values) {
        for (String v : values) {
            if (!v.isEmpty()) {
                return v;
            }
        }
        return "";
    }

    private static int intOf(String value, int def) {
        return null == value ? def : Integer.parseInt(value);
    }

    /** Great-circle distance on a sphere of the Earth's mean radius. */
    private static double metres(double lat1, double log1, double lat2, double log2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLog = Math.toRadians(log2 - log1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLog / 2), 2);
        return 2 * 6371008.8 * Math.asin(Math.sqrt(a));
    }
}
