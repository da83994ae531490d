package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.R
import ru.rustore.sdk.pay.model.InvoiceId
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.ProductType
import ru.rustore.sdk.pay.model.PurchaseId
import ru.rustore.sdk.pay.model.PurchaseType
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

/** The sheet's view model; the other version's files call it PaymentViewModel. */
internal typealias PaymentViewModel = PayViewModel

/** The pay sheet: it holds the view model, and its store keeps the one its screens share. */
internal typealias ComponentHolder = PaymentBottomSheetFragment

/**
 * Other names for the same types: a change to one of them changes every use.
 */
internal typealias PaymentViewState = PaymentState2
internal typealias SheetState = PaymentState2
internal typealias PaySheetDismissAction = StateUpdater
internal typealias PaymentError = SelectionError
internal typealias StateListener = (SelectionError) -> Unit
internal typealias PaymentAnalytics = PaySheetAnalytics
internal typealias UpdateDiscountSelectionUseCase = DiscountRepository
internal typealias ReadyPaymentErrorHandler = PaymentErrorHandler2
internal typealias PendingPaymentErrorHandler = PaymentErrorHandler2
internal typealias ConfirmingPaymentErrorHandler = PaymentErrorHandler2

/** A coupon change that left the purchase as it was: on a removal, the coupon stays. */
internal typealias PaymentStateNoop = CouponUnselectError

/**
 * The discounts of the purchase on the sheet (coupons, bonuses, the price they make). The sheet
 * goes from [Loading] to [Ready], or to [Error] when they can't be read; the other states are
 * those the other version's readers name, and nothing makes them.
 */
internal sealed interface PaymentState2 {
    /**
     * States that carry no purchase.
     */
    object Loading : PaymentState2
    object Submitting : PaymentState2
    object Error : PaymentState2
    object Closed : PaymentState2

    /** A state holding the purchase and its discounts. */
    sealed interface PaymentStateValue : PaymentState2 {
        val purchase: ProductPurchase
    }

    /**
     * [discount] as the server answered; [bonusState] Unavailable while a bonus change is sent,
     * [updating] while a coupon change is; [bonusLock] the message of a frozen bonus turned on.
     */
    data class Ready(
        override val purchase: ProductPurchase,
        val discount: CouponSheetEvent,
        val bonusState: BonusState,
        val discountState: DiscountSelectionState,
        val paymentMethod: PaymentMethod? = null,
        val updating: Boolean = false,
        val bonusLock: Int? = null,
    ) : PaymentStateValue {
        val invoiceId: InvoiceId get() = purchase.invoiceId
        /**
         * Always equal to [updating].
         */
        val isBusy: Boolean get() = updating

        companion object {
            /**
             * Bonus and coupon states are derived from the server's answer. The method, updating
             * and bonusLock reset to their defaults, so any server answer clears a lock message.
             */
            fun of(purchase: ProductPurchase, event: CouponSheetEvent): Ready =
                Ready(purchase, event, BonusState.of(event.bonusesState), DiscountSelectionState.of(event))
        }
    }

    data class Processing(override val purchase: ProductPurchase, val bonusState: BonusState, val invoiceId: InvoiceId, val updating: Boolean) : PaymentStateValue
    data class Pending(override val purchase: ProductPurchase, val discountState: DiscountSelectionState, val paymentMethod: PaymentMethod?, val isBusy: Boolean) : PaymentStateValue
    data class Confirming(override val purchase: ProductPurchase, val discountState: DiscountSelectionState, val paymentMethod: PaymentMethod?, val isBusy: Boolean) : PaymentStateValue
}

/**
 * Inside PaymentState2 this name means the nested interface, not this class.
 */
internal data class PaymentStateValue(override val purchase: ProductPurchase, val bonusState: BonusState, val invoiceId: InvoiceId) : PaymentState2.PaymentStateValue

/** The coupon applied to the purchase: [Selected] with [Selected.isSelected] while the server holds it fixed. */
internal sealed interface DiscountSelectionState {
    object Idle : DiscountSelectionState
    data class Selected(val selectedCoupon: Coupon2, val isSelected: Boolean, val isExpanded: Boolean) : DiscountSelectionState
    data class Expanded(val isSelected: Boolean, val isExpanded: Boolean) : DiscountSelectionState

    /** A change of the coupon is under way. */
    data class Collapsed(val isExpanded: Boolean) : DiscountSelectionState

    companion object {
        fun of(event: CouponSheetEvent): DiscountSelectionState {
            // Only the two "with bonuses" lock states carry coupons; every other state shows no
            // applied coupon.
            val (coupons, applied, locked) = when (val lockState = event.lockState) {
                is CouponsLockState.LockedWithBonuses -> Triple(lockState.coupons, lockState.lockedBonuses, true)
                is CouponsLockState.UnlockedWithBonuses -> Triple(lockState.coupons, lockState.lockedBonuses, false)
                else -> return Idle
            }
            // The first coupon, in list order, whose id is among those applied. With none, the
            // state is Idle.
            val coupon = coupons.firstOrNull { coupon -> applied.any { it.id == coupon.id } } ?: return Idle
            // Held fixed only in the locked state. It is never expanded when built from a server
            // answer.
            return Selected(coupon, isSelected = locked, isExpanded = false)
        }
    }
}

/** A coupon the purchase can't lose now. */
internal sealed interface DiscountError : SelectionError {
    object Ineligible : DiscountError
}

/**
 * Anything other than a subscription counts as a product.
 */
internal fun PurchaseType.toAnalyticsProductType(): AnalyticsProductType =
    if (this == PurchaseType.Subscription) AnalyticsProductType.SUBSCRIPTION else AnalyticsProductType.PRODUCT

/** The request of a coupon change: the coupons to keep (none removes them all). */
internal class DiscountParamsFactory {
    /**
     * Sends no bonus state, so the request changes coupons only. An empty list removes every
     * coupon.
     */
    fun create(purchaseId: PurchaseId, discounts: List<String>, paymentMethod: PaymentMethod?) =
        DiscountSelectionParams(purchaseId, selectedCoupons = discounts, bonusesSelectionState = null)
}

internal class UpdateDiscountSingle(private val useCase: UpdateDiscountSelectionUseCase, private val params: DiscountSelectionParams) :
    () -> DiscountSelectionParams {
    override fun invoke(): DiscountSelectionParams = params
}

/** Sends the change to the server (off the main thread). */
internal class UpdateDiscountMapper(private val useCase: UpdateDiscountSelectionUseCase, private val params: DiscountSelectionParams) :
    (DiscountSelectionParams) -> Single<CouponSheetEvent> {
    /**
     * Subscribed on io, so the network call never runs on the caller's thread.
     */
    override fun invoke(request: DiscountSelectionParams): Single<CouponSheetEvent> = useCase.update(request).subscribeOn(Dispatchers.io)
}

/** The state the server answered a coupon change with, in place of the one [handler] would restore. */
internal class SuccessHandlerAdapter(private val handler: PaymentErrorHandler2) : (CouponSheetEvent) -> Unit {
    /**
     * The purchase comes from the handler's current state. Every other field is rebuilt from the
     * answer (see [PaymentState2.Ready.of]).
     */
    override fun invoke(event: CouponSheetEvent) = handler.setState(PaymentState2.Ready.of(handler.state.purchase, event))
}

/** What the bonus switch of the sheet works with. */
internal class PaySheetDependencies(
    private val discountRepository: Lazy<DiscountRepository>,
    val paymentAnalytics: PaymentAnalytics,
) {
    val bonusOperationTypes = BonusOperationTypes

    /** The message a frozen bonus state shows when the switch is turned on. */
    fun bonusLockReason(bonusState: BonusState): Int =
        if (bonusState is BonusState.Frozen.Locked) R.string.sdk_pay_bonuses_select_locked_message else R.string.sdk_pay_bonuses_locked

    /** Shows [reason] in the bonuses row (until the discounts change), the switch staying as it was. */
    fun showLockedBonus(state: PaymentState2.PaymentStateValue, reason: Int, setState: PaySheetDismissAction, addDisposable: (Disposable) -> Unit) {
        // Only Ready carries a lock message. Any other state is set back unchanged.
        setState((state as? PaymentState2.Ready)?.copy(bonusLock = reason) ?: state)
    }

    /** Sends the bonus operation of the purchase; the server's answer becomes the state, a failure restores [paymentState]. */
    fun startPurchase(
        productId: ProductId,
        productType: ProductType,
        analyticsProductType: AnalyticsProductType,
        operationType: BonusOperationType,
        invoiceId: InvoiceId,
        paymentState: PaymentState2.PaymentStateValue,
        selected: Boolean,
        setState: PaySheetDismissAction,
        emitDiscountError: (SelectionError) -> Unit,
        addDisposable: (Disposable) -> Unit,
    ) {
        val purchase = paymentState.purchase
        // Sends no coupon list, so the request changes the bonus operation only.
        val params = DiscountSelectionParams(purchase.purchaseId, selectedCoupons = null, bonusesSelectionState = operationType)
        // The subscription goes to the caller, which can dispose it.
        addDisposable(
            discountRepository.value.update(params)
                .subscribeOn(Dispatchers.io)
                .observeOn(Dispatchers.main)
                .subscribe(
                    onSuccess = { event -> setState(PaymentState2.Ready.of(purchase, event)) },
                    onError = PaySheetDiscountErrorHandler(
                        dismissAction = setState,
                        sheetState = paymentState,
                        analytics = this,
                        isDiscountApplied = selected,
                        productType = analyticsProductType,
                        invoiceId = invoiceId,
                        purchaseId = purchase.purchaseId,
                        stateListener = emitDiscountError,
                    ),
                ),
        )
    }
}
