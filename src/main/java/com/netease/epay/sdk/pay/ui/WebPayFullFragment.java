/*
 * Hosts the pay flow's web page in a WebView with JavaScript on, and passes calls from the page to
 * Hybrid.dispatch. onCreateView builds the view, registers a Bridge under JS_NAME and loads
 * WebView_postUrl. goBack lets the owning activity step back through the page history. Bridge.send
 * moves from the WebView's JavaScript thread to the main thread before dispatching. The webView
 * field is set only in onCreateView, so goBack returns false before then.
 */
package com.netease.epay.sdk.pay.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.hybrid.Hybrid;
import com.netease.epay.sdk.base.util.LogUtil;
import com.netease.epay.sdk.pay.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web page of a pay flow (arguments WebView_postUrl, WebView_isNeedTitle,
 * WebActivity_main_orderId). The page reaches native code through the JS object "epayHybrid":
 * {@code epayHybrid.send(name, json)} runs the {@link Hybrid} handler of that name.
 */
public abstract class WebPayFullFragment extends Fragment {
    public static final String JS_NAME = "epayHybrid";
    private WebView webView;

    /** The route of the flow that this page belongs to. */
    public abstract String getType();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.epaysdk_frag_web_pay, container, false);
        // Missing arguments act as an empty Bundle: the title stays hidden, since getBoolean
        // defaults to false, and the URL is null.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        root.findViewById(R.id.tv_web_pay_title).setVisibility(args.getBoolean("WebView_isNeedTitle") ? View.VISIBLE : View.GONE);
        webView = root.findViewById(R.id.web_pay_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps links loading inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new Bridge(), JS_NAME);
        webView.loadUrl(args.getString("WebView_postUrl"));
        return root;
    }

    /**
     * Package-level so that WebActivity.back can consume Back while the page has history; false
     * tells the caller to end the flow.
     */
    boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    class Bridge {
        @JavascriptInterface
        public void send(final String name, final String json) {
            // JavascriptInterface methods run on a WebView background thread, so the dispatch is
            // posted to the main looper, where the activity may be touched.
            new Handler(Looper.getMainLooper()).post(() -> {
                FragmentActivity activity = getActivity();
                // The fragment may already be detached when the post runs; the call is then
                // dropped.
                if (activity == null) {
                    return;
                }
                try {
                    // A null or empty json passes null data; json that fails to parse is logged
                    // and not dispatched.
                    Hybrid.dispatch(activity, name, json == null || json.isEmpty() ? null : new JSONObject(json));
                } catch (JSONException e) {
                    LogUtil.e("bad hybrid data for " + name + ": " + json);
                }
            });
        }
    }
}
