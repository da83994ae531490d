/*
 * Checks that a consent flow handed to the manager builder shows the SDK's consent dialog, for an
 * app whose server config names a consent platform and whose stored IAB key says GDPR applies. It
 * also checks that the tapped button ends the flow with status 3 and leaves the matching value in
 * the privacy service. setUp starts a local mediation server and passes its address through a
 * system property. It also resets the consent singletons, so each test begins with a pending flow
 * and no kept answer. tearDown stops the server and clears the property.
 */
package com.velvovik.internal.consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.cleversolutions.ads.ConsentFlow;
import com.cleversolutions.ads.android.CAS;
import com.velvovik.api.MediationServer;
import com.velvovik.internal.services.AppServices;
import com.velvovik.sdk.android.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The app's consent flow shows the SDK's own dialog where GDPR applies and keeps the answer. */
@RunWith(RobolectricTestRunner.class)
public class ConsentDialogTest {
    private MediationServer server;

    @Before
    public void setUp() {
        server = MediationServer.start();
        // The manager built later in the test reads this property, so it has to be set before
        // answerDialog runs.
        System.setProperty("velvovik.mediation.url", server.getBaseUrl());
        // A fresh process: the flow not yet presented and no answer kept.
        AppServices.INSTANCE.getConsentManager().setPendingFlow(new ConsentFlow());
        // AppServices.INSTANCE outlives a single test. Without clearing both the cached GDPR
        // consent and the privacy consent, an answer kept by the other test could still be there
        // when hasConsent is read.
        AppServices.INSTANCE.getConsent().setCachedGdprConsent(null);
        AppServices.INSTANCE.getPrivacy().setUserConsent(null);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("velvovik.mediation.url");
    }

    /**
     * Polls up to 100 times, running queued main-thread work and then sleeping 50 ms, so it waits
     * at most about 5 seconds of real time. It never fails on timeout; the caller's assertions
     * report that. The last idle runs any work posted after the final check.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Starts the app's manager with a consent flow, answers the dialog with the given button and returns the flow's status. */
    private int answerDialog(String casId, int button) throws Exception {
        // setup() takes the activity through create, start and resume, so it can host the dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The IAB key a consent platform leaves says GDPR applies to this user.
        activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putInt("IABTCF_gdprApplies", 1).commit();
        // The config the manager fetches for this id: no units, consent platform 1, country DE.
        server.addApp(casId, List.of(), Map.of("consentPlatform", 1), "DE");
        // The status starts at -1, below any value the dismiss listener could set, so the wait on
        // >= 0 ends on any status the flow reports, 0 included.
        AtomicInteger status = new AtomicInteger(-1);
        ConsentFlow flow = new ConsentFlow();
        flow.setDismissListener(status::set);
        CAS.buildManager().withCasId(casId).withConsentFlow(flow).build(activity);
        // The manager presents the dialog only after its config arrives, so this waits for it
        // rather than checking once.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // If the dialog has no view with this id, findViewById returns null and the test fails
        // here with a NullPointerException.
        dialog.findViewById(button).performClick();
        await(() -> status.get() >= 0);
        assertTrue(!dialog.isShowing());
        return status.get();
    }

    @Test
    public void acceptedConsentIsObtainedAndKept() throws Exception {
        // Both buttons end the flow with the same status 3, so only the kept consent read next
        // tells accept and decline apart.
        assertEquals(3, answerDialog("app.consent.yes", R.id.cas_consent_accept));
        assertEquals(Boolean.TRUE, AppServices.INSTANCE.getPrivacy().hasConsent(33));
    }

    @Test
    public void declinedConsentIsObtainedAsARefusal() throws Exception {
        assertEquals(3, answerDialog("app.consent.no", R.id.cas_consent_decline));
        assertEquals(Boolean.FALSE, AppServices.INSTANCE.getPrivacy().hasConsent(33));
    }
}
