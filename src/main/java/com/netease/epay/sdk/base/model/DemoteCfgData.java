package com.netease.epay.sdk.base.model;

import android.app.Activity;

import com.netease.epay.sdk.base.util.ToastUtil;

/**
 * What the payment server turns off for now ({@code query_demote_config.htm}).
 */
public class DemoteCfgData {
    public RuleResult hostChecker;
    public RuleResult repaymentDegrade;
    public H5cOfflinePkgConfig h5cOfflinePkgConfig;

    public static class RuleResult {
        public boolean isProtect;
        public String msg;
        public String orderId;
    }

    public static class H5cOfflinePkgConfig {
        public boolean gray;
        public boolean enableWebViewPrepare;
        public boolean enableWebResourcePreload;
        public boolean enableDnsPrefetch;
        public boolean enableOfflinePkg;
    }

    /** True when the rule turns the feature off: the user is told, and the caller stops. */
    public static boolean processRuleResult(Activity activity, RuleResult rule) {
        if (rule == null || !rule.isProtect) {
            return false;
        }
        ToastUtil.show(activity, rule.msg);
        return true;
    }

    public static boolean isProtect(RuleResult rule) {
        return rule != null && rule.isProtect;
    }

    public static boolean isGray(H5cOfflinePkgConfig config) {
        return config != null && config.gray;
    }
}
