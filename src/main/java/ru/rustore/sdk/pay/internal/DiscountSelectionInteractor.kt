/*
 * Turns a request to act on a selected discount into a local state change plus a server update.
 * The companion helpers read and toggle the flags of a DiscountSelectionState and have no side
 * effects. processState acts only on Ready, Pending and Confirming states whose discount is
 * Selected. It either reports DiscountError.Ineligible, or it publishes a Collapsed discount state
 * at once and then runs an update through UpdateDiscountSingle and UpdateDiscountMapper, switching
 * to the main dispatcher before tracking and handling the result. Callers supply the state sink,
 * the error sink and a collector that keeps the returned subscription.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.core.Disposable
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.doOnSuccess
import ru.rustore.sdk.reactive.single.flatMap
import ru.rustore.sdk.reactive.single.observeOn
import ru.rustore.sdk.reactive.single.subscribe

internal class DiscountSelectionInteractor(
    private val updateDiscountSelectionUseCase: UpdateDiscountSelectionUseCase,
    private val discountSelectionParamsFactory: DiscountParamsFactory,
    val analytics: PaymentAnalytics,
) {
    companion object {
        /**
         * Only Selected and Expanded carry a selection flag. Idle and Collapsed always count as
         * not selected, so Collapsed(isExpanded = true) still gives false.
         */
        fun isSelected(discountSelectionState: DiscountSelectionState): Boolean {
            return when (discountSelectionState) {
                is DiscountSelectionState.Selected -> discountSelectionState.isSelected
                is DiscountSelectionState.Expanded -> discountSelectionState.isSelected
                is DiscountSelectionState.Idle, is DiscountSelectionState.Collapsed -> false
            }
        }

        /**
         * Flips only the expanded flag and keeps isSelected as it is, so Selected with isExpanded
         * = false becomes the same Selected with isExpanded = true. Idle and Collapsed come back
         * unchanged, so toggling them does nothing.
         */
        fun toggleSelection(discountSelectionState: DiscountSelectionState): DiscountSelectionState {
            return when (discountSelectionState) {
                is DiscountSelectionState.Selected -> discountSelectionState.copy(isExpanded = !discountSelectionState.isExpanded)
                is DiscountSelectionState.Expanded -> discountSelectionState.copy(isExpanded = !discountSelectionState.isExpanded)
                is DiscountSelectionState.Collapsed -> discountSelectionState
                is DiscountSelectionState.Idle -> discountSelectionState
            }
        }
    }

    /**
     * Each path that acts calls either emitDiscountError alone, or setState followed by
     * addDisposable. States other than Ready, Pending and Confirming produce no callback at all,
     * and neither does a discount state that is not Selected.
     */
    fun processState(
        state: PaymentState2,
        setState: (PaymentState2) -> Unit,
        emitDiscountError: (SelectionError) -> Unit,
        addDisposable: (Disposable) -> Unit,
    ) {
        when (state) {
            is PaymentState2.Ready -> {
                // The early return drops the request silently when the discount is not Selected,
                // for example while it is Idle or Collapsed.
                val discountSelectionState = state.discountState as? DiscountSelectionState.Selected
                    ?: return
                val returnError: () -> Unit = {
                    emitDiscountError(DiscountError.Ineligible)
                }

                when {
                    // A busy state, or a coupon whose isSelected flag is set, ends here with
                    // DiscountError.Ineligible. The state is left untouched and no request starts.
                    discountSelectionState.isSelected || state.isBusy -> {
                        returnError()
                    }

                    else -> {
                        // The Collapsed state is published before the request and keeps the
                        // current isExpanded value. The error handler below still receives the
                        // original state, not this copy.
                        val collapsedState = state.copy(
                            discountState = DiscountSelectionState.Collapsed(
                                isExpanded = discountSelectionState.isExpanded
                            )
                        )
                        setState(collapsedState)

                        val productPurchase = state.purchase
                        val productId = discountSelectionState.selectedCoupon.id
                        val purchaseId = productPurchase.purchaseId
                        // Ready always reports the APPLICATION product type, while Pending and
                        // Confirming derive it from the purchase through AnalyticsMapper.
                        val productType = AnalyticsProductType.APPLICATION
                        val invoiceId = productPurchase.invoiceId
                        val couponType = discountSelectionState.selectedCoupon.type

                        val errorHandler = ReadyPaymentErrorHandler(
                            setState = setState,
                            state = state,
                            emitDiscountError = emitDiscountError,
                            interactor = this,
                            productType = productType,
                            invoiceId = invoiceId
                        )
                        // The params carry an empty discount list, so the update is asked for with
                        // no discounts, under the same purchase id and payment method.
                        val params = discountSelectionParamsFactory.create(
                            purchaseId = purchaseId,
                            discounts = emptyList(),
                            paymentMethod = state.paymentMethod
                        )

                        // The same use case and params feed both the first Single and the flatMap
                        // step. observeOn moves the tracker and both subscribe handlers onto the
                        // main dispatcher. SuccessHandlerAdapter wraps errorHandler, so success
                        // and failure both end in the same handler object.
                        val disposable = Single.from(
                            UpdateDiscountSingle(updateDiscountSelectionUseCase, params)
                        )
                            .flatMap(
                                UpdateDiscountMapper(updateDiscountSelectionUseCase, params)
                            )
                            .observeOn(Dispatchers.main)
                            .doOnSuccess(
                                CouponDeselectTracker(
                                    interactor = this,
                                    couponId = productId,
                                    productType = productType,
                                    invoiceId = invoiceId,
                                    couponType = couponType,
                                ),
                            )
                            .subscribe(SuccessHandlerAdapter(errorHandler), errorHandler)
                        // The caller keeps the subscription, so only the caller can dispose the
                        // running request.
                        addDisposable(disposable)
                    }
                }
            }

            is PaymentState2.Pending -> {
                val discountSelectionState = state.discountState as? DiscountSelectionState.Selected
                    ?: return
                // Unlike Ready, the analytics product type here comes from the purchase's own
                // product type.
                val productType = AnalyticsMapper.mapProductType(state.purchase.productType)
                val returnError: () -> Unit = {
                    emitDiscountError(DiscountError.Ineligible)
                }

                when {
                    discountSelectionState.isSelected || state.isBusy -> {
                        returnError()
                    }

                    else -> {
                        // Same flow as Ready: collapse at once and keep isExpanded, then send the
                        // request. Only the error handler and the product type differ.
                        val collapsedState = state.copy(
                            discountState = DiscountSelectionState.Collapsed(
                                discountSelectionState.isExpanded
                            )
                        )
                        setState(collapsedState)

                        val productPurchase = state.purchase
                        val productId = discountSelectionState.selectedCoupon.id
                        val purchaseId = productPurchase.purchaseId
                        val invoiceId = productPurchase.invoiceId
                        val couponType = discountSelectionState.selectedCoupon.type

                        // PendingPaymentErrorHandler receives the Pending state from before the
                        // collapse.
                        val errorHandler = PendingPaymentErrorHandler(
                            setState = setState,
                            state = state,
                            emitDiscountError = emitDiscountError,
                            interactor = this,
                            productType = productType,
                            invoiceId = invoiceId,
                        )
                        val params = discountSelectionParamsFactory.create(
                            purchaseId = purchaseId,
                            discounts = emptyList(),
                            paymentMethod = state.paymentMethod
                        )

                        val disposable = Single.from(
                            UpdateDiscountSingle(updateDiscountSelectionUseCase, params)
                        )
                            .flatMap(
                                UpdateDiscountMapper(updateDiscountSelectionUseCase, params)
                            )
                            .observeOn(Dispatchers.main)
                            .doOnSuccess(
                                CouponDeselectTracker(
                                    interactor = this,
                                    couponId = productId,
                                    productType = productType,
                                    invoiceId = invoiceId,
                                    couponType = couponType,
                                ),
                            )
                            .subscribe(SuccessHandlerAdapter(errorHandler), errorHandler)
                        addDisposable(disposable)
                    }
                }
            }

            is PaymentState2.Confirming -> {
                val discountSelectionState = state.discountState as? DiscountSelectionState.Selected
                    ?: return
                // Confirming mirrors Pending, with ConfirmingPaymentErrorHandler handling the
                // results.
                val productType = AnalyticsMapper.mapProductType(state.purchase.productType)
                val returnError: () -> Unit = {
                    emitDiscountError(DiscountError.Ineligible)
                }

                when {
                    discountSelectionState.isSelected || state.isBusy -> {
                        returnError()
                    }

                    else -> {
                        val collapsedState = state.copy(
                            discountState = DiscountSelectionState.Collapsed(
                                discountSelectionState.isExpanded
                            )
                        )
                        setState(collapsedState)

                        val productPurchase = state.purchase
                        val productId = discountSelectionState.selectedCoupon.id
                        val purchaseId = productPurchase.purchaseId
                        val invoiceId = productPurchase.invoiceId
                        val couponType = discountSelectionState.selectedCoupon.type

                        val errorHandler = ConfirmingPaymentErrorHandler(
                            setState = setState,
                            state = state,
                            emitDiscountError = emitDiscountError,
                            interactor = this,
                            productType = productType,
                            invoiceId = invoiceId,
                        )
                        val params = discountSelectionParamsFactory.create(
                            purchaseId = purchaseId,
                            discounts = emptyList(),
                            paymentMethod = state.paymentMethod
                        )

                        val disposable = Single.from(
                            UpdateDiscountSingle(updateDiscountSelectionUseCase, params)
                        )
                            .flatMap(
                                UpdateDiscountMapper(updateDiscountSelectionUseCase, params)
                            )
                            .observeOn(
                                Dispatchers.main
                            )
                            .doOnSuccess(
                                CouponDeselectTracker(
                                    interactor = this,
                                    couponId = productId,
                                    productType = productType,
                                    invoiceId = invoiceId,
                                    couponType = couponType,
                                ),
                            )
                            .subscribe(SuccessHandlerAdapter(errorHandler), errorHandler)
                        addDisposable(disposable)
                    }
                }
            }

            else -> Unit
        }
    }
}
