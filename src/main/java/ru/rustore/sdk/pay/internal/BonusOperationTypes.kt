package ru.rustore.sdk.pay.internal

internal object BonusOperationTypes {

    /**
     * Returns null when bonuses are frozen or unavailable, meaning no operation applies.
     */
    fun operationTypeOf(bonusesState: BonusState, isWithdrawal: Boolean): BonusOperationType? {
        return when (bonusesState) {
            is BonusState.Frozen, is BonusState.Unavailable -> null
            is BonusState.Accruing, is BonusState.Spending -> {
                if (isWithdrawal) {
                    BonusOperationType.WITHDRAWAL
                } else {
                    BonusOperationType.ACCRUAL
                }
            }

            else -> {
                if (isWithdrawal) {
                    BonusOperationType.WITHDRAWAL
                } else {
                    BonusOperationType.ACCRUAL
                }
            }
        }
    }
}
