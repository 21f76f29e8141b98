/*
 * start opens FaceTransparentActivity, which picks the way to check. deal ends the check: it runs
 * the base handling, finishes the event's activity if that activity is still alive, and sends the
 * code to the callback, or to exitSDK when there is none. degradeToH5Face routes to faceH5 with
 * bizType and h5FaceUrl. That route's result is fed back into deal, so both ways end through the
 * same steps.
 */
package com.netease.epay.sdk.face.controller;

import android.content.Context;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.JumpUtil;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.face.ui.FaceTransparentActivity;
import com.netease.epay.sdk.face_base.controller.BaseFaceController;

import org.json.JSONObject;

/**
 * Route "face": FaceTransparentActivity asks the server how to check the face and opens that way;
 * the caller gets "000000" when the face passes, or the code of how it ended. isShowClose and
 * isSupportChangeWay add the guide page's close and "change way" actions.
 */
public class FaceController extends BaseFaceController {
    public final boolean isShowClose;
    public final boolean isSupportChangeWay;

    public FaceController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        // optBoolean yields false when the key is absent, so both guide-page actions default to
        // off.
        isShowClose = params.optBoolean("isShowClose");
        isSupportChangeWay = params.optBoolean("isSupportChangeWay");
    }

    public String getTrackDataBizType() {
        return bizType;
    }

    @Override
    public void start(Context context) {
        super.start(context);
        JumpUtil.go2Activity(context, FaceTransparentActivity.class, null);
    }

    /** The face service is down: the check runs on its web page (route faceH5), whose end is this one's. */
    public void degradeToH5Face() {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves out url when h5FaceUrl is null, and FaceH5Controller then reads an
            // empty string for it.
            json.put("bizType", bizType).putOpt("url", h5FaceUrl);
        } catch (Exception ignored) {
            // plain values
        }
        // The route starts from whatever activity is on top, since this controller holds none; its
        // ControllerResult is turned back into a BaseEvent for deal.
        ControllerRouter.route("faceH5", FrameworkActivityManager.getInstance().currentActivity(), json,
                result -> deal(new BaseEvent(result.code, result.msg)));
    }

    @Override
    public void deal(BaseEvent event) {
        super.deal(event);
        // The isFinishing check skips a page that is already closing, so finish is not called on
        // it twice.
        if (event.activity != null && !event.activity.isFinishing()) {
            event.activity.finish();
        }
        if (callback == null) {
            exitSDK(event);
        } else {
            exitByCallBack(new ControllerResult(event.code, event.msg));
        }
    }
}
