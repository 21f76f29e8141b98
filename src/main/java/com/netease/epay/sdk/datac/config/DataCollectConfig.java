/*
 * Fields of the server's loghub config entry. Every switch is false by default, and batchSize
 * starts at 10.
 */
package com.netease.epay.sdk.datac.config;

/**
 * The "NEP_Loghub_Config" entry of the server's config; off unless the server turns it on.
 */
public class DataCollectConfig {
    public boolean loghubEnable;
    public String loghubUrl;
    public boolean batchLoghubEnable;
    public int batchSize = 10;
}
