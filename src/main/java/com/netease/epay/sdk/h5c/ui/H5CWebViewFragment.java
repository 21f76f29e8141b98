/*
 * Hosts one h5c page's WebView inside H5CWebViewActivity and bridges the page's script to that
 * activity. onCreateView reads the url and H5cPageConfig from the arguments, sets up the title
 * bar, JavaScript, DOM storage and the bridge, then loads the url. Bridge methods are called on a
 * WebView background thread, so each one that touches the page goes through onPage, which moves
 * the work to the UI thread and drops it when the host is not an H5CWebViewActivity. openPage
 * records a callback id that onActivityResult later uses to pass the child page's result back into
 * the script, once.
 */
package com.netease.epay.sdk.h5c.ui;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.netease.epay.sdk.base.ui.FullSdkFragment;
import com.netease.epay.sdk.base.util.LogUtil;
import com.netease.epay.sdk.base.util.SdkGson;
import com.netease.epay.sdk.controller.ControllerResult;
import com.netease.epay.sdk.h5c.Constants;
import com.netease.epay.sdk.h5c.H5CController;
import com.netease.epay.sdk.h5c.R;
import com.netease.epay.sdk.h5c.model.HubbleDataModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web page of an h5c container page. Links open in the same view; back goes back in the
 * page's history first. A url with requestFsTransparent shows over the page below. The page
 * reaches its container through the JS object "epayH5c" ({@link Bridge}). A page it opens for a
 * result hands that result to the script's window[jsCallbackId](resultCode, data).
 */
public class H5CWebViewFragment extends FullSdkFragment {
    /**
     * H5cNamedPageHelper looks this fragment up by this tag.
     */
    public static final String TAG = "H5CWebViewFragment";
    /**
     * Script-side name of the bridge, so pages call window.epayH5c.openPage and so on.
     */
    public static final String JS_NAME = "epayH5c";
    private WebView webView;
    private TextView tvTitle;
    /** The jsCallbackId of the page this one opened last, which waits for its result. */
    private String resultCallbackId;

    /**
     * Url and config travel as fragment arguments, so they survive the fragment being recreated;
     * this is why H5cPageConfig must stay Serializable.
     */
    public static H5CWebViewFragment newInstance(String url, H5cPageConfig pageConfig) {
        H5CWebViewFragment fragment = new H5CWebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putSerializable("page_config", pageConfig);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the background of the view and of every descendant recursively, so the screen below
     * shows through; a null view is ignored.
     */
    public static void makeWholeTreeTransparent(View view) {
        if (view == null) {
            return;
        }
        view.setBackgroundColor(Color.TRANSPARENT);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                makeWholeTreeTransparent(group.getChildAt(i));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.epaysdk_h5c_frag, container, false);
        tvTitle = root.findViewById(R.id.tv_h5c_title);
        webView = root.findViewById(R.id.h5c_webview);
        // A missing config hides the title bar.
        H5cPageConfig pageConfig = (H5cPageConfig) getArguments().getSerializable("page_config");
        tvTitle.setVisibility(pageConfig != null && pageConfig.showTitle ? View.VISIBLE : View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        // Scripts of pages loaded in this view reach the Bridge instance under JS_NAME.
        webView.addJavascriptInterface(new Bridge(), JS_NAME);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                // The title text follows the loaded page's title even while the bar is hidden.
                tvTitle.setText(title);
            }
        });
        String url = getArguments().getString("url");
        // An empty or missing url leaves the WebView blank.
        if (!TextUtils.isEmpty(url)) {
            // Only the presence of the parameter counts: any value, even an empty one, makes the
            // tree transparent.
            if (Uri.parse(url).getQueryParameter("requestFsTransparent") != null) {
                makeWholeTreeTransparent(root);
            }
            webView.loadUrl(url);
        }
        return root;
    }

    /**
     * Ignored before onCreateView has created the WebView.
     */
    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public boolean isTitleBarVisible() {
        // False before the view exists.
        return tvTitle != null && tvTitle.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a recorded callback id the result is dropped; resultCode goes into the script as
        // a number.
        if (webView != null && !TextUtils.isEmpty(resultCallbackId)) {
            // quote turns the id into a JS string literal that can index window; e.g. id cb1 gives
            // window["cb1"].
            String id = JSONObject.quote(resultCallbackId);
            // The "data" extra is spliced into the script as it is, so a null intent or a missing
            // extra becomes the literal null.
            String result = data == null ? null : data.getStringExtra("data");
            // The window[id] && guard leaves a page alone when it defines no such function.
            webView.evaluateJavascript("window[" + id + "] && window[" + id + "](" + resultCode + ", " + result + ")", null);
            // Cleared after one delivery, so a later result with no new openPage reaches no
            // callback.
            resultCallbackId = null;
        }
    }

    @Override
    public boolean backKeyAction() {
        // Back first walks the WebView history; returning false leaves the back press to the
        // caller.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    private interface PageCall {
        void run(H5CWebViewActivity page);
    }

    /**
     * Runs the call on the UI thread of the hosting H5CWebViewActivity; with no such host, for
     * example after detach, the call is dropped without error.
     */
    private void onPage(PageCall call) {
        if (getActivity() instanceof H5CWebViewActivity) {
            H5CWebViewActivity page = (H5CWebViewActivity) getActivity();
            page.runOnUiThread(() -> call.run(page));
        }
    }

    /**
     * Empty input and malformed JSON both give null, so bridge methods pass null on instead of
     * throwing back into the script.
     */
    private static JSONObject toJson(String json) {
        try {
            return TextUtils.isEmpty(json) ? null : new JSONObject(json);
        } catch (JSONException e) {
            LogUtil.e("bad h5c bridge data: " + json);
            return null;
        }
    }

    /** What the page's script may call, as window.epayH5c; JSON comes as strings. */
    class Bridge {
        @JavascriptInterface
        public String getPageInitData() {
            // Returns straight to the script without onPage, since a value is needed; null when
            // not hosted by an H5CWebViewActivity.
            return getActivity() instanceof H5CWebViewActivity ? ((H5CWebViewActivity) getActivity()).getPageInitData() : null;
        }

        /**
         * Opens the next page of this flow. The config (JSON) may hold showTitle, jsCallbackId (the
         * page then returns its result to this script under that id) and pageInitData.
         */
        @JavascriptInterface
        public void openPage(String url, String config) {
            // A missing or malformed config leaves the defaults: no title bar, no callback id, no
            // init data.
            JSONObject json = toJson(config);
            H5cPageConfig pageConfig = new H5cPageConfig();
            if (json != null) {
                // optBoolean gives false when showTitle is absent.
                pageConfig.showTitle = json.optBoolean("showTitle");
                pageConfig.jsCallbackId = json.optString("jsCallbackId", null);
                pageConfig.pageInitDta = json.optString("pageInitData", null);
            }
            onPage(page -> {
                // Set on the UI thread, the same thread that runs onActivityResult, so recording
                // and reading the id do not race.
                resultCallbackId = pageConfig.jsCallbackId;
                // The new page is launched under this page's controller id, so it joins the same
                // flow.
                H5CWebViewActivity.launch(page.getH5cControllerId(), page, url, pageConfig);
            });
        }

        /** Merges into the result that a page started for a result returns (RESULT_OK) when it closes. */
        @JavascriptInterface
        public void mergePageResult(String json) {
            // Malformed JSON is passed on as null.
            onPage(page -> page.mergePageResult(toJson(json)));
        }

        /** Merges into the native result, which the page returns (RESULT_CANCELED) instead when it closes. */
        @JavascriptInterface
        public void mergeNativePageResult(String json) {
            onPage(page -> page.mergeNativePageResult(toJson(json)));
        }

        @JavascriptInterface
        public void trackData(String json) {
            onPage(page -> {
                try {
                    // Gson parse errors are RuntimeExceptions, so a bad payload is only logged.
                    page.trackData(SdkGson.getGson().fromJson(json, HubbleDataModel.class));
                } catch (RuntimeException e) {
                    LogUtil.e("bad h5c track data: " + json);
                }
            });
        }

        /** Closes this page with its result. */
        @JavascriptInterface
        public void close() {
            onPage(page -> page.finish(Constants.ActivityFinishReason.NORMAL));
        }

        /** Ends the h5c flow with the code (and the JSON as otherParams) to the game, and closes its pages. */
        @JavascriptInterface
        public void endFlow(String code, String msg, String json) {
            // The page goes into the result, so dealResult finishes it even when no h5c flow is
            // running.
            onPage(page -> H5CController.dealResult(new ControllerResult(code, msg, toJson(json), page)));
        }
    }
}
