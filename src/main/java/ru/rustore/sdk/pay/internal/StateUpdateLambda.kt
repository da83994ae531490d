/*
 * Applies a coupon sheet result to the PaymentViewModel's current state. For Application, Product
 * and Loading states it rebuilds the state with the mapped coupon and a new status, and also
 * remaps the price for the first two. It then calls refresh. Other states and a null event are
 * left alone. When the coupon amount is non-zero, the cached purchase in the matching repository
 * store takes that amount as its total price, so later reads of the stored purchase see the new
 * total.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Price

private class StateUpdateLambda(
    private val viewModel: PaymentViewModel,
) : (CouponSheetEvent?) -> Unit {

    override fun invoke(couponEvent: CouponSheetEvent?) {
        // With no event there is nothing to map, so state, stores and refresh are all skipped.
        if (couponEvent == null) {
            return
        }

        when (val state = viewModel.state.value) {
            is PaymentState2.Application -> {
                viewModel.state.value = state.copy(
                    coupon = viewModel.dependencies.couponMapper.map(couponEvent, state.coupon),
                    status = viewModel.buildStatus(couponEvent),
                    price = viewModel.dependencies.priceMapper.map(couponEvent.amount, state.price)
                )

                // A zero amount leaves the stored total unchanged; an amount of 15000 becomes
                // Price(15000) in the stored purchase details.
                if (couponEvent.amount.value != 0L) {
                    val pricePayment = Price(couponEvent.amount.value.toInt())
                    viewModel.dependencies.purchaseRepositoryHolder.value.repository.run {
                        store.applicationPurchase = store.applicationPurchase?.run {
                            copy(
                                details = details.copy(totalPrice = pricePayment)
                            )
                        }
                    }
                }

                viewModel.refresh()
            }

            is PaymentState2.Product -> {
                viewModel.state.value = state.copy(
                    coupon = viewModel.dependencies.couponMapper.map(couponEvent, state.coupon),
                    status = viewModel.buildStatus(couponEvent),
                    price = viewModel.dependencies.priceMapper.map(couponEvent.amount, state.price)
                )

                if (couponEvent.amount.value != 0L) {
                    val pricePayment = Price(couponEvent.amount.value.toInt())

                    viewModel.dependencies.productRepositoryHolder.value.repository.run {
                        store.productPurchase = store.productPurchase?.run {
                            // Only ProductDetails carries totalPrice; for any other ProductInfo
                            // the stored purchase is written back unchanged, and a null purchase
                            // stays null.
                            val productDetails = productInfo as? ProductInfo.ProductDetails
                            productDetails?.let {
                                copy(
                                    productInfo = productDetails.copy(totalPrice = pricePayment)
                                )
                            } ?: this
                        }
                    }
                }

                viewModel.refresh()
            }

            is PaymentState2.Loading -> {
                // Loading has no price to remap, and no repository store is touched in this
                // branch.
                viewModel.state.value = state.copy(
                    coupon = viewModel.dependencies.couponMapper.map(couponEvent, state.coupon),
                    status = viewModel.buildStatus(couponEvent)
                )
                viewModel.refresh()
            }

            else -> {}
        }
    }
}
