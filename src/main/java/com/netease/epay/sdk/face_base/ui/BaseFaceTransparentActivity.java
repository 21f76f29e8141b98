/*
 * On creation it shows a transparent layout and queries get_face_verify_info.htm with the
 * controller's bizType. It copies the reply into its own fields, into the controller
 * (suggestChannel, h5FaceUrl) and into the global BaseData.realNameVerified. Only then does it
 * call go2FaceActivity with the real name. A failed query goes to the controller's deal together
 * with this activity.
 */
package com.netease.epay.sdk.face_base.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.network.NewBaseResponse;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.face.R;
import com.netease.epay.sdk.face_base.controller.BaseFaceController;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

/**
 * The transparent start of a face check: get_face_verify_info.htm tells the account's name, the
 * face service (suggestChannel, checkType), whether it is degraded, and the agreement; the
 * subclass then opens the way to check.
 */
public abstract class BaseFaceTransparentActivity extends SdkActivity {
    /**
     * These fields are set only by a successful query, right before go2FaceActivity, so the
     * subclass can read them there; until then they hold false or null.
     */
    protected boolean faceDegraded;
    protected AgreementInfo agreementInfo;
    protected String suggestChannel;
    protected String checkType;

    public static class AgreementInfo {
        public String agreementTitle;
        public String agreementAddress;
        public boolean defaultChooseAgreement;
    }

    /**
     * Shape of the query reply; success copies its fields out, and realName goes only to
     * go2FaceActivity.
     */
    static class FaceVerifyInfo {
        String realName;
        boolean isRealName;
        boolean faceDegraded;
        String suggestChannel;
        String checkType;
        String h5FaceUrl;
        AgreementInfo agreementInfo;
    }

    public abstract BaseFaceController getFaceController();

    protected abstract void go2FaceActivity(String userName);

    @Override
    protected void onCreateSdkActivity(Bundle savedInstanceState) {
        setContentView(R.layout.epaysdk_actv_transparent);
        BaseFaceController controller = getFaceController();
        // Without a registered face controller there is no one to report to, so the page closes
        // without calling the server.
        if (controller == null) {
            finish();
            return;
        }
        JSONObject json = new JsonBuilder().build();
        LogicUtil.jsonPut(json, "bizType", controller.getBizType());
        HttpClient.startRequest("get_face_verify_info.htm", json, false, this, new NetCallback<FaceVerifyInfo>() {
            @Override
            public void success(FragmentActivity activity, FaceVerifyInfo info) {
                faceDegraded = info.faceDegraded;
                agreementInfo = info.agreementInfo;
                suggestChannel = info.suggestChannel;
                checkType = info.checkType;
                // Written into the controller so the values outlive this page;
                // FaceController.degradeToH5Face later reads h5FaceUrl from it.
                controller.suggestChannel = info.suggestChannel;
                controller.h5FaceUrl = info.h5FaceUrl;
                // A global flag set from this reply, not kept within the face check.
                BaseData.realNameVerified = info.isRealName;
                go2FaceActivity(info.realName);
            }

            @Override
            public void onUnhandledFail(FragmentActivity activity, NewBaseResponse response) {
                super.onUnhandledFail(activity, response);
                // Passing this activity lets the controller's deal finish it, as
                // FaceController.deal does.
                controller.deal(new BaseEvent(response, BaseFaceTransparentActivity.this));
            }
        });
    }
}
