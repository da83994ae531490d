package com.velvovik.adapters

import android.app.Activity
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.velvovik.api.MediationServer
import com.velvovik.internal.mediation.AdapterRegistry
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Runs the main looper until [done] holds (about 12 s at most); the adapter tests' one wait. */
internal fun await(done: () -> Boolean) {
    // 100 rounds of 100 ms of looper time plus a 20 ms sleep is about 12 s. It never fails on its
    // own; callers assert afterwards.
    for (i in 0 until 100) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        if (done()) break
        Thread.sleep(20)
    }
}

/** The adapter tests' mediation server stand-in, the Activity they run in, and managers initialised from it. */
abstract class MediationServerTest {
    protected lateinit var server: MediationServer
    protected lateinit var activity: Activity

    @Before
    fun startServer() {
        // A network that served a "Core" unit keeps that format out of later managers' waterfalls (the adapters are
        // the process's own); each test starts with the networks as a new process has them.
        AdapterRegistry.sources.forEach { it?.adapter?.config?.formatMask = 0 }
        server = MediationServer.start()
        // Set before any manager is built, since managers read the server address from it.
        System.setProperty("velvovik.mediation.url", server.baseUrl)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stopServer() {
        server.stop()
        // Cleared so later tests never reach this stopped server.
        System.clearProperty("velvovik.mediation.url")
    }

    /** Registers the app [casId] with [units] and builds its manager, which must initialise with no error. */
    protected fun manager(casId: String, units: List<MediationServer.Unit>): MediationManager {
        // Registered before the manager is built, so its first request finds the app.
        server.addApp(casId, units)
        var init: InitialConfiguration? = null
        val manager = CAS.buildManager().withCasId(casId).withCompletionListener { init = it }.build(activity)
        await { init != null }
        // If the wait ran out, init is still null and this line throws.
        assertNull(init!!.error)
        return manager
    }
}
