/*
 * Sealed set of purchase flow outcomes, each recording whether sandbox mode was on. Product
 * purchase variants also carry white-label and user data, subscription update variants carry the
 * product purchase or status failure, and application purchase variants carry the application
 * purchase, flow failure or bank name.
 */
package ru.rustore.sdk.pay.internal

/**
 * sandboxEnabled is open so that each subclass declares it in its own constructor and passes the
 * same value up, which keeps it readable through the base type.
 */
internal sealed class PurchaseResult(
    open val sandboxEnabled: Boolean
) {
    data class ProductPurchaseSuccess(
        val productPurchase: ProductPurchase,
        val userUnauthorized: Boolean,
        override val sandboxEnabled: Boolean,
        val whiteLabelEnabled: Boolean,
        val user: UserInfo?,
        val bonusesAccrual: BonusesAccrual,
    ) : PurchaseResult(sandboxEnabled)

    data class SubscriptionUpdateSuccess(
        val productPurchase: ProductPurchase,
        override val sandboxEnabled: Boolean,
        val bonusesAccrual: BonusesAccrual,
    ) : PurchaseResult(sandboxEnabled)

    /**
     * Product and subscription failures wrap a PurchaseStatusFailure, while
     * ApplicationPurchaseFailure wraps a PurchaseFlowFailure; only product and application
     * failures say whether a restart is available.
     */
    data class ProductPurchaseFailure(
        val failureResult: PurchaseOutcome.PurchaseStatusResult.PurchaseStatusFailure,
        val restartPurchaseAvailable: Boolean,
        override val sandboxEnabled: Boolean,
        val whiteLabelEnabled: Boolean,
        val user: UserInfo?,
    ) : PurchaseResult(sandboxEnabled)

    data class SubscriptionUpdateFailure(
        val failureResult: PurchaseOutcome.PurchaseStatusResult.PurchaseStatusFailure,
        override val sandboxEnabled: Boolean,
    ) : PurchaseResult(sandboxEnabled)

    data class ApplicationPurchaseFailure(
        val failureResult: PurchaseOutcome.PurchaseFlowResult.PurchaseFlowFailure,
        val restartPurchaseAvailable: Boolean,
        override val sandboxEnabled: Boolean,
    ) : PurchaseResult(sandboxEnabled)

    data class ApplicationPurchaseSuccess(
        val applicationPurchase: ApplicationPurchase,
        override val sandboxEnabled: Boolean,
    ) : PurchaseResult(sandboxEnabled)

    /**
     * Bank app errors differ by flow: the product variant keeps a status failure plus white-label
     * and user data, while the application variant holds only the bank name.
     */
    data class ProductBankAppError(
        override val sandboxEnabled: Boolean,
        val failureResult: PurchaseOutcome.PurchaseStatusResult.PurchaseStatusFailure,
        val bankName: String,
        val whiteLabelEnabled: Boolean,
        val user: UserInfo?,
    ) : PurchaseResult(sandboxEnabled)

    data class ApplicationBankAppError(
        override val sandboxEnabled: Boolean,
        val bankName: String,
    ) : PurchaseResult(sandboxEnabled)
}
