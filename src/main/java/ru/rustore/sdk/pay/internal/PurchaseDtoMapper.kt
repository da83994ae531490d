/*
 * Function object that converts an application purchase DTO with the repository's purchase mapper.
 */
package ru.rustore.sdk.pay.internal

internal class PurchaseDtoMapper(
    private val repository: PurchaseRepository,
) : (ApplicationPurchaseDto) -> ApplicationPurchase {
    override fun invoke(dto: ApplicationPurchaseDto): ApplicationPurchase {
        return repository.purchaseMapper.map(dto)
    }
}
