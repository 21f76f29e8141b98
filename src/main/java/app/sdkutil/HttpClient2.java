/*
 * Makes blocking HTTPS calls through one lazily built OkHttpClient that both methods share: a GET
 * for a per-game whitelist JSON file and a POST of a JSON string to a caller-supplied URL.
 * Whichever method runs first builds the client. It uses the platform's default X509 trust
 * manager, three-minute connect, read and write timeouts, and the class's hostname verifier, and
 * later calls reuse it. A non-2xx status gives an empty string. IOException from the network call
 * reaches the caller.
 */
package app.sdkutil;

import com.netease.ntunisdk.uas.utils.UniVerifier;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpClient2 {
    /**
     * Stays null until the first request, then is reused for every later request.
     */
    private static OkHttpClient httpClient = null;

    private static HostnameVerifier hostnameVerifier = new UniVerifier();

    // Platform default trust manager, validating server certificates against the system CAs
    private static X509TrustManager systemTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default CA certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
        // Reached when no X509 trust manager is offered or when the factory fails.
        return null;
    }

    public static String fetchWhitelist(String game_id, boolean is_overseas) throws IOException {
        if (httpClient == null) {
            final X509TrustManager trustManager = systemTrustManager();

            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            // The same trust manager goes to both the SSL context and the builder, so OkHttp can
            // use it to build certificate chains.
            httpClient = new OkHttpClient().newBuilder().connectTimeout(3, TimeUnit.MINUTES)
                    .readTimeout(3, TimeUnit.MINUTES).writeTimeout(3, TimeUnit.MINUTES)
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .hostnameVerifier(hostnameVerifier).build();

        }

        String mgsUrl = String.format("https://%s/%s/whitelist/%s_unisec.json",
                is_overseas ? "overseas.sdk.example" : "domestic.sdk.example", "prod", game_id);
        Logger.info("mgsin url is" + mgsUrl);

        Request request = new Request.Builder().url(mgsUrl).build();
        Response response = httpClient.newCall(request).execute();
        String result = "";
        if (response.isSuccessful()) {
            // string() reads the whole body and closes it.
            result = response.body().string();
        } else {
            // Only the failure path closes explicitly, because the body is never read there.
            response.close();
        }
        Logger.info("mgsin response is" + result);
        return result;
    }

    public static String postJson(String jsonStr, String url) throws IOException {
        Logger.debug("*** call notifyFunc result:%s", jsonStr);
        if (httpClient == null) {
            final X509TrustManager trustManager = systemTrustManager();

            SSLContext sslContext = null;
            try {
                sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }

            httpClient = new OkHttpClient().newBuilder().connectTimeout(3, TimeUnit.MINUTES)
                    .readTimeout(3, TimeUnit.MINUTES).writeTimeout(3, TimeUnit.MINUTES)
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .hostnameVerifier(hostnameVerifier).build();

        }

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        // Uses the UTF-8 charset declared in the media type to encode the string.
        RequestBody body = RequestBody.create(JSON, jsonStr);

        Request request = new Request.Builder().post(body).url(url).build();
        Response response = httpClient.newCall(request).execute();
        String result = "";
        if (response.isSuccessful()) {
            result = response.body().string();
            try {
                // only checks that the response is valid JSON
                JSONObject jsonObj = new JSONObject(result);

            } catch (JSONException je) {
                // Callers therefore get either JSON text, this marker, or "" for a non-2xx status.
                result = "request-fail";

            }
            Logger.debug("connection ...  code:%d result:%s url:%s", response.code(), result, url);
            Logger.debug("connection ...  code:%d ", response.code());
        } else {
            int code = response.code();
            // Reading the error body also consumes and closes it. result stays "".
            String errMsg = response.body().string();
            Logger.error("connection ...  failed, url:%s code:%d %s\n", url, code, errMsg);
        }
        return result;
    }

}
