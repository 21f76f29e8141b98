/*
 * Called with the bound card's quickPayId to continue the flow.
 */
package com.netease.epay.sdk.base_card.biz;

/**
 * A page that adds a card: it goes on once the card is bound (the short pay password, then its
 * business).
 */
public interface IShortPwdConfig {
    void setShortPwd(String quickPayId);
}
