/*
 * Returns a callback that shows each coupon, bonus or discount selection error as a snackbar on
 * the given fragment's view. Each branch differs only in the string resource it shows. Nothing is
 * displayed when the fragment currently has no view.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.R

internal fun SelectionErrorHandler(fragment: CouponSelectionFragment): (SelectionError) -> Unit = { error: SelectionError ->
    when (error) {
        is CouponSelectError -> {
            // The view is null before the fragment's view is created and after it is destroyed. In
            // that case the error is dropped silently instead of crashing.
            fragment.view?.let {
                SnackbarHelper.showMessage(
                    it,
                    fragment.getString(R.string.sdk_pay_coupon_selection_error)
                )
            }
        }

        is CouponUnselectError -> {
            fragment.view?.let {
                SnackbarHelper.showMessage(
                    it,
                    fragment.getString(R.string.sdk_pay_coupon_unselect_error)
                )
            }
        }

        is CouponSelectLockedError -> {
            fragment.view?.let {
                SnackbarHelper.showMessage(
                    it,
                    fragment.getString(R.string.sdk_pay_coupon_select_locked_message)
                )
            }
        }

        is CouponUnselectLockedError -> {
            fragment.view?.let {
                SnackbarHelper.showMessage(
                    it,
                    fragment.getString(R.string.sdk_pay_coupon_unselect_locked_message)
                )
            }
        }

        is BonusSelectError -> {
            fragment.view?.let {
                SnackbarHelper.showMessage(
                    it,
                    fragment.getString(R.string.sdk_pay_bonuses_selection_error)
                )
            }
        }

        is BonusUnselectError -> {
            fragment.view?.let {
                SnackbarHelper.showMessage(
                    it,
                    fragment.getString(R.string.sdk_pay_bonuses_unselect_error)
                )
            }
        }

        is BonusSelectLockedError -> {
            fragment.view?.let {
                SnackbarHelper.showMessage(
                    it,
                    fragment.getString(R.string.sdk_pay_bonuses_select_locked_message)
                )
            }
        }

        is DiscountError.Ineligible -> {
            fragment.view?.let {
                SnackbarHelper.showMessage(
                    it,
                    fragment.getString(R.string.sdk_pay_coupon_unselect_locked_message)
                )
            }
        }

        is BonusUnselectLockedError -> {
            fragment.view?.let {
                SnackbarHelper.showMessage(
                    it,
                    fragment.getString(R.string.sdk_pay_bonuses_unselect_locked_message)
                )
            }
        }
    }
}
