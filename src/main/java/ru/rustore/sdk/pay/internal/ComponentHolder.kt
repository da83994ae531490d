/*
 * Handles a toggle of the bonus switch on the payment sheet, and supplies the ViewModelStore of a
 * component holder. ChangeBonusesStatusFunction reads the view model's current state once and, for
 * three state types, runs the same ladder of checks. It refuses while an update is in progress
 * (where that is checked) or while bonuses are Unavailable. It shows a locked-bonus animation when
 * a frozen bonus is being selected, and stops silently for other frozen cases or when no operation
 * type applies. Otherwise it marks bonuses Unavailable and starts a purchase with the new
 * operation. The two producer classes chain so the store is fetched from the holder on each
 * request.
 */
package ru.rustore.sdk.pay.internal

import androidx.lifecycle.ViewModelStore

internal class ChangeBonusesStatusFunction(
    private val paymentFragment: PaymentViewModel,
) : (Boolean) -> Unit {

    override fun invoke(selected: Boolean) {
        // Only an explicit false stops here; a null value carries on to the state checks.
        if (paymentFragment.bonusesEnabled.value == false) {
            return
        }

        val dependencies = paymentFragment.serviceLocator.paySheetDependencies.value
        val state = paymentFragment.state.value
        // These three wrap the view model and are what the helpers below receive to write the
        // state, report a refusal and hand over subscriptions.
        val setState = PaySheetDismissAction(paymentFragment)
        val emitDiscountError = ErrorFlowEmitter(paymentFragment)
        val addDisposable = DisposableCollector2(paymentFragment)

        // A state of any other type leaves the toggle without effect.
        if (state is PaymentState2.Ready) {
            val currentBonusState = state.bonusState
            // Example: selected=true with Frozen.Pending shows the locked animation;
            // selected=false with the same state passes this test and returns silently at the
            // Frozen check below.
            val isLockAnimationTargetState = selected && (
                currentBonusState is BonusState.Frozen.Locked ||
                currentBonusState is BonusState.Frozen.Unlocked ||
                currentBonusState is BonusState.Frozen.Pending
            )

            // An update in progress refuses the toggle with the error matching its direction, so
            // no change is started on top of it.
            if (state.updating) {
                emitDiscountError(
                    if (selected) BonusSelectLockedError else BonusUnselectLockedError,
                )
                return
            }

            if (currentBonusState is BonusState.Unavailable) {
                emitDiscountError(
                    if (selected) BonusSelectLockedError else BonusUnselectLockedError,
                )
                return
            }

            if (isLockAnimationTargetState) {
                dependencies.showLockedBonus(
                    state = state,
                    reason = dependencies.bonusLockReason(currentBonusState),
                    setState = setState,
                    addDisposable = addDisposable,
                )
                return
            }

            // Frozen states not caught above, and any frozen state when unselecting, are ignored
            // without an error.
            if (currentBonusState is BonusState.Frozen) {
                return
            }

            // With no operation type for this bonus state and direction, the toggle is dropped.
            val operationType = dependencies.bonusOperationTypes.operationTypeOf(
                bonusState = currentBonusState,
                selected = selected,
            ) ?: return

            // Bonuses are set Unavailable before the purchase starts, so a second toggle arriving
            // meanwhile hits the Unavailable check and gets an error; startPurchase also gets
            // setState for its own later updates.
            setState(state.copy(bonusState = BonusState.Unavailable))

            // In the Ready branch the analytics type is always APPLICATION, while the other two
            // branches derive it from the purchase type.
            dependencies.startPurchase(
                productId = state.purchase.productId,
                productType = state.purchase.productType,
                analyticsProductType = AnalyticsProductType.APPLICATION,
                operationType = operationType,
                invoiceId = state.invoiceId,
                paymentState = state,
                selected = selected,
                setState = setState,
                emitDiscountError = emitDiscountError,
                addDisposable = addDisposable,
            )
        } else if (state is PaymentState2.Processing) {
            // Processing follows the same ladder as Ready; only the analytics product type
            // differs.
            val currentBonusState = state.bonusState
            val isLockAnimationTargetState = selected && (
                currentBonusState is BonusState.Frozen.Locked ||
                    currentBonusState is BonusState.Frozen.Unlocked ||
                    currentBonusState is BonusState.Frozen.Pending
                )

            if (state.updating) {
                emitDiscountError(
                    if (selected) BonusSelectLockedError else BonusUnselectLockedError,
                )
                return
            }

            if (currentBonusState is BonusState.Unavailable) {
                emitDiscountError(
                    if (selected) BonusSelectLockedError else BonusUnselectLockedError,
                )
                return
            }

            if (isLockAnimationTargetState) {
                dependencies.showLockedBonus(
                    state = state,
                    reason = dependencies.bonusLockReason(currentBonusState),
                    setState = setState,
                    addDisposable = addDisposable,
                )
                return
            }

            if (currentBonusState is BonusState.Frozen) {
                return
            }

            val operationType = dependencies.bonusOperationTypes.operationTypeOf(
                bonusState = currentBonusState,
                selected = selected,
            ) ?: return

            setState(state.copy(bonusState = BonusState.Unavailable))

            dependencies.startPurchase(
                productId = state.purchase.productId,
                productType = state.purchase.productType,
                analyticsProductType = state.purchase.purchaseType.toAnalyticsProductType(),
                operationType = operationType,
                invoiceId = state.invoiceId,
                paymentState = state,
                selected = selected,
                setState = setState,
                emitDiscountError = emitDiscountError,
                addDisposable = addDisposable,
            )
        } else if (state is PaymentStateValue) {
            // PaymentStateValue has no updating check: only an Unavailable bonus state is refused
            // up front.
            val currentBonusState = state.bonusState
            val isLockAnimationTargetState = selected && (
                currentBonusState is BonusState.Frozen.Locked ||
                currentBonusState is BonusState.Frozen.Unlocked ||
                currentBonusState is BonusState.Frozen.Pending
            )

            if (currentBonusState is BonusState.Unavailable) {
                emitDiscountError(
                    if (selected) BonusSelectLockedError else BonusUnselectLockedError,
                )
                return
            }

            if (isLockAnimationTargetState) {
                dependencies.showLockedBonus(
                    state = state,
                    reason = dependencies.bonusLockReason(currentBonusState),
                    setState = setState,
                    addDisposable = addDisposable,
                )
                return
            }

            if (currentBonusState is BonusState.Frozen) {
                return
            }

            val operationType = dependencies.bonusOperationTypes.operationTypeOf(
                bonusState = currentBonusState,
                selected = selected,
            ) ?: return

            setState(state.copy(bonusState = BonusState.Unavailable))

            dependencies.startPurchase(
                productId = state.purchase.productId,
                productType = state.purchase.productType,
                analyticsProductType = state.purchase.purchaseType.toAnalyticsProductType(),
                operationType = operationType,
                invoiceId = state.invoiceId,
                paymentState = state,
                selected = selected,
                setState = setState,
                emitDiscountError = emitDiscountError,
                addDisposable = addDisposable,
            )
        }
    }
}

/**
 * Hands back the holder it was built with, for the store provider below.
 */
internal class BonusesOwnerProducer(
    private val componentHolder: ComponentHolder,
) : () -> ComponentHolder {

    override fun invoke(): ComponentHolder {
        return componentHolder
    }
}

internal class BonusesViewModelStoreProvider(
    private val ownerProducer: BonusesOwnerProducer,
) : () -> ViewModelStore {

    /**
     * Asks the producer on each call, so the store comes from the holder at that moment.
     */
    override fun invoke(): ViewModelStore {
        return ownerProducer().viewModelStore
    }
}
