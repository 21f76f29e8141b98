/*
 * Gson model of the retention offers: a list of title and content pairs, printed as JSON by
 * toString.
 */
package com.netease.epay.sdk.base_card.model;

import com.google.gson.Gson;

import java.util.List;

/**
 * What the add-card page offers a user who leaves it (query_retention_info.htm).
 */
public class QueryRetentionInfos {
    public List<RetentionInfo> retentionInfos;

    public static class RetentionInfo {
        public String title;
        public String content;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
