/*
 * Builds StringBuilders that start with a text followed by a separator. All four methods return
 * the same result, with capacity for 64 characters beyond the text.
 */
package com.velvovik.internal

/** Starts a StringBuilder with a text and a separator after it. */
object StringUtils {
    @JvmStatic
    fun startBuilder(text: String, separator: Char): StringBuilder =
        StringBuilder(text.length + 64).append(text).append(separator)

    @JvmStatic
    fun builderWith(text: String, separator: Char): StringBuilder = startBuilder(text, separator)

    @JvmStatic
    fun newBuilder(text: String, separator: Char): StringBuilder = startBuilder(text, separator)

    @JvmStatic
    fun appendChar(text: String, separator: Char): StringBuilder = startBuilder(text, separator)
}
