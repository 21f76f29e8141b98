/*
 * Hosts a WebViewFragment for a URL or a block of form data to post, and ends the SDK flow with a
 * failure code when certain markers or extras ask for it. Every launch overload records the
 * caller's stack trace in a static field and passes its settings as intent extras; most of them
 * funnel into the nine-argument version. onCreate reads the extras back before the parent's
 * onCreate, and getFirstFragment uses them to build the page. When both the URL and the form data
 * are empty, getFirstFragment instead shows an error dialog that finishes the activity and reports
 * the saved stack trace. Back presses and onDestroy check the URL and extras to decide whether to
 * exit the flow.
 */
package com.netease.epay.sdk.base.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.core.SdkExitKeeper;
import com.netease.epay.sdk.base.event.BaseEvent;
import com.netease.epay.sdk.base0.R;
import com.netease.epay.sdk.controller.BaseController;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.datac.DataPointCaches;
import com.netease.epay.sdk.datac.SWBuilder;
import com.netease.epay.sdk.datac.soldier.PacManHelper;
import com.netease.epay.sdk.datac.soldier.Watch;

public class WebViewActivity extends FragmentLayoutActivity {

    private static final String ACTION_URL_ERROR = "WebViewOpenEmptyUrl";
    private static final String CODE_URL_ERROR = "-310010";
    /**
     * Static and shared by all instances: each launch overwrites it and any instance's onDestroy
     * clears it, so a report sees the trace of the most recent launch.
     */
    private static String stackTrace;

    protected String url;
    protected String postFormData;
    protected boolean isNeedTitle;
    protected boolean isNeedSecondTitle;
    protected String titleName;
    protected boolean isNeedBack;
    protected String helpAddress;
    protected String exitAction;
    private boolean isDemotionH5Face;//是否是降级h5人脸的webview

    /**
     * Captures the launching call stack now, so an empty-URL report can show who opened the page.
     */
    protected static void initStatckTrace() {
        //先存一份，防止之后被覆盖
        stackTrace = Log.getStackTraceString(new Throwable());
    }

    public static void launch(Context context, String url) {
        launch(context, url, true, true);
    }

    public static void launchForFormData(Context context, String postFormData, String titleName, String helpUrl) {
        launch(context, null, postFormData, true, titleName, true, helpUrl);
    }

    /**
     * Puts only the URL, so onCreate falls back to its defaults: both titles shown, back button
     * shown, not a face-fallback page.
     */
    public static void launch(FragmentActivity activity, String url, int requestCode) {
        initStatckTrace();
        Intent i = new Intent(activity, WebViewActivity.class);
        i.putExtra("url", url);
        activity.startActivityForResult(i, requestCode);
    }

    public static void launch(Context context, String url, boolean isNeedTitle, boolean isNeedSecondTitle) {
        launch(context, url, null, isNeedTitle, null, isNeedSecondTitle, null);
    }

    public static void launch(Context context, String url, String postFormData, boolean isNeedTitle, String titleName, boolean isNeedSecondTitle, String helpAddress) {
        launch(context, url, postFormData, isNeedTitle, titleName, isNeedSecondTitle, helpAddress, false);
    }

    public static void launch(Context context, String url, String postFormData, boolean isNeedTitle, String titleName, boolean isNeedSecondTitle, String helpAddress, boolean isDemotionH5Face) {
        launch(context, url, postFormData, isNeedTitle, titleName, isNeedSecondTitle, helpAddress, isDemotionH5Face, null);

    }

    /**
     * Extras are keyed by plain strings that onCreate must read with the same keys.
     */
    public static void launch(Context context, String url, String postFormData, boolean isNeedTitle, String titleName, boolean isNeedSecondTitle, String helpAddress, boolean isDemotionH5Face, String exitAction) {
        initStatckTrace();
        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra("url", url);
        i.putExtra("postFormData", postFormData);
        i.putExtra("isNeedTitle", isNeedTitle);
        i.putExtra("isNeedSecondTitle", isNeedSecondTitle);
        i.putExtra("titleName", titleName);
        i.putExtra("helpAddress", helpAddress);
        i.putExtra("isDemotionH5Face", isDemotionH5Face);
        i.putExtra("exitAction", exitAction);
        context.startActivity(i);
    }

    public static void launch(Context context, String url, String exitAction) {
        launch(context, url, null, true, null, true, null, false, exitAction);
    }

    /**
     * Every path through finish returns RESULT_OK with the launching intent, whatever ended the
     * page.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK, getIntent());
        super.finish();
    }

    public Fragment getFirstFragment() {
        // The page is invalid only when both inputs are empty; form data alone is enough to open
        // it.
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(postFormData)) {
            //url为空
            handleInvalidUrl();
            return null;
        }
        return WebViewFragment.newInstance(isNeedTitle, titleName, isNeedSecondTitle, isNeedBack, helpAddress, url, postFormData, null, null);
    }

    protected void handleInvalidUrl() {
        OnlyMessageFragment.getInstance("", getString(R.string.epaysdk_webview_error_url), new OnlyMessageFragment.IOnlyMessageCallback() {
            @Override
            public void callback(String code, String desc) {
                finish();
            }
        }).show(getSupportFragmentManager(), "error_url");
        // The report combines the controller steps recorded so far with the stack trace saved at
        // launch, which is null once an instance has been destroyed.
        String errorMsg = "invalid URL, BizSteps : " + DataPointCaches.getControllerSteps() + ", stackTrace : " + stackTrace;
        Watch.Builder builder = new SWBuilder();
        builder.action(ACTION_URL_ERROR).errorCode(CODE_URL_ERROR).errorDes(errorMsg);
        PacManHelper.eat(builder.build());
    }

    public void handleUserAbort() {
        // A URL containing this marker exits the flow with a failure and skips the face handling
        // below.
        if (!TextUtils.isEmpty(url) && url.contains("epaySdkDegrade")) {
            SdkExitKeeper.callExitFailed("FC0000", "FC0000");
            return;
        }

        // On a face-fallback page, the faceH5 controller, if registered, is told that the user
        // quit; otherwise nothing happens.
        if (isDemotionH5Face) {
            BaseController controller = ControllerRouter.getController("faceH5");
            if (controller != null) {
                controller.deal(new BaseEvent("FC0000", "用户手动退出该业务"));
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The parent handles the back press first; the abort handling runs afterwards either way.
        super.onBackPressed();
        handleUserAbort();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read on every creation, a recreated page included, whose intent is kept.
        // They are assigned before super.onCreate so they are set if it asks for the first
        // fragment.
        url = getIntent().getStringExtra("url");
        postFormData = getIntent().getStringExtra("postFormData");
        isNeedTitle = getIntent().getBooleanExtra("isNeedTitle", true);
        titleName = getIntent().getStringExtra("titleName");
        isNeedSecondTitle = getIntent().getBooleanExtra("isNeedSecondTitle", true);
        helpAddress = getIntent().getStringExtra("helpAddress");
        exitAction = getIntent().getStringExtra("exitAction");
        // The back button is shown unless the launcher set the hide flag to true.
        isNeedBack = !getIntent().getBooleanExtra("epaysdk_hide_back_button_flag", false);
        isDemotionH5Face = getIntent().getBooleanExtra("isDemotionH5Face", false);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A non-empty shutdown code takes precedence. Otherwise the flow exits only when the quit
        // flag is true and an error code is present; for example, quit true with an empty code
        // does nothing.
        if (getIntent() != null) {
            //外部要求关闭webview后直接shutdown
            String code = getIntent().getStringExtra("epaysdk_shutdown_after_web_page_code");
            String desc = getIntent().getStringExtra("epaysdk_shutdown_after_web_page_desc");
            if (code != null && code.length() > 0) {
                SdkExitKeeper.callExitFailed(code, desc);
            } else {
                //webview关闭之后，报错
                boolean quitActivity = getIntent().getBooleanExtra("epaysdk_quit_after_close_flag", false);//如果设置了这个值为True就，直接退出
                String errorCode = getIntent().getStringExtra("epaysdk_webivew_page_errorCode");//webview直接返回结束去的code
                String errorDesc = getIntent().getStringExtra("epaysdk_webivew_page_errorDesc");//webview直接返回结束去的message
                if (quitActivity && !TextUtils.isEmpty(errorCode)) {
                    SdkExitKeeper.callExitFailed(errorCode, errorDesc);
                }
            }
        }
        // Cleared on every destroy, so later reports from other instances carry a null trace until
        // the next launch.
        stackTrace = null;
    }

    @Override
    protected boolean shouldLockScreenOrientation() {
        // A URL containing this marker forces a locked orientation; otherwise the parent decides.
        // This relies on url having been read in onCreate.
        if (!TextUtils.isEmpty(url) && url.contains("epaySdkScreenOrientation")) {
            return true;
        } else {
            return super.shouldLockScreenOrientation();
        }
    }
}
