/*
 * Gathers six collaborators (three purchase use cases, a theme repository, a navigator and a crash
 * reporter) into one value to pass as a single argument.
 */
package ru.rustore.sdk.pay.internal

internal class PayActivityUseCases(
    val setActivePurchaseUseCase: SetActivePurchaseUseCase,
    val observePurchaseResultUseCase: ObservePurchaseResultUseCase,
    val clearCachedPaymentDataUseCase: ClearCachedPaymentDataUseCase,
    val sdkThemeRepository: SdkThemeRepository,
    val payActivityNavigator: PayActivityNavigator,
    val logger: CrashReporter
)
