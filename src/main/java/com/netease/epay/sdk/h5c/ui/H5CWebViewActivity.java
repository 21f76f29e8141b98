/*
 * Hosts an H5C web page inside an SDK activity by adding one H5CWebViewFragment under a fixed tag.
 * The activity reads its launch extras in onCreateSdkActivity. On a first open, it runs the
 * controller's optional before-action before building the URL. A back press is offered, in turn,
 * to the fragment, to an optional intercept dialog from the page init data, and then either to an
 * earlier instance or to the controller as a user exit. Results from JavaScript or native dialog
 * buttons are collected into two JSON objects, and finishImmediately returns them through
 * setResult before telling the controller that the page finished.
 */
package com.netease.epay.sdk.h5c.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.netease.epay.sdk.ExitUtil;
import com.netease.epay.sdk.base.core.BaseData;
import com.netease.epay.sdk.base.datacoll.EpayDaTrackUtil;
import com.netease.epay.sdk.base.simpleimpl.SdkH5cPermissionDelegate;
import com.netease.epay.sdk.base.ui.FullSdkFragment;
import com.netease.epay.sdk.base.ui.INamedPage;
import com.netease.epay.sdk.base.ui.OnlyMessageFragment;
import com.netease.epay.sdk.base.ui.SdkActivity;
import com.netease.epay.sdk.base.ui.TwoButtonMessageFragment;
import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.FrameworkActivityManager;
import com.netease.epay.sdk.base.util.LogUtil;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.NavigationBarHelper;
import com.netease.epay.sdk.base.util.SdkGson;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.h5c.Constants;
import com.netease.epay.sdk.h5c.H5CController;
import com.netease.epay.sdk.h5c.R;
import com.netease.epay.sdk.h5c.model.ButtonModel;
import com.netease.epay.sdk.h5c.model.DialogDataModel;
import com.netease.epay.sdk.h5c.model.HubbleDataModel;
import com.netease.epay.sdk.h5c.model.PageInitDataModel;
import com.netease.epay.sdk.h5c.util.H5cNamedPageHelper;
import com.netease.epay.sdk.register.RegisterActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class H5CWebViewActivity extends SdkActivity implements INamedPage {


    /**
     * 用于append业务相关信息
     */
    private JSONObject nativePageResult;

    /**
     * True only when started through initLaunch; the URL then comes from the controller instead of
     * the "url" extra.
     */
    private boolean isFirstOpen = false;

    /**
     * Request code used by launch when a page must return a result to its caller.
     */
    private static final int REQ_CODE_NEW_PAGE = 4097;

    /**
     * Serializable page settings from the "page_config" extra; both launchers always put this
     * extra, and onCreateSdkActivity calls it without a null check.
     */
    private H5cPageConfig pageConfig;

    /**
     * Shared "h5c" controller from ControllerRouter; may be null, which each user of it checks.
     */
    private H5CController controller;


    /**
     * Result built from the page and returned with RESULT_OK, but only when hasResult is set.
     */
    private JSONObject pageResult;


    /**
     * hasResult is true only when launch started this page for a result; hidePayDialogBg is set as
     * a side effect of shouldUseTransparentWebView.
     */
    private boolean hasResult, hidePayDialogBg;

    private String h5cControllerId;

    /**
     * Defaults to NORMAL and is changed through setFinishReason or finish(reason).
     */
    Constants.ActivityFinishReason finishReason = Constants.ActivityFinishReason.NORMAL;


    @Override
    protected void onCreateSdkActivity(Bundle bundle) {
        // The layout must be set before setupTransparent searches the content view and before
        // realInit adds the fragment to fragment_content.
        setContentView(R.layout.epaysdk_h5c_actv);
        controller = (H5CController) ControllerRouter.getController("h5c");
        pageConfig = (H5cPageConfig) getIntent().getSerializableExtra("page_config");
        h5cControllerId = getIntent().getStringExtra("h5_controller_id");
        isFirstOpen = getIntent().getBooleanExtra(Constants.Extra.KEY_FIRST_OPEN, false);
        // The controller id from the intent is copied into the config so that the fragment gets it
        // through newInstance.
        pageConfig.setH5cControllerId(h5cControllerId);
        hasResult = getIntent().getBooleanExtra(Constants.Extra.KEY_PAGE_HAS_RESULT, false);
        // Must run before executePreAction, because it sets hidePayDialogBg and styles the window
        // before any fragment is added.
        setupTransparent(controller);
        executePreAction();
    }


    /**
     * On a later page, loads the "url" extra at once. On a first open, the controller's
     * before-action, if there is one, runs first, and the URL is built only in its callback. If
     * the first open has no controller, the business fails with FC0000 and no fragment is added,
     * so isTitleBarVisible then returns false.
     */
    private void executePreAction() {
        if (!isFirstOpen) {
            realInit(getIntent().getStringExtra("url"));
            return;
        }

        if (controller != null) {
            // With no mapping or no before-action, updateUrl runs at once so that getInitUrl
            // returns the refreshed URL.
            if (controller.getControllerUrlMapping() == null || !controller.getControllerUrlMapping().hasBeforeAction()) {
                controller.updateUrl();
                realInit(controller.getInitUrl());

            } else {
                // The fragment is added only when the action calls this Runnable; until then the
                // activity shows an empty container.
                controller.getControllerUrlMapping().getAction().execute(this, controller, controller.getOriginalParams(), new Runnable() {
                    @Override
                    public void run() {
                        controller.updateUrl();
                        realInit(controller.getInitUrl());
                    }
                });
            }
        } else {
            ExitUtil.failCallback("FC0000", "用户手动退出该业务");
        }
    }


    @Override
    protected boolean shouldUnlockScreenOrientation() {
        // True whenever the screen mode contains "LANDSCAPE", for example
        // "SCREEN_ORIENTATION_REVERSE_LANDSCAPE".
        if (!TextUtils.isEmpty(BaseData.screenMode)
                && BaseData.screenMode.contains("LANDSCAPE")) {
            return true;
        } else {
            return false;
        }

    }

    @Override
    protected void adjustScreenOrientation() {
        // Picks the orientation by prefix. For example,
        // "SCREEN_ORIENTATION_SENSOR_LANDSCAPE_FLAG_FULLSCREEN" fails the first startsWith,
        // because "SENSOR" follows "ORIENTATION_". It therefore gets SENSOR_LANDSCAPE, and its
        // "_FLAG_FULLSCREEN" suffix also sets the fullscreen window flag. The base method runs in
        // both branches.
        if (!TextUtils.isEmpty(BaseData.screenMode)
                && BaseData.screenMode.contains("LANDSCAPE")) {
            if (BaseData.screenMode.startsWith("SCREEN_ORIENTATION_LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (BaseData.screenMode.startsWith("SCREEN_ORIENTATION_SENSOR_LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else if (BaseData.screenMode.startsWith("SCREEN_ORIENTATION_REVERSE_LANDSCAPE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            }
            if (BaseData.screenMode.endsWith("_FLAG_FULLSCREEN")) {
                try {
                    Window window = getWindow();
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } catch (Throwable e) {
                    // A failure to set the flag is reported but does not stop the orientation
                    // setup.
                    ExceptionUtil.handleException(e, "EP5C86");
                }
            }
            super.adjustScreenOrientation();
        } else {
            super.adjustScreenOrientation();
        }
    }


    /**
     * The navigation bar color is adjusted only on API 27 and above.
     */
    private void realInit(String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            NavigationBarHelper.adjustNavigationBarColor(this);
        }
        H5CWebViewFragment fragment = H5CWebViewFragment.newInstance(url, pageConfig);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_content, fragment, H5CWebViewFragment.TAG);
        // commitAllowingStateLoss avoids an IllegalStateException when the before-action callback
        // runs after the activity state has been saved; the add is lost in that case instead of
        // throwing.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Makes the whole content tree transparent when the controller's init URL asks for it. The pay
     * dialog background is added only if showOrderDetail did not hide it and
     * FrameworkActivityManager reports a RegisterActivity as the current activity.
     */
    private void setupTransparent(H5CController controller) {
        if (controller == null) {
            return;
        }
        if (!shouldUseTransparentWebView(controller)) {
            return;
        }
        H5CWebViewFragment.makeWholeTreeTransparent(findViewById(android.R.id.content));
        // hidePayDialogBg is read here only after shouldUseTransparentWebView has set it, so these
        // checks must stay in this order.
        if (!hidePayDialogBg && FrameworkActivityManager.getInstance().currentActivity() instanceof RegisterActivity) {
            setPayDialogBg();
        }
    }

    /**
     * Reads the controller's init URL, not this page's "url" extra. For
     * "...?requestFsTransparent=1&showOrderDetail=Y", it sets hidePayDialogBg and returns true.
     * With only showOrderDetail=Y, it still sets the flag but returns false. A key that is present
     * but empty yields "" rather than null, so it still counts.
     */
    private boolean shouldUseTransparentWebView(H5CController controller) {
        if (TextUtils.isEmpty(controller.getInitUrl())) {
            return false;
        }
        Uri uri = Uri.parse(controller.getInitUrl());
        if ("Y".equals(uri.getQueryParameter("showOrderDetail"))) {
            hidePayDialogBg = true;
        }
        return uri.getQueryParameter("requestFsTransparent") != null;
    }

    /**
     * 跳转的本质参数是一个url
     *
     * @param h5cControllerId        h5c controller id
     * @param context                上下文
     * @param url                    要跳转的地址
     * @param pageConfig             页面配置
     */
    public static void launch(String h5cControllerId, Context context, String url, H5cPageConfig pageConfig) {
        Intent intent = new Intent(context, H5CWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("page_config", pageConfig);
        intent.putExtra("h5_controller_id", h5cControllerId);
        // With no jsCallbackId, the page opens normally. Otherwise, the caller must be an
        // SdkActivity so that it can start this page for a result. In any other case, EP5C04 is
        // reported and no page opens.
        if (TextUtils.isEmpty(pageConfig.jsCallbackId)) {
            context.startActivity(intent);
        } else {
            intent.putExtra(Constants.Extra.KEY_PAGE_HAS_RESULT, true);
            if (context instanceof SdkActivity) {
                ((SdkActivity) context).startActivityForResult(intent, REQ_CODE_NEW_PAGE);
            } else {
                ExceptionUtil.handleException(new IllegalArgumentException("activity must be instance of SdkActivity"), "EP5C04");
            }
        }
    }

    public static void initLaunch(String h5cControllerId, Context context, H5cPageConfig pageConfig) {
        Intent intent = new Intent(context, H5CWebViewActivity.class);
        intent.putExtra("h5_controller_id", h5cControllerId);
        intent.putExtra("page_config", pageConfig);
        // The first-open flag makes onCreate build the URL from the controller, which is why no
        // "url" extra is put here.
        intent.putExtra(Constants.Extra.KEY_FIRST_OPEN, true);
        context.startActivity(intent);
    }

    @Override
    public void back(View v) {
        // The first handler that consumes the press wins: first the fragment's backKeyAction, then
        // the intercept dialog, then this method's own handling.
        if (handleClickByWebViewFragment()) {
            return;
        }
        if (needIntercept()) {
            return;
        }
        // 存在多个H5CWebViewActivity实例时，优先回到前一个实例
        if (hasMoreWebViews()) {
            super.back(v);
        } else {
            // This is the last H5C page, so leaving it ends the business with the same FC0000
            // user-exit code and passes this activity along with the result.
            ControllerResult callbackResult = new ControllerResult("FC0000", "用户手动退出该业务");
            callbackResult.activity = this;
            H5CController.dealResult(callbackResult);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // fragment一样需要接收到结果
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(H5CWebViewFragment.TAG);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }


    }

    /**
     * Parses the page init JSON into PageInitDataModel. If it holds back-intercept modal data that
     * is not invalid, it shows that dialog and returns true, so the back press is consumed. A
     * parse failure is reported as EP5C23 and returns false, so the back press goes on.
     */
    public boolean needIntercept() {
        String pageInitData = getPageInitData();
        if (!TextUtils.isEmpty(pageInitData)) {
            try {
                PageInitDataModel pageModel = SdkGson.getGson().fromJson(pageInitData, PageInitDataModel.class);
                if (pageModel != null && pageModel.backInterceptorModalData != null
                        && !pageModel.backInterceptorModalData.invalid()) {
                    showInterceptDialog(pageModel.backInterceptorModalData);
                    return true;
                }
            } catch (Exception e) {
                ExceptionUtil.handleException(e, "EP5C23");
            }
        }
        return false;
    }

    /**
     * Only a FullSdkFragment is asked; a missing fragment, or one of another type, lets the back
     * press fall through.
     */
    private boolean handleClickByWebViewFragment() {
        // 优先由H5CWebViewFragment处理
        Fragment h5cFragment = getSupportFragmentManager().findFragmentByTag(H5CWebViewFragment.TAG);
        if (h5cFragment instanceof FullSdkFragment) {
            return ((FullSdkFragment) h5cFragment).backKeyAction();
        }
        return false;
    }

    /**
     * 重置返回值，并判断是否还有其他H5CWebViewActivity实例
     */
    private boolean hasMoreWebViews() {
        // The result is reset to RESULT_CANCELED first, so a plain back press leaves any earlier
        // result unset. The count includes this activity, so a value above 1 means another H5C
        // page is still open.
        setResult(RESULT_CANCELED);
        return FrameworkActivityManager.getInstance().sizeOfActivity(H5CWebViewActivity.class) > 1;
    }


    @Override
    protected void onSDKPermissionCanceled() {
        super.onSDKPermissionCanceled();
        // A cancel from an H5C permission delegate is turned into a denial, with that delegate's
        // own request code and permission.
        if (delegate instanceof SdkH5cPermissionDelegate) {
            delegate.onSDKPermissionDenied(((SdkH5cPermissionDelegate) delegate).getRequestCode(), ((SdkH5cPermissionDelegate) delegate).getRequestPermission());
        }
    }

    @Override
    protected String getPermissionWarmingInfo() {
        // The delegate's warning text is used only when it is not empty; otherwise the base text
        // applies.
        if (delegate instanceof SdkH5cPermissionDelegate && !TextUtils.isEmpty(((SdkH5cPermissionDelegate) delegate).getPermissionOpenWarming())) {
            return ((SdkH5cPermissionDelegate) delegate).getPermissionOpenWarming();
        } else {
            return super.getPermissionWarmingInfo();
        }
    }

    public String getPageInitData() {
        // Returns null when no page config is present, and needIntercept treats that the same as
        // an empty string.
        return pageConfig == null ? null : pageConfig.pageInitDta;
    }

    /**
     * 合并结果数据，关闭页面时通过setResult返回
     *
     * @param jsonObject jsonObject
     */
    public void mergeNativePageResult(JSONObject jsonObject) {
        // The object is created on the first call, and later calls add into it, so keys from
        // several calls build up until finishImmediately sends the object.
        if (nativePageResult != null) {
            LogicUtil.jsonPutAll(nativePageResult, jsonObject);
        } else {
            nativePageResult = new JSONObject();
            LogicUtil.jsonPutAll(nativePageResult, jsonObject);
        }
    }

    /**
     * 合并结果数据，关闭页面时通过setResult返回
     *
     * @param jsonObject jsonObject
     */
    public void mergePageResult(JSONObject jsonObject) {
        // Built up like nativePageResult, but returned only when hasResult is set and
        // nativePageResult is null.
        if (pageResult != null) {
            LogicUtil.jsonPutAll(pageResult, jsonObject);
        } else {
            pageResult = new JSONObject();
            LogicUtil.jsonPutAll(pageResult, jsonObject);
        }
    }

    /**
     * Tracks the back-button event first, then picks the dialog by button count. One button gives
     * an OnlyMessageFragment with an empty title. Two or more buttons use only entries 0 (left)
     * and 1 (right). An empty list throws IllegalArgumentException. Both kinds of dialog use the
     * tag "RetainDialogFragment".
     */
    private void showInterceptDialog(DialogDataModel dialogDataModel) {
        if (dialogDataModel.hasBackButtonHubble()) {
            trackData(dialogDataModel.backButton.getHubbleData(dialogDataModel.hubble));
        }
        if (dialogDataModel.buttons.size() == 1) {
            ButtonModel singleButtonModel = dialogDataModel.buttons.get(0);
            LogicUtil.showFragmentKeepAll(OnlyMessageFragment.newInstance("", dialogDataModel.content, singleButtonModel.text,
                    new OnlyMessageFragment.IOnlyMessageCallback() {
                        @Override
                        public void callback(String tag, String itemValue) {
                            handleButtonOperator(singleButtonModel, dialogDataModel.hubble);
                        }
                    }), "RetainDialogFragment", this);
        } else if (dialogDataModel.buttons.size() >= 2) {
            ButtonModel twoButtonLeft = dialogDataModel.buttons.get(0);
            ButtonModel twoButtonRight = dialogDataModel.buttons.get(1);
            TwoButtonMessageFragment fragment = TwoButtonMessageFragment.getInstance(new TwoButtonMessageFragment.ITwoBtnFragCallback() {
                @Override
                public String getTitle() {
                    // Falls back to the callback's default title when the model has no title.
                    return TextUtils.isEmpty(dialogDataModel.title) ? super.getTitle() : dialogDataModel.title;
                }

                @Override
                public String getRight() {
                    return twoButtonRight.text;
                }

                @Override
                public String getMsg() {
                    return dialogDataModel.content;
                }

                @Override
                public String getLeft() {
                    return twoButtonLeft.text;
                }

                @Override
                public void rightClick() {
                    handleButtonOperator(twoButtonRight, dialogDataModel.hubble);
                }

                @Override
                public void leftClick() {
                    handleButtonOperator(twoButtonLeft, dialogDataModel.hubble);
                }

            });
            LogicUtil.showFragmentKeepAll(fragment, "RetainDialogFragment", this);
        } else {
            throw new IllegalArgumentException("unsupported buttons");
        }
    }

    /**
     * Copies extras into string values through String.valueOf, so a null value becomes "null". Any
     * failure is reported as EP5C27 instead of being thrown, which keeps tracking from breaking
     * button handling.
     */
    public void trackData(HubbleDataModel hubbleDataModel) {
        if (hubbleDataModel == null) return;
        try {
            Map<String, String> eventMap = new HashMap<>(8);
            if (hubbleDataModel.extras != null) {
                for (Map.Entry<String, Object> entry : hubbleDataModel.extras.entrySet()) {
                    eventMap.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            EpayDaTrackUtil.trackEvent(hubbleDataModel.category, hubbleDataModel.page, hubbleDataModel.module, hubbleDataModel.position, hubbleDataModel.eventId, eventMap);
        } catch (Exception e) {
            ExceptionUtil.handleException(e, "EP5C27");
        }
    }


    /**
     * Tracks the button, then acts on operateWay. "close" does nothing more. "back" saves
     * operateContent and finishes. "redirect_inner" loads the content in this page's fragment.
     * "redirect_outer" opens a new H5C page. A missing content is reported for either redirect. An
     * unknown value is reported and also finishes the page.
     */
    private void handleButtonOperator(ButtonModel buttonModel, HubbleDataModel hubbleDataModel) {
        if (buttonModel.hasHubbleData()) {
            trackData(buttonModel.getHubbleData(hubbleDataModel));
        }
        if (TextUtils.equals("close", buttonModel.operateWay)) {
            // 无需额外处理
        } else if (TextUtils.equals("back", buttonModel.operateWay)) {
            JSONObject jsonObject = new JSONObject();
            //将operateContent传递下去
            LogicUtil.jsonPut(jsonObject, "operateContent", buttonModel.operateContent);
            // This goes into nativePageResult, so finishImmediately returns operateContent with
            // RESULT_CANCELED, even if pageResult is also set.
            mergeNativePageResult(jsonObject);
            finishImmediately();
        } else if (TextUtils.equals("redirect_inner", buttonModel.operateWay)) {
            if (!TextUtils.isEmpty(buttonModel.operateContent)) {
                Fragment h5cFragment = getSupportFragmentManager().findFragmentByTag(H5CWebViewFragment.TAG);
                if (h5cFragment instanceof H5CWebViewFragment) {
                    ((H5CWebViewFragment) h5cFragment).loadUrl(buttonModel.operateContent);
                }
            } else {
                ExceptionUtil.uploadSentry("EP5C25", "redirect_inner operateContent 为空");
            }
        } else if (TextUtils.equals("redirect_outer", buttonModel.operateWay)) {
            if (!TextUtils.isEmpty(buttonModel.operateContent)) {
                // The default title config decides through its jsCallbackId whether launch starts
                // the page for a result.
                launch(h5cControllerId, this, buttonModel.operateContent, H5cPageConfig.DEFAULT_TITLE);
            } else {
                ExceptionUtil.uploadSentry("EP5C26", "redirect_outer operateContent 为空");
            }
        } else {
            ExceptionUtil.uploadSentry("EP5C24", "buttonModel.operateWay 未识别(" + buttonModel.operateWay + ")");
            finishImmediately();
        }
    }

    public boolean isTitleBarVisible() {
        Fragment h5cFragment = getSupportFragmentManager().findFragmentByTag(H5CWebViewFragment.TAG);
        // There is no fragment until realInit runs, for example while a before-action is still
        // pending.
        if (h5cFragment == null) {
            return false;
        }
        return ((H5CWebViewFragment) h5cFragment).isTitleBarVisible();
    }

    @Override
    public void finish() {
        // Every finish path goes through finishImmediately, so the results are always attached
        // before the activity closes.
        finishImmediately();
    }

    /**
     * nativePageResult takes precedence and is sent with RESULT_CANCELED. pageResult is sent with
     * RESULT_OK only for pages opened for a result. If neither applies, setResult is not called
     * and any earlier result stays. The controller is notified after super.finish.
     */
    private void finishImmediately() {
        // 优先处理给native的信息
        if (nativePageResult != null) {
            Intent intent = new Intent();
            intent.putExtra("data", nativePageResult.toString());
            setResult(Activity.RESULT_CANCELED, intent);
        } else if (pageResult != null && hasResult) {
            Intent intent = new Intent();
            intent.putExtra("data", pageResult.toString());
            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
        if (controller != null) {
            controller.handlePageFinish(this);
        }
    }

    @Override
    public String getPageName() {
        return H5cNamedPageHelper.getPageName(this);
    }

    public Constants.ActivityFinishReason getFinishReason() {
        return finishReason;
    }

    public String getH5cControllerId() {
        return h5cControllerId;
    }

    public void setFinishReason(Constants.ActivityFinishReason finishReason) {
        this.finishReason = finishReason;
    }

    /**
     * The reason is stored before finish(), so it is already set when handlePageFinish receives
     * this activity.
     */
    public void finish(Constants.ActivityFinishReason activityFinishReason) {
        LogUtil.d("h5c finish reason: "+activityFinishReason);
        finishReason = activityFinishReason;
        finish();
    }
}
