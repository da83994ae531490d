/*
 * Groups the factory for general analytics parameters with the analytics sender.
 */
package ru.rustore.sdk.pay.internal

internal class AnalyticsDependencies(
    private val generalAnalyticsParametersFactory: GeneralAnalyticsParametersFactory,
    private val analyticsSender: AnalyticsSender,
)
