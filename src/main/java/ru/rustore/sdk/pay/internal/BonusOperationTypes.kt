/*
 * Picks the bonus operation type for a bonus state and whether the user selected bonuses. Frozen
 * and Unavailable give null; every other state gives WITHDRAWAL when selected and ACCRUAL
 * otherwise.
 */
package ru.rustore.sdk.pay.internal

internal object BonusOperationTypes {

    fun operationTypeOf(bonusState: BonusState, selected: Boolean): BonusOperationType? {
        // Accruing and Spending map just as the catch-all branch does, so selected=true gives
        // WITHDRAWAL in both.
        return when (bonusState) {
            is BonusState.Frozen, is BonusState.Unavailable -> null
            is BonusState.Accruing, is BonusState.Spending -> {
                if (selected) {
                    BonusOperationType.WITHDRAWAL
                } else {
                    BonusOperationType.ACCRUAL
                }
            }

            else -> {
                if (selected) {
                    BonusOperationType.WITHDRAWAL
                } else {
                    BonusOperationType.ACCRUAL
                }
            }
        }
    }
}
