/*
 * Groups a hash provider and a hash mapper given at construction.
 */
package ru.rustore.sdk.pay.internal

internal class HashDependencies(
    hashProvider: HashProvider,
    hashMapper: HashMapper,
)
