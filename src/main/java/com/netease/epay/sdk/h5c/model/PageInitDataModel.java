/*
 * Holds the back-intercept dialog described in a page's init data JSON.
 */
package com.netease.epay.sdk.h5c.model;

/**
 * The init data that a page gives its container (H5cPageConfig.pageInitDta, JSON).
 */
public class PageInitDataModel {
    public DialogDataModel backInterceptorModalData;
}
