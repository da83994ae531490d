package ru.rustore.sdk.reactive.core

/**
 * A subscription that can be cancelled; after dispose() no more signals reach its observer.
 */
interface Disposable {
    /**
     * In BooleanDisposable and ForwardingObserver, calls after the first have no effect.
     */
    fun dispose()

    fun isDisposed(): Boolean
}
