/*
 * Holds the face check's parameters read from the route params, plus the two public fields that
 * the transparent page writes back after get_face_verify_info.htm. Subclasses add how the check
 * starts and how it ends.
 */
package com.netease.epay.sdk.face_base.controller;

import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;

import org.json.JSONObject;

/**
 * A face check for the business bizType. The face page fills in suggestChannel (the face service
 * that the server picks) and h5FaceUrl (its web page, for the degraded way).
 */
public class BaseFaceController extends BaseController {
    protected final String bizType;
    public String suggestChannel;
    public String h5FaceUrl;
    /** The business that asked (scene) and its flow at the server (uuid), which the result carries. */
    public final String scene, uuid;

    public BaseFaceController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        // The null default keeps absent keys null rather than empty, so requests that put bizType,
        // scene or uuid send nothing for them.
        bizType = params.optString("bizType", null);
        scene = params.optString("scene", null);
        uuid = params.optString("uuid", null);
    }

    public String getBizType() {
        return bizType;
    }

    /** Started by the H5c hybrid pages. */
    public boolean isInvokeByH5c() {
        // Matched by prefix, so any bizType beginning with h5cScene_sdkFace counts, and a null
        // bizType gives false.
        return bizType != null && bizType.startsWith("h5cScene_sdkFace");
    }
}
