/*
 * Holds a PromotionDataSource privately and exposes no members of its own.
 */
package ru.rustore.sdk.pay.internal

internal class PromotionRepositoryHolder(
    private val repository: PromotionDataSource
)
