/*
 * Models payment methods as a closed set. Card and SBP bindings carry their own data, other kinds
 * are singletons, and unknown names are kept in UnsupportedMethod. The data classes override
 * toString so that binding ids, card numbers and payment systems print through wrapper types, not
 * as raw strings.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Url

/**
 * Payment method.
 */
internal sealed interface PaymentMethod {
    data class SavedCard(
        val bindingId: String,
        val bankIcon: Url,
        val number: String,
        val paymentSystemIcon: Url,
        val paymentSystem: String,
    ) : PaymentMethod {

        /**
         * Each sensitive field is wrapped before interpolation, so the printed text is whatever
         * that wrapper's toString yields.
         */
        override fun toString(): String =
            "SavedCard(bindingId=${BindingId(bindingId)}, bankIcon=$bankIcon, number=${
                CardMaskedNumber(number)
            }, paymentSystemIcon=$paymentSystemIcon, paymentSystem=${
                CardPaymentSystem(paymentSystem)
            })"
    }

    data class SbpBinding(
        val bindingId: String,
        val bankIcon: Url,
        val bindingName: BindingName,
        val paymentSystemIcon: Url,
    ) : PaymentMethod {
        override fun toString(): String =
            "SbpBinding(bindingId=${BindingId(bindingId)}, bankIcon=$bankIcon, bindingName=$bindingName, paymentSystemIcon=$paymentSystemIcon)"
    }

    object NewCard : PaymentMethod

    object SbpQr : PaymentMethod
    object Sbp : PaymentMethod
    object Erip : PaymentMethod
    object Installment : PaymentMethod
    object Cash : PaymentMethod
    object OtherMethod : PaymentMethod
    object Loan : PaymentMethod

    /**
     * Keeps the raw method name so unknown methods can still be told apart.
     */
    data class UnsupportedMethod(
        val methodName: String
    ) : PaymentMethod {
        override fun toString(): String =
            "Unsupported(methodName=$methodName)"
    }
}
