/*
 * Builds a DirectPurchase from a string and a GET request pair by passing both parts to
 * openRequestFactory.create.
 */
package ru.rustore.sdk.pay.internal

import kotlin.Pair

internal class PairToEntryMapper(private val pairStorage: ConsoleAppOpenConfig) :
    (Pair<String, HttpRequest.Get>) -> DirectPurchase {

    override fun invoke(data: Pair<String, HttpRequest.Get>): DirectPurchase {
        return pairStorage.openRequestFactory.create(data.first, data.second)
    }
}
