/*
 * Base for ad screens: the constructor looks up the ad in AdRegistry by the intent's "ad_hashcode"
 * extra, and onDestroy runs the subclass's onDestroy2 before releasing the registry. Focus changes
 * are passed to onFocusChanged, activity results are ignored, and the other lifecycle hooks do
 * nothing unless overridden.
 */
package com.talmevex.adsdk.engine.activityimpl;

import android.app.Activity;
import android.content.Intent;

import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.inner.landing.AdRegistry;

public abstract class AdActivityImpl<T extends BaseAd2<?, ?>> extends AbstractActivityImpl {
    protected T ad;

    protected AdActivityImpl(Activity activity) {
        super(activity);
        // A missing extra looks up key -1; any exception leaves ad null, and onDestroy then skips
        // the registry release.
        try {
            this.ad = (T) AdRegistry.get(activity.getIntent().getIntExtra("ad_hashcode", -1));
        } catch (Exception e) {
        }
    }

    @Override
    public final void onDestroy() {
        onDestroy2();
        // The release happens only when the lookup produced an ad, and always after the subclass
        // teardown.
        if (this.ad != null) {
            AdRegistry.release();
        }
    }

    /** The screen's own teardown, before the registry lets go of the ad. */
    public void onDestroy2() {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        onFocusChanged(hasFocus);
    }

    public void onFocusChanged(boolean hasFocus) {
    }

    /**
     * Final and empty, so activity results are dropped and subclasses cannot handle them.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }
}
