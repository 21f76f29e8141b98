/*
 * Opens the flow. query_biz_precheck.htm with bizType modifyMobile returns the uuid, the bound
 * phone and the allowed checks. On success the uuid goes into the controller, along with the phone
 * if the caller gave none, and then the choosing page opens with the checks. An unhandled failure
 * ends the flow through the entrance page's deal, with the server's code and message.
 */
package com.netease.epay.sdk.rephone.presenter;

import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.model.JsonBuilder;
import com.netease.epay.sdk.rephone.ModifyPhoneController;
import com.netease.epay.sdk.rephone.model.QueryBizPrecheck;
import com.netease.epay.sdk.rephone.ui.ChangePhoneActivity;
import com.netease.epay.sdk.rephone.ui.ChangePhoneEntranceActivity;

import org.json.JSONObject;

/**
 * The start of the phone change: the server says how the user may prove who they are
 * (query_biz_precheck.htm), and the user chooses.
 */
public class BindPhonePresenter extends AbsPresenter<ChangePhoneEntranceActivity> {

    public BindPhonePresenter(ChangePhoneEntranceActivity activity) {
        super(activity);
    }

    /**
     * The argument is not read; the request body is always the same.
     */
    public void startOperation(String unused) {
        JSONObject body = new JsonBuilder().addBizType().setBizType("modifyMobile").build();
        HttpClient.startRequest("query_biz_precheck.htm", body, false, activity, new NetCallback<QueryBizPrecheck>() {
            @Override
            public void success(FragmentActivity activity, QueryBizPrecheck data) {
                ModifyPhoneController controller = controller();
                // If no controller is found nothing is stored, but the choosing page still opens,
                // and later steps then get null from uuid().
                if (controller != null) {
                    controller.uuid = data.uuid;
                    // A phone given by the caller wins over the server's one.
                    if (TextUtils.isEmpty(controller.verifyPhone)) {
                        controller.verifyPhone = data.mobile;
                    }
                }
                ChangePhoneActivity.start(activity, data.preChecks);
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                // The page may have been released while the request ran; in that case the failure
                // is dropped.
                if (BindPhonePresenter.this.activity != null) {
                    BindPhonePresenter.this.activity.deal(new BaseEvent(response.retcode, response.retdesc));
                }
            }
        });
    }
}
