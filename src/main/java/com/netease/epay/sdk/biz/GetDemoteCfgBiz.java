/*
 * execute asks without a session, stores the answer in BaseData.sCfgData for other code to read,
 * and then tells the callback. A failure leaves the stored config as it was.
 */
package com.netease.epay.sdk.biz;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.model.DemoteCfgData;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.model.JsonBuilder;

/**
 * Fetches what the payment server turns off for now.
 */
public class GetDemoteCfgBiz {

    public interface Callback {
        void onSuccess(DemoteCfgData config);

        void onFail();
    }

    public void execute(FragmentActivity activity, final Callback callback) {
        HttpClient.startRequest("query_demote_config.htm", new JsonBuilder().addNoSession().build(), true, activity, new NetCallback<DemoteCfgData>() {
            @Override
            public void success(FragmentActivity act, DemoteCfgData data) {
                // Stored before the callback runs, so onSuccess already sees it in BaseData.
                BaseData.sCfgData = data;
                callback.onSuccess(data);
            }

            @Override
            public void onUnhandledFail(FragmentActivity act, NewBaseResponse response) {
                // Only the callback hears of an unhandled failure; the default failure handling of
                // NetCallback isn't called.
                callback.onFail();
            }
        });
    }
}
