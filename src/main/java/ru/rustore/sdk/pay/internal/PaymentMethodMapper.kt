/*
 * Converts a payment method DTO into the sealed PaymentMethod model by matching its string code.
 * Plain codes map to singleton methods. The two binding codes build saved-method entries from the
 * nested binding info. Any unrecognised code is kept as UnsupportedMethod rather than raising an
 * error.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Url

internal object PaymentMethodMapper {

    fun toPaymentMethod(dto: PaymentMethodDto): PaymentMethod {
        return when (dto.paymentMethod) {
            "CARD" -> PaymentMethod.NewCard
            "MOBILE" -> PaymentMethod.OtherMethod
            "SBER_PAY" -> PaymentMethod.Loan
            "SBP" -> PaymentMethod.Sbp
            "ERIP" -> PaymentMethod.Erip
            "CARD_BINDING" -> {
                // A card binding without bindingInfo fails here with IllegalArgumentException. A
                // missing card mask or payment system becomes an empty string instead.
                requireNotNull(dto.bindingInfo).let { savedMethod ->
                    PaymentMethod.SavedCard(
                        bindingId = savedMethod.bindingId,
                        bankIcon = Url(savedMethod.bankIcon),
                        number = savedMethod.cardMask.orEmpty(),
                        paymentSystemIcon = Url(savedMethod.paymentSystemIcon),
                        paymentSystem = savedMethod.paymentSystem.orEmpty(),
                    )
                }
            }
            "SBP_BINDING" -> {
                // Same precondition as the card binding: bindingInfo must be present or
                // requireNotNull throws.
                requireNotNull(dto.bindingInfo).let { savedMethod ->
                    PaymentMethod.SbpBinding(
                        bindingId = savedMethod.bindingId,
                        bankIcon = Url(savedMethod.bankIcon),
                        bindingName = BindingName(savedMethod.bindingName.orEmpty()), // Null -> "" -> BindingName
                        paymentSystemIcon = Url(savedMethod.paymentSystemIcon),
                    )
                }
            }
            else -> PaymentMethod.UnsupportedMethod(dto.paymentMethod)
        }
    }
}
