/*
 * Holds one DateTimeMapper instance as a read-only property.
 */
package ru.rustore.sdk.pay.internal

internal class DateTimeMapperHolder(
    val dateTimeMapper: DateTimeMapper,
)
