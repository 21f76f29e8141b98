/*
 * Singleton hub that creates SDK modules by name and routes calls and replies between the game and
 * them. A module is built by reflection on its first call, once init has given a context, and kept
 * in a concurrent map. Each gets its own IModulesCall lambda bound to its name, so every later
 * reply reaches callback knowing its sender; callback then picks a listening caller module or the
 * game's IModulesCall, using the sets filled by registerModuleListener.
 */
package com.netease.ntunisdk.modules.api;

import android.content.Context;

import com.netease.ntunisdk.modules.base.BaseModules;
import com.netease.ntunisdk.modules.base.call.IModulesCall;
import com.netease.ntunisdk.modules.base.utils.LogModule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game's entry to the SDK modules. The game calls init with its context and IModulesCall,
 * then extendFunc(callType, module, json): the named module is created on its first call and
 * answers at once through the return value, later through the game's IModulesCall. A module
 * calls another one through callSDKOthersModules; that module's replies reach the caller's
 * receiveOthersModulesMsg when the caller registered a listener for it.
 */
public class ModulesManager {
    private static final String TAG = "UNISDK ModulesManager";
    /** Module name → class, created by reflection with (Context, IModulesCall). */
    private static final Map<String, String> MODULES = new HashMap<>();

    static {
        // Only these four names can be created; any other name makes getModule return null and
        // extendFunc return "".
        MODULES.put("ccmini", "com.netease.ntunisdk.modules.ccmini.CcminiModule");
        MODULES.put("deviceInfo", "com.netease.ntunisdk.modules.deviceinfo.DeviceInfoModule");
        MODULES.put("ngvoice", "com.netease.ntunisdk.modules.ngvoice.NgvoiceModule");
        MODULES.put("permission", "com.netease.ntunisdk.modules.permission.PermissionModule");
    }

    private static final ModulesManager INST = new ModulesManager();
    /**
     * Concurrent because callback and onRequestPermissionsResult read it without the lock that
     * getModule and init hold.
     */
    private final Map<String, BaseModules> modules = new ConcurrentHashMap<>();
    /** Module name → names of the modules that listen to its replies. */
    private final Map<String, Set<String>> listeners = new ConcurrentHashMap<>();
    private Context context;
    private IModulesCall modulesCall;

    public static ModulesManager getInst() {
        return INST;
    }

    /** Modules belong to one app: a context of another app drops the modules made before. */
    public synchronized void init(Context context) {
        LogModule.i(TAG, "init");
        // Application contexts are compared by identity; the first init, or another Activity of
        // the same app, keeps the existing modules.
        if (this.context != null && this.context.getApplicationContext() != context.getApplicationContext()) {
            modules.clear();
            listeners.clear();
        }
        this.context = context;
    }

    public void init(Context context, IModulesCall modulesCall) {
        init(context);
        // Set after init(context) and read when a reply arrives rather than when a module is made,
        // so modules created earlier also reply to the new IModulesCall.
        this.modulesCall = modulesCall;
    }

    /**
     * Hands the call to the named module. callType names the caller and comes back with each
     * later reply; the module gets its own name as source. Returns the module's synchronous
     * reply, or "" when the module can't be had.
     */
    public String extendFunc(String callType, String module, String json, Object... params) {
        BaseModules m = getModule(module);
        if (m == null) {
            LogModule.w(TAG, "module not found: " + module);
            return "";
        }
        return m.extendFunc(callType, module, json, params);
    }

    public synchronized void registerModuleListener(String listener, String module) {
        Set<String> set = listeners.get(module);
        if (set == null) {
            // A concurrent set because callback reads it outside this lock; registering the same
            // listener twice leaves one entry.
            set = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
            listeners.put(module, set);
        }
        set.add(listener);
    }

    /** A call from the module named caller to the named module. */
    public String callSDKOthersModules(String caller, String module, String json) {
        // The caller's module name takes the callType slot, which is how callback later recognises
        // a reply as meant for that module.
        return extendFunc(caller, module, json);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only modules already created receive the result, each with the same arrays.
        for (BaseModules m : modules.values()) {
            m.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** A later reply of the module named from: to a listening module that called it, else to the game. */
    private void callback(String from, String callType, String source, String json) {
        // Example: "permission" calls "deviceInfo" with callType "permission"; if "permission" is
        // created and registered for "deviceInfo", a later reply from deviceInfo goes to its
        // receiveOthersModulesMsg, otherwise to the game. A callType naming no created module
        // always goes to the game.
        BaseModules caller = callType == null ? null : modules.get(callType);
        Set<String> set = listeners.get(from);
        if (caller != null && set != null && set.contains(callType)) {
            caller.receiveOthersModulesMsg(from, json);
        } else if (modulesCall != null) {
            modulesCall.callback(callType, source, json);
        } else {
            LogModule.w(TAG, "no IModulesCall for the reply of " + from);
        }
    }

    private synchronized BaseModules getModule(final String name) {
        BaseModules m = modules.get(name);
        String className = MODULES.get(name);
        // Returns without creating when the module exists, the name is unknown, or init has not
        // yet given a context; in the last two cases the result is null.
        if (m != null || className == null || context == null) {
            return m;
        }
        try {
            // The lambda captures name, so replies carry their sender; a class without a (Context,
            // IModulesCall) constructor throws here and is only logged.
            m = (BaseModules) Class.forName(className).getConstructor(Context.class, IModulesCall.class)
                    .newInstance(context, (IModulesCall) (callType, source, json) -> callback(name, callType, source, json));
            modules.put(name, m);
            LogModule.i(TAG, "module created: " + name + " " + m.getVersion());
        } catch (Exception e) {
            LogModule.e(TAG, "create module " + name + " failed: " + e);
        }
        // After a failed creation m is still null, so nothing is cached and the next call tries
        // again.
        return m;
    }
}
