package stubs.epay;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.epay.PayServer.Account;
import stubs.epay.PayServer.Refusal;

/**
 * Stand-in endpoints of the payment server for the wallet, the bank cards and the bound phone:
 * the balances of the account, its cards (bound after an SMS code to the phone that the bank keeps
 * for the card; the banks are known by the first six digits of their card numbers, a small table of
 * this stand-in), and the change of its secure phone. Tests set the balance and the account's
 * {@code extra}: balanceFrozenMsg, hongbaoCount, couponMainUrl, inspectCents, h5AccountDetail,
 * selfHelpUrl; the password-free switch (riskSwitch) and the fingerprint key (fingerKey) are those
 * that the verification endpoints keep.
 */
final class WalletEndpoints {
    /** BIN: bankId, bankName, cardType, bankStyleId, colour. */
    static final Map<String, String[]> BINS = new LinkedHashMap<>();

    static {
        BINS.put("622202", new String[]{"ICBC", "工商银行", "DEBIT", "icbc", "c7000b"});
        BINS.put("621700", new String[]{"CCB", "建设银行", "DEBIT", "ccb", "0066b3"});
        BINS.put("622848", new String[]{"ABC", "农业银行", "DEBIT", "abc", "009176"});
        BINS.put("625965", new String[]{"CMB", "招商银行", "CREDIT", "cmb", "d6000f"});

        PayServer.on("query_card_bin.htm", r -> {
            r.account();
            return bin(r.body.optString("cardNo"), r.body.optString("bankStyleId", null), r.body.optString("bankId", null));
        });
        PayServer.on("query_gate_sign_bank_list.htm", r -> {
            r.account();
            JSONArray banks = new JSONArray();
            Map<String, JSONObject> seen = new LinkedHashMap<>();
            for (String prefix : BINS.keySet()) {
                JSONObject bank = bin(prefix, null, null);
                seen.putIfAbsent(bank.getString("bankId"), bank);
            }
            seen.values().forEach(banks::put);
            return new JSONObject().put("supportBanks", banks);
        });
        PayServer.on("send_sign_card_sms.htm", r -> {
            r.account();
            bin(r.body.optString("cardNo"), null, null);
            PayServer.state().sendSms(phone(r.body.optString("mobilePhone")));
            return new JSONObject();
        });
        PayServer.on("sign_card.htm", r -> {
            Account account = r.account();
            String cardNo = r.body.optString("cardNo");
            JSONObject bank = bin(cardNo, r.body.optString("bankStyleId", null), null);
            String phone = phone(r.body.optString("mobilePhone"));
            checkSms(phone, r.body.optString("authCode"));
            Map<String, Object> card = new HashMap<>();
            card.put("quickPayId", "qp" + PayServer.randomHex(6));
            card.put("bankId", bank.getString("bankId"));
            card.put("bankName", bank.getString("bankName"));
            card.put("cardType", bank.getString("cardType"));
            card.put("bankStyleColor", bank.getString("bankStyleColor"));
            card.put("cardNoTail", cardNo.substring(cardNo.length() - 4));
            card.put("mobilePhone", mask(phone));
            card.put("isSupportRepay", "CREDIT".equals(bank.getString("cardType")));
            if ("DEBIT".equals(bank.getString("cardType"))) {
                card.put("drawCashTime", "2小时内到账");
                card.put("drawCashQuota", "50000");
            }
            synchronized (account) {
                account.cards.add(card);
                if (account.phone == null) {
                    account.phone = phone;
                }
            }
            return new JSONObject(card);
        });

        PayServer.on("main.htm", r -> {
            Account a = r.account();
            Object frozen = a.extra.get("balanceFrozenMsg");
            JSONObject balance = new JSONObject().put("amount", yuan(a.balanceCents))
                    .put("useable", frozen == null ? "USEABLE" : "FROZEN").putOpt("msg", frozen);
            return new JSONObject().putOpt("balanceInfo", a.extra.containsKey("balanceDown") ? null : balance).put("cardCount", String.valueOf(a.cards.size()))
                    .put("hongbaoCount", String.valueOf(a.extra.getOrDefault("hongbaoCount", 0)))
                    .put("isAllowCharge", true).putOpt("couponMainUrl", a.extra.get("couponMainUrl"));
        });
        PayServer.on("get_merchant_wallet_balance.htm", r -> {
            Account a = r.account();
            if (!"CBG_WALLET".equals(r.body.optString("walletType"))) {
                throw new Refusal("080001", "钱包类型错误");
            }
            long inspect = ((Number) a.extra.getOrDefault("inspectCents", 0L)).longValue();
            JSONObject balance = new JSONObject().put("walletAmount", yuan(a.balanceCents))
                    .put("withdrawAmount", yuan(Math.max(0, a.balanceCents - inspect))).put("inspectAmount", yuan(inspect))
                    .put("walletNote", "审核中的金额到账后方可提现");
            return new JSONObject().put("balanceInfo", balance).put("identified", a.realName != null)
                    .putOpt("maskRealName", a.realName == null ? null : "*" + a.realName.substring(a.realName.length() - 1))
                    .putOpt("h5AccountDetail", a.extra.get("h5AccountDetail"));
        });
        PayServer.on("get_market_balance.htm", r -> new JSONObject().put("balanceAmount", yuan(r.account().balanceCents))
                .putOpt("h5AccountDetail", r.account().extra.get("h5AccountDetail")));
        PayServer.on("get_user_bank_card_list.htm", r -> {
            Account a = r.account();
            synchronized (a) {
                return new JSONObject().put("cardInfos", new JSONArray(a.cards));
            }
        });
        PayServer.on("delete_card.htm", r -> {
            Account a = r.account();
            synchronized (a) {
                a.cards.remove(card(a, r.body.optString("quickPayId")));
            }
            return new JSONObject();
        });
        PayServer.on("synQuickPay2RepayCredit.htm", r -> {
            Map<String, Object> card = card(r.account(), r.body.optString("quickPayId"));
            if (!Boolean.TRUE.equals(card.get("isSupportRepay"))) {
                throw new Refusal("060006", "该卡不支持还款");
            }
            return new JSONObject().put("repayCreditCardUrl", "https://repay.example/credit?quickPayId=" + card.get("quickPayId"));
        });
        PayServer.on("get_account_info.htm", r -> {
            Account a = r.account();
            return new JSONObject().putOpt("mobile", mask(a.phone)).put("hasShortPwd", a.shortPwdHash != null)
                    .put("hasProtect", true).put("isFreePassProtect", Integer.valueOf(2).equals(a.extra.get("riskSwitch")))
                    .put("isOpenFingerprintPay", a.extra.containsKey("fingerKey"))
                    .put("isCanSetFingerprintPay", true).putOpt("selfHelpUrl", a.extra.get("selfHelpUrl"));
        });

        // changing the secure phone: prove the account (an SMS code to the bound phone, or a face
        // check that names this flow), then the new phone by its own code
        PayServer.on("query_biz_precheck.htm", r -> {
            Account a = r.account();
            if (a.phone == null) {
                throw new Refusal("070001", "尚未绑定安全手机");
            }
            JSONArray checks = new JSONArray();
            if (a.shortPwdHash != null || a.payPwd != null) {
                checks.put(new JSONObject().put("checkType", "PAY_PASSWORD&MOBILE_SMS"));
            }
            if (a.realName != null) {
                checks.put(new JSONObject().put("checkType", "FACE_RECOGNITION"));
            }
            String uuid = PayServer.randomHex(8);
            a.extra.put("modifyMobile", new HashMap<String, String>(Map.of("uuid", uuid)));
            return new JSONObject().put("uuid", uuid).put("mobile", mask(a.phone)).put("preChecks", checks);
        });
        PayServer.on("send_modify_mobile_sms.htm", r -> {
            Map<String, String> flow = flow(r);
            PayServer.state().sendSms(flow.getOrDefault("newPhone", r.account().phone));
            return new JSONObject();
        });
        PayServer.on("set_new_mobile.htm", r -> {
            Map<String, String> flow = flow(r);
            if (!flow.containsKey("oldVerified")) {
                throw new Refusal("070003", "请先验证原手机号");
            }
            flow.put("newPhone", phone(r.body.optString("mobilePhone")));
            return new JSONObject();
        });
        PayServer.on("verify_modify_mobile_sms.htm", r -> {
            Account a = r.account();
            Map<String, String> flow = flow(r);
            String newPhone = flow.get("newPhone");
            checkSms(newPhone != null ? newPhone : a.phone, r.body.optString("authCode"));
            if (newPhone == null) {
                flow.put("oldVerified", "true");
                return new JSONObject();
            }
            a.phone = newPhone;
            a.extra.remove("modifyMobile");
            return new JSONObject().put("mobile", mask(newPhone));
        });
    }

    private WalletEndpoints() {
    }

    static JSONObject bin(String cardNo, String bankStyleId, String bankId) throws Exception {
        String[] bank = cardNo != null && cardNo.length() >= 6 ? BINS.get(cardNo.substring(0, 6)) : null;
        if (bank == null) {
            throw new Refusal("060001", "暂不支持该银行卡，请更换");
        }
        if ((bankStyleId != null && !bankStyleId.equals(bank[3])) || (bankId != null && !bankId.equals(bank[0]))) {
            throw new Refusal("060002", "卡号与所选银行不符");
        }
        return new JSONObject().put("bankId", bank[0]).put("bankName", bank[1]).put("cardType", bank[2])
                .put("bankStyleId", bank[3]).put("bankStyleColor", bank[4]);
    }

    static String phone(String phone) throws Refusal {
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new Refusal("060003", "手机号格式不正确");
        }
        return phone;
    }

    /** The last code sent to the phone is used up by a right answer. */
    static void checkSms(String phone, String code) throws Refusal {
        if (code == null || !code.equals(PayServer.state().sms.get(phone))) {
            throw new Refusal("060004", "短信验证码错误");
        }
        PayServer.state().sms.remove(phone);
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> flow(PayServer.Request r) throws Refusal {
        Object flow = r.account().extra.get("modifyMobile");
        if (!(flow instanceof Map) || !r.body.optString("uuid").equals(((Map<String, String>) flow).get("uuid"))) {
            throw new Refusal("070002", "操作已失效，请重新开始");
        }
        return (Map<String, String>) flow;
    }

    static Map<String, Object> card(Account account, String quickPayId) throws Refusal {
        for (Map<String, Object> card : account.cards) {
            if (card.get("quickPayId").equals(quickPayId)) {
                return card;
            }
        }
        throw new Refusal("060005", "银行卡不存在");
    }

    static String yuan(long cents) {
        return java.math.BigDecimal.valueOf(cents, 2).toPlainString();
    }

    static String mask(String phone) {
        return phone == null ? null : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
