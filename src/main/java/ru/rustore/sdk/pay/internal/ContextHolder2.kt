/*
 * Wraps an Android Context in a holder that exposes it unchanged.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context

internal class ContextHolder2(
    val context: Context
)
