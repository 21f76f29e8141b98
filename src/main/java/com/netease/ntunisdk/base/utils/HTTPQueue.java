/*
 * Runs HTTP requests described by QueueItem objects off the calling thread and reports each result
 * to the item's callback. getInstance hands out one HTTPQueue per name; addItem wraps the item in
 * a retry loop around send and either posts it to that queue's single worker thread or starts a
 * new thread. send does the blocking round trip and throws on any failure, which the loop turns
 * into another try.
 */
package com.netease.ntunisdk.base.utils;

import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Named HTTP queues. Each queue sends its synchronous items one after another on its own thread;
 * other items are sent at once on a thread of their own. A failed request (no answer or an HTTP
 * error) is tried again while leftRetry lasts; then the callback gets "".
 */
public class HTTPQueue {
    private static final String TAG = "UniSDK HTTPQueue";
    /**
     * Read and written only inside the synchronized getInstance, so each name maps to exactly one
     * queue across threads.
     */
    private static final Map<String, HTTPQueue> sQueues = new HashMap<>();

    /**
     * One worker per queue, so the bSync items of one queue run in the order they were added and
     * never overlap.
     */
    private final ExecutorService serial = Executors.newSingleThreadExecutor();

    public static class QueueItem {
        public String method = "GET";
        public String url;
        public String body;
        public boolean bSync;
        public int leftRetry;
        public String transParam;
        public HTTPCallbackExt callback;
        /**
         * Starts empty, so send adds no request properties unless setHeaders replaced it;
         * setHeaders keeps the given map itself.
         */
        private Map<String, String> headers = new HashMap<>();

        public void setHeaders(Map<String, String> headers) {
            this.headers = headers;
        }
    }

    public static QueueItem NewQueueItem() {
        return new QueueItem();
    }

    public static synchronized HTTPQueue getInstance(String name) {
        HTTPQueue queue = sQueues.get(name);
        if (null == queue) {
            queue = new HTTPQueue();
            sQueues.put(name, queue);
        }
        return queue;
    }

    public void addItem(final QueueItem item) {
        Runnable run = new Runnable() {
            @Override
            public void run() {
                String ret = "";
                do {
                    try {
                        ret = send(item);
                        break;
                    } catch (Exception e) {
                        UniSdkUtils.w(TAG, item.url + " -> " + e);
                    }
                } while (item.leftRetry-- > 0);
                if (null != item.callback) {
                    item.callback.processResult(ret, item.transParam);
                }
            }
        };
        if (item.bSync) {
            serial.execute(run);
        } else {
            new Thread(run, TAG).start();
        }
    }

    /** Sends one item here and now, with its body when it has one; an HTTP error throws. */
    public static String send(QueueItem item) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(item.url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestMethod(item.method);
            for (Map.Entry<String, String> header : item.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (null != item.body) {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(item.body.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream ret = new ByteArrayOutputStream();
            // HttpURLConnection throws here for HTTP error statuses, so those count as failures
            // and lead to a retry.
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    ret.write(buf, 0, n);
                }
            }
            return ret.toString("UTF-8");
        } finally {
            // Runs even when writing or reading throws, so every try releases its connection.
            conn.disconnect();
        }
    }
}
