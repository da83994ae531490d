package com.velvovik.internal.content

/** Walks a list by index, without an iterator. */
internal inline fun <T> List<T>.fastForEach(action: (T) -> Unit) {
    // Index-based, so no iterator is made. The list must not shrink during the walk.
    for (i in indices) action(this[i])
}

