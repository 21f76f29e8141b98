/*
 * Reads the account-switch entry through ConfigQuery by its key, passing a fresh instance as the
 * default. That default's mailUrl is null, so callers must allow for no address.
 */
package com.netease.epay.sdk.base.qconfig;

/**
 * The "switchAccountConfig" entry of the synced config: where a user recovers an account's login
 * password (none unless the server gives it).
 */
public class SwitchAccountConfig {
    private String mailUrl;

    public static SwitchAccountConfig query() {
        return (SwitchAccountConfig) ConfigQuery.getInstance().queryCfg("switchAccountConfig", new SwitchAccountConfig());
    }

    public String getMailUrl() {
        return mailUrl;
    }
}
