/*
 * Shows a native ad as an interstitial. The constructor builds the NativeAdImpl from the load
 * parameters and sends its events through an inner forwarding listener. loadContent starts the
 * native load, and on the first success it builds the overlay and media controllers from the ad's
 * extras before reporting back. The forwarding listener passes events to the listener given later
 * through setAdListener, and it records clicks, displays and errors in the stats and time
 * trackers. Ad data, extras and the creative id are read straight from the native ad.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import android.os.SystemClock;

import com.talmevex.adsdk.ad.interstitial.base.InterstitialAdBase;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.NativeAdController;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.NativeAdHolder;
import com.talmevex.adsdk.api.nativead.NativeAd;
import com.talmevex.adsdk.ad.nativead.NativeAdCreator;
import com.talmevex.adsdk.ad.nativead.NativeAdImpl;
import com.talmevex.adsdk.ad.nativead.NativeAdWithExtras;
import com.talmevex.adsdk.api.base.Ad;
import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.api.base.AdListener;
import com.talmevex.adsdk.api.interstitial.InstlAd;
import com.talmevex.adsdk.engine.activityimpl.AdActivityImpl;
import com.talmevex.adsdk.engine.load.AdLoadListener2;
import com.talmevex.adsdk.engine.load.LoadParams;
import com.talmevex.adsdk.inner.campaign.Campaign2;

public class InterstitialAdWrapper extends InterstitialAdBase<Campaign2> {
	/** Seconds the close button's takeover countdown starts from. */
	public static int takeoverMode = 5;
	ViewTimeTracker timeTracker;
	public NativeAdImpl nativeAd;
	private final ForwardingListener forwardingListener = new ForwardingListener();

	NativeAdController mediaAdapter;
	NativeAdHolder overlayAdapter;

	public InterstitialAdWrapper(LoadParams params) {
		super(params);

		NativeAdImpl nativeAdImpl = NativeAdCreator.create(params);
		// A null result means the creator cannot build an ad for these parameters. Construction
		// fails here, because later methods use nativeAd without null checks.
		if (nativeAdImpl == null) {
			throw new IllegalArgumentException("Adx type is illegal.");
		} else {
			this.nativeAd = nativeAdImpl;
			this.nativeAd.forceAppContext = true;
			// The forwarder is registered before any caller listener exists. Events reach callers
			// only once setAdListener fills in its delegate.
			this.nativeAd.setAdListener(this.forwardingListener);
			this.attachAd(nativeAdImpl);
		}
	}

	@Override
	public final void onClose(int closeTime) {
		super.onClose(closeTime);
		if (this.timeTracker != null) {
			this.timeTracker.closed = true;
			this.timeTracker.closeTime = SystemClock.elapsedRealtime();
		}
	}

	@Override
	public final Campaign2 getAdData() {
		return nativeAd.getAdData();
	}

	@Override
	public final <ValueType> ValueType getExtra(String name, ValueType defaultValue) {
		return nativeAd.getExtra(name, defaultValue);
	}

	@Override
	public void loadContent(final AdLoadListener2.LoadCallback<InstlAd> callback) {
		nativeAd.alive = false;
		nativeAd.loadAdWithMode(new AdLoadListener2.LoadCallback() {
			@Override
			public void onAdLoaded(Ad ad) {
				NativeAd nativeAd = (NativeAd) ad;
				LoadParams loadParams = InterstitialAdWrapper.this.loadParams;
				// The controllers are built only on the first successful load and reused after
				// that. The overlay must be built first, because the media controller takes its
				// enabled flag.
				if (overlayAdapter == null || mediaAdapter == null) {
					boolean isWithExtras = nativeAd instanceof NativeAdWithExtras;
					overlayAdapter = new NativeAdHolder(
						InterstitialAdWrapper.this,
						loadParams.placement,
						isWithExtras ? ((NativeAdWithExtras) nativeAd).extras : null,
						isWithExtras ? ((NativeAdWithExtras) nativeAd).getExtrasData() : null
					);
					mediaAdapter = new NativeAdController(
						overlayAdapter.enabled,
						InterstitialAdWrapper.this,
						loadParams.placement,
						isWithExtras ? ((NativeAdWithExtras) nativeAd).extras : null,
						isWithExtras ? ((NativeAdWithExtras) nativeAd).getExtrasData() : null
					);

					if (loadParams.placement.adStyle != null) {
						loadParams.placement.adStyle.apply();
					}
				}
				// A load that finishes after destroy or cancellation reports nothing to the
				// caller.
				if (!destroyed && !cancelled) {
					callback.onAdLoaded(InterstitialAdWrapper.this);
				}
			}

			@Override
			public void onAdFailed(Ad ad, int status, String errorMsg) {
				if (!destroyed && !cancelled) {
					callback.onAdFailed(InterstitialAdWrapper.this, status, errorMsg);
				}
			}
		}, 0);
	}

	@Override
	public String getCreativeId() {
		return nativeAd != null ? nativeAd.getCreativeId() : "";
	}

	@Override
	public final boolean isAdAvailable() {
		// The ad counts as available if either the native ad has content or the base class says it
		// is available.
		return nativeAd != null && nativeAd.isAdAvailable() || super.isAdAvailable();
	}

	@Override
	public void destroyAd() {
		super.destroyAd();
		nativeAd.destroy();
	}

	@Override
	public void setAdListener(AdListener listener) {
		super.setAdListener(listener);
		// The listener is also stored in the forwarder, so events from the native ad reach it from
		// now on.
		forwardingListener.delegate = listener;
	}

	@Override
	public Class<? extends AdActivityImpl<?>> getActivityClass() {
		return this.isVideoAd() ? InterstitialVideoView.class : InterstitialVideoActivity.class;
	}

	public final boolean isVideoAd() {
		return nativeAd.getAdData().isAdxSupported();
	}

	final class ForwardingListener implements AdListener {
		AdListener delegate;

		@Override
		public void onAdOpened() {
			if (delegate != null) {
				delegate.onAdOpened();
			}
		}

		@Override
		public void onAdClosed() {
			if (delegate != null) {
				delegate.onAdClosed();
			}
		}

		@Override
		public void onAdClicked() {
			if (delegate != null) {
				delegate.onAdClicked();
			}
			// Besides forwarding the click, this records it in stats and stamps its time, which
			// lets the time tracker treat the following five seconds as the active state.
			if (statsTracker != null) {
				statsTracker.reportClick();
			}
			if (timeTracker != null) {
				timeTracker.lastClickTime = SystemClock.elapsedRealtime();
			}
		}

		@Override
		public void onAdError(AdError error) {
			// Errors are passed to the caller only while nothing is available to show. The stats
			// still get every error message.
			if (delegate != null && !isAdAvailable()) {
				delegate.onAdError(error);
			}
			if (statsTracker != null) {
				statsTracker.reportError(error.getMessage());
			}
		}

		@Override
		public void onAdDisplayed() {
			if (delegate != null) {
				delegate.onAdDisplayed();
			}
			if (timeTracker != null) {
				timeTracker.lastDisplayTime = SystemClock.elapsedRealtime();
			}
		}
	}

}
