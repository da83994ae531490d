/*
 * Wraps an app name; construction throws IllegalStateException when the value is blank.
 */
package ru.rustore.sdk.pay.internal

internal data class AppName(val value: String) {

    init {
        check(value.isNotBlank())
    }
}
