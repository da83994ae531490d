package com.velvovik.internal.consent

import android.app.Activity
import com.velvovik.internal.threads.MainLooperTask
import com.cleversolutions.ads.ConsentFlow

/** A consent flow with its own Activity, run on the main thread. */
internal class ConsentTask(
    uiContext: Activity,
    flow: ConsentFlow,
    showUi: Boolean,
    retry: Boolean
) : MainLooperTask() {
    @JvmField val target: ConsentFlow = flow
    /**
     * Bit flags: 1 shows the UI and 2 marks a retry, so both together give 3.
     */
    @JvmField val status: Int = (if (showUi) 1 else 0) or (if (retry) 2 else 0)
    @JvmField val extra: Activity = uiContext
    @JvmField val callbackOwner: Any? = flow.dismissListener
}
