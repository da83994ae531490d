package ru.rustore.sdk.reactive.core

/**
 * Runs blocks of work on the threads it stands for.
 */
fun interface Dispatcher {
    /**
     * The interface promises no thread or order of its own; each dispatcher sets those.
     */
    fun execute(block: () -> Unit)
}
