/*
 * Reports availability as true only when a session state is present and enabled; a missing state
 * yields false.
 */
package ru.rustore.sdk.pay.internal

internal class PromotionAvailability(
    private val repository: PromotionRepository
) {
    fun isAvailable(): IsAvailableQueryResult {
        val isAvailable = repository.dependencies.sessionStateHolder.state.get()?.isEnabled() ?: false
        return IsAvailableQueryResult(isAvailable = isAvailable)
    }
}
