package ru.rustore.sdk.pay.internal

/**
 * Use case that saves selected payment method type.
 */
internal class SetPaymentTypeUseCase(
    private val repository: PaymentTypeRepository
) {
    /**
     * Save transferred [paymentType] as selected payment method type.
     *
     * @param [paymentType] Payment method type.
     */
    fun setPaymentType(paymentType: PaymentState) {
        // Overwrites any earlier selection, so only the most recent payment type is kept.
        repository.dataSource.paymentType = paymentType
    }
}
