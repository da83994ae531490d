/*
 * Turns the activity lifecycle into foreground and background transitions for AppServices and
 * tracks the current Activity. attach must run first: it registers the callbacks and resets the
 * counters, and getApplication throws until then. A count of started activities decides when the
 * app goes to the background. Resumes and pauses keep session time in AppServices.foreground. A
 * resume after a background calls AppServices.onAppReturned. The Activity is held through a
 * WeakReference, so this tracker does not keep it alive.
 */
package com.velvovik.internal.services

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.velvovik.mediation.ContextService
import java.lang.ref.WeakReference

/** Keeps the application and the Activity last resumed, from the activity lifecycle callbacks. */
class ActivityTracker : ContextService, Application.ActivityLifecycleCallbacks {
    private var app: Application? = null
    private var activityRef: WeakReference<Activity>? = null

    /** Attaches to the application of the given context; an Activity given becomes the current one. */
    fun attach(context: Context) {
        if (context is Activity) activityRef = WeakReference(context)
        // Any context that neither is an Application nor has one as its applicationContext leaves
        // the tracker unattached.
        val application = context.applicationContext as? Application ?: context as? Application ?: return
        if (app === application) return
        // A new application (a new process in all but tests) starts the lifecycle over.
        app?.unregisterActivityLifecycleCallbacks(this)
        app = application
        started = 0
        foreground = false
        wasInBackground = false
        AppServices.foregroundState?.flag = false
        application.registerActivityLifecycleCallbacks(this)
    }

    val applicationOrNull: Application?
        get() = app

    /** The application context, or null before the SDK got one. */
    val appContext: Context?
        get() = app

    override fun getApplication(): Application =
        app ?: throw IllegalStateException("The SDK is not initialized with a context")

    override fun getContext(): Context = activityOrNull ?: getApplication()

    /**
     * A finishing or destroyed Activity counts as none, so getContext falls back to the
     * application.
     */
    override fun getActivityOrNull(): Activity? =
        activityRef?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activityRef = WeakReference(activity)
    }

    private var started = 0

    override fun onActivityStarted(activity: Activity) {
        started++
    }

    override fun onActivityResumed(activity: Activity) {
        activityRef = WeakReference(activity)
        AppServices.foreground?.resumeTime = android.os.SystemClock.elapsedRealtime()
        if (!foreground) {
            foreground = true
            if (wasInBackground) AppServices.onAppReturned(activity) else AppServices.appState = 1
        }
        (AppServices.consentManager.activePlatform)?.onActivityResumed(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        val session = AppServices.foreground ?: return
        // Resumed at 5000 and paused at 8000 adds 3000 ms; resumeTime 0 marks an earlier pause, so
        // a second pause adds nothing.
        if (session.resumeTime != 0L) session.timeInSession += android.os.SystemClock.elapsedRealtime() - session.resumeTime
        session.resumeTime = 0L
    }

    override fun onActivityStopped(activity: Activity) {
        started--
        if (started <= 0) {
            started = 0
            foreground = false
            wasInBackground = true
            AppServices.onAppBackground()
        }
    }

    private var foreground = false
    private var wasInBackground = false

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        if (activityRef?.get() === activity) activityRef = null
    }
}
