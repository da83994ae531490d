/*
 * Groups six read-only collaborators into one holder object: three use cases, a theme repository,
 * an activity navigator and a CrashReporter logger.
 */
package ru.rustore.sdk.pay.internal

internal class PurchaseFlowDependencies(
    val setActivePurchaseUseCase: SetActivePurchaseUseCase,
    val observePurchaseResultUseCase: ObservePurchaseResultUseCase,
    val clearCachedPaymentDataUseCase: ClearCachedPaymentDataUseCase,
    val sdkThemeRepository: SdkThemeRepository,
    val payActivityNavigator: IPayActivityNavigator,
    val logger

    : CrashReporter,
)
