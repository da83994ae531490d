package com.velvovik.internal

import java.lang.ref.WeakReference

/** Holds an object weakly; reference and ref are the same field. */
class CallbackRef(@JvmField var reference: WeakReference<*>?) {
    /**
     * ref, owner and reference all read and write one field.
     */
    var ref: WeakReference<*>?
        get() = reference
        set(value) {
            reference = value
        }

    /**
     * Setting owner also replaces ref and reference.
     */
    var owner: WeakReference<*>?
        get() = reference
        set(value) {
            reference = value
        }

    companion object {
        /** The handler told of each ad unit's events (set by a debug tool; none by default). */
        @JvmField
        var eventHandlerRef: WeakReference<*>? = null
    }
}

/** Holds a typed object weakly. */
class WeakRefHolder<T>(@JvmField var ref: WeakReference<T>?)
