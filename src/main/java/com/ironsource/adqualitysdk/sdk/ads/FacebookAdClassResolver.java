package com.ironsource.adqualitysdk.sdk.ads;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.BuildConfig;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeAdView;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.facebook.ads.internal.DisplayAdController;
import com.facebook.ads.internal.adapters.AdAdapter;
import com.facebook.ads.internal.dynamicloading.DynamicLoaderFactory;
import com.facebook.ads.internal.protocol.AdPlacementType;
import com.facebook.ads.internal.settings.AdSdkVersion;
import com.facebook.ads.internal.view.component.CircularProgressView;
import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.HashMap;

public final class FacebookAdClassResolver extends SdkClassResolver {

    // FB
    public static final String AD_LOADER_KEY = StringFog.decrypt("", "");
    public static final String AD_LOADER_ALT_KEY = StringFog.decrypt("", "");
    public static final String INTERSTITIAL_LOADER_KEY = StringFog.decrypt("", "");
    public static final String NATIVE_LOADER_KEY = StringFog.decrypt("", "");
    public static final String REWARDED_LOADER_KEY = StringFog.decrypt("", "");
    public static final String BANNER_LOADER_KEY = StringFog.decrypt("", "");
    public static final String NATIVE_BANNER_LOADER_KEY = StringFog.decrypt("", "");
    public static final String NATIVE_AD_LOADER_KEY = StringFog.decrypt("", "");
    public static final String DYNAMIC_LOADER_KEY = StringFog.decrypt("", "");

    public static final String AD_CLASS_KEY = StringFog.decrypt("", "");
    public static final String AD_ADAPTER_CLASS_KEY = StringFog.decrypt("", "");
    public static final String AD_ERROR_CLASS_KEY = StringFog.decrypt("", "");
    public static final String AD_LISTENER_CLASS_KEY = StringFog.decrypt("", "");
    public static final String AD_VIEW_CLASS_KEY = StringFog.decrypt("", "");
    public static final String AD_VIEW_ALT_CLASS_KEY = StringFog.decrypt("", "");
    public static final String AD_PLACEMENT_TYPE_CLASS_KEY = StringFog.decrypt("", "");
    public static final String DISPLAY_AD_CONTROLLER_CLASS_KEY = StringFog.decrypt("", "");
    public static final String AUDIENCE_NETWORK_ACTIVITY_CLASS_KEY = StringFog.decrypt("", "");
    public static final String AUDIENCE_NETWORK_ACTIVITY_ALT_CLASS_KEY = StringFog.decrypt("", "");
    public static final String INTERSTITIAL_AD_LISTENER_CLASS_KEY = StringFog.decrypt("", "");
    public static final String INTERSTITIAL_AD_CLASS_KEY = StringFog.decrypt("", "");
    public static final String REWARDED_VIDEO_AD_LISTENER_CLASS_KEY = StringFog.decrypt("", "");
    public static final String REWARDED_VIDEO_AD_CLASS_KEY = StringFog.decrypt("", "");
    public static final String DYNAMIC_LOADER_FACTORY_CLASS_KEY = StringFog.decrypt("", "");
    public static final String NATIVE_AD_BASE_CLASS_KEY = StringFog.decrypt("", "");
    public static final String NATIVE_BANNER_AD_CLASS_KEY = StringFog.decrypt("", "");
    public static final String NATIVE_AD_CLASS_KEY = StringFog.decrypt("", "");
    public static final String NATIVE_AD_VIEW_CLASS_KEY = StringFog.decrypt("", "");
    public static final String NATIVE_AD_LISTENER_CLASS_KEY = StringFog.decrypt("", "");
    public static final String CIRCULAR_PROGRESS_VIEW_CLASS_KEY = StringFog.decrypt("", "");
    public static final String AD_FALLBACK_CLASS_KEY = StringFog.decrypt("", "");

    public static final String DYNAMIC_CLASS_NAME_KEY = StringFog.decrypt("", "");

    public FacebookAdClassResolver(String minRequestedVersion) {
        super(minRequestedVersion);
    }

    @Override
    public final String getSdkVersion() {
        try {
            return (String) ReflectionTools.getInstance().fieldFinder.findStaticField(
                    AdSdkVersion.class, String.class).get(null);
        } catch (Throwable ignore) {
            // Ignore
        }

        // Retry once
        try {
            return (String) ReflectionTools.getInstance().fieldFinder.findStaticField(
                    AdSdkVersion.class, String.class).get(null);
        } catch (Throwable ignore) {
            // Ignore
        }

        // Fallback - BuildConfig
        try {
            String sdkVersion = ReflectionTools.getInstance().fieldReader.readField(
                    null, BuildConfig.class, StringFog.decrypt("", ""));
            return sdkVersion;
        } catch (Throwable ignore) {
            // Ignore
        }

        return null;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public final HashMap getHandlerMap() {
        HashMap handlerMap = new HashMap<>();
        handlerMap.put(AD_LOADER_KEY, new AdLoaderHandler(this));
        handlerMap.put(AD_LOADER_ALT_KEY, new AdLoaderAltHandler(this));
        handlerMap.put(INTERSTITIAL_LOADER_KEY, new InterstitialLoaderHandler(this));
        handlerMap.put(NATIVE_LOADER_KEY, new NativeLoaderHandler(this));
        handlerMap.put(REWARDED_LOADER_KEY, new RewardedLoaderHandler(this));
        handlerMap.put(BANNER_LOADER_KEY, new BannerLoaderHandler(this));
        handlerMap.put(NATIVE_BANNER_LOADER_KEY, new NativeBannerLoaderHandler(this));
        handlerMap.put(NATIVE_AD_LOADER_KEY, new NativeAdLoaderHandler(this));
        handlerMap.put(DYNAMIC_LOADER_KEY, new DynamicLoaderHandler(this));
        return handlerMap;
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public final Class findClass(String key) {
        if (key.equals(AD_CLASS_KEY)) {
            return Ad.class;
        } else if (key.equals(AD_ADAPTER_CLASS_KEY)) {
            return AdAdapter.class;
        } else if (key.equals(AD_ERROR_CLASS_KEY)) {
            return AdError.class;
        } else if (key.equals(AD_VIEW_CLASS_KEY) || key.equals(AD_VIEW_ALT_CLASS_KEY)) {
            return AdView.class;
        } else if (key.equals(AD_LISTENER_CLASS_KEY)) {
            return AdListener.class;
        } else if (key.equals(AD_PLACEMENT_TYPE_CLASS_KEY)) {
            return AdPlacementType.class;
        } else if (key.equals(DISPLAY_AD_CONTROLLER_CLASS_KEY)) {
            return DisplayAdController.class;
        } else if (key.equals(INTERSTITIAL_AD_LISTENER_CLASS_KEY)) {
            return InterstitialAdListener.class;
        } else if (key.equals(INTERSTITIAL_AD_CLASS_KEY)) {
            return InterstitialAd.class;
        } else if (key.equals(REWARDED_VIDEO_AD_LISTENER_CLASS_KEY)) {
            return RewardedVideoAdListener.class;
        } else if (key.equals(REWARDED_VIDEO_AD_CLASS_KEY)) {
            return RewardedVideoAd.class;
        } else if (key.equals(DYNAMIC_LOADER_FACTORY_CLASS_KEY)) {
            return DynamicLoaderFactory.class;
        } else if (key.equals(AUDIENCE_NETWORK_ACTIVITY_CLASS_KEY)
                || key.equals(AUDIENCE_NETWORK_ACTIVITY_ALT_CLASS_KEY)) {
            return AudienceNetworkActivity.class;
        } else if (key.equals(NATIVE_AD_BASE_CLASS_KEY)) {
            return NativeAdBase.class;
        } else if (key.equals(NATIVE_BANNER_AD_CLASS_KEY)) {
            return NativeBannerAd.class;
        } else if (key.equals(NATIVE_AD_CLASS_KEY)) {
            return NativeAd.class;
        } else if (key.equals(NATIVE_AD_VIEW_CLASS_KEY)) {
            return NativeAdView.class;
        } else if (key.equals(NATIVE_AD_LISTENER_CLASS_KEY)) {
            return NativeAdListener.class;
        } else if (key.equals(CIRCULAR_PROGRESS_VIEW_CLASS_KEY)) {
            return CircularProgressView.class;
        } else if (key.equals(AD_FALLBACK_CLASS_KEY)) {
            return FallbackAd.class;
        } else if (key.equals(DYNAMIC_CLASS_NAME_KEY)) {
            try {
                return Class.forName(
                        StringFog.decrypt("", ""));
            } catch (Throwable ignore) {
                return null;
            }
        } else {
            return null;
        }
    }
}
