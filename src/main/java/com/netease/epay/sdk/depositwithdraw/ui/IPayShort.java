package com.netease.epay.sdk.depositwithdraw.ui;

/** The six-digit short password page. */
public interface IPayShort extends IPay {
}
