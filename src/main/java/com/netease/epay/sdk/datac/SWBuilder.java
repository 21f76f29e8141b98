package com.netease.epay.sdk.datac;

import com.netease.epay.sdk.datac.soldier.Watch;

/**
 * The report builder of this SDK.
 */
public class SWBuilder extends Watch.Builder {
}
