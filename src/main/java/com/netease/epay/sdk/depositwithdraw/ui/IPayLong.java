package com.netease.epay.sdk.depositwithdraw.ui;

/** The pay password page. */
public interface IPayLong extends IPay {
}
