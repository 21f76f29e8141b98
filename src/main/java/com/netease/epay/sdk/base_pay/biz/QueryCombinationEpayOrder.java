/*
 * Subclasses supply querySuccess and queryFailed. query sends the controller's bus and biz type,
 * stores the returned main order id in PayData, then calls querySuccess.
 */
package com.netease.epay.sdk.base_pay.biz;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base_pay.PayData;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

/**
 * A payment combined from the wallet balance and a bank: the server makes the combined order
 * first (query_combination_epay_order.htm); its main order id is what the bank pays.
 */
public abstract class QueryCombinationEpayOrder {

    protected abstract void querySuccess();

    protected abstract void queryFailed(NewBaseResponse response);

    /** activity: where the loading shows; null shows none. */
    public void query(FragmentActivity activity, BaseController controller) {
        JSONObject json = new JsonBuilder().bus(controller.getBus()).addBizType().build();
        // activity == null is passed as HttpClient's flag, which per the comment above lets a call
        // without an activity run with no loading view.
        HttpClient.startRequest("query_combination_epay_order.htm", json, activity == null, activity, new NetCallback<CombinationOrder>() {
            @Override
            public void success(FragmentActivity act, CombinationOrder order) {
                // mainOrderId is written before querySuccess, so the subclass can read it there.
                PayData.mainOrderId = order.mainOrderId;
                querySuccess();
            }

            @Override
            public boolean parseFailureBySelf(NewBaseResponse response) {
                // Returning true keeps every failure away from the default handling, so the
                // subclass alone reacts.
                queryFailed(response);
                return true;
            }
        });
    }

    static class CombinationOrder {
        String mainOrderId;
    }
}
