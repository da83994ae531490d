/*
 * Maps a product status by its product type string, using the matching mapper from the repository;
 * consumable and non-consumable products share one mapper.
 */
package ru.rustore.sdk.pay.internal

internal class ProductTypeMapperLambda(private val mapper: PurchaseStatusRepository) :
    (ProductStatusDto) -> Any {

    override fun invoke(statusDto: ProductStatusDto): Any = when (statusDto.productType) {

        "SUBSCRIPTION" -> mapper.subscriptionInfoMapper.map(statusDto.status)
        "APPLICATION" -> mapper.applicationMapper.map(statusDto.status)
        "CONSUMABLE", "NON_CONSUMABLE" -> mapper.productPurchaseStatusMapper.map(
            statusDto.status
        )

        else -> {
            // Any other type, including a different letter case, is first sent to the crash
            // reporter and then thrown as IllegalStateException.
            val exception = IllegalStateException("Unknown product type: ${statusDto.productType}")
            mapper.crashReporter.report(exception)
            throw exception
        }

    }
}
