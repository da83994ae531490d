/*
 * Exposes PaymentDtoMapper's SBP-binding conversion as a function from PaymentDto to SbpBinding.
 */
package ru.rustore.sdk.pay.internal

internal class SbpBindingMapperReference(
    private val mapper: PaymentDtoMapper,
) : (PaymentDto) -> SbpBinding {

    override fun invoke(paymentDto: PaymentDto): SbpBinding {
        return mapper.mapToPaymentWithSbpBinding(paymentDto)
    }
}
