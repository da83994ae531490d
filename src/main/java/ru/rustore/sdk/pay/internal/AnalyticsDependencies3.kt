/*
 * Holds a general analytics parameters factory and an analytics sender together as one value.
 */
package ru.rustore.sdk.pay.internal

internal class AnalyticsDependencies3(
    val generalAnalyticsParametersFactory: GeneralAnalyticsParametersFactory,
    val analyticsSender: AnalyticsSender
)
