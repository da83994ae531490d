/*
 * Wraps a pausable countdown timer. Pause and resume do nothing once finish has run, while no
 * timer is set, or after the timer reports done.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import com.talmevex.adsdk.base.common.utils.CountDownTimer2;

public class ImpressionHolder implements Runnable {
	private CountDownTimer2 timer;
	private boolean finished = false;

	public ImpressionHolder() { }
	/** Run when its screen is attached: the timer goes on. */
	@Override
	public void run() {
		resumeTimer();
	}

	/**
	 * 完成timer
	 */
	public final void finish() {
		// The flag is set before cancelling, so later pause or resume calls do nothing even though
		// the timer reference is still kept.
		this.finished = true;
		if (this.timer != null) {
			this.timer.cancel();
		}
	}

	/**
	 * 重启timer
	 */
	public final void resumeTimer() {
		if (this.finished) {
			return;
		} else if (this.timer == null) {
			return;
		} else if (this.timer.done) {
			return;
		}

		this.timer.resume();
	}

	/**
	 * 暂停timer
	 */
	public final void pauseTimer() {
		if (this.finished) {
			return;
		} else if (this.timer == null) {
			return;
		} else if (this.timer.done) {
			return;
		}

		this.timer.pause();
	}

}
