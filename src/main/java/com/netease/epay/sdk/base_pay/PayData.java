/*
 * Static fields that last for the process and are shared by every page; nothing here resets them.
 * QueryCombinationEpayOrder writes mainOrderId.
 */
package com.netease.epay.sdk.base_pay;

/**
 * State of the running payment, shared by its pages.
 */
public class PayData {
    public static String mainOrderId;
    public static String paySubBizType;
    /** The pay method picked in the pay chooser, if any. */
    public static Object nowPayChooser;
}
