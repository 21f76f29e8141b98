/*
 * A set of pay-card switches read from the synced config through ConfigQuery under one key. query
 * passes a fresh instance, whose oneKeyAddCardPay starts null, as the default.
 */
package com.netease.epay.sdk.base.qconfig;

import android.content.Context;

/**
 * How cards added in a payment pay (config "epaysdk_pay_card_config"): oneKeyAddCardPay pays at
 * once with a card bound by the bank's one-key page.
 */
public class PayCardConfig {
    public Switch oneKeyAddCardPay;

    public static class Switch {
        public boolean open;

        /**
         * The context is never read; the answer is the open flag alone.
         */
        public boolean isOpen(Context context) {
            return open;
        }
    }

    public static PayCardConfig query() {
        return (PayCardConfig) ConfigQuery.getInstance().queryCfg("epaysdk_pay_card_config", new PayCardConfig());
    }
}
