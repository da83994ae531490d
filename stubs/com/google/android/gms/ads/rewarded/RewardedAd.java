// Stand-in for Google Mobile Ads: a rewarded ad, loaded through the stand-in waterfall.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAdBase;
import com.google.android.gms.ads.GmaWaterfall;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAdBase {
    private ServerSideVerificationOptions verificationOptions;
    private boolean immersiveMode;

    RewardedAd(GmaWaterfall.Fill fill) { super(fill); }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        GmaWaterfall.load(context, adUnitId, request, GmaWaterfall.Format.REWARDED, null, new GmaWaterfall.Result() {
            @Override public void onLoaded(GmaWaterfall.Fill fill) { callback.onAdLoaded(new RewardedAd(fill)); }
            @Override public void onFailed(LoadAdError error) { callback.onAdFailedToLoad(error); }
        });
    }

    /**
     * The options are only kept: this stub never passes them on for server-side verification as
     * the real SDK does.
     */
    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) { verificationOptions = options; }

    public void setImmersiveMode(boolean immersiveMode) { this.immersiveMode = immersiveMode; }

    public void show(Activity activity, OnUserEarnedRewardListener listener) { showFill(activity, listener); }
}
