package com.velvovik.internal

import android.util.Log
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug

/** Logs an error with a title and its stack trace. */
internal object ErrorLogger {
    @JvmStatic
    fun log(e: Throwable, title: StringBuilder, unit: DebugUnit, lvl: Int) {
        // The stack trace is appended to the caller's builder, which is changed in place.
        unit.debug(title.append(Log.getStackTraceString(e)).toString(), lvl)
    }
}

/** ErrorLogger under the name the HTTP code uses. */
internal object ContentException {
    @JvmStatic
    fun report(e: Throwable, title: StringBuilder, unit: DebugUnit, lvl: Int) = ErrorLogger.log(e, title, unit, lvl)
}

/**
 * Top-level form of ErrorLogger.log.
 */
internal fun report(e: Throwable, title: StringBuilder, unit: DebugUnit, lvl: Int) = ErrorLogger.log(e, title, unit, lvl)
