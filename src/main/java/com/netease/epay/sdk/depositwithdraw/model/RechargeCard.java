/*
 * Gson model of one recharge card kind: its type and name, whether it can be used now, and the
 * face values it offers, each with its display text.
 */
package com.netease.epay.sdk.depositwithdraw.model;

import java.util.List;

/**
 * A kind of phone or oil recharge card that the wallet takes, with its face values.
 */
public class RechargeCard {
    public String rechargeCardType;
    public String rechargeCardName;
    public boolean available;
    public List<FaceValueModel> faceValueList;

    public static class FaceValueModel {
        public String faceValue;
        public String faceValueDesc;
    }
}
