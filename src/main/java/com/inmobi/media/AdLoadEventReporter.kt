package com.inmobi.media

/**
 *  Utility to report AdLoad Events for an AdUnit.
 *
 */
internal class AdLoadEventReporter(adUnit: s1) {
    /**
     * Builds the event map from adUnit.b, adds the current network type, and reports an
     * AdLoadCalled event.
     */
    fun ReportAdLoadCalled() {
        val eventMap = se0.a(adUnit.b)
        eventMap["networkType"] = ud.o()
        ge0.a("AdLoadCalled", eventMap)
    }

    private val adUnit: s1 = adUnit
}
