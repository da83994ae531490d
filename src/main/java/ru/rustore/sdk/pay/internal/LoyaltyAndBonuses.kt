package ru.rustore.sdk.pay.internal

/** Whether the loyalty programme (bonuses) is on for this app and user. */
internal data class LoyaltyConfig(val featureLoyaltyEnabled: Boolean)

internal class LoyaltyConfigMapper

/** The session in use, whose settings say whether loyalty is on. */
internal class LoyaltyConfigDataSource(private val source: ActiveSessionDataSource) {
    /**
     * Null when there is no active session.
     */
    fun get(): SessionEntity? = source.dataSource.get()
}

/** What the user may do with bonuses on the pay sheet now. */
internal sealed interface BonusState {
    sealed interface Frozen : BonusState {
        object Locked : Frozen
        object Unlocked : Frozen
        object Pending : Frozen
    }

    object Unavailable : BonusState
    object Accruing : BonusState
    object Spending : BonusState

    companion object {
        /**
         * Both locked variants become Frozen.Locked. Frozen.Unlocked and Frozen.Pending are never
         * produced here.
         */
        fun of(bonuses: BonusesState): BonusState = when (bonuses) {
            is BonusesState.Withdrawal -> Spending
            is BonusesState.Accrual -> Accruing
            is BonusesState.WithdrawalLocked, is BonusesState.AccrualLocked -> Frozen.Locked
            // No bonuses at all: the bonus row can't be used.
            BonusesState.Empty -> Unavailable
        }
    }
}
