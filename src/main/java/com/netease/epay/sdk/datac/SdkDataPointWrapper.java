package com.netease.epay.sdk.datac;

/**
 * Marks the tracking points of this SDK (named to the tracking setup).
 */
public class SdkDataPointWrapper {
}
