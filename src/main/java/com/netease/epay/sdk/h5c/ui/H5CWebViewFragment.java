package com.netease.epay.sdk.h5c.ui;

import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.netease.epay.sdk.base.ui.FullSdkFragment;
import com.netease.epay.sdk.h5c.R;

/**
 * The web page of an h5c container page. Links open in the same view; back goes back in the
 * page's history first. A url with requestFsTransparent shows over the page below.
 */
public class H5CWebViewFragment extends FullSdkFragment {
    public static final String TAG = "H5CWebViewFragment";
    private WebView webView;
    private TextView tvTitle;

    public static H5CWebViewFragment newInstance(String url, H5cPageConfig pageConfig) {
        H5CWebViewFragment fragment = new H5CWebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        args.putSerializable("page_config", pageConfig);
        fragment.setArguments(args);
        return fragment;
    }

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
        H5cPageConfig pageConfig = (H5cPageConfig) getArguments().getSerializable("page_config");
        tvTitle.setVisibility(pageConfig != null && pageConfig.showTitle ? View.VISIBLE : View.GONE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                tvTitle.setText(title);
            }
        });
        String url = getArguments().getString("url");
        if (!TextUtils.isEmpty(url)) {
            if (Uri.parse(url).getQueryParameter("requestFsTransparent") != null) {
                makeWholeTreeTransparent(root);
            }
            webView.loadUrl(url);
        }
        return root;
    }

    public void loadUrl(String url) {
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public boolean isTitleBarVisible() {
        return tvTitle != null && tvTitle.getVisibility() == View.VISIBLE;
    }

    @Override
    public boolean backKeyAction() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
