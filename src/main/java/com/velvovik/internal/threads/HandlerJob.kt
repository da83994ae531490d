/*
 * Wraps a runnable scheduled on a JobHandler as a cancellable CASJob, holding the work only
 * through a weak reference so the job itself does not keep it reachable.
 */
package com.velvovik.internal.threads

import android.os.Handler
import com.velvovik.internal.CallbackRef
import com.velvovik.sdk.base.CASJob
import java.lang.ref.WeakReference

internal class HandlerJob(
    work: Runnable,
    handler: JobHandler?
) : CASJob {

    override var jobHandler: Handler? = handler

    private val runnableRef = CallbackRef(WeakReference(work))

    override fun cancelJob() {
        // Cancelling removes any pending message posted with this same runnable; if the work was
        // already collected, nothing is removed but the handler is still cleared.
        val runnable = runnableRef.reference?.get() as Runnable?
        if (runnable != null) {
            jobHandler?.removeCallbacks(runnable)
            runnableRef.reference = null
        }
        jobHandler = null
    }

    override fun isJobActive(): Boolean {
        // Active only while the work is still reachable and a handler is set; cancelJob and run
        // clear both.
        return (runnableRef.reference?.get() as Runnable?) != null && jobHandler != null
    }

    override fun run() {
        (runnableRef.reference?.get() as Runnable?)?.run()
        runnableRef.reference = null
        jobHandler = null
    }
}
