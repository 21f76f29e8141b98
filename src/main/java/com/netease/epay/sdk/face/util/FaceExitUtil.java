/*
 * Keeps a static list of registered face pages. finishFace closes all of them and then hands the
 * code to the face controller, or finishes the given activity when no controller is registered.
 */
package com.netease.epay.sdk.face.util;

import android.app.Activity;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * Ends a face check: the face pages that registered close, and the face controller gets the code.
 */
public class FaceExitUtil {
    /**
     * An activity stays in the list until unRegActivity removes it.
     */
    private static final List<Activity> ACTIVITIES = new ArrayList<>();

    public static void regActivity(Activity activity) {
        ACTIVITIES.add(activity);
    }

    public static void unRegActivity(Activity activity) {
        ACTIVITIES.remove(activity);
    }

    public static void finishFace(Activity activity, String code, String msg) {
        // A copy is iterated, so the list can change during the loop without a
        // ConcurrentModificationException.
        for (Activity a : new ArrayList<>(ACTIVITIES)) {
            a.finish();
        }
        BaseController controller = ControllerRouter.getController("face");
        if (controller != null) {
            controller.deal(new BaseEvent(code, msg, activity));
        } else {
            activity.finish();
        }
    }
}
