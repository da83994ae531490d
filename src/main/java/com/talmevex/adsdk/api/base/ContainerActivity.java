/*
 * Hosts the full-screen ad screens. onCreate reads a class name from the intent extra, builds that
 * AbstractActivityImpl reflectively with this Activity as the constructor argument, and then
 * forwards each lifecycle, focus, back-key and activity-result event to it. If building fails for
 * any reason the activity finishes at once and screen stays null, which is why each later forward
 * checks for null first.
 */
package com.talmevex.adsdk.api.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talmevex.adsdk.engine.activityimpl.AbstractActivityImpl;

import java.lang.reflect.Constructor;

/**
 * The one Activity that shows every full-screen ad: it builds the screen named in its intent and
 * forwards its lifecycle to it.
 */
public class ContainerActivity extends Activity {
    public static final String EXTRA_SCREEN = "talmevex_screen";
    private AbstractActivityImpl screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Needs EXTRA_SCREEN to hold a fully qualified class name; a missing extra makes
            // forName throw, which lands in the catch below.
            Class<?> type = Class.forName(getIntent().getStringExtra(EXTRA_SCREEN));
            Constructor<?> constructor = type.getDeclaredConstructor(Activity.class);
            // Lets a screen class keep a non-public constructor that takes an Activity.
            constructor.setAccessible(true);
            screen = (AbstractActivityImpl) constructor.newInstance(this);
        } catch (Exception e) {
            finish();
            return;
        }
        // Runs after the platform onCreate, so the screen works with an already created activity.
        screen.onCreate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (screen != null) {
            screen.onStart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (screen != null) {
            screen.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Pause, stop and destroy reach the screen before the platform call, the reverse of the
        // order used for start and resume.
        if (screen != null) {
            screen.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (screen != null) {
            screen.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (screen != null) {
            screen.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (screen != null) {
            screen.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onBackPressed() {
        // When a screen exists it fully owns the back key; the platform default, which finishes
        // the activity, applies only when no screen was built.
        if (screen != null) {
            screen.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (screen != null) {
            screen.onActivityResult(requestCode, resultCode, data);
        }
    }
}
