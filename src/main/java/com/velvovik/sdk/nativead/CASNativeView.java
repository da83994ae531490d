package com.velvovik.sdk.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.cleversolutions.ads.AdSize;
import com.velvovik.internal.CASUtils;
import com.velvovik.internal.content.nativead.NativeAdBinder;
import com.velvovik.internal.content.nativead.NativeAdLayoutHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * The view a native ad is shown in. The app lays out the asset views itself (in XML inside this
 * view, or in code, naming them with the setters) or picks a template with
 * {@link #setAdTemplateSize}, then binds a loaded ad with {@link #setNativeAd}. The content sits in
 * the renderer's container, which networks may wrap in their own views.
 */
public class CASNativeView extends FrameLayout implements NativeAdAssetViews {
    private final NativeAdBinder renderer;
    private TextView headlineView;
    private TextView bodyView;
    private TextView callToActionView;
    private TextView advertiserView;
    private TextView storeView;
    private TextView priceView;
    private TextView reviewCountView;
    private TextView adLabelView;
    private ImageView iconView;
    private View starRatingView;
    private CASMediaView mediaView;
    private ViewGroup adChoicesView;

    public CASNativeView(Context context) {
        this(context, null);
    }

    public CASNativeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CASNativeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        renderer = new NativeAdBinder(context);
        // super.addView skips the override below, which moves children into the container.
        super.addView(renderer.adContainer, -1, renderer.createLayoutParams(null));
    }

    public NativeAdBinder getRenderer() {
        return renderer;
    }

    /** Binds the ad into this view; null clears the binding. */
    public void setNativeAd(NativeAdContent ad) {
        renderer.bindAd(ad, this, true);
    }

    /** Replaces the content with the template layout that fits the size. */
    public void setAdTemplateSize(AdSize size) {
        renderer.adSize = size;
        // The template replaces the content, and the container then takes params made from this
        // view's own, so its size follows this view.
        NativeAdLayoutHelper.INSTANCE.applyNativeAdLayout(this, size, renderer.adContainer);
        renderer.adContainer.setLayoutParams(renderer.createLayoutParams(getLayoutParams()));
    }

    /** Children inflated inside this view in XML move into the ad container. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are copied to a list first, because removing them while stepping by index
        // would skip some.
        List<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != renderer.adContainer) children.add(getChildAt(i));
        }
        for (View child : children) {
            ViewGroup.LayoutParams params = child.getLayoutParams();
            // Each child keeps its XML layout params when it moves into the container.
            removeViewInLayout(child);
            renderer.adContainer.addView(child, params);
        }
    }

    /**
     * Children added in code go into the ad container too, as inflated ones do, while the container
     * sits here; views a network wraps the container in stay here.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // ViewGroup routes every addView overload here. Once a network has wrapped the container,
        // the container's parent is no longer this view, so new children, the wrapper among them,
        // stay in this view.
        if (child != renderer.adContainer && renderer.adContainer.getParent() == this) {
            // index counts the container's children, not this view's.
            renderer.adContainer.addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    /** Clears the content and keeps the (emptied) ad container attached. */
    @Override
    public void removeAllViews() {
        // Order matters: drop this view's children (a network's wrapper among them), empty the
        // container, then detach it from any wrapper still holding it. Without the detach, the
        // re-add throws because the container already has a parent.
        super.removeAllViews();
        renderer.adContainer.removeAllViews();
        CASUtils.INSTANCE.detachFromParent(renderer.adContainer);
        super.addView(renderer.adContainer, -1, renderer.createLayoutParams(getLayoutParams()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs on every attach, not only the first.
        renderer.onViewAttached(this);
    }

    @Override
    public List<View> getClickableViews() {
        List<View> views = new ArrayList<>();
        // Only these six assets take clicks; store, price, rating, review count, label and
        // AdChoices do not. Unset views are skipped, so the list may be empty.
        View[] assets = {headlineView, bodyView, callToActionView, iconView, mediaView, advertiserView};
        for (View asset : assets) {
            if (asset != null) views.add(asset);
        }
        return views;
    }

    @Override public TextView getHeadlineView() { return headlineView; }
    /**
     * The setters only store the reference; nothing here rebinds an ad that is already set.
     */
    public void setHeadlineView(TextView view) { headlineView = view; }
    @Override public TextView getBodyView() { return bodyView; }
    public void setBodyView(TextView view) { bodyView = view; }
    @Override public TextView getCallToActionView() { return callToActionView; }
    public void setCallToActionView(TextView view) { callToActionView = view; }
    @Override public TextView getAdvertiserView() { return advertiserView; }
    public void setAdvertiserView(TextView view) { advertiserView = view; }
    @Override public TextView getStoreView() { return storeView; }
    public void setStoreView(TextView view) { storeView = view; }
    @Override public TextView getPriceView() { return priceView; }
    public void setPriceView(TextView view) { priceView = view; }
    @Override public TextView getReviewCountView() { return reviewCountView; }
    public void setReviewCountView(TextView view) { reviewCountView = view; }
    @Override public TextView getAdLabelView() { return adLabelView; }
    public void setAdLabelView(TextView view) { adLabelView = view; }
    @Override public ImageView getIconView() { return iconView; }
    public void setIconView(ImageView view) { iconView = view; }
    @Override public View getStarRatingView() { return starRatingView; }
    public void setStarRatingView(View view) { starRatingView = view; }
    @Override public CASMediaView getMediaView() { return mediaView; }
    public void setMediaView(CASMediaView view) { mediaView = view; }
    @Override public ViewGroup getAdChoicesView() { return adChoicesView; }
    public void setAdChoicesView(ViewGroup view) { adChoicesView = view; }
}
