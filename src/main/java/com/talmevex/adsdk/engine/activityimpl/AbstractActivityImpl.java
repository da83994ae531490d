/*
 * Base for objects that run a screen's logic for a host Activity, which forwards its lifecycle
 * callbacks to the abstract methods here. Subclasses use the helpers to make the window immersive,
 * inflate their layout and find views, all on that same activity. Back finishes the activity by
 * default.
 */
package com.talmevex.adsdk.engine.activityimpl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.talmevex.adsdk.base.common.utils.ResourceUtils;
import com.talmevex.adsdk.base.common.utils.WindowUtils;

public abstract class AbstractActivityImpl {
    public final Activity activity;
    /**
     * Starts at 0; nothing in this class reads or changes it afterwards.
     */
    public int state = 0;

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onCreate();

    public abstract void onDestroy();

    public abstract void onPause();

    public abstract void onResume();

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onWindowFocusChanged(boolean hasFocus);

    protected AbstractActivityImpl(Activity activity) {
        this.activity = activity;
    }

    protected final void setupWindow() {
        Window window = this.activity.getWindow();
        // getWindow() can return null, and then immersive mode is skipped rather than throwing.
        if (window != null) {
            WindowUtils.setImmersiveMode(window);
        }
    }

    protected final void setLayout(int id) {
        // The view is inflated with no parent and not attached, so setContentView becomes its only
        // attachment.
        View contentView = ResourceUtils.inflateView(this.activity, id, null, false);
        this.activity.setContentView(contentView);
    }

    /**
     * The generic return lets callers assign without a cast; a mismatched type fails with
     * ClassCastException at the caller.
     */
    public final <T extends View> T findView(int id) {
        return this.activity.findViewById(id);
    }

    /** Back was pressed; the screen closes unless it decides otherwise. */
    public void onBackPressed() {
        finishActivity();
    }

    public void finishActivity() {
        this.activity.finish();
    }
}
