/*
 * Checks the CAS manager's initialisation from the server's config in three cases. In the first, a
 * launcher activity builds its own manager and logs the result. In the second, the server does not
 * know the id. In the third, a network's adapter is reported missing. setUp starts the local
 * server, passes its address through a system property and resets the consent manager's last
 * result. unit and await are static and package-visible, and the other test classes in this
 * package import them.
 */
package com.velvovik.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cleversolutions.ads.InitialConfiguration;
import com.cleversolutions.ads.android.CAS;
import com.cyderel.garage.MainActivity;
import com.velvovik.adapters.CustomAdapter;
import com.velvovik.api.MediationServer;
import com.velvovik.internal.mediation.AdapterRegistry;
import com.velvovik.internal.mediation.AdapterStatus;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The manager's initialisation against the mediation server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MediationInitTest {
    private MediationServer server;

    @Before
    public void setUp() {
        server = MediationServer.start();
        System.setProperty("velvovik.mediation.url", server.getBaseUrl());
        // As in a fresh process: no consent flow has ended yet.
        com.velvovik.internal.services.AppServices.INSTANCE.getConsentManager().setLastResult(0);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("velvovik.mediation.url");
    }

    /**
     * Builds one network unit with an app_id made from the network name, a single price of 1.5
     * under key 1 and an empty placement. For example, unit(32, "Custom") gives app_id
     * "Custom-app", which the first test reads back from CustomAdapter.initAppId.
     */
    static MediationServer.Unit unit(int id, String net) {
        Map<String, Object> settings = Collections.singletonMap("app_id", net + "-app");
        return new MediationServer.Unit(id, net, settings, Collections.singletonMap(1, 1.5), "");
    }

    /**
     * Up to 200 rounds, each advancing the looper by 50 ms and sleeping 50 ms, so the wait lasts
     * at most about 10 seconds of real time. It never throws on timeout, and the final idle runs
     * anything posted after the last check.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launcherInitialisesTheManagerFromTheServer() throws Exception {
        // The launcher activity builds its manager under this id, so the config must be registered
        // under the same one.
        server.addApp("com.cyderel.garage", List.of(unit(32, "Custom")), Collections.emptyMap(), "US");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The launcher logs under the tag "Garage" once initialisation completes, and the wait
        // ends on the first entry.
        await(() -> ShadowLog.getLogsForTag("Garage").size() > 0);

        String result = ShadowLog.getLogsForTag("Garage").get(0).msg;
        // Only the prefix up to the country is compared, so the rest of the configuration's string
        // form can change. The message doubles as the failure text.
        assertTrue(result, result.startsWith(
                "Ads initialized: InitialConfiguration(error=null, manager=com.cyderel.garage, country=US,"));
        assertEquals("com.cyderel.garage", CAS.manager.getManagerID());
        // The first request the server saw is the config fetch, with the manager id in its path.
        assertTrue(server.getRequests().get(0).startsWith("GET config/com.cyderel.garage"));
        // The network's adapter was made by class name and initialised with its unit's settings.
        assertEquals("Custom-app", CustomAdapter.initAppId);
    }

    @Test
    public void unknownIdEndsWithNotRegistered() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<InitialConfiguration> result = new AtomicReference<>();
        // No app is added to the server for this id, so the fetch finds nothing.
        CAS.buildManager().withCasId("unknown.app").withCompletionListener(result::set).build(activity);
        await(() -> result.get() != null);

        assertNotNull(result.get());
        assertEquals("Not registered ID", result.get().getError());
        // A manager is still made and reported with the requested id even though the id is
        // unknown.
        assertEquals("unknown.app", result.get().getManager().getManagerID());
    }

    @Test
    public void absentAdapterIsReportedMissing() throws Exception {
        // Unit 6's network is one the registry reports MISSING; initialisation must still end
        // without an error.
        server.addApp("app.absent", List.of(unit(6, "SuperAwesome")), Collections.emptyMap(), "DE");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<InitialConfiguration> result = new AtomicReference<>();
        CAS.buildManager().withCasId("app.absent").withCompletionListener(result::set).build(activity);
        await(() -> result.get() != null);

        assertNull(result.get().getError());
        // The registry's sources are keyed by unit id, here 6, as registered above.
        assertSame(AdapterStatus.MISSING, AdapterRegistry.sources.get(6).getAdapter());
    }
}
