// Stand-in for the ironSource SDK: holds the current activity and the application context.
package com.ironsource.environment;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;

public final class ContextProvider {
    private static final ContextProvider instance = new ContextProvider();
    private volatile Activity activity;

    public static ContextProvider getInstance() { return instance; }

    public void updateActivity(Activity activity) { this.activity = activity; }

    public Activity getCurrentActiveActivity() { return activity; }

    public Context getApplicationContext() {
        Activity current = activity;
        return current != null ? current.getApplicationContext() : ActivityThread.currentApplication();
    }
}
