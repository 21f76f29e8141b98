/*
 * Holds one card discount: its type, a single id for REALTIME, or a list of ids for the other
 * types.
 */
package com.netease.epay.sdk.base.model;

import java.util.List;

/**
 * A discount that paying with a card brings: REALTIME (promotion id), VOUCHER or HONGBAO (ids).
 */
public class SupportCouponInfo {
    public String couponType;
    public String id;
    public List<String> couponIdList;
}
