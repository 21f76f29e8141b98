/*
 * newInstance packs the options into the arguments bundle, and onViewCreated reads them back. It
 * sets up the title bar, the WebView's chrome and view clients and the script bridge, then loads
 * the page. Results leave only through extras on the host activity's intent, written by
 * writeResult from the main-frame error callback and from the bridge. The WebView is destroyed
 * with the fragment's view.
 */
package com.netease.epay.sdk.base.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base0.R;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * A web page in the SDK: a title bar (fixed title, or the page's own as the second title; back;
 * help) over a WebView that loads the url, posts the form data to it, or shows the form data as
 * the page when there is no url. What the page ends with is written into the host activity's
 * intent, where {@link WebViewActivity} reads it when it closes: a load error of the page, and the
 * code that the page's script gives {@code epaysdk.exitSdk(code, desc)}.
 */
public class WebViewFragment extends Fragment {
    /**
     * Set in onViewCreated; the back button and bridge rely on it being there by the time they
     * run.
     */
    private WebView webView;

    public static Fragment newInstance(boolean isNeedTitle, String url) {
        // Short form: the title comes from the page itself, back is shown, there is no help, and
        // url is loaded with a plain GET.
        return newInstance(isNeedTitle, null, true, true, null, url, null, null, null);
    }

    public static Fragment newInstance(boolean isNeedTitle, String titleName, boolean isNeedSecondTitle, boolean isNeedBack,
                                       String helpAddress, String url, String postFormData, HashMap<String, String> headers, String cookie) {
        WebViewFragment f = new WebViewFragment();
        Bundle b = new Bundle();
        b.putBoolean("isNeedTitle", isNeedTitle);
        b.putString("titleName", titleName);
        b.putBoolean("isNeedSecondTitle", isNeedSecondTitle);
        b.putBoolean("isNeedBack", isNeedBack);
        b.putString("helpAddress", helpAddress);
        b.putString("url", url);
        b.putString("postFormData", postFormData);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.epaysdk_frag_webview, container, false);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Bundle args = getArguments();
        final TextView tvTitle = view.findViewById(R.id.tv_web_title);
        // A key missing from the bundle reads as false, so the bar is hidden.
        view.findViewById(R.id.ll_web_title).setVisibility(args.getBoolean("isNeedTitle") ? View.VISIBLE : View.GONE);
        tvTitle.setText(args.getString("titleName"));
        View back = view.findViewById(R.id.tv_web_back);
        back.setVisibility(args.getBoolean("isNeedBack") ? View.VISIBLE : View.GONE);
        back.setOnClickListener(v -> {
            // History is walked first. Only at its start does the activity's own back run, which
            // is the SDK's back handling.
            if (webView.canGoBack()) {
                webView.goBack();
            } else if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        final String help = args.getString("helpAddress");
        View tvHelp = view.findViewById(R.id.tv_web_help);
        // The help link shows only when an address was given, and opens it in a new
        // WebViewActivity.
        tvHelp.setVisibility(TextUtils.isEmpty(help) ? View.GONE : View.VISIBLE);
        tvHelp.setOnClickListener(v -> WebViewActivity.launch(getActivity(), help));

        webView = view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Exposes Bridge to page scripts as window.epaysdk; JavaScript must be on for it to be
        // reachable.
        webView.addJavascriptInterface(new Bridge(), "epaysdk");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView v, String title) {
                // The page's title fills in only when a second title is asked for and no fixed
                // title was given.
                if (args.getBoolean("isNeedSecondTitle") && TextUtils.isEmpty(args.getString("titleName"))) {
                    tvTitle.setText(title);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                // Failed sub-resources (images, scripts) are ignored; only the main document's
                // error is recorded, and a later one overwrites an earlier one.
                if (request.isForMainFrame()) {
                    writeResult("epaysdk_webivew_page_errorCode", String.valueOf(error.getErrorCode()),
                            "epaysdk_webivew_page_errorDesc", String.valueOf(error.getDescription()));
                }
            }
        });
        load(args);
    }

    private void load(Bundle args) {
        String url = args.getString("url");
        String postFormData = args.getString("postFormData");
        // Empty url: the form data itself is rendered as HTML with no base url. url with data: a
        // POST of the data's UTF-8 bytes, e.g. "a=1&b=2". url alone: a GET.
        if (TextUtils.isEmpty(url)) {
            webView.loadDataWithBaseURL(null, postFormData, "text/html", "utf-8", null);
        } else if (!TextUtils.isEmpty(postFormData)) {
            webView.postUrl(url, postFormData.getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(url);
        }
    }

    private void writeResult(String codeKey, String code, String descKey, String desc) {
        FragmentActivity act = getActivity();
        if (act != null) {
            // Writes into the activity's own intent so the values are there when it finishes. A
            // detached fragment writes nothing.
            Intent intent = act.getIntent();
            intent.putExtra(codeKey, code);
            intent.putExtra(descKey, desc);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Destroyed with the view, since a recreated view inflates and sets up a new WebView.
            webView.destroy();
        }
    }

    /** What the page's script may call, as window.epaysdk. */
    class Bridge {
        /** Closes the page and ends the SDK with the code. */
        @JavascriptInterface
        public void exitSdk(final String code, final String desc) {
            // Interface methods run on a WebView thread, not the main thread, so the work is
            // posted to the UI thread.
            final FragmentActivity act = getActivity();
            if (act != null) {
                act.runOnUiThread(() -> {
                    // The result is written before finish, so it is already in the intent when the
                    // activity closes.
                    writeResult("epaysdk_shutdown_after_web_page_code", code, "epaysdk_shutdown_after_web_page_desc", desc);
                    act.finish();
                });
            }
        }
    }
}
