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
 * a card is bound after an SMS code to the phone that the bank keeps for it; the banks are known by
 * the first six digits of their card numbers (a small table of this stand-in).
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

    static String mask(String phone) {
        return phone == null ? null : phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
