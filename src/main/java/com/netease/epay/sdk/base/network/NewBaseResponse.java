/*
 * Holds the head of every server answer and tells success from refusal.
 */
package com.netease.epay.sdk.base.network;

/**
 * The head of every answer of the payment server: retcode "000000" is success.
 */
public class NewBaseResponse {
    public String retcode;
    public String retdesc;

    public NewBaseResponse(String retcode, String retdesc) {
        this.retcode = retcode;
        this.retdesc = retdesc;
    }

    /**
     * Null or any code but 000000 is a refusal, e.g. FC0001 from HttpClient's network failure.
     */
    public boolean isSuccess() {
        return "000000".equals(retcode);
    }
}
