/*
 * Maps handler names to handler classes in a static registry and runs them for calls from web
 * pages. Registration and lookup share the class lock, but the handler itself runs outside that
 * lock, on a new instance made by reflection. A failure in building or running the handler is
 * reported under EP1901 and becomes a false result.
 */
package com.netease.epay.sdk.base.hybrid;

import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.base.util.ExceptionUtil;
import com.netease.epay.sdk.base.util.LogUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The bridge from the SDK's web pages to native code: a page calls a handler by name with JSON
 * data; each page registers the handlers that it answers with {@link #addHandlerType}.
 */
public class Hybrid {
    /**
     * Stores classes, not instances; registering a name again replaces the earlier class.
     */
    private static final Map<String, Class<? extends Handler>> HANDLERS = new HashMap<>();

    /** What a page's call does; made anew for each call. */
    public interface Handler {
        void handle(FragmentActivity activity, JSONObject data);
    }

    public static synchronized void addHandlerType(String name, Class<? extends Handler> handler) {
        HANDLERS.put(name, handler);
    }

    /** Runs the handler of the name; false when none is registered. */
    public static boolean dispatch(FragmentActivity activity, String name, JSONObject data) {
        Class<? extends Handler> type;
        synchronized (Hybrid.class) {
            type = HANDLERS.get(name);
        }
        if (type == null) {
            LogUtil.e("no hybrid handler for " + name);
            return false;
        }
        try {
            // The class needs an accessible no-argument constructor. A null data becomes an empty
            // JSONObject, so handlers never get null.
            type.getDeclaredConstructor().newInstance().handle(activity, data != null ? data : new JSONObject());
            return true;
        } catch (Exception e) {
            ExceptionUtil.handleException(e, "EP1901");
            return false;
        }
    }
}
