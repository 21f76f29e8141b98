/*
 * Opens WebViewActivity on the url parameter and ends in deal, which reports to the callback or,
 * without one, calls exitSDK. FaceController routes here and turns the result back into its own
 * deal.
 */
package com.netease.epay.sdk.face.controller;

import android.content.Context;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.ui.WebViewActivity;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;

import org.json.JSONObject;

/**
 * Route "faceH5": the face check on the face service's web page (url); leaving the page ends it.
 */
public class FaceH5Controller extends BaseController {

    public FaceH5Controller(JSONObject params, ControllerCallback callback) {
        super(params, callback);
    }

    @Override
    public void start(Context context) {
        super.start(context);
        // optString gives an empty string when url is absent; the other launch arguments are fixed
        // values.
        WebViewActivity.launch(context, params.optString("url"), null, true, null, false, null, true);
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        if (callback == null) {
            exitSDK(event);
        } else {
            exitByCallBack(new ControllerResult(event.code, event.msg));
        }
    }
}
