/*
 * Purchase creation flags for sandbox and white-label mode, with optional payment flow.
 */
package ru.rustore.sdk.pay.internal

internal data class PurchaseCreationMetaDataDto(
    val sandbox: Boolean,
    val whiteLabel: Boolean,
    val paymentFlow: String?
)
