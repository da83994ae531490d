/*
 * Turns a product purchase DTO into a ProductPurchase by delegating to the product purchase mapper
 * held by the given repository, so the mapping can be passed as a plain function.
 */
package ru.rustore.sdk.pay.internal

internal class DtoMapperFunction(
    private val viewModelHolder: ProductPurchaseRepository
) : (ProductPurchaseDto) -> ProductPurchase {
    override fun invoke(dto: ProductPurchaseDto): ProductPurchase {
        return viewModelHolder.productPurchaseMapper.map(dto)
    }
}
