package stubs.epay;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in endpoints of the pay part (card pay, online-bank pay, deposit and withdraw) of the
 * payment server. Registered when {@link PayServer} loads this class.
 */
final class PayEndpoints {
    /** The banks whose online banking takes payments, and their pay pages. */
    static final Map<String, String> BANK_PAGES = new ConcurrentHashMap<>();

    static {
        BANK_PAGES.put("ICBC", "https://ebank.example/pay?bank=ICBC");
        BANK_PAGES.put("CCB", "https://ebank.example/pay?bank=CCB");

        PayServer.on("query_H5_ebank_url.htm", req -> {
            req.account();
            String page = BANK_PAGES.get(req.body.optString("bankId"));
            return new JSONObject().put("h5EbankUrl", page != null ? page : "");
        });
        PayServer.on("query_combination_epay_order.htm", req -> {
            req.account();
            return new JSONObject().put("mainOrderId", "M" + PayServer.randomHex(8));
        });
    }

    private PayEndpoints() {
    }
}
