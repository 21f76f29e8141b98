/*
 * A page implements this to say which server answer codes redirect it and to carry the redirect
 * out.
 */
package com.netease.epay.sdk.base.util;

/**
 * A page that sends the user to another of its steps for some answer codes of the server.
 */
public interface RedirectHandler {
    boolean isRedirectOccur(String code);

    /** goToPage: what the server said about it. */
    void handleRedirect(String code, String goToPage);
}
