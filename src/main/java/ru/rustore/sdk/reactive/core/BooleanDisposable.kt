package ru.rustore.sdk.reactive.core

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A Disposable that only records that it was disposed, running [onDispose] the first time.
 */
internal class BooleanDisposable(private val onDispose: () -> Unit = {}) : Disposable {

    private val disposed = AtomicBoolean()

    override fun dispose() {
        // compareAndSet makes onDispose run once, even when dispose is called from several
        // threads.
        if (disposed.compareAndSet(false, true)) onDispose()
    }

    override fun isDisposed(): Boolean = disposed.get()
}
