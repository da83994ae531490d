package com.velvovik.internal.services

import android.util.Log
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.api.MediationAdFactory

/** The SDK's shared state: context, logs and modes. */
object AppServices : DebugUnit {
    override val logTag: String
        get() = "Services"

    /** Logs at this level and above are written (android.util.Log levels). */
    @Volatile
    var logLevel = Log.INFO
        set(value) {
            field = value
            MediationAdFactory.isDevLogsEnabled = value <= Log.DEBUG
        }

    @JvmField
    val activityTracker = ActivityTracker()

    @JvmStatic
    val contextService: ActivityTracker
        get() = activityTracker

    @JvmStatic
    val logger: DebugUnit
        get() = this

    @Volatile
    private var testMode = false

    @JvmStatic
    fun isTestMode(): Boolean = testMode

    @JvmStatic
    fun setTestAdMode(enabled: Boolean) {
        testMode = enabled
    }

    @JvmStatic
    fun log(lvl: Int, unit: DebugUnit?, message: String) {
        if (lvl < logLevel) return
        val text = if (unit == null) message else "${unit.logTag}: $message"
        Log.println(lvl.coerceIn(Log.VERBOSE, Log.ASSERT), "CAS.AI", text)
    }

    /** An error that ended a thread of the SDK. */
    fun reportUncaught(e: Throwable, thread: String) {
        Log.e("CAS.AI", "Uncaught error on $thread thread", e)
    }

    /** An error thrown by a job on the UI or BG thread. */
    @JvmStatic
    fun reportError(e: Throwable, thread: String) {
        Log.e("CAS.AI", "Catched error on $thread thread", e)
    }
}
