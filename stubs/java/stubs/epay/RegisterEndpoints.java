package stubs.epay;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Payment-server stand-in, part of registration and identity: device registration, config and
 * demotion rules, the identity page, real-name activation, phone codes and the short password.
 */
final class RegisterEndpoints {
    private RegisterEndpoints() {
    }

    static {
        PayServer.on("register_device.htm", RegisterEndpoints::register);
        PayServer.on("query_sdk_config.htm", r -> new JSONObject().put("configs", new JSONObject(PayServer.state().config)));
        PayServer.on("query_demote_config.htm", r -> new JSONObject(PayServer.state().demote.toString()));
    }

    /**
     * A device gets a session of the account of its login token, or else of its own device account.
     * A re-registration drops the device's earlier sessions.
     */
    private static JSONObject register(PayServer.Request r) throws Exception {
        PayServer.State state = PayServer.state();
        String deviceId = r.body.optString("deviceId");
        if (deviceId.isEmpty()) {
            throw new PayServer.Refusal("016003", "设备信息缺失");
        }
        PayServer.Account account;
        String token = r.body.optString("epayToken");
        if (!token.isEmpty()) {
            account = state.tokens.get(token);
            if (account == null) {
                throw new PayServer.Refusal("016002", "登录令牌无效");
            }
        } else {
            account = state.devices.computeIfAbsent(deviceId, d -> new PayServer.Account());
        }
        if (r.body.optBoolean("reRegister")) {
            if (r.body.optString("salt").isEmpty()) {
                throw new PayServer.Refusal("016004", "重新注册缺少salt");
            }
            for (Iterator<PayServer.Session> it = state.sessions.values().iterator(); it.hasNext(); ) {
                if (it.next().deviceId.equals(deviceId)) {
                    it.remove();
                }
            }
        }
        PayServer.Session session = state.newSession(deviceId, account);
        return new JSONObject().put("sessionId", session.id).put("publicKey", state.publicKey());
    }
}
