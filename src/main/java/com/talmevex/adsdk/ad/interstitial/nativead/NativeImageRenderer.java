/*
 * Fills a native interstitial's title, description, call-to-action and icon views, and loads one
 * bitmap of the ad's image to use for the icon and a blurred background. whenBitmapReady queues
 * callbacks and starts loadBitmap only when no load is running. onBitmapLoaded stores the result
 * and runs the queue. The icon and blur work wait on that queue, and applyPending retries them
 * while there is still no bitmap. Timer handling comes from ImpressionHolder.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.widget.ImageView;
import android.widget.TextView;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.ad.nativead.NativeAdImpl;
import com.talmevex.adsdk.api.adview.AdChoiceView;
import com.talmevex.adsdk.api.adview.AdMediaView;
import com.talmevex.adsdk.base.cache.CacheLoader;
import com.talmevex.adsdk.base.cache.ImageCallback;
import com.talmevex.adsdk.base.cache.ImageEntry;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.utils.AdViewUtils;
import com.talmevex.adsdk.base.common.utils.BitmapUtils;
import com.talmevex.adsdk.base.common.utils.ResourceUtils;
import com.talmevex.adsdk.base.common.utils.StringUtils;
import com.talmevex.adsdk.base.file.CacheDirs;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.element.AdElementTags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NativeImageRenderer extends ImpressionHolder {
	private ImageView iconView;
	protected final NativeAdImpl nativeAd;
	/**
	 * The state is 0 before any load, 1 while a load runs, and 2 after onBitmapLoaded. Only the
	 * value 1 is checked, and it stops a second load from starting.
	 */
	private int loadState = 0;
	/**
	 * Callbacks waiting for the bitmap. They are touched only inside the synchronized methods
	 * whenBitmapReady and onBitmapLoaded.
	 */
	private final List<Callback2> pendingCallbacks = new ArrayList<>();
	/**
	 * Set once an icon load has been asked for, so that applyPending knows to retry it.
	 */
	private boolean iconPending = false;

	ImageView backgroundView;
	boolean blurEnabled = false;
	private int mode = 0;

	protected Bitmap bitmap;

	public NativeImageRenderer(NativeAdImpl nativeAd) {
		this.nativeAd = nativeAd;
	}

	private synchronized void loadBitmap(final ValueCallback<Bitmap> callback) {
		NativeImageRenderer that = this;
		final Campaign2 campaign = that.nativeAd.getAdData();
		// For Adx-supported ads, the file cached under the campaign's resolved id is decoded on a
		// background task. Other ads fetch the campaign's getNativeAdm value through CacheLoader.
		if (campaign.isAdxSupported()) {
			String pathStr = CacheDirs.getCachedPath(that.nativeAd.loadParams.context, campaign.getResolvedId());
			// With no cached path or no URL, the callback gets null right away. That still ends
			// the load and runs the queued callbacks with a null bitmap.
			if (StringUtils.isEmpty(pathStr)) {
				callback.onReceiveValue(null);
				return;
			}

			final String path = Uri.parse(pathStr).getPath();
			TaskExecutor.submit(3, new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = BitmapUtils.loadFromPath(Uri.parse(path).getPath(), nativeAd.loadParams.context);
					callback.onReceiveValue(bitmap);
				}
			});
		} else {
			String url = campaign.getNativeAdm();
			if (StringUtils.isEmpty(url)) {
				callback.onReceiveValue(null);
				return;
			}

			CacheLoader.load(that.nativeAd.loadParams.context, null, url, new ImageCallback() {
				@Override
				public void onError(int code, String errMsg, String errorJson) {
					callback.onReceiveValue(null);
				}

				@Override
				public void onSuccess(Bitmap bitmap, ImageEntry entry) {
					callback.onReceiveValue(bitmap);
				}
			});
		}
	}

	private void loadIconInto(ImageView icon) {
		this.iconPending = true;
		whenBitmapReady(new Callback2() {
			@Override
			public void onReady() {
				// The bitmap can arrive on a background task, so the view update is posted to the
				// main thread. It reads the bitmap field at the moment it runs.
				TaskExecutor.postToMain(new Runnable() {
					@Override
					public void run() {
						icon.setImageBitmap(bitmap);
						icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
				});
			}
		});
	}

	private static void setTextOrDefault(TextView view, String text, String defaultText) {
		// The given text takes priority over the default. If both are empty, the view keeps
		// whatever text it already had.
		if (!TextUtils.isEmpty(text)) {
			view.setText(text);
		} else if (!TextUtils.isEmpty(defaultText)) {
			view.setText(defaultText);
		}
	}

	private void bindViews(ViewGroup root, View bannerView, int styleId, int nativeAdType,  int assetMode, View... optionBarViews) {
		List<View> clickViews = new ArrayList<>();
		TextView titleView = bannerView.findViewById(R.id.inter_ad_title);
		if (titleView != null) {
			// Each tag marks a view's role for the ad. The title, description and CTA views are
			// also collected as clickable views.
			AdElementTags.setElementTag(titleView, 105);
			String title = this.nativeAd.getTitle();
			setTextOrDefault(titleView, title, ResourceUtils.getStringWithArgs(bannerView.getContext(), R.string.talmevex_title_default));
			clickViews.add(titleView);
		}

		TextView descView = bannerView.findViewById(R.id.inter_ad_description);
		if (descView != null) {
			AdElementTags.setElementTag(descView, 112);
			String description = this.nativeAd.getDescription();
			setTextOrDefault(descView, description, ResourceUtils.getStringWithArgs(bannerView.getContext(), R.string.talmevex_description_default));
			clickViews.add(descView);
		}

		TextView ctaTextView = bannerView.findViewById(R.id.inter_cta_button);
		if (ctaTextView != null) {
			AdElementTags.setElementTag(ctaTextView, 120);
			int ctaTextId;
			// An ad with a bundle id gets the install label as its default, and any other ad gets
			// the generic call-to-action label.
			if (TextUtils.isEmpty(this.nativeAd.getBundleId())) {
				ctaTextId = R.string.talmevex_cta_default;
			} else {
				ctaTextId = R.string.talmevex_cta_install;
			}

			String defText = ResourceUtils.getStringWithArgs(bannerView.getContext(), ctaTextId);
			String ctaText = this.nativeAd.getCallToAction();
			setTextOrDefault(ctaTextView, ctaText, defText);
			clickViews.add(ctaTextView);
		}

		this.iconView = bannerView.findViewById(R.id.inter_ad_icon);
		AdChoiceView optionBarView = bannerView.findViewById(R.id.inter_option_bar);
		final AdMediaView mediaView = bannerView.findViewById(R.id.inter_media_area);
		if (mediaView != null) {
			mediaView.setImageBlurBorder(false);
		}
		this.nativeAd.assetMode = assetMode;
		this.nativeAd.bindViewsWithImage(
			root, mediaView, this.iconView, optionBarView, clickViews, nativeAdType, optionBarViews);
		// Only styles 1, 2 and 3 fall back to the ad's image when the icon is missing. Other
		// styles leave the icon view as bindViewsWithImage left it.
		if (this.iconView != null && !this.nativeAd.hasIcon()) {
			if (styleId == 2 || styleId == 1 || styleId == 3) {
				this.loadIconInto(this.iconView);
				return;
			}
		}
	}

	final synchronized void onBitmapLoaded(Bitmap bitmap) {
		this.bitmap = bitmap;

		// Each callback runs and is removed while the lock is held, so no whenBitmapReady call can
		// slip in between. A null bitmap still empties the queue.
		final Iterator<Callback2> iterator = pendingCallbacks.iterator();
		while (iterator.hasNext()) {
			iterator.next().onReady();
			iterator.remove();
		}
		// With state 2 and a bitmap that is still null, the next request starts a fresh load.
		this.loadState = 2;
	}

	public final void applyIcon(View bannerView, int styleId) {
        final ImageView iconView = bannerView.findViewById(R.id.inter_ad_icon);
		// This follows the same style rule as binding: styles 1, 2 and 3 load the ad's image into
		// a missing icon.
		if (iconView != null && !this.nativeAd.hasIcon()) {
			if (styleId == 2) {
				this.loadIconInto(iconView);
				return;
			}
			if (styleId == 1) {
				this.loadIconInto(iconView);
				return;
			}
			if (styleId == 3) {
				this.loadIconInto(iconView);
				return;
			}
		}
	}

	/**
	 * 设置模糊背景
	 */
	protected final void applyBlurBackground(final ViewGroup viewGroup) {
		NativeImageRenderer that = this;
		// Blurs the current bitmap asynchronously. It then reuses the image view tagged
		// adview_background_main_tag, or creates a full-size one and attaches it to the group.
		BitmapUtils.blurAsync(viewGroup.getContext(), this.bitmap, new ValueCallback<Bitmap>() {
			@Override
			public void onReceiveValue(Bitmap bitmap) {
				View bg = viewGroup.findViewWithTag("adview_background_main_tag");
				if (bg instanceof ImageView) {
                    that.backgroundView = (ImageView) bg;
                } else {
                    Context ctx = viewGroup.getContext();
                    if (ctx != null) {
                        that.backgroundView = new ImageView(ctx);
                        that.backgroundView.setTag("adview_background_main_tag");
						that.backgroundView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
						AdViewUtils.attachTo(that.backgroundView, viewGroup, null, 0);
					}
				}

				// If the blur fails and returns null, the background view stays in place without
				// an image.
				if (that.backgroundView != null && bitmap != null) {
					that.backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					that.backgroundView.setImageBitmap(bitmap);
				}
			}
		});
	}

	public final void bind(ViewGroup root, View bannerView, int styleId, int nativeAdType, int assetMode, View... optionBarViews) {
		bindViews(root, bannerView, styleId, nativeAdType, assetMode, optionBarViews);
	}

	final synchronized void whenBitmapReady(Callback2 callback) {
		// If the bitmap is already loaded, the callback runs at once instead of being queued.
		if (this.bitmap != null) {
			callback.onReady();
			return;
		}

		pendingCallbacks.add(callback);
		// A load is already running, and the queued callback will run when it finishes.
		if (this.loadState == 1) {
			return;
		}

		this.loadState = 1;
		this.loadBitmap(new ValueCallback<Bitmap>() {
			@Override
			public void onReceiveValue(Bitmap bitmap) {
				onBitmapLoaded(bitmap);
			}
		});
	}

	public final void applyPending() {
		// Once a bitmap exists there is nothing left to retry.
		if (this.bitmap != null) {
			return;
		}

		if (this.iconView != null && this.iconPending) {
			this.loadIconInto(this.iconView);
		}

		// The blur runs on whichever thread delivers the bitmap, and the result is posted to the
		// background view's thread.
		if (this.backgroundView != null && this.blurEnabled) {
            whenBitmapReady(new Callback2() {
                @Override
                public void onReady() {
                    final Bitmap blurred = BitmapUtils.blur(backgroundView.getContext(), bitmap);
                    backgroundView.post(new Runnable() {
                        @Override
                        public void run() {
                            backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            BitmapUtils.setBlurBackground(backgroundView, blurred);
                        }
                    });
                }
            });
		}

	}

	/** Stops for good (the screen moves on). */
	public final void cancel() {
		finish();
	}

	/** Forgets pending work; the views keep what they show. */
	public final void reset() {
		finish();
	}

	/** Retries what has not loaded yet. */
	public final void refresh() {
		applyPending();
	}

	/** Shows the icon in the root again, for the given layout. */
	public final void update(ViewGroup root, int styleId) {
		applyIcon(root, styleId);
	}
}
