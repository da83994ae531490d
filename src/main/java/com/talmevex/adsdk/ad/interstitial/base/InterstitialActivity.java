/*
 * Base for full-screen interstitial activities. onStart casts the ad, sets the shared layout,
 * inflates the subclass layout into its root, wires the countdown close button and lets the
 * subclass bind content. Only if binding did not fail does it register itself as the ad's callback
 * and report the show. onPause and onResume pause and resume the countdown through an active flag.
 * onDestroy2 cancels the timer, reports the show result at most once and destroys the ad.
 */
package com.talmevex.adsdk.ad.interstitial.base;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.ViewGroup;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.base.common.utils.ResourceUtils;
import com.talmevex.adsdk.engine.activityimpl.AdActivityImpl;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class InterstitialActivity<T extends InterstitialAdBase<?>> extends AdActivityImpl<T>
        implements InterstitialAdBase.InterstitialEventListener {
    public T ad2;
    protected ViewGroup rootView;
    public AdCountDownButton closeButton;
	/**
	 * Makes onShowResult run at most once across repeated onDestroy2 calls.
	 */
	private final AtomicBoolean resultReported = new AtomicBoolean(false);

    /**
     * Starts true because the countdown runs once shown; onPause and onResume flip it with
     * compareAndSet so each transition acts once.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Elapsed-realtime timestamp of the last setActive(false).
     */
    private long pausedElapsedTime = 0L;
    /**
     * Set by failWith and checked by onStart right after bindContent.
     */
    private boolean failed = false;

    protected InterstitialActivity(Activity activity) {
        super(activity);
    }

	protected abstract void prepareLayout();

	protected abstract void bindContent(int layoutResId);

	/**
	 * Marks the failure, reports it to the ad as error 801 through reportError, then finishes the
	 * activity.
	 */
	protected final void failWith(String message) {
		failed = true;
		T ad = ad2;
		if (ad != null) {
			ad.reportError(message);
		}
		finishActivity();
	}

	@Override public final void onFocusChanged(boolean hasFocus) {
		// Window setup is applied again each time focus returns.
		if (hasFocus) setupWindow();
	}

    protected abstract int getLayoutId();

	public final void setCloseImageResource(int resId) {
		AdCountDownButton closeButton = this.closeButton;
		if (closeButton != null) {
			closeButton.setCloseImageResource(resId);
		}
	}

	@Override public void onError(String reason) {
	}

	protected final void setActive(boolean isActive) {
		active.set(isActive);
		if (!isActive) {
			pausedElapsedTime = SystemClock.elapsedRealtime();
		}
	}

	protected void pauseCountdown() {
		setActive(false);
		AdCountDownButton closeButton = this.closeButton;
		// Once the countdown has finished, pause and resume leave the button alone.
		if (closeButton != null && !closeButton.finished) {
			this.closeButton.pause();
		}
	}

	protected void resumeCountdown() {
		setActive(true);
		AdCountDownButton closeButton = this.closeButton;
		if (closeButton != null && !closeButton.finished) {
			this.closeButton.resume();
		}
	}

	@Override
	public void onDestroy2() {
		AdCountDownButton closeButton = this.closeButton;
		// The timer is cancelled before the show result is reported and the ad is destroyed.
		if (closeButton != null && closeButton.timer != null) {
			closeButton.timer.cancel();
		}
		if (ad2 != null && resultReported.compareAndSet(false, true)) {
			ad2.onShowResult(getAdType());
		}
		T ad = ad2;
		if (ad != null) {
			ad.destroy();
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        try {
            // The cast is checked against InterstitialAdBase at run time, and a ClassCastException
            // becomes a failWith.
            ad2 = (T) ad;
        } catch (Exception e) {
            failWith("Illegal InstlAd.");
            return;
        }
        if (ad2 == null) {
            finishActivity();
            return;
        }

        setupWindow();

        setLayout(R.layout.talmevex_activity_interstitial);
        prepareLayout();

        // The subclass layout is inflated into the shared root container
        rootView = (ViewGroup) findView(R.id.inter_root);
        int layoutId = getLayoutId();
        // The subclass layout is attached to the root only when the root was found.
        ResourceUtils.inflateView(activity, layoutId, rootView, rootView != null);
        closeButton = (AdCountDownButton) findView(R.id.inter_close_button);
        if (closeButton != null) {
            closeButton.setOnCloseListener(new AdCountDownButton.CloseListener() {
                @Override
                public final void onCloseClick() {
                    InterstitialActivity.this.close();
                }

                @Override
                public final void onCloseMissed(Rect rect) {
	                // Storing the missed region on the ad lets VideoInstlAd classify a later click
	                // as type 370.
	                ad2.closeRegion = rect;
                }
            });
        }

        bindContent(layoutId);
        if (failed) {
            return;
        }

		ad2.callback = this;
        // The show is reported and timed only after content is bound; a failWith inside
        // bindContent returns before this line.
        ad2.onAdLoaded();
	}

	public void close() {
		finishActivity();
	}

	protected int getAdType() {
		// Type passed to onShowResult on destroy; subclasses may override it.
		return 1;
	}

	protected boolean canPause() {
		return true;
	}

	@Override public final void onResume() {
		// The countdown runs while the screen is resumed; the active flag makes each transition run
		// once per state change.
		if (canResume() && active.compareAndSet(false, true)) {
			resumeCountdown();
		}
	}

	protected boolean canResume() {
		return true;
	}

	@Override public final void onPause() {
		// Mirrors onResume: the flag makes only the first pause after a resume stop the countdown.
		if (canPause() && active.compareAndSet(true, false)) {
			pauseCountdown();
		}
	}

	@Override public void onStop() {
	}

	@Override
	public void onDismiss() {
	}
}
