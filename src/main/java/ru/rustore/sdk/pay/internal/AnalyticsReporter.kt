/*
 * Bundles an analytics parameters factory with an analytics sender and adds no behaviour.
 */
package ru.rustore.sdk.pay.internal

internal class AnalyticsReporter(
    val generalAnalyticsParametersFactory: GeneralAnalyticsParametersFactory,
    val analyticsSender: AnalyticsSender,
)
