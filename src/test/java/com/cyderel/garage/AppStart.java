package com.cyderel.garage;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric (not a test; run it with the README's start command):
 * launches the launcher Activity as a user's launch would, lets it run, prints what a user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The pay SDK's server: a stand-in on loopback, which the launcher's pay client reaches through pay_api_url.
        ru.rustore.api.PayServer payServer = ru.rustore.api.PayServer.Companion.start();
        System.setProperty("pay_api_url", payServer.getBaseUrl());
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        ShadowLooper.idleMainLooper();
        System.out.println("== what the user sees ==");
        if (ShadowToast.shownToastCount() > 0) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) printTexts("dialog", dialog.getWindow().getDecorView());
        printTexts("screen", activity.getWindow().getDecorView());
    }

    private static void printTexts(String where, View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(where + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(where, group.getChildAt(i));
        }
    }
}
