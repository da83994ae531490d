/*
 * Collects manager settings through chained with* calls and turns them into a MediationManager.
 * build returns a placeholder in a secondary process or when no CAS ID can be used. Otherwise it
 * reuses the manager already registered for the ID or creates one, publishes it as CAS.manager and
 * returns it right away. The stored extras, framework id, consent options, test mode and
 * completion listener are applied afterwards in applyBuilderAndInit, posted through CASHandler,
 * which ends by starting the adapter's configuration request.
 */
package com.velvovik.internal.mediation

import android.app.Activity
import android.content.Context
import android.util.Log
import com.velvovik.internal.main.CASService
import com.velvovik.internal.services.AppServices
import com.velvovik.mediation.ContextService
import com.velvovik.mediation.debug
import com.velvovik.sdk.CASUtilities
import com.velvovik.sdk.base.CASHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.ConsentFlow
import com.cleversolutions.ads.InitialConfiguration
import com.cleversolutions.ads.InitializationListener
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS

internal class ManagerBuilderImpl : CAS.ManagerBuilder {

    var casId: String = ""
    /**
     * Bitmask built from AdType.toFlag() values, or set directly as raw flags.
     */
    var enabledAdTypes = 0
    val mediationExtras = HashMap<String, String>()
    var frameworkName: String? = null
    var frameworkVersion: String? = null
    var testAdMode = false
    var consentFlow: ConsentFlow? = null
    var completionListener: InitializationListener? = null

    override fun withCasId(casId: String): CAS.ManagerBuilder {
        this.casId = casId
        return this
    }

    /**
     * Writes the same field as withCasId, so whichever is called last wins.
     */
    override fun withManagerId(managerId: String): CAS.ManagerBuilder {
        this.casId = managerId
        return this
    }

    override fun withConsentFlow(flow: ConsentFlow): CAS.ManagerBuilder {
        this.consentFlow = flow
        return this
    }

    override fun withCompletionListener(listener: InitializationListener): CAS.ManagerBuilder {
        this.completionListener = listener
        return this
    }

    override fun withAdTypes(vararg adTypes: AdType): CAS.ManagerBuilder {
        // The mask is reset before the OR, so each call replaces the earlier types rather than
        // adding to them.
        enabledAdTypes = 0
        for (format in adTypes) {
            enabledAdTypes = enabledAdTypes or format.toFlag()
        }
        return this
    }

    override fun withEnabledAdTypes(typeFlags: Int): CAS.ManagerBuilder {
        enabledAdTypes = typeFlags
        return this
    }

    override fun withTestAdMode(value: Boolean): CAS.ManagerBuilder {
        testAdMode = value
        return this
    }

    override fun withMediationExtras(key: String, value: String): CAS.ManagerBuilder {
        mediationExtras[key] = value
        return this
    }

    override fun withFramework(name: String, version: String): CAS.ManagerBuilder {
        frameworkName = name
        frameworkVersion = version
        return this
    }

    override fun withUserID(userID: String): CAS.ManagerBuilder {
        // This goes straight to the global CAS.targetingOptions rather than onto the builder, so
        // it takes effect even if build is never called.
        CAS.targetingOptions.setUserID(userID)
        return this;
    }

    override fun initialize(context: Activity): MediationManager {
        return build(context)
    }

    override fun initialize(context: Context): MediationManager {
        return build(context)
    }

    override fun initialize(contextService: ContextService): MediationManager {
        // Prefers the current activity and falls back to the application context.
        val activity = contextService.activityOrNull
        return build(activity ?: contextService.application)
    }

    override fun build(context: Context): MediationManager {
        // In a secondary process, initStatus is set to 6 and a placeholder is returned; nothing is
        // registered with CASService.
        if (!CASUtilities.isMainProcess(context)) {
            Log.d("CAS.AI", "Second process initialized!" +
                    "\nThe second process could be created by services such as App Metrica." +
                    "\nThe code in the Application.onCreate() method runs for each processes." +
                    "\nMake sure the third party libraries is initialized in the main process only.")
            AppServices.initStatus = 6
            return PlaceholderManager(casId)
        }
        if (casId.isEmpty()) {
            // An empty ID becomes "demo" in test mode. Otherwise a listener receives a placeholder
            // with an error configuration, and without a listener the call throws.
            if (testAdMode) {
                casId = "demo"
            } else {
                AppServices.debug("The CAS ID cannot be empty. You can use" +
                        " `CAS.buildManager().withCasId(BuildConfig.APPLICATION_ID)` to set CAS ID for your application.",
                    Log.ERROR)

                return completionListener?.let {
                    val manager = PlaceholderManager("Invalid")
                    it.onCASInitialized(InitialConfiguration("Not registered ID", manager, null, false, 10))
                    manager
                }
                    ?: throw RuntimeException("The CAS ID cannot be empty. You can use" +
                            " `CAS.buildManager().withCasId(BuildConfig.APPLICATION_ID)` to set CAS ID for your application.")
            }
        }
        // Reusing the manager already registered for the ID makes repeated builds return the same
        // instance. The posted initialization still runs again after this returns.
        val adapter = CASService.findAdapter(casId)
        val manager = adapter?.manager
            ?: MediationManagerImpl(casId, enabledAdTypes)
        CAS.manager = manager
        CASHandler.post { applyBuilderAndInit(manager, context) }
        return manager
    }

    private fun applyBuilderAndInit(manager: MediationManagerImpl, context: Context) {
        if (mediationExtras.isNotEmpty()) {
            for (entry in mediationExtras) {
                AppServices.globalExtras[entry.key] = entry.value
            }
        }
        // For example, name "Engine" with version "1.2" gives "Engine_1.2", which is then cut to
        // its first 25 characters.
        var framework = frameworkName
        if (framework != null) {
            val version = frameworkVersion
            if (version != null) {
                framework = framework + "_" + version
            }
            AppServices.frameworkId = framework

            // Limit framework ID length to 25 characters
            AppServices.frameworkId = framework.take(25)
        }
        AppServices.initServices(context)
        AppServices.consentController.apply {
            // The builder's flow only adjusts a flow the consent controller already has pending. A
            // disabled flow cancels it. An enabled one copies its non-null listener, UI context
            // and policy URL, and always overwrites geography and forceTesting.
            if (pendingFlow != null) {
                this@ManagerBuilderImpl.consentFlow?.let { builderFlow ->
                    if (!builderFlow.isEnabled) {
                        this.debug("Auto present disabled", Log.DEBUG)
                        pendingFlow = null
                    } else {
                        builderFlow.dismissListener?.let { pendingFlow?.dismissListener = it }
                        builderFlow.uiContext?.let { pendingFlow?.uiContext = it }
                        builderFlow.privacyPolicyUrl?.let { pendingFlow?.privacyPolicyUrl = it }
                        pendingFlow?.debugGeography = builderFlow.debugGeography
                        pendingFlow?.forceTesting = builderFlow.forceTesting
                    }
                }
            }
        }
        // Test mode is also turned on when the manager ID is "demo".
        AppServices.setTestAdMode(testAdMode || manager.managerID == "demo")

        val adapter = CASService.getOrCreateAdapter(manager.managerID)
        adapter.manager = manager
        if (completionListener != null) {
            // The listener list is created on first use, and each build appends its own listener.
            if (adapter.initListeners == null)
                adapter.initListeners = ArrayList()
            adapter.initListeners?.add(completionListener!!)
        }
        // When requestInit returns null, no initialization is started here.
        val requestConfig = adapter.config.requestInit(manager.managerID, null)
        requestConfig?.initialize()
    }
}
