package stubs.epay;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubs.epay.PayServer.Account;
import stubs.epay.PayServer.Refusal;

/**
 * Stand-in endpoints of the pay part (card pay, online-bank pay, deposit and withdraw) of the
 * payment server. Registered when {@link PayServer} loads this class. Money moves (a payment, a
 * deposit, a withdraw, a recharge card) only when the test has set {@code payAllowed}; otherwise
 * they answer {@link #UNPAID}.
 */
public final class PayEndpoints {
    /** The banks whose online banking takes payments, and their pay pages. */
    static final Map<String, String> BANK_PAGES = new ConcurrentHashMap<>();

    static final String UNPAID = "070001";
    /** A payment above this needs a face check (-7402) unless the account has passed one. */
    static final BigDecimal FACE_LIMIT = new BigDecimal("5000");
    /** The cards that banks hold under each identity number (bankNo, bank, tail, phone, needSms). */
    public static final Map<String, List<Map<String, Object>>> SAME_IDENTITY_CARDS = new ConcurrentHashMap<>();
    /** The withdraw fee: 0.1% of the amount, rounded up to the cent. */
    static final BigDecimal FEE_RATE = new BigDecimal("0.001");

    static {
        BANK_PAGES.put("ICBC", "https://ebank.example/pay?bank=ICBC");
        BANK_PAGES.put("CCB", "https://ebank.example/pay?bank=CCB");

        PayServer.on("query_H5_ebank_url.htm", req -> {
            req.account();
            String page = BANK_PAGES.get(req.body.optString("bankId"));
            return new JSONObject().put("h5EbankUrl", page != null ? page : "");
        });
        // A bank's one-key add-card page: the bank binds a card of it at once; the page carries its quickPayId.
        PayServer.on("query_one_key_add_card_url.htm", req -> {
            Account a = req.account();
            String bankId = req.body.optString("bankId");
            String bin = WalletEndpoints.BINS.entrySet().stream().filter(e -> e.getValue()[0].equals(bankId)).map(Map.Entry::getKey)
                    .findFirst().orElseThrow(() -> new Refusal("060001", "暂不支持该银行卡，请更换"));
            JSONObject bank = WalletEndpoints.bin(bin, null, null);
            Map<String, Object> card = new HashMap<>();
            card.put("quickPayId", "qp" + PayServer.randomHex(6));
            for (String key : new String[]{"bankId", "bankName", "cardType", "bankStyleColor"}) {
                card.put(key, bank.get(key));
            }
            synchronized (a) {
                a.cards.add(card);
            }
            return new JSONObject().put("h5EbankUrl", "https://ebank.example/onekey?bank=" + bankId + "&quickPayId=" + card.get("quickPayId"));
        });
        PayServer.on("query_combination_epay_order.htm", req -> {
            req.account();
            return new JSONObject().put("mainOrderId", "M" + PayServer.randomHex(8));
        });
        PayServer.on("query_retention_info.htm", req -> new JSONObject().put("retentionInfos", new JSONArray()
                .put(new JSONObject().put("title", "添加银行卡即可完成支付").put("content", "支持主流银行储蓄卡和信用卡"))));
        PayServer.on("query_identity_info.htm", req -> {
            Account a = req.account();
            return new JSONObject().putOpt("maskedTrueName", a.realName == null ? null : "*" + a.realName.substring(1))
                    .putOpt("maskedCertNo", a.identityNo == null ? null : a.identityNo.substring(0, 1) + "****************" + a.identityNo.substring(17))
                    .put("identityAuthText", "授权网易支付查询您名下的银行卡，用于快速添加").put("identityOrigin", "EPAY")
                    .put("identified", a.realName != null).put("hasShortPwd", a.shortPwdHash != null);
        });
        PayServer.on("upload_risk_info.htm", req -> {
            req.account().extra.put("riskInfo", req.body.optJSONObject("riskInfo"));
            return new JSONObject();
        });
        PayServer.on("pay.htm", PayEndpoints::pay);
        PayServer.on("query_same_identity_bank_cards.htm", req -> {
            Account a = req.account();
            if (a.identityNo == null) {
                throw new Refusal("040090", "请先完成实名认证");
            }
            JSONArray cards = new JSONArray();
            for (Map<String, Object> held : SAME_IDENTITY_CARDS.getOrDefault(a.identityNo, new ArrayList<>())) {
                JSONObject c = new JSONObject(held);
                c.remove("phone");
                cards.put(c.put("mobilePhone", WalletEndpoints.mask((String) held.get("phone"))));
            }
            return new JSONObject().put("bankCards", cards).put("agreementInfos", new JSONArray()
                    .put(new JSONObject().put("agreementTitle", "《银行卡信息同步授权书》").put("agreementAddress", "https://help.example/card/sync")));
        });
        PayServer.on("send_sync_card_sms.htm", req -> {
            Map<String, Object> held = held(req.account(), req.body.optString("bankNo"));
            PayServer.state().sendSms((String) held.get("phone"));
            return new JSONObject();
        });
        PayServer.on("sync_owned_card.htm", req -> {
            Account a = req.account();
            Map<String, Object> held = held(a, req.body.optString("bankNo"));
            if (Boolean.TRUE.equals(held.get("needSms"))) {
                WalletEndpoints.checkSms((String) held.get("phone"), req.body.optString("authCode"));
            }
            Map<String, Object> card = new HashMap<>();
            card.put("quickPayId", "qp" + PayServer.randomHex(6));
            for (String key : new String[]{"bankId", "bankName", "cardType", "cardNoTail"}) {
                card.put(key, held.get(key));
            }
            card.put("mobilePhone", WalletEndpoints.mask((String) held.get("phone")));
            synchronized (a) {
                a.cards.add(card);
            }
            return new JSONObject(card);
        });
        PayServer.on("query_deposit_home.htm", req -> home(req.account(), false));
        PayServer.on("query_withdraw_home.htm", req -> home(req.account(), true));
        PayServer.on("deposit.htm", req -> {
            Account a = req.account();
            BigDecimal amount = checkPay(req, a);
            synchronized (a) {
                a.balanceCents += cents(amount);
            }
            return new JSONObject().put("totalAmount", amount.toPlainString());
        });
        PayServer.on("withdraw.htm", req -> {
            Account a = req.account();
            Map<String, Object> card = card(a, req.body.optString("quickPayId"));
            if (Boolean.TRUE.equals(card.get("needFullCardNo"))
                    && !req.body.optString("cardNumber").endsWith(String.valueOf(card.get("cardNoTail")))) {
                throw new Refusal("080010", "卡号与所选银行卡不符");
            }
            BigDecimal amount = new BigDecimal(req.body.optString("amount", "0"));
            if (cents(amount) > a.balanceCents) {
                throw new Refusal("080011", "超出可提现金额");
            }
            checkPay(req, a);
            BigDecimal fee = amount.multiply(FEE_RATE).setScale(2, RoundingMode.UP);
            synchronized (a) {
                a.balanceCents -= cents(amount);
            }
            return new JSONObject().put("withdrawId", "W" + PayServer.randomHex(6)).put("totalAmount", amount.toPlainString())
                    .put("handFee", fee.toPlainString()).put("actualAmount", amount.subtract(fee).toPlainString());
        });
        PayServer.on("query_recharge_cards_service.htm", req -> {
            req.account();
            JSONObject transfer = new JSONObject().put("agreementTitle", "《充值卡转让及使用协议》").put("agreementAddress", "https://help.example/recharge/transfer");
            JSONObject reminder = new JSONObject().put("agreementTitle", "充值卡说明").put("agreementAddress", "https://help.example/recharge/reminder");
            JSONArray cards = new JSONArray()
                    .put(rechargeCard("MOBILE", "移动充值卡", true, "50", "100"))
                    .put(rechargeCard("SINOPEC", "中石化加油卡", true, "100", "500"))
                    .put(rechargeCard("UNICOM", "联通充值卡", false, "50"));
            return new JSONObject().put("agreementInfos", new JSONObject().put("transferAgreement", transfer).put("reminderAgreement", reminder))
                    .put("rechargeCardsServiceInfo", cards);
        });
        PayServer.on("recharge_card_charge.htm", req -> {
            Account a = req.account();
            JSONObject info = req.body.getJSONObject("rechargeCardInfo");
            if (!info.optString("cardNo").matches("\\d{10,19}") || !info.optString("cardPwd").matches("\\d{6,21}")) {
                throw new Refusal("080020", "充值卡卡号或密码有误");
            }
            if (!PayServer.state().payAllowed) {
                throw new Refusal(UNPAID, "充值未成功");
            }
            BigDecimal face = new BigDecimal(info.getString("faceValue"));
            synchronized (a) {
                a.balanceCents += cents(face);
            }
            return new JSONObject().put("chargeAmount", face.toPlainString()).put("chargeArrivalTime", "预计10分钟内到账");
        });
    }

    /**
     * Pays the order with a card of the account (none named: the card bound last, in this
     * payment), once: an order paid already answers paid. Above
     * the face limit a face check must have passed. Unpaid unless the test lets it pay.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject pay(PayServer.Request req) throws Exception {
        Account a = req.account();
        String orderId = req.body.optString("orderId");
        Set<String> paid;
        synchronized (a) {
            paid = (Set<String>) a.extra.computeIfAbsent("paidOrders", k -> new HashSet<String>());
        }
        if (paid.contains(orderId)) {
            return new JSONObject().put("orderId", orderId);
        }
        String quickPayId = req.body.optString("quickPayId");
        if (quickPayId.isEmpty()) {
            synchronized (a) {
                if (a.cards.isEmpty()) {
                    throw new Refusal("080004", "银行卡不存在");
                }
                quickPayId = String.valueOf(a.cards.get(a.cards.size() - 1).get("quickPayId"));
            }
        }
        card(a, quickPayId);
        BigDecimal amount = new BigDecimal(req.body.optString("amount", "0"));
        if (amount.compareTo(FACE_LIMIT) > 0 && !req.session.id.equals(a.extra.get("verifiedSession"))) {
            throw new Refusal("-7402", "本次支付金额超过单笔限额，刷脸验证后可继续支付");
        }
        if (!PayServer.state().payAllowed) {
            throw new Refusal(UNPAID, "支付未成功");
        }
        synchronized (a) {
            paid.add(orderId);
        }
        return new JSONObject().put("orderId", orderId);
    }

    private static Map<String, Object> held(Account a, String bankNo) throws Refusal {
        for (Map<String, Object> c : SAME_IDENTITY_CARDS.getOrDefault(String.valueOf(a.identityNo), new ArrayList<>())) {
            if (bankNo.equals(c.get("bankNo"))) {
                return c;
            }
        }
        throw new Refusal("080004", "银行卡不存在");
    }

    /** The debit cards and the texts of the deposit or withdraw home. */
    private static JSONObject home(Account a, boolean withdraw) throws Exception {
        if (withdraw && a.realName == null) {
            throw new Refusal("040090", "提现前请先添加本人银行卡完成实名");
        }
        JSONArray cards = new JSONArray();
        synchronized (a) {
            for (Map<String, Object> c : a.cards) {
                if ("DEBIT".equals(c.get("cardType"))) {
                    cards.put(new JSONObject(c).put("isUsable", true));
                }
            }
        }
        if (cards.length() == 0) {
            throw new Refusal("080003", "您还没有可用的储蓄卡，请先添加");
        }
        String balance = BigDecimal.valueOf(a.balanceCents, 2).toPlainString();
        JSONObject home = new JSONObject().put("cards", cards).put("hasShortPwd", a.shortPwdHash != null);
        if (withdraw) {
            return home.put("title", "提现").put("inputHint", "可提现金额 " + balance + " 元").put("totalMoney", "提现金额")
                    .put("cardTip", "到账银行卡").put("canWithdrawAmount", balance)
                    .put("bottomTips", "可提现" + balance + "元#").put("withdrawHandFee", "0.1%");
        }
        return home.put("title", "充值").put("inputHint", "请输入充值金额").put("totalMoney", "充值金额")
                .put("cardTip", "付款银行卡").put("bottomTips", "充值金额将存入钱包余额").put("tipInfo", "充值仅支持本人储蓄卡");
    }

    private static Map<String, Object> card(Account a, String quickPayId) throws Refusal {
        synchronized (a) {
            for (Map<String, Object> c : a.cards) {
                if (quickPayId.equals(c.get("quickPayId"))) {
                    return c;
                }
            }
        }
        throw new Refusal("080004", "银行卡不存在");
    }

    /** The amount of a deposit or withdraw, after its card and password pass; unpaid unless let. */
    private static BigDecimal checkPay(PayServer.Request req, Account a) throws Exception {
        card(a, req.body.optString("quickPayId"));
        String shortPwd = req.body.optString("shortPayPwd", null);
        boolean pwdOk = shortPwd != null ? VerifyEndpoints.shortPwdMatches(a, shortPwd)
                : a.payPwd != null && PayServer.sha("MD5", a.payPwd).equals(req.body.optString("payPwd"));
        if (!pwdOk) {
            throw new Refusal("060001", "支付密码错误，请重新输入");
        }
        BigDecimal amount = new BigDecimal(req.body.optString("amount", "0"));
        if (amount.signum() <= 0) {
            throw new Refusal("080012", "金额有误");
        }
        if (!PayServer.state().payAllowed) {
            throw new Refusal(UNPAID, "支付未成功");
        }
        return amount;
    }

    private static long cents(BigDecimal yuan) {
        return yuan.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    private static JSONObject rechargeCard(String type, String name, boolean available, String... faces) throws Exception {
        JSONArray list = new JSONArray();
        for (String f : faces) {
            list.put(new JSONObject().put("faceValue", f).put("faceValueDesc", "面值" + f + "元"));
        }
        return new JSONObject().put("rechargeCardType", type).put("rechargeCardName", name).put("available", available).put("faceValueList", list);
    }

    private PayEndpoints() {
    }
}
