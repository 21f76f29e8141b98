package com.netease.epay.sdk.base.network;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.core.SdkConfig;
import com.netease.epay.sdk.base.util.LogUtil;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the payment server: the JSON body is POSTed to {@link SdkConfig#serverUrl} plus the
 * endpoint name on a worker thread; the answer comes back to the callback on the main thread. While
 * it runs, a loading dialog shows on the activity unless hideLoading is set.
 */
public class HttpClient {
    public static final String NET_ERROR_CODE = "FC0001";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Gson GSON = new Gson();

    public static void startRequest(String url, JSONObject body, boolean hideLoading, FragmentActivity act, NetCallback<?> callback) {
        startRequest(url, () -> body, hideLoading, act, callback);
    }

    /** withLoading false: no loading dialog, whatever hideLoading says (the page shows its own). */
    public static void startRequest(String url, JSONObject body, boolean hideLoading, FragmentActivity act, NetCallback<?> callback, boolean withLoading) {
        startRequest(url, body, hideLoading || !withLoading, act, callback);
    }

    public static void startRequest(final String url, IParamsCallback params, boolean hideLoading, final FragmentActivity act, final NetCallback<?> callback) {
        final String body = params != null && params.getJsonObject() != null ? params.getJsonObject().toString() : "{}";
        final String requestId = java.util.UUID.randomUUID().toString();
        if (callback != null) {
            callback.clientRequestId = requestId;
        }
        if (!hideLoading && act != null) {
            LoadingHandler.getInstance().showLoading(act);
        }
        EXECUTOR.execute(() -> {
            String answer;
            try {
                answer = post(SdkConfig.serverUrl + url, body, requestId);
            } catch (Exception e) {
                LogUtil.e("request " + url + " failed: " + e);
                answer = null;
            }
            final String result = answer;
            MAIN.post(() -> {
                if (!hideLoading && act != null) {
                    LoadingHandler.getInstance().dismissLoading(act);
                }
                deliver(url, result, act, callback);
            });
        });
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(String url, String answer, FragmentActivity act, NetCallback callback) {
        if (callback == null) {
            return;
        }
        callback.onResponseArrived();
        NewBaseResponse head;
        try {
            head = answer != null ? GSON.fromJson(answer, NewBaseResponse.class) : null;
        } catch (RuntimeException e) {
            head = null;
        }
        if (head == null) {
            callback.fail(act, new NewBaseResponse(NET_ERROR_CODE, "网络不给力，请稍后再试"));
        } else if (head.isSuccess()) {
            LogUtil.d("HttpClient", url + " -> " + answer);
            callback.success(act, GSON.fromJson(answer, callback.getDataType()));
        } else {
            LogUtil.d("HttpClient", url + " failed -> " + answer);
            callback.fail(act, head);
        }
    }

    private static String post(String address, String body, String requestId) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("clientRequestId", requestId);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("HTTP " + conn.getResponseCode());
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; ) {
                    buf.write(b, 0, n);
                }
            }
            return buf.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
