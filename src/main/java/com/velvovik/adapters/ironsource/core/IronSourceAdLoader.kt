package com.velvovik.adapters.ironsource.core

/**
 * A LevelPlay custom-network ad (banner, interstitial or rewarded) that a [LoadBridge] hands its
 * current [PendingLoad] to.
 */
interface IronSourceAdLoader {
    /**
     * Set by the LoadBridge to the PendingLoad whose events this ad reports.
     */
    var translator: PendingLoad?
}
