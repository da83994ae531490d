/*
 * Error whose message names a bank app and its schema; only the bank name stays readable as a
 * property.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.core.exception.RuStoreException

internal class BankAppNotFoundException(
    val bankName: String,
    bankSchema: String,
) : RuStoreException(
    "Cannot find bank app $bankName with schema $bankSchema"
)
