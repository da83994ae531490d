// Stand-in for Google Mobile Ads: an app open ad, loaded through the stand-in waterfall.
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdLoadCallback;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdBase;
import com.google.android.gms.ads.GmaWaterfall;
import com.google.android.gms.ads.LoadAdError;

public class AppOpenAd extends FullScreenAdBase {
    AppOpenAd(GmaWaterfall.Fill fill) { super(fill); }

    public static void load(Context context, String adUnitId, AdRequest request, AppOpenAdLoadCallback callback) {
        GmaWaterfall.load(context, adUnitId, request, GmaWaterfall.Format.APP_OPEN, null, new GmaWaterfall.Result() {
            @Override public void onLoaded(GmaWaterfall.Fill fill) { callback.onAdLoaded(new AppOpenAd(fill)); }
            @Override public void onFailed(LoadAdError error) { callback.onAdFailedToLoad(error); }
        });
    }

    public void show(Activity activity) { showFill(activity, null); }

    public abstract static class AppOpenAdLoadCallback extends AdLoadCallback<AppOpenAd> {
    }
}
