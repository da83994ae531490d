package com.velvovik.mediation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

/** The application and the Activity now on screen, as the SDK sees them. */
public interface ContextService {
    Application getApplication();

    Context getContext();

    /**
     * Null when no Activity is on screen, so callers must check before use.
     */
    Activity getActivityOrNull();
}
