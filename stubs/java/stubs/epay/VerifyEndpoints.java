package stubs.epay;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.face.FaceCheck;

/**
 * Payment-server stand-in, part of verification: pay password checks and changes, the
 * password-free switch, codes sent to the safe phone, fingerprint pay (the device's key, kept
 * for the account), the account service's login-password check, the face check (its way,
 * an order for the face-check SDK and its signed result), and security_validate.htm, which checks
 * what the client answers a challenge with. A check that passes marks the session as verified, which a password
 * change (when one is set) and the switch ask for; they use the mark up.
 */
public final class VerifyEndpoints {
    private static final String VERIFIED = "verifiedSession";
    private static final String CODE_TYPE = "codeType";
    private static final String FINGER_KEY = "fingerKey";
    private static final String FACE_ORDER = "faceOrder";
    /** Login passwords of the account service's accounts, by account id. */
    private static final Map<String, String> URS = new ConcurrentHashMap<>();

    private VerifyEndpoints() {
    }

    static {
        PayServer.on("validate_pwd.htm", VerifyEndpoints::validatePwd);
        PayServer.on("reset_short_pay_pwd.htm", VerifyEndpoints::resetPwd);
        PayServer.on("close_risk.htm", VerifyEndpoints::closeRisk);
        PayServer.on("send_validate_code.htm", VerifyEndpoints::sendCode);
        PayServer.on("security_validate.htm", VerifyEndpoints::securityValidate);
        PayServer.on("query_fingerprint.htm", r -> new JSONObject().put("fingerprintPermissionDto",
                new JSONObject().put("isCanUseFingerprintPay", r.account().extra.containsKey(FINGER_KEY))));
        PayServer.on("open_fingerprint_pay.htm", r -> {
            r.account().extra.put(FINGER_KEY, fingerKey(r, r.body.optString("fingerprintKey")));
            return new JSONObject();
        });
        PayServer.on("verify_urs_pwd.htm", r -> {
            r.account();
            String id = r.body.optString("accountId");
            if (!URS.containsKey(id) || !URS.get(id).equals(r.body.optString("loginPwd"))) {
                throw new PayServer.Refusal("060040", "账号或密码错误");
            }
            return new JSONObject().put("loginId", id).put("loginToken", PayServer.randomHex(16));
        });
        PayServer.on("get_face_verify_info.htm", r -> {
            PayServer.Account a = r.account();
            return new JSONObject().putOpt("realName", a.realName).put("isRealName", a.realName != null)
                    .put("faceDegraded", Boolean.TRUE.equals(a.extra.get("faceDegraded")))
                    .put("suggestChannel", a.extra.getOrDefault("faceChannel", "WEBANK_SDK")).put("checkType", "LIVE")
                    .put("h5FaceUrl", "https://epay.example/face.html")
                    .put("agreementInfo", new JSONObject().put("agreementTitle", "人脸识别服务协议")
                            .put("agreementAddress", "https://epay.example/face_agreement.html"));
        });
        PayServer.on("face_webank_init.htm", r -> {
            PayServer.Account a = r.account();
            if (a.identityNo == null) {
                throw new PayServer.Refusal("060050", "请先完成实名认证");
            }
            String orderNo = PayServer.randomHex(8);
            String faceId = PayServer.sha("SHA-256", a.identityNo + orderNo);
            a.extra.put(FACE_ORDER, orderNo + "|" + faceId);
            return new JSONObject().put("orderNo", orderNo).put("faceId", faceId);
        });
        PayServer.on("face_webank_result.htm", r -> {
            Object order = r.account().extra.remove(FACE_ORDER);
            String[] o = order != null ? order.toString().split("\\|") : new String[]{"", ""};
            if (!o[0].equals(r.body.optString("orderNo")) || !FaceCheck.sign(o[1], o[0]).equals(r.body.optString("sign"))) {
                throw new PayServer.Refusal("060051", "刷脸结果无效");
            }
            markVerified(r);
            if ("modifyMobile".equals(r.body.optString("scene"))) {
                WalletEndpoints.flow(r).put("oldVerified", "true");
            }
            return new JSONObject();
        });
        PayServer.on("close_fingerprint_pay.htm", r -> {
            r.account().extra.remove(FINGER_KEY);
            return new JSONObject();
        });
    }

    /** The device's fingerprint key, from RSA(key + sessionId). */
    private static String fingerKey(PayServer.Request r, String encrypted) throws Exception {
        String plain = encrypted.isEmpty() ? "" : r.rsaDecrypt(encrypted);
        r.account();
        if (!plain.endsWith(r.session.id) || plain.length() == r.session.id.length()) {
            throw new PayServer.Refusal("060030", "指纹信息无效");
        }
        return plain.substring(0, plain.length() - r.session.id.length());
    }

    /** An SMS, or a call that speaks the code (the VVC types), to the safe phone. */
    private static JSONObject sendCode(PayServer.Request r) throws Exception {
        PayServer.Account a = r.account();
        if (a.phone == null) {
            throw new PayServer.Refusal("060020", "未绑定安全手机");
        }
        a.extra.put(CODE_TYPE, r.body.optString("smsType"));
        PayServer.state().sendSms(a.phone);
        return new JSONObject();
    }

    /** Checks the one item that the client answers with; a pass marks the session verified. */
    private static JSONObject securityValidate(PayServer.Request r) throws Exception {
        PayServer.Account a = r.account();
        JSONObject code = r.body.has("protectSmsValidItem") ? r.body.getJSONObject("protectSmsValidItem") : r.body.optJSONObject("phoneVVCValidItem");
        if (code != null) {
            String sent = a.phone != null ? PayServer.state().sms.get(a.phone) : null;
            if (sent == null || !code.optString("type").equals(a.extra.get(CODE_TYPE)) || !sent.equals(code.optString("validContent"))) {
                throw new PayServer.Refusal("060021", "验证码错误，请重新输入");
            }
            PayServer.state().sms.remove(a.phone);
        } else if (r.body.has("challengeInfo")) {
            JSONObject info = r.body.getJSONObject("challengeInfo");
            boolean passed = info.has("payFingerPrint") ? fingerKey(r, info.getString("payFingerPrint")).equals(a.extra.get(FINGER_KEY))
                    : shortPwdMatches(a, info.optString("shortPayPwd"));
            if (!passed) {
                throw new PayServer.Refusal("060032", info.has("payFingerPrint") ? "指纹验证失败，请使用密码" : "支付密码错误，请重新输入");
            }
        } else if (r.body.has("fingerprintValidItem")) {
            String key = fingerKey(r, r.body.getJSONObject("fingerprintValidItem").optString("validContent"));
            if (!key.equals(a.extra.get(FINGER_KEY))) {
                throw new PayServer.Refusal("060031", "指纹验证失败，请使用密码");
            }
        } else {
            throw new PayServer.Refusal("060022", "缺少验证信息");
        }
        markVerified(r);
        return new JSONObject();
    }

    public static void addUrsAccount(String accountId, String loginPwd) {
        URS.put(accountId, loginPwd);
    }

    public static boolean shortPwdMatches(PayServer.Account a, String pwd) {
        return a.shortPwdHash != null && a.shortPwdHash.equals(PayServer.sha("SHA-256", pwd + a.shortPwdFactor));
    }

    public static void setShortPwd(PayServer.Account a, String pwd, String factor) {
        a.shortPwdFactor = factor;
        a.shortPwdHash = PayServer.sha("SHA-256", pwd + factor);
    }

    static void markVerified(PayServer.Request r) throws PayServer.Refusal {
        r.account().extra.put(VERIFIED, r.session.id);
    }

    /** Takes the session's verified mark; none refuses. */
    private static void useVerified(PayServer.Request r) throws PayServer.Refusal {
        if (!r.session.id.equals(r.account().extra.remove(VERIFIED))) {
            throw new PayServer.Refusal("060010", "请先完成身份验证");
        }
    }

    private static JSONObject validatePwd(PayServer.Request r) throws Exception {
        PayServer.Account a = r.account();
        if (a.shortPwdHash == null) {
            throw new PayServer.Refusal("060002", "未设置支付密码");
        }
        if (!shortPwdMatches(a, r.body.optString("shortPayPwd"))) {
            throw new PayServer.Refusal("060001", "支付密码错误，请重新输入");
        }
        markVerified(r);
        return new JSONObject();
    }

    private static JSONObject resetPwd(PayServer.Request r) throws Exception {
        PayServer.Account a = r.account();
        String pwd = r.body.optString("shortPayPwd");
        if (!pwd.matches("\\d{6}")) {
            throw new PayServer.Refusal("060003", "支付密码须为6位数字");
        }
        if (a.shortPwdHash != null) {
            useVerified(r);
        }
        setShortPwd(a, pwd, r.body.optString("shortPwdEncodeFactor"));
        return new JSONObject();
    }

    private static JSONObject closeRisk(PayServer.Request r) throws Exception {
        useVerified(r);
        r.account().extra.put("riskSwitch", r.body.optInt("switchValue"));
        return new JSONObject();
    }
}
