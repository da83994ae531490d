/*
 * Bundles a general analytics parameters factory with an analytics sender.
 */
package ru.rustore.sdk.pay.internal

internal class AnalyticsTracker(
    val generalAnalyticsParametersFactory: GeneralAnalyticsParametersFactory,
    val analyticsSender: AnalyticsSender,
)
