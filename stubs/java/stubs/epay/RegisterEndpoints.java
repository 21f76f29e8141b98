package stubs.epay;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Payment-server stand-in, part of registration and identity: device registration, config and
 * demotion rules, the identity page, real-name activation, phone codes and the short password.
 * The bound phone, real name, ID number and salted short-password hash are kept on the account.
 */
final class RegisterEndpoints {
    private RegisterEndpoints() {
    }

    static {
        PayServer.on("register_device.htm", RegisterEndpoints::register);
        PayServer.on("query_sdk_config.htm", r -> new JSONObject().put("configs", new JSONObject(PayServer.state().config)));
        PayServer.on("query_demote_config.htm", r -> new JSONObject(PayServer.state().demote.toString()));
        PayServer.on("account_identity_main.htm", RegisterEndpoints::identityMain);
        PayServer.on("send_phone_auth_code.htm", RegisterEndpoints::sendPhoneCode);
        PayServer.on("validate_phone_auth_code.htm", RegisterEndpoints::validatePhoneCode);
        PayServer.on("real_name_activate.htm", RegisterEndpoints::realNameActivate);
        PayServer.on("set_short_pay_pwd.htm", RegisterEndpoints::setShortPayPwd);
    }

    /** Whether the account passed an SMS check that real-name activation may rest on. */
    private static final String RISK_SMS = "riskSmsValid";

    private static JSONObject identityMain(PayServer.Request r) throws Exception {
        PayServer.Account a = r.account();
        JSONObject userInfo = new JSONObject().put("isBindMobile", a.phone != null);
        if (a.phone != null) {
            userInfo.put("bindMobile", a.phone);
        }
        return new JSONObject().put("protocolAdd", "https://pay.sdk.example/servicepact.htm")
                .put("hasValidRiskSms", Boolean.TRUE.equals(a.extra.get(RISK_SMS))).put("userInfo", userInfo);
    }

    private static JSONObject sendPhoneCode(PayServer.Request r) throws Exception {
        PayServer.Account a = r.account();
        String phone = r.body.optString("phoneNo");
        if (!phone.matches("1\\d{10}")) {
            throw new PayServer.Refusal("020001", "手机号格式不正确");
        }
        if (a.phone != null && !a.phone.equals(phone)) {
            throw new PayServer.Refusal("020006", "请使用账户绑定的手机号");
        }
        PayServer.state().sendSms(phone);
        return new JSONObject();
    }

    private static JSONObject validatePhoneCode(PayServer.Request r) throws Exception {
        PayServer.Account a = r.account();
        String phone = r.body.optString("phoneNo");
        String sent = PayServer.state().sms.get(phone);
        if (sent == null || !sent.equals(r.body.optString("authCode"))) {
            throw new PayServer.Refusal("020002", "验证码错误");
        }
        PayServer.state().sms.remove(phone);
        a.phone = phone;
        a.extra.put(RISK_SMS, true);
        return new JSONObject();
    }

    private static JSONObject realNameActivate(PayServer.Request r) throws Exception {
        PayServer.Account a = r.account();
        if (!Boolean.TRUE.equals(a.extra.get(RISK_SMS))) {
            throw new PayServer.Refusal("020003", "请先完成短信验证");
        }
        JSONObject info = r.body.getJSONObject("activateInfo");
        String name = r.decrypt(info.getString("realNameEncrypt"));
        String id = r.decrypt(info.getString("identityNoEncrypt"));
        if (name.trim().isEmpty() || !validIdentityNo(id)) {
            throw new PayServer.Refusal("020004", "姓名或身份证号不正确");
        }
        a.realName = name;
        a.identityNo = id.toUpperCase();
        a.extra.remove(RISK_SMS);
        return new JSONObject();
    }

    private static JSONObject setShortPayPwd(PayServer.Request r) throws Exception {
        PayServer.Account a = r.account();
        String pwd = r.body.optString("shortPayPwd");
        String factor = r.body.optString("shortPwdEncodeFactor");
        if (!pwd.matches("\\d{6}") || factor.isEmpty()) {
            throw new PayServer.Refusal("020005", "短密码须为6位数字");
        }
        VerifyEndpoints.setShortPwd(a, pwd, factor);
        return new JSONObject();
    }

    /** 18 characters whose last is the ISO 7064 MOD 11-2 check of the first 17. */
    static boolean validIdentityNo(String id) {
        if (!id.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
        }
        return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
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
