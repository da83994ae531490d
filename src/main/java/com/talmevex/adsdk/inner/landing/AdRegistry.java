package com.talmevex.adsdk.inner.landing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.api.base.ContainerActivity;

/**
 * Hands a full-screen ad to the Activity that shows it (by its hash code in the intent), and opens
 * landing pages.
 */
public final class AdRegistry {
    private static BaseAd2<?, ?> current;

    private AdRegistry() {
    }

    /** Starts ContainerActivity hosting the screen class for the ad; false if it cannot start. */
    public static synchronized boolean launch(Context context, Class<?> screen, BaseAd2<?, ?> ad) {
        if (context == null || screen == null || ad == null) {
            return false;
        }
        Intent intent = new Intent(context, ContainerActivity.class);
        intent.putExtra("ad_hashcode", ad.hashCode());
        intent.putExtra(ContainerActivity.EXTRA_SCREEN, screen.getName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            current = ad;
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            current = null;
            return false;
        }
    }

    public static synchronized BaseAd2<?, ?> get(int hashCode) {
        return current != null && current.hashCode() == hashCode ? current : null;
    }

    public static synchronized void release() {
        current = null;
    }

    /** Opens the landing URL of a click (HTML landings have nowhere to go and are not opened). */
    public static LandingPage createLanding(Context context, String html, String url, int source, int webMode, BaseAd2<?, ?> ad) {
        LandingPage page = new LandingPage();
        page.source = String.valueOf(source);
        page.urlType = TextUtils.isEmpty(url) ? 2 : 1;
        page.url = TextUtils.isEmpty(url) ? "" : url;
        if (!TextUtils.isEmpty(url)) {
            page.success = open(context, url);
            page.resultType = page.success ? 1 : 0;
        }
        return page;
    }

    /** Tries the deeplink first, then the landing URL. */
    public static LandingPage resolveLanding(Context context, String deeplink, String url, int redirectLimit, int webMode, BaseAd2<?, ?> ad) {
        if (!TextUtils.isEmpty(deeplink) && open(context, deeplink)) {
            LandingPage page = new LandingPage();
            page.url = deeplink;
            page.urlType = 1;
            page.resultType = 2;
            page.success = true;
            return page;
        }
        LandingPage page = createLanding(context, "", url, 0, webMode, ad);
        // The redirect limit is no click source: like the deeplink, the landing URL names none.
        page.source = "";
        return page;
    }

    private static boolean open(Context context, String url) {
        if (context == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
