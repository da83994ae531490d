package ru.rustore.sdk.pay.internal

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.reactive.observable.Observable
import ru.rustore.sdk.reactive.observable.subscribe
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.subscribe

/** A Task that ends with the Single's result. */
internal fun <T> Single<T>.asTask(): Task<T> {
    val task = Task<T>()
    // This subscribes at once, so the Single's work starts when asTask is called.
    subscribe(onSuccess = { task.setResult(it) }, onError = { task.setError(it) })
    return task
}

/** A Task that ends with the Observable's first item, or its error. */
internal fun <T> Observable<T>.asTask(): Task<T> {
    val task = Task<T>()
    // A stream that ends with no item fails the Task with NoSuchElementException.
    subscribe(
        onError = { task.setError(it) },
        onComplete = { task.setError(NoSuchElementException("The stream ended with no result")) },
        onNext = { task.setResult(it) },
    )
    return task
}
