package com.velvovik.sdk.base

import android.os.Handler

/** Work posted to a handler that can be cancelled; an active job is scheduled again after each run. */
interface CASJob : Runnable {
    var jobHandler: Handler?

    fun cancelJob()

    /**
     * While true, the job is scheduled again after each run.
     */
    fun isJobActive(): Boolean
}
