// Stand-in for the Moloco SDK's logger: writes to logcat.
package com.moloco.sdk.internal

import android.util.Log

object MolocoLogger {
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
