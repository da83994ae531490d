/*
 * Holds the email value and the white-label flag after a successful receipt send.
 */
package ru.rustore.sdk.pay.internal

data class SuccessReceiptSendingState(
    val emailValue: String,
    val whiteLabelEnabled: Boolean
)
