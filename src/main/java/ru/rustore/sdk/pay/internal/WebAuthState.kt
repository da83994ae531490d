/*
 * Data class holding a single authUrl, so instances compare and copy by value.
 */
package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.pay.model.Url

internal data class WebAuthState(
    val authUrl: Url
)
