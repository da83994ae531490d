/*
 * Bridges the mediation framework to the AppLovin SDK. initAds collects placement IDs from
 * core-unit configurations into unitIds, applies privacy and SDK settings, then starts SDK
 * initialization with this object as the listener; onSdkInitialized completes the request. Each
 * loadAd overload returns either a core loader, after validateUnitId checks the request against
 * unitIds, or a demand loader; demand-only mode applies when no core IDs were collected.
 * CoreAdapterManager holds the shared SDK instance and the flags read later by isInitialized and
 * onMuteAdSoundsChanged, so loads and mute changes depend on initAds having run first.
 */
package com.velvovik.adapters

import android.util.Log
import com.applovin.adview.AppLovinFullscreenActivity
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxMediatedNetworkInfo
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.velvovik.adapters.applovin.AppLovinBannerAd
import com.velvovik.adapters.applovin.AppLovinFullscreenAd
import com.velvovik.adapters.applovin.AppLovinNativeAdLoader
import com.velvovik.adapters.applovin.AppLovinRewardedAd
import com.velvovik.adapters.applovin.core.AppLovinSdkBootstrap
import com.velvovik.adapters.applovin.core.CoreAdapterManager
import com.velvovik.adapters.applovin.demand.AppLovinDemandBannerLoader
import com.velvovik.adapters.applovin.demand.AppLovinDemandInterstitialLoader
import com.velvovik.adapters.applovin.demand.AppLovinDemandRewardedLoader
import com.velvovik.adapters.applovin.removeAdapterEntries
import com.velvovik.adapters.applovin.setPackageName
import com.velvovik.mediation.debug
import com.velvovik.mediation.MediationUserPrivacy
import com.velvovik.mediation.api.MediationAdFactory
import com.velvovik.mediation.core.MediationAdLoader
import com.velvovik.mediation.core.MediationAdUnitRequest
import com.velvovik.mediation.core.MediationAdapterBase
import com.velvovik.mediation.core.MediationAppOpenAdRequest
import com.velvovik.mediation.core.MediationBannerAdRequest
import com.velvovik.mediation.core.MediationInitAdRequest
import com.velvovik.mediation.core.MediationInterstitialAdRequest
import com.velvovik.mediation.core.MediationNativeAdRequest
import com.velvovik.mediation.core.MediationRewardedAdRequest
import com.cleversolutions.ads.AdError
import com.cleversolutions.ads.android.CAS

class AppLovinAdapter : MediationAdapterBase(), AppLovinSdk.SdkInitializationListener {

    /**
     * Holds the first core native loader created; later requests for the same unit ID reuse it,
     * while a request for a different unit ID gets a fresh loader that is not cached.
     */
    private var nativeLoader: AppLovinNativeAdLoader? = null
    /**
     * Filled only by initAds from core-unit parameter keys ending in "_id" or "_idmrec"; an empty
     * set after that scan switches the adapter to demand-only mode.
     */
    private val unitIds = HashSet<String>()

    /**
     * Returns the unit ID only when it is exactly 16 characters long and was collected by initAds;
     * otherwise it reports AdError code 10 and returns null, so each caller's ?.run produces no
     * loader. For example, a 16-character ID missing from unitIds fails with "is not configured".
     */
    private fun validateUnitId(request: MediationAdUnitRequest): String? {
        if (request.unitId.length != 16) {
            request.onFailure(AdError(10, "Placement ID '${request.unitId}' must be 16 chars long"))
            return null
        }
        if (unitIds.contains(request.unitId)) {
            return request.unitId
        }
        request.onFailure(AdError(10, "Placement ID '${request.unitId}' is not configured"))
        return null
    }

    override fun getActivityClass(): Class<*> {
        return AppLovinFullscreenActivity::class.java
    }

    override fun getAdapterVersion(): String = "13.6.4.1"

    override fun getMinSDKVersion(): String = "13.6.4"

    override fun getSDKVersion(): String = AppLovinSdk.VERSION

    override fun initAds(request: MediationInitAdRequest) {
        // Any app ID whose length is not exactly 86, including an empty one, fails before any SDK
        // call is made.
        if (request.appID.length != 86) {
            request.onFailure(AdError(10, "App Id is empty or invalid"))
            return
        }

        for (parameters in request.configurations) {
            if (parameters.isCoreUnit) {
                for (key in parameters.parameterKeys) {
                    if (key.endsWith("_id") || key.endsWith("_idmrec")) {
                        parameters.getStrParameter(key)?.let(unitIds::add)
                    }
                }
            }
        }

        // Evaluated after the scan, so demand-only means that no core placement IDs were
        // configured.
        val isDemandOnly = unitIds.isEmpty()
        // A COPPA block reports code 2 in demand-only mode and 10 otherwise, and returns before
        // any SDK instance is obtained.
        if (request.privacy.isAppliesCOPPA == true) {
            request.onFailure(
                AdError(if (isDemandOnly) 2 else 10, "Blocked under COPPA restrictions")
            )
            return
        }
        val context = request.context
        // Pushes consent and opt-out flags before the SDK initializes, so they are in place from
        // the start.
        onUserPrivacyChanged(request.privacy)
        val sdk = AppLovinSdk.getInstance(context)
        CoreAdapterManager.setSdk(sdk)
        if (!isDemandOnly && request.getIntParameter("filter_adapters", 1) == 1) {
            // An AssertionError is rethrown so that it still surfaces; any other failure while
            // filtering adapter entries is only logged, and initialization continues.
            try {
                sdk.removeAdapterEntries()
            } catch (err: AssertionError) {
                throw err
            } catch (err: Throwable) {
                debug("Filter adapters ${Log.getStackTraceString(err)}", Log.ERROR)
            }
        }
        if (!isDemandOnly) {
            CoreAdapterManager.setBlocked(
                request.getIntParameter("block_core", 0) == 1
            )
        }
        val settings = sdk.settings
        // Core loading is disabled in demand-only mode or when use_preload is nonzero. Otherwise
        // the collected IDs are passed joined by commas (for example, "A,B") and core loading is
        // enabled.
        if (isDemandOnly || request.getIntParameter("use_preload", 0) != 0) {
            CoreAdapterManager.setEnabled(false)
        } else {
            settings.setExtraParameter("disable_b2b_ad_unit_ids", unitIds.joinToString(","))
            CoreAdapterManager.setEnabled(true)
        }

        val override = request.getStrParameter("override_package")
        // The override applies only when it is non-empty and differs from the app's own package
        // name.
        if (!override.isNullOrEmpty() && context.applicationContext.packageName != override) {
            debug("Override AL App package name to $override", Log.DEBUG)
            // Test requests pass the override as an SDK extra parameter; all other requests go
            // through setPackageName.
            if (request.isTestRequest) {
                settings.setExtraParameter("package_name_override", override)
            } else {
                setPackageName(override)
            }
        }

        if (request.isDebugLogsEnabled) {
            settings.setVerboseLogging(true)
        } else {
            settings.setExtraParameter("disable_all_logs", "true")
            settings.setExtraParameter("run_in_release_mode", "true")
        }

        CAS.targetingOptions.userID?.let {
            settings.setUserIdentifier(it)
        }
        settings.termsAndPrivacyPolicyFlowSettings.setEnabled(false)
        settings.isMuted = CAS.settings.mutedAdSounds
        settings.isCreativeDebuggerEnabled = false

        // The demand-only path registers the "cas" provider along with the adapter version. The
        // core path prepares the bootstrap and registers "max" together with the unit IDs.
        val config = AppLovinSdkInitializationConfiguration.builder(request.appID)
        if (isDemandOnly) {
            config.setMediationProvider("cas")
            config.setPluginVersion(adapterVersion)
        } else {
            AppLovinSdkBootstrap.instance.prepare()
            config.setMediationProvider("max")
            config.setAdUnitIds(unitIds.toMutableList())
        }

        // Completion arrives in onSdkInitialized on this listener.
        sdk.initialize(config.build(), this)
    }

    /**
     * Returns false until initAds has stored an SDK in CoreAdapterManager and that SDK reports
     * itself initialized.
     */
    override fun isInitialized(): Boolean {
        val sdk = CoreAdapterManager.getSdk()
        return sdk != null && sdk.isInitialized
    }

    override fun loadAd(request: MediationAppOpenAdRequest): MediationAdLoader? {
        return if (request.isCoreUnit) {
            validateUnitId(request)?.run { AppLovinFullscreenAd(MaxAdFormat.APP_OPEN) }
        } else {
            AppLovinDemandInterstitialLoader()
        }
    }

    /**
     * Core banners with adSizeId 3 fall through to super. Demand banners are accepted for size IDs
     * 0 or 1, or for inline sizes of at least 320 by 50; an inline 300x250, for example, falls
     * through because its width is below 320.
     */
    override fun loadAd(request: MediationBannerAdRequest): MediationAdLoader? {
        if (request.isCoreUnit) {
            if (request.adSizeId != 3) {
                return validateUnitId(request)?.run { AppLovinBannerAd() }
            }
        } else {
            if (request.adSizeId == 0 ||
                request.adSizeId == 1
            ) return AppLovinDemandBannerLoader()
            if (request.adSize.isInline &&
                request.adSize.width >= 320 &&
                request.adSize.height >= 50
            ) return AppLovinDemandBannerLoader()
        }
        return super.loadAd(request)
    }

    override fun loadAd(request: MediationInterstitialAdRequest): MediationAdLoader? {
        return if (request.isCoreUnit) {
            validateUnitId(request)?.run { AppLovinFullscreenAd(MaxAdFormat.INTERSTITIAL) }
        } else {
            AppLovinDemandInterstitialLoader()
        }
    }

    /**
     * Non-core native requests are not served by this adapter and are passed to super.
     */
    override fun loadAd(request: MediationNativeAdRequest): MediationAdLoader? {
        if (request.isCoreUnit) {
            val unitId = validateUnitId(request) ?: return null
            val loader = nativeLoader
            return if (loader == null) {
                AppLovinNativeAdLoader(request).also { nativeLoader = it }
            } else {
                if (loader.unitId == unitId) {
                    loader
                } else {
                    AppLovinNativeAdLoader(request)
                }
            }
        }
        return super.loadAd(request)
    }

    override fun loadAd(request: MediationRewardedAdRequest): MediationAdLoader? {
        return if (request.isCoreUnit) {
            validateUnitId(request)?.run { AppLovinRewardedAd() }
        } else {
            AppLovinDemandRewardedLoader()
        }
    }

    /**
     * Does nothing until initAds has stored an SDK instance.
     */
    override fun onMuteAdSoundsChanged(muted: Boolean) {
        CoreAdapterManager.getSdk()?.settings?.isMuted = muted
    }

    /**
     * Prepares the bootstrap on both paths, so the demand-only path also gets it here, and then
     * reports success on initRequest.
     */
    override fun onSdkInitialized(config: AppLovinSdkConfiguration) {
        val sdk = AppLovinSdk.getInstance(initRequest.context)
        AppLovinSdkBootstrap.instance.prepare()
        if (getMetaData("OpenTestSuit") == "max") {
            sdk.showMediationDebugger()
        }
        if (MediationAdFactory.isDevLogsEnabled) {
            val networks = sdk.availableMediatedNetworks
                .filter { it.initializationStatus != MaxMediatedNetworkInfo.InitializationStatus.NOT_INITIALIZED }
            // The network list is logged only when more than one network has started initializing.
            if (networks.size > 1) {
                debug(this, "Mediated networks: ${networks.joinToString(", ", transform = MaxMediatedNetworkInfo::getName)}", Log.DEBUG)
            }
        }
        initRequest.onSuccess()
    }

    /**
     * Forwards only non-null values, so an unknown consent or opt-out state leaves AppLovin's
     * current setting unchanged.
     */
    override fun onUserPrivacyChanged(privacy: MediationUserPrivacy) {
        privacy.hasConsent(5)?.let {
            AppLovinPrivacySettings.setHasUserConsent(it)
        }
        privacy.isOptOutSaleUS?.let {
            AppLovinPrivacySettings.setDoNotSell(it)
        }
        CAS.targetingOptions.userID?.let {
            AppLovinSdk.getInstance(initRequest.context).settings.setUserIdentifier(it)
        }

        // Missing or empty dark_mode metadata clears the adapter tag by passing null.
        val mode = getMetaData("dark_mode")
        CoreAdapterManager.setAdapterTag(
            if (mode.isNullOrEmpty()) null else mode
        )
    }

    // Bit flags of the ad formats supported for bidding
    override fun supportBidding(): Int {
        return 4199
    }
}
