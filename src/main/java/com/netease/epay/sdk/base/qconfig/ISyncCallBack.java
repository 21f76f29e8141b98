/*
 * Receives the synced server config entries in a single success call.
 */
package com.netease.epay.sdk.base.qconfig;

public interface ISyncCallBack {
    void success(SdkDmConfigs configs);
}
