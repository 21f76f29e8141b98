/*
 * Holds one action that the server suggests for an error dialog, and moves between activities as a
 * Parcelable. Its four strings are written and read in one fixed order: text, type, url, homeUrl.
 */
package com.netease.epay.sdk.base.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One action that the payment server suggests for an error: the button's text and what it does
 * ({@link #TYPE_CLOSE}, {@link #TYPE_URL} to open a page, {@link #TYPE_REQUEST} to send the request
 * named by url).
 */
public class SuggestAction implements Parcelable {
    public static final String TYPE_CLOSE = "close";
    public static final String TYPE_URL = "url";
    public static final String TYPE_REQUEST = "request";

    public String text;
    public String type;
    public String url;
    /** The page to open instead of url when the dialog is on the SDK's home page. */
    public String homeUrl;

    public SuggestAction(String text, String type, String url, String homeUrl) {
        this.text = text;
        this.type = type;
        this.url = url;
        this.homeUrl = homeUrl;
    }

    protected SuggestAction(Parcel in) {
        // Java evaluates the arguments left to right, so the four reads match the order in which
        // writeToParcel writes. Changing either side alone mixes up the fields.
        this(in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must keep the same order as the Parcel constructor; writeString accepts null, so any
        // field may be empty.
        dest.writeString(text);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeString(homeUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SuggestAction> CREATOR = new Creator<SuggestAction>() {
        @Override
        public SuggestAction createFromParcel(Parcel in) {
            return new SuggestAction(in);
        }

        @Override
        public SuggestAction[] newArray(int size) {
            return new SuggestAction[size];
        }
    };
}
