/*
 * Formats a byte as two lowercase hex digits, for example 10 gives 0a.
 */
package ru.rustore.sdk.pay.internal

internal object HexByteFormatter : (Byte) -> String {
    override fun invoke(value: Byte): String = "%02x".format(value)
}
