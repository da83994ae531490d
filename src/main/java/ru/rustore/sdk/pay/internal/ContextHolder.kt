/*
 * Holds one Android Context as a single value that other code can share.
 */
package ru.rustore.sdk.pay.internal

import android.content.Context

internal class ContextHolder (val context: Context)
