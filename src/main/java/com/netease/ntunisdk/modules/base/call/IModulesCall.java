package com.netease.ntunisdk.modules.base.call;

/**
 * What the modules answer to: the game hands its implementation to
 * {@code ModulesManager.init(Context, IModulesCall)} and receives each module's later replies here.
 */
public interface IModulesCall {
    /**
     * @param callType the callType of the call that this answers, as the caller gave it
     * @param source   the name of the module that answers
     * @param json     the reply
     */
    void callback(String callType, String source, String json);
}
