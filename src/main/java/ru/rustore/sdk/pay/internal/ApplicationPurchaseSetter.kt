/*
 * Stores the given application purchase in the repository's holder, replacing whatever was there
 * before.
 */
package ru.rustore.sdk.pay.internal

internal class ApplicationPurchaseSetter(
    private val repository: PurchaseRepository,
) : (ApplicationPurchase) -> Unit {

    override fun invoke(applicationPurchase: ApplicationPurchase) {
        repository.applicationPurchaseHolder.applicationPurchase = applicationPurchase
    }
}
