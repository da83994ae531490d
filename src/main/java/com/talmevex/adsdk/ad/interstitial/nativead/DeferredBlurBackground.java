/*
 * Holds off blurring a group's background until the renderer's image is ready, then applies the
 * blur to the stored group.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import android.view.ViewGroup;

final class DeferredBlurBackground implements Callback2 {
	final NativeImageRenderer renderer;
	final ViewGroup group;

	DeferredBlurBackground(NativeImageRenderer renderer, ViewGroup group) {
		this.renderer = renderer;
		this.group = group;
	}

	@Override
	public final void onReady() {
		this.renderer.applyBlurBackground(this.group);
	}

}
