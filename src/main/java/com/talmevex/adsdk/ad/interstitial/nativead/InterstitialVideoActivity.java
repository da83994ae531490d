/*
 * Screen for the native interstitial layout, with a media area, timers and a close button.
 * bindContent caps the media area's height and enables blur. pauseCountdown and resumeCountdown
 * move the close timer, the end timer and the close button's countdown together. In state 0, a
 * request to finish first releases the timers and tries to show the end card.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import android.app.Activity;
import android.view.View;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.api.adview.AdMediaView;
import com.talmevex.adsdk.base.common.utils.DensityUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class InterstitialVideoActivity extends NativeInterstitialView {
	private boolean paused = false;
	protected boolean clickable = true;
	private final AtomicBoolean readyFlag = new AtomicBoolean(false);


	protected InterstitialVideoActivity(Activity activity) {
		super(activity);
	}

	@Override
	public final int getLayoutId() {
		return R.layout.talmevex_activity_interstitial_video;
	}

	@Override
	protected AdOptions createPresenter() {
		return new AdOptions(this.adConfig);
	}

	@Override
	public final void bindContent(int layoutResId) {
		super.bindContent(layoutResId);
		if (this.rootView != null) {
			if (this.rootView != null) {
				AdMediaView mediaArea = this.rootView.findViewById(R.id.inter_media_area);
				if (mediaArea != null) {
					if (!this.clickable) {
						mediaArea.setMediaAreaClickable(false);
					}

					if (mediaArea instanceof MaximumHeightMediaView) {
						int screenHeight = DensityUtils.getScreenHeight(this.activity);
						// This leaves 292dp of the screen for the rest of the layout. For example,
						// a 2000px-high screen at density 3 gives 2000 - 876 = 1124px as the
						// maximum media height.
						int px = DensityUtils.dpToPx(this.activity, 292);
						((MaximumHeightMediaView) mediaArea).setMaxHeight(screenHeight - px);
					}
					this.enableBlurEffect();
				}

			}

			this.bindSponsor();
			// Once binding is done, the CTA timer is held while the end timer runs.
			if (this.ctaTimer != null) {
				this.ctaTimer.pause();
			}

			if (this.endTimer != null) {
				this.endTimer.resume();
			}

		}
	}

	private void getPreviousState() {
		this.getEndCardHelper().finish();
		if (this.closeTimer != null) {
			this.closeTimer.start();
		}
		if (this.readyFlag.get()) {
			this.runWhenAttached(this.closeTimer, this.getEndCardHelper());
		}
	}

	@Override
	protected final void releaseTimers(boolean release) {
		super.releaseTimers(release);
		this.getPreviousState();
	}

	@Override
	public final void resumeCountdown() {
		super.resumeCountdown();
		// The close button is resumed only if its countdown has not finished, and each timer is
		// resumed only if it is paused.
		if (this.closeButton != null && !this.closeButton.countdownDone) {
			this.closeButton.resumeCountdown();
		}

		if (this.closeTimer != null && this.closeTimer.isPaused()) {
			this.closeTimer.resume();
		}

		if (this.endTimer != null && this.endTimer.isPaused()) {
			this.endTimer.resume();
		}

	}

	@Override
	public final void pauseCountdown() {
		super.pauseCountdown();
		if (this.closeTimer != null) {
			this.closeTimer.pause();
		}

		if (this.endTimer != null) {
			this.endTimer.pause();
		}

		if (this.closeButton != null && !this.closeButton.countdownDone) {
			this.closeButton.pauseCountdown();
		}

	}

	@Override
	protected boolean canFinish(boolean finished) {
		// If the end card is shown, this returns false even when finishing was asked for, so the
		// screen stays open on the end card.
		if (this.getState() == 0) {
			this.releaseTimers(true);
			boolean shown = this.showEndCardLayout();
			return finished && !shown;
		} else {
			return finished;
		}
	}

	@Override
	public void onRefresh() {
		this.closed = true;
		super.onRefresh();
	}

	@Override
	protected void applyCloseVisibility() {
		super.applyCloseVisibility();
		if (this.closeButton != null) {
			// On this screen the close button stays hidden during its countdown and sends no
			// takeover tick events.
			this.closeButton.setShowCloseButtonInCountdown(false);
			this.closeButton.setTakeoverTickEvent(false);
		}
	}

	@Override
	protected void showCloseButton() {
		if (this.closeButton != null) {
			if (this.closeButton.getVisibility() != View.VISIBLE) {
				this.closeButton.setVisibility(View.VISIBLE);
				NativeAnimations.fadeIn(this.closeButton);
			}
			// The takeover countdown starts only in state 0, and it starts from
			// InterstitialAdWrapper.takeoverMode seconds (5 unless that value is changed).
			if (this.getState() == 0) {
				this.closeButton.showTakeover(InterstitialAdWrapper.takeoverMode, null);
			}
		}
	}
}
