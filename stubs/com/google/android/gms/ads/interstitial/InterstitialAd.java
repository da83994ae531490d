// Stand-in for Google Mobile Ads: an interstitial, loaded through the stand-in waterfall.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdBase;
import com.google.android.gms.ads.GmaWaterfall;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd extends FullScreenAdBase {
    InterstitialAd(GmaWaterfall.Fill fill) { super(fill); }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        GmaWaterfall.load(context, adUnitId, request, GmaWaterfall.Format.INTERSTITIAL, null, new GmaWaterfall.Result() {
            @Override public void onLoaded(GmaWaterfall.Fill fill) { callback.onAdLoaded(new InterstitialAd(fill)); }
            @Override public void onFailed(LoadAdError error) { callback.onAdFailedToLoad(error); }
        });
    }

    public void show(Activity activity) { showFill(activity, null); }
}
