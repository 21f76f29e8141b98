/*
 * Gson fills h5EbankUrl from either answer; it holds the address of the bank page to open.
 */
package com.netease.epay.sdk.base_pay.model;

/**
 * Answer of query_H5_ebank_url.htm: the bank's online-banking pay page; also of
 * query_one_key_add_card_url.htm: the bank's one-key add-card page.
 */
public class H5BankUrl {
    public String h5EbankUrl;
}
