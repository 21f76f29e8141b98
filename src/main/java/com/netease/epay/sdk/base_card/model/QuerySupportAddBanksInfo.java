/*
 * Model of the banks that cards can be added for.
 */
package com.netease.epay.sdk.base_card.model;

import java.util.List;

/**
 * The banks that cards can be added of (query_gate_sign_bank_list.htm).
 */
public class QuerySupportAddBanksInfo {
    public List<SupportAddBank> supportBanks;

    public boolean hasSupportBanks() {
        // A missing list and an empty one both count as none.
        return supportBanks != null && !supportBanks.isEmpty();
    }
}
