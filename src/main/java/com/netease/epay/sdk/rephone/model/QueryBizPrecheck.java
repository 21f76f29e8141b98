/*
 * Holds the precheck response. BindPhonePresenter copies uuid and mobile into the flow's
 * controller and hands preChecks to the page where the user chooses. Only PreCheck is Parcelable,
 * because only that list goes on to another page.
 */
package com.netease.epay.sdk.rephone.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The ways of proving who one is before the secure phone changes (query_biz_precheck.htm), the
 * flow's uuid and the current phone, masked.
 */
public class QueryBizPrecheck {
    public String uuid;
    public String mobile;
    public ArrayList<PreCheck> preChecks;

    /** One way: "PAY_PASSWORD&MOBILE_SMS", "SHORT_PAY_PASSWORD&MOBILE_SMS" or "FACE_RECOGNITION". */
    public static class PreCheck implements Parcelable {
        public String checkType;

        public PreCheck() {
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(checkType);
        }

        /**
         * Mirrors writeToParcel by reading the single string back in the order it was written; a
         * field added to one must be added to the other, in the same place.
         */
        public static final Creator<PreCheck> CREATOR = new Creator<PreCheck>() {
            @Override
            public PreCheck createFromParcel(Parcel source) {
                PreCheck p = new PreCheck();
                p.checkType = source.readString();
                return p;
            }

            @Override
            public PreCheck[] newArray(int size) {
                return new PreCheck[size];
            }
        };
    }
}
