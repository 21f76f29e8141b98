package com.netease.ntunisdk.base;

/**
 * An order that a channel checks after payment. The plug-ins of this project take no payment, so
 * it carries nothing.
 */
public class OrderInfo {
}
