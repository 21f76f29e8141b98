/*
 * Starts the h5c web container and ends its flow either when a page hands a result to dealResult
 * or when the last container page closes. start builds a page config with the title bar on and the
 * raw pageInitData string, then launches H5CWebViewActivity under ROUTE. Pages read initUrl and
 * the original params back from this controller, and updateUrl lets a before-action swap the url
 * first. Both exits go through end, which reports to the callback when there is one and otherwise
 * exits the SDK with an event.
 */
package com.netease.epay.sdk.h5c;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerCallback;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.h5c.ui.H5CWebViewActivity;
import com.netease.epay.sdk.h5c.ui.H5cPageConfig;

import org.json.JSONObject;

/**
 * Route "h5c": the web container. Params: "url" (the first page) and "pageInitData" (its init
 * data, JSON). The flow ends when the last page closes, or with the result a page hands to
 * {@link #dealResult}.
 */
public class H5CController extends BaseController {
    public static final String ROUTE = "h5c";
    /**
     * Read from params at construction and possibly replaced by updateUrl later.
     */
    private String initUrl;

    /** What runs before the first page of a business loads. */
    public interface BeforeAction {
        void execute(FragmentActivity activity, H5CController controller, JSONObject params, Runnable done);
    }

    public static class UrlMapping {
        private final BeforeAction action;

        public UrlMapping(BeforeAction action) {
            this.action = action;
        }

        public boolean hasBeforeAction() {
            return action != null;
        }

        public BeforeAction getAction() {
            return action;
        }
    }

    public H5CController(JSONObject params, ControllerCallback callback) {
        super(params, callback);
        // The null fallback leaves initUrl null when params has no url.
        initUrl = params.optString("url", null);
    }

    @Override
    public void start(Context context) {
        super.start(context);
        // The first page always shows its title bar; its init data stays a JSON string here.
        H5cPageConfig pageConfig = new H5cPageConfig();
        pageConfig.showTitle = true;
        pageConfig.pageInitDta = params.optString("pageInitData", null);
        H5CWebViewActivity.initLaunch(ROUTE, context, pageConfig);
    }

    /** No business of this build needs an action before its first page. */
    public UrlMapping getControllerUrlMapping() {
        return null;
    }

    /** A before-action may have given the params another url. */
    public void updateUrl() {
        // The current initUrl is the fallback, so params without a url leave it unchanged rather
        // than clearing it.
        initUrl = params.optString("url", initUrl);
    }

    public String getInitUrl() {
        return initUrl;
    }

    public JSONObject getOriginalParams() {
        return params;
    }

    /** The last page closing (no other page open) ends a flow that has not ended yet, as the user leaving it. */
    public void handlePageFinish(H5CWebViewActivity activity) {
        // Both checks are needed: the router must still hold this very controller, so a controller
        // no longer registered does not report, and no H5CWebViewActivity may remain, so closing
        // one page out of several keeps the flow going.
        if (ControllerRouter.getController(ROUTE) == this
                && FrameworkActivityManager.getInstance().sizeOfActivity(H5CWebViewActivity.class) == 0) {
            end(new ControllerResult("FC0000", "用户手动退出该业务"));
        }
    }

    /** Ends the running h5c flow with the result and closes its pages; with no flow running, only the page that gave it. */
    public static void dealResult(ControllerResult result) {
        // The cast assumes that whatever is registered under ROUTE is an H5CController.
        H5CController controller = (H5CController) ControllerRouter.getController(ROUTE);
        if (controller != null) {
            controller.end(result);
        }
        // The reporting page is finished even when no flow is running.
        if (result.activity != null) {
            result.activity.finish();
        }
        // The other container pages are closed only when a flow was actually ended.
        if (controller != null) {
            FrameworkActivityManager.getInstance().finishActivities(H5CWebViewActivity.class);
        }
    }

    private void end(ControllerResult result) {
        // With a caller-supplied callback the result goes there; otherwise the SDK exits with an
        // event built from the result's code and message.
        if (callback != null) {
            exitByCallBack(result);
        } else {
            exitSDK(new BaseEvent(result.code, result.msg));
        }
    }
}
