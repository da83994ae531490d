/*
 * Wraps a DataRepository and exposes it through a read-only property.
 */
package ru.rustore.sdk.pay.internal

internal class DataRepositoryInteractor(
    val repository: DataRepository,
)
