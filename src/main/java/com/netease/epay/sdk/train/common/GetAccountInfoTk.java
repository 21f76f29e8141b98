/*
 * Adapts the get_account_info.htm request to the train. It is sent with a body from an empty
 * JsonBuilder, and its callback forwards the parsed AccountInfoDto to Train.arrive and an
 * unhandled failure to Train.fail, so the receiver and its page never deal with the NetCallback.
 */
package com.netease.epay.sdk.train.common;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.model.AccountInfoDto;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.train.IReceiver;
import com.netease.epay.sdk.train.Train;

/**
 * The account's info (get_account_info.htm): its bound phone, masked.
 */
public class GetAccountInfoTk implements Train.Tk<AccountInfoDto> {

    @Override
    public void exe(FragmentActivity activity, final IReceiver<AccountInfoDto> receiver) {
        HttpClient.startRequest("get_account_info.htm", new JsonBuilder().build(), false, activity, new NetCallback<AccountInfoDto>() {
            @Override
            public void success(FragmentActivity activity, AccountInfoDto data) {
                Train.arrive(receiver, data);
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                // The callback's own activity is used for the toast, because this task keeps none.
                Train.fail(activity, receiver, response);
            }
        });
    }
}
