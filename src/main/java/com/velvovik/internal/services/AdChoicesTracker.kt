package com.velvovik.internal.services

import android.content.Intent
import android.net.Uri
import android.util.Log
import com.velvovik.mediation.DebugUnit
import com.velvovik.mediation.debug

/** Handles a tap on the SDK's own AdChoices mark of a native ad: opens the privacy page. */
class AdChoicesTracker : DebugUnit {
    override val logTag: String
        get() = "AdChoices"

    /** The page opened; the SDK's privacy policy link unless set. */
    @Volatile
    var privacyUrl = "https://privacy.example/privacy-policy/"

    fun trackAdChoicesClick(casId: String) {
        debug("Clicked for $casId", Log.DEBUG)
        // The on-screen Activity is preferred, then the application context. With neither, the tap
        // does nothing.
        val context = AppServices.contextService.activityOrNull ?: AppServices.contextService.appContext ?: return
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl))
        // Starting an Activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: RuntimeException) {
            debug("No app opens $privacyUrl: $e", Log.WARN)
        }
    }
}
