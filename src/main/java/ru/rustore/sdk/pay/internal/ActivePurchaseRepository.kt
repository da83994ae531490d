/*
 * Returns the data source's current purchase target, which may be null.
 */
package ru.rustore.sdk.pay.internal

internal class ActivePurchaseRepository(
    val dataSource: PurchaseDataSource
) {
    fun getActivePurchaseTarget(): PurchaseTarget? = dataSource.target.get()
}
