package com.velvovik.sdk

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process

/** Which process the SDK runs in. */
object CASUtilities {
    private fun processInfo(context: Context): ActivityManager.RunningAppProcessInfo? {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
        val pid = Process.myPid()
        // runningAppProcesses may be null; then the result is null and both checks below answer
        // true.
        return manager.runningAppProcesses?.firstOrNull { it.pid == pid }
    }

    /** True in the app's main process (the one named as the package), and when it can't be told. */
    @JvmStatic
    fun isMainProcess(context: Context): Boolean {
        val info = processInfo(context) ?: return true
        // A secondary process is named with a suffix such as "package:remote", so it fails this
        // check.
        return info.processName == context.packageName
    }

    /** True while the app's process is in the foreground, and when it can't be told. */
    @JvmStatic
    fun isForegroundProcess(application: Application): Boolean {
        val info = processInfo(application) ?: return true
        // Lower importance means nearer the user: IMPORTANCE_FOREGROUND (100) and
        // IMPORTANCE_VISIBLE (200) pass, and background values fail.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }
}
