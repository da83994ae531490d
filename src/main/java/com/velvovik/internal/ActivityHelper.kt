package com.velvovik.internal

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager

/**
 * getActivityInfo throws NameNotFoundException for an Activity not in the manifest.
 */
internal object ActivityHelper {
    /** The manifest entry of the Activity (its launch mode). */
    @JvmStatic
    fun getActivityInfo(activity: Activity): ActivityInfo =
        activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
}
