package stubs.epay;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import stubs.StubServer;

/**
 * Stand-in for the payment server (epay): a plain HTTP server on this machine that answers the
 * JSON POSTs of the SDK's HttpClient at {base}/{endpoint} from accounts kept in memory. Each part
 * of the SDK brings its endpoints in a class of its own in this package (see {@link #PARTS}) that
 * registers them with {@link #on} when it is loaded. Answers are {"retcode":"000000",...}; a
 * {@link Refusal} answers its code. Payments answer unpaid unless a test calls
 * {@code state().payAllowed = true}.
 */
public final class PayServer {
    /** The endpoint classes of the parts: registration and identity, verification, wallet, pay. */
    private static final String[] PARTS = {"RegisterEndpoints", "VerifyEndpoints", "WalletEndpoints", "PayEndpoints"};
    private static final Map<String, Handler> HANDLERS = new ConcurrentHashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;
    private static volatile State state;

    private PayServer() {
    }

    public interface Handler {
        JSONObject handle(Request request) throws Exception;
    }

    /** A refusal by the server: its code and message are the answer. */
    public static final class Refusal extends Exception {
        public final String code;

        public Refusal(String code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    public static final class Request {
        public final String endpoint;
        public final JSONObject body;
        public final Session session;

        Request(String endpoint, JSONObject body, Session session) {
            this.endpoint = endpoint;
            this.body = body;
            this.session = session;
        }

        /** The account of the request's session; an unknown session is refused. */
        public Account account() throws Refusal {
            if (session == null) {
                throw new Refusal("016001", "会话已失效，请重新登录");
            }
            return session.account;
        }

        /** A value that the client AES-encrypted under its session key, in plain text. */
        public String decrypt(String base64) throws Exception {
            account();
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey(session.id).getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        }

        /** A value that the client RSA-encrypted under the server's public key, in plain text. */
        public String rsaDecrypt(String base64) throws Exception {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, state.keyPair.getPrivate());
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        }
    }

    public static final class Account {
        public String realName;
        public String identityNo;
        public String phone;
        public String payPwd;
        public String shortPwdHash;
        public String shortPwdFactor;
        public long balanceCents;
        public final List<Map<String, Object>> cards = new ArrayList<>();
        /** What other parts keep for the account. */
        public final Map<String, Object> extra = new HashMap<>();
    }

    public static final class Session {
        public final String id;
        public final String deviceId;
        public final Account account;

        Session(String id, String deviceId, Account account) {
            this.id = id;
            this.deviceId = deviceId;
            this.account = account;
        }
    }

    public static final class State {
        public final KeyPair keyPair;
        public final Map<String, Session> sessions = new ConcurrentHashMap<>();
        /** Accounts by device, for devices that register without a login token. */
        public final Map<String, Account> devices = new ConcurrentHashMap<>();
        /** Accounts by login token (epayToken). */
        public final Map<String, Account> tokens = new ConcurrentHashMap<>();
        /** The last SMS code sent to each phone, as the phone would show it. */
        public final Map<String, String> sms = new ConcurrentHashMap<>();
        /** The config entries that query_sdk_config.htm gives. */
        public final Map<String, Object> config = new ConcurrentHashMap<>();
        /** The demotion rules that query_demote_config.htm gives. */
        public final JSONObject demote = new JSONObject();
        public volatile boolean payAllowed;

        State() throws Exception {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            keyPair = gen.generateKeyPair();
            config.put("epaysdk_static_urls", Map.of("helpMainUrl", "https://pay.sdk.example/help.htm",
                    "onlineCustomerServiceUrl", "https://pay.sdk.example/service.htm", "queryCardGuideUrl", "https://pay.sdk.example/card_guide.htm"));
        }

        public String publicKey() {
            return Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
        }

        public Session newSession(String deviceId, Account account) {
            Session s = new Session(randomHex(16), deviceId, account);
            sessions.put(s.id, s);
            return s;
        }

        /** Sends a six-digit code to the phone. */
        public String sendSms(String phone) {
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            sms.put(phone, code);
            return code;
        }
    }

    /** Starts the server (once) with fresh accounts; the answer is the base URL for the SDK. */
    public static synchronized String start() throws Exception {
        state = new State();
        if (server == null) {
            for (String part : PARTS) {
                try {
                    Class.forName(PayServer.class.getPackage().getName() + "." + part);
                } catch (ClassNotFoundException notBuilt) {
                    // that part has no endpoints yet
                }
            }
            server = StubServer.http();
            server.createContext("/api/", exchange -> {
                String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
                String answer = answer(endpoint, StubServer.body(exchange));
                StubServer.reply(exchange, 200, answer);
            });
        }
        return StubServer.baseUrl(server) + "/api/";
    }

    public static State state() {
        return state;
    }

    public static void on(String endpoint, Handler handler) {
        HANDLERS.put(endpoint, handler);
    }

    static String answer(String endpoint, String text) {
        JSONObject out;
        try {
            Handler handler = HANDLERS.get(endpoint);
            if (handler == null) {
                throw new Refusal("404", "no such endpoint: " + endpoint);
            }
            JSONObject body = new JSONObject(text.isEmpty() ? "{}" : text);
            out = handler.handle(new Request(endpoint, body, state.sessions.get(body.optString("sessionId"))));
            if (!out.has("retcode")) {
                out.put("retcode", "000000");
                out.put("retdesc", "成功");
            }
        } catch (Refusal r) {
            out = fail(r.code, r.getMessage());
        } catch (Exception e) {
            out = fail("999999", "服务器错误: " + e);
        }
        return out.toString();
    }

    private static JSONObject fail(String code, String desc) {
        JSONObject out = new JSONObject();
        try {
            out.put("retcode", code);
            out.put("retdesc", desc);
        } catch (Exception ignored) {
            // plain strings
        }
        return out;
    }

    public static String aesKey(String sessionId) {
        return sha("MD5", sessionId).substring(0, 16);
    }

    public static String sha(String algorithm, String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
