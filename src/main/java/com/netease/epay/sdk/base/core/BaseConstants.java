/*
 * Names the keys that pay requests carry and a few fixed values that go with them; all are plain
 * string constants that the flows share.
 */
package com.netease.epay.sdk.base.core;

/**
 * Keys and values of the pay requests.
 */
public class BaseConstants {
    public static final String KEY_QUICKPAYID = "quickPayId";
    public static final String KEY_SIGN_ENCRYPT_CARDNO = "signEncryptCardNo";
    public static final String KEY_SIGN_TOKEN = "signToken";
    public static final String KEY_SIGN_VALIDDATE = "signValidDate";
    public static final String KEY_SIGN_PHONENO = "signPhoneNo";
    public static final String KEY_VOUCHER_ID = "voucherId";
    public static final String KEY_CHALLENGETYPE = "challengeType";
    public static final String KEY_PROMOTIONID = "promotionId";
    /**
     * The challengeType value for no challenge.
     */
    public static final String CHALLENGETYPE_NONE = "none";
    /**
     * Coupon type values, as in SupportCouponInfo.couponType.
     */
    public static final String COUPON_TYPE_REALTIME = "REALTIME";
    public static final String COUPON_TYPE_VOUCHER = "VOUCHER";
    /** payType of paying with the card bound in this payment. */
    public static final String BINDCARDPAY = "bindCardPay";
}
