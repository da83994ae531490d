package com.talmevex.adsdk.api.base;

import com.talmevex.adsdk.inner.campaign.Campaign2;

/**
 * Predicates on a campaign's adx type: 1 and 2 native creatives, 3 an HTML banner creative,
 * 4 a creative fetched from its bid URL.
 */
public final class AdStatusChecks {
    private AdStatusChecks() {
    }

    /** A creative that comes from the bid (adx type 4). */
    public static boolean isCompletedStatus(int adxType) {
        return adxType == 4;
    }

    /**
     * Same test as isCompletedStatus: true only for adx type 4.
     */
    public static boolean isTerminalStatus(int adxType) {
        return adxType == 4;
    }

    /** Types whose native assets are ready to bind as they come (1 and 2). */
    public static boolean isReadyStatus(int adxType) {
        return adxType == 1 || adxType == 2;
    }

    /** A creative cached as an HTML page. */
    public static boolean isBidFailed(String fileKey) {
        // Matches on the file name's ".html" suffix only. The test is case-sensitive, so ".HTML"
        // does not match.
        return fileKey != null && fileKey.endsWith(".html");
    }

    /** An HTML or banner creative (adx type 3). */
    public static boolean isBidFailed(Campaign2 campaign) {
        // A null campaign gives false.
        return campaign != null && campaign.getAdxType() == 3;
    }

}
