/*
 * Process-wide holder for a single Context. init prefers the application context over a
 * shorter-lived one, and uses the given context only when getApplicationContext returns null.
 * getAppContext returns null until init has run with a non-null context.
 */
package com.bytedance.appevent.db;

import android.content.Context;

public class ContextHolder {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    public static void init(Context context) {
        if (context == null) return;
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            ContextHolder.appContext = applicationContext;
        } else {
            ContextHolder.appContext = context;
        }
    }
}
