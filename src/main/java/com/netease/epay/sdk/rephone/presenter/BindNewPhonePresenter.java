/*
 * Step for the new number: once set_new_mobile.htm accepts it, the SMS page opens for that number
 * with the same uuid, and VerifyPhonePresenter later ends the flow with it.
 */
package com.netease.epay.sdk.rephone.presenter;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.rephone.ui.BindNewPhoneActivity;
import com.netease.epay.sdk.rephone.ui.VerifyPhoneActivity;

import org.json.JSONObject;

/**
 * The new phone goes to the server (set_new_mobile.htm); its SMS code is asked for next.
 */
public class BindNewPhonePresenter extends AbsPresenter<BindNewPhoneActivity> {

    public BindNewPhonePresenter(BindNewPhoneActivity activity) {
        super(activity);
    }

    /**
     * phone and uuid are final because the callback reuses them to open the SMS page; the response
     * body itself is not read. uuid must be the one the precheck gave.
     */
    public void startOperation(final String phone, final String uuid) {
        JSONObject body = new JsonBuilder().build();
        LogicUtil.jsonPut(body, "uuid", uuid);
        LogicUtil.jsonPut(body, "mobilePhone", phone);
        HttpClient.startRequest("set_new_mobile.htm", body, false, activity, new NetCallback<Object>() {
            @Override
            public void success(FragmentActivity activity, Object data) {
                VerifyPhoneActivity.start(activity, phone, uuid);
            }
        });
    }
}
