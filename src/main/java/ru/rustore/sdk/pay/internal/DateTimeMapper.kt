/*
 * Converts between Date and strings in one UTC pattern with milliseconds and a literal Z suffix.
 * Parsing and formatting each build a new SimpleDateFormat with the ru_RU locale and the UTC zone.
 */
package ru.rustore.sdk.pay.internal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal class DateTimeMapper {

    fun parseDate(time: String): Date {
        val dateFormat = SimpleDateFormat(DATE_WITH_MILLIS_PATTERN, Locale(LOCALE_LANGUAGE, LOCALE_COUNTRY))
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        // A string that does not match the pattern makes parse throw ParseException, and
        // requireNotNull throws if parse returns null.
        return requireNotNull(dateFormat.parse(time))
    }

    fun formatDate(date: Date): String = date.toUTCString()

    private fun Date.toUTCString(): String {
        val sdf = SimpleDateFormat(DATE_WITH_MILLIS_PATTERN, Locale(LOCALE_LANGUAGE, LOCALE_COUNTRY))
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(this)
    }

    private companion object {
        const val DATE_WITH_MILLIS_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        const val LOCALE_LANGUAGE = "ru"
        const val LOCALE_COUNTRY = "RU"
    }
}
