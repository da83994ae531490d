/*
 * Bundles the analytics parameters factory with the analytics sender as one dependency.
 */
package ru.rustore.sdk.pay.internal

internal class AnalyticsDependencies2(
    val generalAnalyticsParametersFactory: GeneralAnalyticsParametersFactory,
    val analyticsSender: AnalyticsSender,
)
