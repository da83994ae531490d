package com.talmevex.adsdk.ad.interstitial.nativead;

import android.view.ViewGroup;

/**
 * Deferred blur step: applies the renderer's blurred background once its bitmap is ready.
 */
final class GClosure6 implements Callback2 {
	final NativeImageRenderer renderer;
	final ViewGroup group;

	GClosure6(NativeImageRenderer renderer, ViewGroup group) {
		this.renderer = renderer;
		this.group = group;
	}

	@Override
	public final void onReady() {
		this.renderer.applyBlurBackground(this.group);
	}

}
