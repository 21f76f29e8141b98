/*
 * Starts the identity-confirmation flow and ends it. The constructor keeps uuid and btnString from
 * the launch parameters, start opens the preparation screen, and deal closes whichever screen
 * raised the final event and reports that event's result. The screens reach this object through
 * the router entry "confirmID" and skip their work when no such entry is registered.
 */
package com.netease.epay.sdk.acid;

import android.content.Context;
import android.content.Intent;

import com.netease.epay.sdk.acid.ui.PrepareActivity;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;

import org.json.JSONObject;

public class ConfirmIdController extends BaseController {
    private String uuid;
    private String btnString;

    public ConfirmIdController(JSONObject params, ControllerCallback callback) {
        super(params,callback);
        if (params != null) {
            // optString gives an empty string for a missing key, so a key that is absent yields ""
            // rather than null; with null params both fields stay null.
            uuid = params.optString("uuid");
            btnString = params.optString("btnString");
        }
    }

    public static ConfirmIdController getInstance() {
        return (ConfirmIdController) ControllerRouter.getController("confirmID");
    }

    public String getBtnString() {
        return btnString;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public void start(Context context) {
        super.start(context);
        if(context!=null){
            Intent intent = new Intent(context, PrepareActivity.class);
            context.startActivity(intent);
        }
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // Finishing happens before the result goes out, so a screen that is already closing is not
        // finished twice; with no callback the whole SDK is exited instead.
        if (event.activity != null && !event.activity.isFinishing())
            event.activity.finish();
        if (callback != null)
            exitByCallBack(new ControllerResult(event));
        else
            exitSDK(event);
    }
}
