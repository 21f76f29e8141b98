/*
 * One page runs both SMS steps of the change. sendSms asks send_modify_mobile_sms.htm for a code
 * keyed by uuid alone. startOperation checks the code, and the response decides the next step:
 * with no mobile in it the new-number page opens, and with a mobile the flow ends with that
 * number.
 */
package com.netease.epay.sdk.rephone.presenter;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.model.AccountInfoDto;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.rephone.ui.BindNewPhoneActivity;
import com.netease.epay.sdk.rephone.ui.VerifyPhoneActivity;

import org.json.JSONObject;

/**
 * The SMS code of the phone that the server has sent it to: first the bound phone (then the new
 * phone is asked for), then the new phone (then the flow ends with it).
 */
public class VerifyPhonePresenter extends AbsPresenter<VerifyPhoneActivity> {

    public VerifyPhonePresenter(VerifyPhoneActivity activity) {
        super(activity);
    }

    /**
     * Only the controller's uuid goes in the body, and the phone argument is not sent. The
     * caller's callback gets the response.
     */
    public void sendSms(String phone, NetCallback callback) {
        JSONObject body = new JsonBuilder().build();
        LogicUtil.jsonPut(body, "uuid", uuid());
        HttpClient.startRequest("send_modify_mobile_sms.htm", body, false, activity, callback);
    }

    /**
     * The uuid argument is sent, not the controller's one, and it is passed on unchanged to the
     * new-number page.
     */
    public void startOperation(String code, String phone, final String uuid) {
        JSONObject body = new JsonBuilder().build();
        LogicUtil.jsonPut(body, "uuid", uuid);
        LogicUtil.jsonPut(body, "authCode", code);
        final VerifyPhoneActivity page = activity;
        HttpClient.startRequest("verify_modify_mobile_sms.htm", body, false, page, new NetCallback<AccountInfoDto>() {
            @Override
            public void success(FragmentActivity activity, AccountInfoDto data) {
                if (data == null || TextUtils.isEmpty(data.getMobile())) {
                    BindNewPhoneActivity.start(page, uuid);
                } else {
                    // With code "000000" and the new mobile in obj, this event is the success that
                    // the flow's caller receives.
                    BaseEvent event = new BaseEvent("000000", null);
                    event.obj = data.getMobile();
                    page.deal(event);
                }
            }
        });
    }
}
