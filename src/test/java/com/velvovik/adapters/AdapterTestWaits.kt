package com.velvovik.adapters

import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Runs the main looper until [done] holds (about 12 s at most); the adapter tests' one wait. */
internal fun await(done: () -> Boolean) {
    for (i in 0 until 100) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        if (done()) break
        Thread.sleep(20)
    }
}
