/*
 * Shows the SDK's consent dialog twice in one test, then checks that each answer replaces the kept
 * consent. The first dialog comes from the flow given to the manager builder, and the second from
 * the consent manager's showFlow. clickAndWait waits for the showing dialog, taps a button, waits
 * for the flow's dismiss status and returns the privacy service's consent value. It uses the
 * polling await from MediationInitTest.
 */
package com.velvovik.mediation;

import static com.velvovik.mediation.MediationInitTest.await;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;

import com.cleversolutions.ads.ConsentFlow;
import com.cleversolutions.ads.android.CAS;
import com.velvovik.api.MediationServer;
import com.velvovik.sdk.android.R;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The SDK's own consent dialog, presented from the manager's consent flow. */
@RunWith(RobolectricTestRunner.class)
public class ConsentFlowTest {
    private MediationServer server;

    @Before
    public void setUp() {
        server = MediationServer.start();
        System.setProperty("velvovik.mediation.url", server.getBaseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("velvovik.mediation.url");
    }

    /**
     * The status holder starts at 0, so the wait ends on the first non-zero dismiss status; a flow
     * reporting 0 would run the wait to its timeout. The 3 asserted is the same status both
     * buttons produce.
     */
    private static Boolean clickAndWait(int button, AtomicInteger status) throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        await(() -> status.get() != 0);
        assertEquals(3, status.get());
        return com.velvovik.internal.services.AppServices.INSTANCE.getPrivacy().hasConsent(5);
    }

    @Test
    public void dialogStoresTheAcceptedThenTheDeclinedConsent() throws Exception {
        // Here the server's config sets the regulation, and no IAB key is stored in preferences.
        server.addApp("app.consent", List.of(), Map.of("consentPlatform", 1, "regulation", "gdpr"), "DE");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The builder's flow is presented once the configuration is known (as in a new process,
        // where the SDK holds a pending flow).
        com.velvovik.internal.services.AppServices.INSTANCE.getConsentManager().setPendingFlow(new ConsentFlow());
        AtomicInteger first = new AtomicInteger();
        ConsentFlow flow = new ConsentFlow();
        flow.setDismissListener(first::set);
        CAS.buildManager().withCasId("app.consent").withConsentFlow(flow).build(activity);
        // The accepting answer must leave consent TRUE.
        assertEquals(Boolean.TRUE, clickAndWait(R.id.cas_consent_accept, first));

        // A flow shown again (privacy settings) takes the new answer.
        AtomicInteger second = new AtomicInteger();
        ConsentFlow again = new ConsentFlow();
        again.setDismissListener(second::set);
        // A consent is already kept at this point, and the second flow is set to force testing
        // before it is shown.
        again.setForceTesting(true);
        // No new manager is built. The flow is shown straight from the consent manager, so the
        // latest dialog clickAndWait finds is the second one.
        com.velvovik.internal.services.AppServices.INSTANCE.getConsentManager().showFlow(again, true, false);
        // Declining now must flip the kept consent from TRUE to FALSE.
        assertEquals(Boolean.FALSE, clickAndWait(R.id.cas_consent_decline, second));
    }
}
