/*
 * Abstract base of every module: ModulesManager calls its (Context, IModulesCall) constructor, and
 * the helpers here forward to ModulesManager with getModuleName as this module's identity. Replies
 * reach receiveOthersModulesMsg only when that name equals the key the module was created under,
 * since callback looks the caller up by it.
 */
package com.netease.ntunisdk.modules.base;

import android.content.Context;

import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.base.call.IModulesCall;
import com.netease.ntunisdk.modules.base.utils.LogModule;

/**
 * A module of the SDK. ModulesManager creates it by name with the context and the IModulesCall
 * that routes its replies, and hands it the game's calls through extendFunc.
 */
public abstract class BaseModules {
    private static final String TAG = "UNISDK BaseModules";
    protected Context context;
    private final IModulesCall iModulesCall;

    public BaseModules(Context context, IModulesCall iModulesCall) {
        this.context = context;
        this.iModulesCall = iModulesCall;
    }

    public abstract String getModuleName();

    public abstract String getVersion();

    /**
     * Handles a call; the return value is the synchronous reply, later replies go through callback.
     */
    public abstract String extendFunc(String callType, String source, String json, Object... params);

    /**
     * Sends a later reply to whoever made the call with this callType and source.
     */
    public void callback(String callType, String source, String json) {
        // With a null IModulesCall the reply is dropped.
        if (iModulesCall != null) {
            iModulesCall.callback(callType, source, json);
        }
    }

    /**
     * From now on the replies of the named module to this module's calls reach
     * receiveOthersModulesMsg.
     */
    public void registerModuleListener(String module) {
        ModulesManager.getInst().registerModuleListener(getModuleName(), module);
    }

    /**
     * Calls the named module; its synchronous reply is returned, its later replies reach
     * receiveOthersModulesMsg once registerModuleListener was called for it.
     */
    public String callSDKOthersModules(String module, String json) {
        // Goes through ModulesManager.extendFunc, so the target is created on demand and "" comes
        // back when it can't be.
        return ModulesManager.getInst().callSDKOthersModules(getModuleName(), module, json);
    }

    /**
     * A reply of the module named by type to a call of this module.
     */
    public void receiveOthersModulesMsg(String type, String param) {
        // By default the reply is only logged; a listening module overrides this.
        LogModule.d(TAG, getModuleName() + " receives from " + type + ": " + param);
    }

    /**
     * Empty by default; ModulesManager passes permission results to every created module.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
