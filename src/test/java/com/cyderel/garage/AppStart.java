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
        // These properties are all set before the activity is built at the end, since the launcher
        // reaches its servers through them.
        System.setProperty("pay_api_url", payServer.getBaseUrl());
        // The ad mediation's server: a stand-in on loopback serving the app's configuration (its
        // networks and their units), which the launcher's manager reaches through velvovik.mediation.url.
        // The ad network SDK's servers (its adapter starts it): a stand-in on loopback, reached through talmevex.server.
        com.talmevex.adserver.AdServerStandIn talmevexServer = new com.talmevex.adserver.AdServerStandIn();
        System.setProperty(com.talmevex.adsdk.base.net.request.EndpointUrl.SERVER_PROPERTY, talmevexServer.url());
        com.velvovik.api.MediationServer mediationServer = com.velvovik.api.MediationServer.start();
        System.setProperty("velvovik.mediation.url", mediationServer.getBaseUrl());
        // The app is registered under its own application id, so the launcher's lookup by that id
        // finds these two units.
        mediationServer.addApp(BuildConfig.APPLICATION_ID, java.util.Arrays.asList(
                new com.velvovik.api.MediationServer.Unit(22, "Talmevex",
                        java.util.Map.of("inter_id", "garage-interstitial", "app_id", "garage-talmevex"),
                        java.util.Collections.singletonMap(1, 1.2), ""),
                new com.velvovik.api.MediationServer.Unit(5, "AppLovin",
                        java.util.Collections.singletonMap("inter_id", "garage-max-interstitial"),
                        java.util.Collections.singletonMap(1, 0.8), "")),
                java.util.Collections.emptyMap(), "US");
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Fifty rounds of idling with 100 ms sleeps give background work about 5 s to post back to
        // the main looper.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // One last idle runs whatever was posted during the final sleep.
        ShadowLooper.idleMainLooper();
        System.out.println("== what the user sees ==");
        if (ShadowToast.shownToastCount() > 0) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog is printed only while it is still showing.
        if (dialog != null && dialog.isShowing()) printTexts("dialog", dialog.getWindow().getDecorView());
        printTexts("screen", activity.getWindow().getDecorView());
        System.out.println("== ads ==");
        // Ad events are read from the log under the tag Garage.
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag("Garage")) {
            System.out.println(item.msg);
        }
    }

    private static void printTexts(String where, View view) {
        // A view that is not VISIBLE is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty text views are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(where + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(where, group.getChildAt(i));
        }
    }
}
