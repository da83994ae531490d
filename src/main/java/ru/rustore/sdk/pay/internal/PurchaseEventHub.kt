/*
 * Wraps one purchase event flow, the source that purchase events are emitted through.
 */
package ru.rustore.sdk.pay.internal

internal class PurchaseEventHub(
    val dataSource: PurchaseEventFlow,
)
