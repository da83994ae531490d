/*
 * An abstract runnable that delivers a consent result on the callback handler's looper thread.
 */
package com.velvovik.internal.threads

import android.os.Looper
import com.velvovik.internal.consent.ConsentTask
import com.velvovik.internal.services.AppServices
import com.velvovik.sdk.base.CASHandler

internal abstract class MainLooperTask : Runnable {

    /**
     * Captured once when the task is created.
     */
    val callbackHandler: JobHandler = CASHandler.mainHandler

    // Delivers the result on the callback handler's thread, re-posting itself there when invoked elsewhere
    override fun run() {
        if (callbackHandler.looper == Looper.myLooper()) {
            // Every subclass must be a ConsentTask, or this cast throws.
            val task = this as ConsentTask
            AppServices.consentService.deliverResult(task.target, task.status, task.extra)
        } else {
            val task = this as ConsentTask
            // The callback owner is prepared before posting, so the second run takes the delivery
            // branch.
            AppServices.prepareCallback(task.callbackOwner)
            callbackHandler.post(this)
        }
    }
}
