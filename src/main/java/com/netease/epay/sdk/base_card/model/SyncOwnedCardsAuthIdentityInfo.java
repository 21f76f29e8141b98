/*
 * Plain data for the confirm dialog, which gets it as JSON in its arguments and parses it back
 * with Gson.
 */
package com.netease.epay.sdk.base_card.model;

import java.io.Serializable;

/**
 * The identity shown in the sync-owned-cards authorization, as QueryIdentityInfo gives it.
 */
public class SyncOwnedCardsAuthIdentityInfo implements Serializable {
    public String maskedTrueName;
    public String maskedCertNo;
    public String identityAuthText;
    public String identityOrigin;
}
