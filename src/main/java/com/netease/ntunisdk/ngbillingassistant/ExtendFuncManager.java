/*
 * Dispatch table from lower-cased methodId to a registered handler: register indexes every id a
 * handler reports, and extendFunc looks the id up the same way and calls the handler's
 * four-argument method.
 */
package com.netease.ntunisdk.ngbillingassistant;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Extend functions that answer methodIds of their own, apart from any channel. Method ids match
 * in any case.
 */
public class ExtendFuncManager {

    public interface ExtendFuncInterface {
        String[] getMethodIds();

        void extendFunc(String methodId, JSONObject methodRetParam, SdkBase sdk, Context ctx);

        void extendFunc(String methodId, JSONObject methodRetParam, SdkBase sdk, Context ctx, Object... objects);

        void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context ctx);

        void onResume(SdkBase sdk, Context ctx);
    }

    private final Map<String, ExtendFuncInterface> funcs = new HashMap<>();

    public void register(ExtendFuncInterface func) {
        for (String methodId : func.getMethodIds()) {
            // Locale.ROOT keeps the lower-casing the same under any device locale; a later handler
            // claiming the same id replaces the earlier one.
            funcs.put(methodId.toLowerCase(Locale.ROOT), func);
        }
    }

    /** Hands the call to the function registered for methodId; false when there is none. */
    public boolean extendFunc(String methodId, JSONObject methodRetParam, SdkBase sdk, Context ctx) {
        ExtendFuncInterface func = funcs.get(methodId.toLowerCase(Locale.ROOT));
        if (null == func) {
            return false;
        }
        // The handler gets methodId as the caller spelled it, not the lower-cased key.
        func.extendFunc(methodId, methodRetParam, sdk, ctx);
        return true;
    }
}
