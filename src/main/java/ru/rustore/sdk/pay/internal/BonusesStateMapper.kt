/*
 * Turns optional bonus lock info into a BonusesState by matching its state text
 * case-insensitively, and for the two locked states also turns the reason text into a
 * BonusesLockReason. A null input or an unrecognized state yields BonusesState.Empty. An absent or
 * unrecognized reason is reported to the CrashReporter and falls back to DISABLED.
 */
package ru.rustore.sdk.pay.internal

internal class BonusesStateMapper(private val logger: CrashReporter) {

    fun toBonusesState(lockInfo: BonusesLockInfo?): BonusesState {
        return lockInfo?.let {
            val id = it.id
            val withdrawalAmount = it.amount
            val bonusValue = it.value
            // The days field becomes accrualAmount in every non-empty state, while bonusValue is
            // used only by Accrual.
            val accrualAmount = it.days
            // uppercase() makes matching case-insensitive, so a state of "accrual" selects Accrual
            // and "Withdrawal_Locked" selects WithdrawalLocked.
            when (it.state.uppercase()) {
                "WITHDRAWAL_LOCKED" -> BonusesState.WithdrawalLocked(
                    id = id,
                    withdrawalAmount = withdrawalAmount,
                    accrualAmount = accrualAmount,
                    callToAction = toBonusesLockReason(it),
                )

                "ACCRUAL_LOCKED" -> BonusesState.AccrualLocked(
                    id = id,
                    withdrawalAmount = withdrawalAmount,
                    accrualAmount = accrualAmount,
                    callToAction = toBonusesLockReason(it),
                )

                "WITHDRAWAL" -> BonusesState.Withdrawal(
                    id = id,
                    withdrawalAmount = withdrawalAmount,
                    accrualAmount = accrualAmount,
                )

                "ACCRUAL" -> BonusesState.Accrual(
                    id = id,
                    bonusValue = bonusValue,
                    accrualAmount = accrualAmount,
                )

                else -> BonusesState.Empty
            }
        } ?: BonusesState.Empty
    }

    private fun toBonusesLockReason(lockInfo: BonusesLockInfo): BonusesLockReason {
        return lockInfo.reason?.uppercase()?.let { reason ->
            when (reason) {
                "MIN_PRICE" -> BonusesLockReason.MIN_PRICE
                "SUBSCRIPTION" -> BonusesLockReason.SUBSCRIPTION
                "MAX_DISCOUNT" -> BonusesLockReason.MAX_DISCOUNT
                "NO_BONUSES" -> BonusesLockReason.NO_BONUSES
                "DISABLED" -> BonusesLockReason.DISABLED
                else -> null
            }
        } ?: run {
            // Reached both when reason is null and when it is unknown, so a locked state with no
            // reason also produces a report.
            logger.report(
                IllegalStateException(
                    "Unknown bonuses lockReason \"${lockInfo.reason}\" for state: ${lockInfo.state}"
                )
            )
            BonusesLockReason.DISABLED
        }
    }

}
