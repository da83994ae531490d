/*
 * Screen states for bank apps: loading, a loaded list of apps, or failure.
 */
package ru.rustore.sdk.pay.internal

import java.util.ArrayList

internal sealed interface BankAppsState {

    object Loading : BankAppsState

    data class Content(
        val bankApps: ArrayList<BankApp>
    ) : BankAppsState

    object Failure : BankAppsState
}
