/*
 * A Handler that routes every message callback through executeJob, which catches and reports any
 * throwable. scheduleJob stores the delay in the message's arg1, and dispatchMessage passes it
 * back to executeJob. After each run, a CASJob that still reports itself active is scheduled again
 * with the same delay, so the job repeats.
 */
package com.velvovik.internal.threads

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.debug
import com.velvovik.sdk.base.CASHandler
import com.velvovik.sdk.base.CASJob

internal class JobHandler(looper: Looper) : Handler(looper) {

    /**
     * Because dispatchMessage is overridden, handleMessage is never reached, and messages without
     * a callback are dropped.
     */
    override fun dispatchMessage(msg: Message) {
        msg.callback?.let { executeJob(msg.arg1, it) }
    }

    fun scheduleJob(delay: Int, action: Runnable): CASJob? {
        // For example, a delay of 0 on this handler's own thread runs inline, while a delay of 30
        // is posted. Either way there is no job handle, and arg1 stays 0, so the job never
        // repeats.
        if (delay < 50) { // Short delays are run or posted without a delayed message
            if (looper == Looper.myLooper() && delay < 1) {
                executeJob(0, action)
            } else {
                post(action)
            }
            return null
        }
        // A CASJob action is its own handle and is bound to this handler; any other runnable gets
        // a HandlerJob wrapper.
        val job = (action as? CASJob)?.also { it.jobHandler = this } ?: HandlerJob(action, this)

        val msg = Message.obtain(this, action)
        msg.arg1 = delay
        try {
            if (sendMessageAtTime(msg, SystemClock.uptimeMillis() + delay)) {
                return job
            } else {
                AppServices.debug("Send job failed. See warnings for information", 6)
            }
        } catch (e: IllegalStateException) {
            AppServices.debug("Send job failed " + Log.getStackTraceString(e), 6)
        }
        return null
    }

    fun executeJob(delay: Int, action: Runnable) {
        try {
            action.run()
            // Only delays above 40 repeat, so posted work, which carries 0, runs once.
            if (delay > 40) {
                if ((action as? CASJob)?.isJobActive() == true) {
                    scheduleJob(delay, action)
                }
            }
        } catch (e: Throwable) {
            AppServices.reportError(
                e,
                if (CASHandler.isMainThread()) "UI" else "BG"
            )
        }
    }
}
