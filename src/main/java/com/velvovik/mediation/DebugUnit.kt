package com.velvovik.mediation

import android.util.Log
import com.velvovik.internal.StringUtils
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.core.MediationAd

/** Anything that writes the SDK's logs under its own tag. */
interface DebugUnit {
    val logTag: String
}

/**
 * The lambda is only evaluated when the level passes, so costly messages are built only when
 * logged.
 */
inline fun DebugUnit.debug(lvl: Int = 3, message: () -> String) {
    if (isDebugLogEnabled(lvl)) {
        debug(message(), lvl)
    }
}

/**
 * Outputs a log for the DebugUnit with log level 3.
 *
 * @param msg The message to be logged.
 */
infix fun DebugUnit.debug(msg: String) = debug(msg, 3)

/**
 * Outputs a debug log for the DebugUnit.
 *
 * The message is prefixed with the source name of the MediationAd.
 *
 * @param ad The [MediationAd] whose source name is used as a prefix for the log message.
 * @param lvl The log level for the message. Defaults to level 3.
 * @param message A function that produces the message to be logged.
 */
inline fun DebugUnit.debug(ad: MediationAd, lvl: Int = 3, message: () -> String) {
    if (isDebugLogEnabled(lvl)) {
        debug("""${ad.sourceName}: ${message()}""", lvl)
    }
}

/**
 * Outputs a debug log for the DebugUnit.
 *
 * The message is prefixed with the source name of the MediationAd.
 *
 * @param msg The message to be logged.
 * @param ad The [MediationAd] whose source name is used as a prefix for the log message.
 * @param lvl The log level for the message. Defaults to level 3.
 */
fun DebugUnit.debug(msg: String, ad: MediationAd, lvl: Int = 3) {
    if (isDebugLogEnabled(lvl))
        debug("""${ad.sourceName}: $msg""", lvl)
}

/**
 * Outputs a debug log for the DebugUnit.
 *
 * The message is prefixed with the source name of the MediationAd,
 * and the stack trace of the exception is also appended to the message.
 *
 * @param msg The message to be logged.
 * @param ad The [MediationAd] whose source name is used as a prefix for the log message.
 * @param tr The [Throwable] whose stack trace is appended to the message.
 * @param lvl The log level for the message. Defaults to level 6.
 */
fun DebugUnit.debug(msg: String, ad: MediationAd, tr: Throwable, lvl: Int = 6) {
    if (isDebugLogEnabled(lvl))
        debug(StringUtils.startBuilder("""${ad.sourceName}: $msg""", ' ')
            .append(Log.getStackTraceString(tr)).toString(), lvl)
}

/**
 * Logs the message with the given exception and log level.
 *
 * This function appends the message with the stack trace of the provided exception (`tr`),
 * and then logs it with the specified log level (`lvl`).
 *
 * @param msg The message to be logged.
 * @param tr The [Throwable] whose stack trace is appended to the message.
 * @param lvl The log level for the message. Defaults to level 5.
 */
fun DebugUnit.debug(msg: String, tr: Throwable, lvl: Int = 5) {
    debug("$msg ${Log.getStackTraceString(tr)}", lvl)
}

inline fun <T> DebugUnit.debugCatch(
    title: String,
    lvl: Int = 6,
    body: () -> T?,
): T? = try {
    body()
} catch (e: AssertionError) {
    throw e
} catch (e: Throwable) {
    debug(
        StringUtils.startBuilder(title, ' ').append(Log.getStackTraceString(e)).toString(),
        lvl,
    )
    null
}

fun DebugUnit?.getParentLogTag(ownTag: String): String {
    // A null unit yields "Unlinked > ownTag", so the tag always has a parent part.
    return "${this?.logTag ?: "Unlinked"} > $ownTag"
}

fun DebugUnit.isDebugLogEnabled(lvl: Int = 3): Boolean {
    // Levels at or above the configured log level pass; for example with logLevel 4, level 3 is
    // skipped and 5 and 6 are written.
    return lvl >= AppServices.logLevel
}

fun DebugUnit.debug(msg: String, lvl: Int) {
    AppServices.log(lvl, this, msg)
}

/** isDebugLogEnabled in the form that names the unit first. */
@JvmName("isDebugLogEnabledFor")
fun isDebugLogEnabled(unit: DebugUnit?, lvl: Int): Boolean = lvl >= AppServices.logLevel

/** debug in the form that names the unit first. */
@JvmName("debugFor")
fun debug(unit: DebugUnit?, msg: String, lvl: Int) {
    AppServices.log(lvl, unit, msg)
}

/** debug in the form that names a tag first. */
fun debug(tag: String, msg: String, lvl: Int) {
    AppServices.log(lvl, null, "$tag: $msg")
}

fun isDebugLogEnabled(tag: String, lvl: Int): Boolean = lvl >= AppServices.logLevel
