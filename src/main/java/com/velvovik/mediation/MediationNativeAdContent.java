/*
 * Holds the assets of a native ad, which an adapter fills through the setters and the app's
 * renderer reads. It also wires the ad to the view it is drawn in. When the app binds the ad,
 * onRenderedInView stores the listener, sends clicks on the asset views to onClick (which reports
 * onAdClicked), and hands the whole view to the SDK's impression tracking. onDetachFromView
 * removes those click listeners again. Subclasses can override the create methods to supply the
 * network's own media and AdChoices views.
 */
package com.velvovik.mediation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.velvovik.mediation.api.MediationAdListener;
import com.velvovik.mediation.core.MediationAdBase;
import com.velvovik.sdk.nativead.NativeAdAssetViews;
import java.util.List;

/** A loaded native ad: its assets, and hooks for the view the app renders it in. */
public abstract class MediationNativeAdContent extends MediationAdBase implements View.OnClickListener {
    private String headline;
    private String body;
    private String advertiser;
    private String callToAction;
    /**
     * Boxed so that null can mean the network gave no rating, which is different from a 0.0 score.
     */
    private Double starRating;
    private String reviewCount;
    private String price;
    private String store;
    private String adLabel;
    private Drawable icon;
    private Uri iconUri;
    private Drawable mediaImage;
    private Uri mediaImageUri;
    /**
     * Stays 0 until an adapter sets it, as does mediaContentHeightRequired below.
     */
    private float mediaContentAspectRatio;
    private int mediaContentHeightRequired;
    private boolean hasVideoContent;
    private boolean hasMediaContent;
    /**
     * A Boolean rather than a boolean, so null tells "not reported" apart from an explicit false;
     * the two flags above default to false.
     */
    private Boolean hasAdChoices;

    public String getHeadline() { return headline; }
    public void setHeadline(String v) { headline = v; }
    public String getBody() { return body; }
    public void setBody(String v) { body = v; }
    public String getAdvertiser() { return advertiser; }
    public void setAdvertiser(String v) { advertiser = v; }
    public String getCallToAction() { return callToAction; }
    public void setCallToAction(String v) { callToAction = v; }
    public Double getStarRating() { return starRating; }
    public void setStarRating(Double v) { starRating = v; }
    public String getReviewCount() { return reviewCount; }
    public void setReviewCount(String v) { reviewCount = v; }
    public String getPrice() { return price; }
    public void setPrice(String v) { price = v; }
    public String getStore() { return store; }
    public void setStore(String v) { store = v; }
    public String getAdLabel() { return adLabel; }
    public void setAdLabel(String v) { adLabel = v; }
    public Drawable getIcon() { return icon; }
    public void setIcon(Drawable v) { icon = v; }
    public Uri getIconUri() { return iconUri; }
    public void setIconUri(Uri v) { iconUri = v; }
    public Drawable getMediaImage() { return mediaImage; }
    public void setMediaImage(Drawable v) { mediaImage = v; }
    public Uri getMediaImageUri() { return mediaImageUri; }
    public void setMediaImageUri(Uri v) { mediaImageUri = v; }
    public float getMediaContentAspectRatio() { return mediaContentAspectRatio; }
    public void setMediaContentAspectRatio(float v) { mediaContentAspectRatio = v; }
    public int getMediaContentHeightRequired() { return mediaContentHeightRequired; }
    public void setMediaContentHeightRequired(int v) { mediaContentHeightRequired = v; }
    public boolean getHasVideoContent() { return hasVideoContent; }
    public void setHasVideoContent(boolean v) { hasVideoContent = v; }
    public boolean getHasMediaContent() { return hasMediaContent; }
    public void setHasMediaContent(boolean v) { hasMediaContent = v; }
    public Boolean getHasAdChoices() { return hasAdChoices; }
    public void setHasAdChoices(Boolean v) { hasAdChoices = v; }

    /** The network's AdChoices view, or null to let the SDK draw its own. */
    public View createAdChoicesContentView(Context context) {
        return null;
    }

    /** The network's media view; by default an image of mediaImage. */
    public View createMediaContentView(Context context) {
        // Without a drawable there is nothing to show, so no default media view is made.
        if (mediaImage == null) return null;
        ImageView image = new ImageView(context);
        image.setImageDrawable(mediaImage);
        // Lets the ImageView resize its bounds to keep the drawable's aspect ratio.
        image.setAdjustViewBounds(true);
        return image;
    }

    /** An AdChoices icon that opens the given link. */
    public View createAdChoicesContent(Context context, String optOutUrl) {
        ImageView view = new ImageView(context);
        view.setContentDescription("AdChoices");
        // A null or empty link leaves the icon with no click handler, so it is shown but does
        // nothing when tapped.
        if (optOutUrl != null && !optOutUrl.isEmpty()) {
            view.setOnClickListener(v -> {
                android.content.Intent intent = new android.content.Intent(
                        android.content.Intent.ACTION_VIEW, Uri.parse(optOutUrl));
                // Needed to start an Activity when the view's context is not itself an Activity,
                // such as the Application.
                intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // ActivityNotFoundException, a RuntimeException, is thrown when no app can
                    // open the link; the tap is then dropped.
                    v.getContext().startActivity(intent);
                } catch (RuntimeException ignored) {
                }
            });
        }
        return view;
    }

    /** Called when the app has bound the ad into its view. */
    public void onRenderedInView(ViewGroup view, ViewGroup container, NativeAdAssetViews assets,
                                 MediationAdListener listener) {
        // Set before clicks and impressions are wired, since onClick and onViewImpression report
        // to this listener.
        setListener(listener);
        overrideClickHandling(assets.getClickableViews());
        // Marks the impression as tracked by the SDK and starts an ImpressionTracker on the whole
        // rendered view.
        overrideImpressionHandling(view);
    }

    /** Called when the ad leaves the app's view. */
    public void onDetachFromView(ViewGroup view, ViewGroup container, NativeAdAssetViews assets) {
        // Clears only the click listeners set by overrideClickHandling; null entries are skipped
        // here as they are there.
        for (View clickable : assets.getClickableViews()) {
            if (clickable != null) clickable.setOnClickListener(null);
        }
    }

    /** Clicks on the given views go to onClick. */
    public void overrideClickHandling(List<View> views) {
        for (View clickable : views) {
            // Every view shares this ad as its handler, so a click on any of them reaches the same
            // onClick.
            if (clickable != null) clickable.setOnClickListener(this::onClick);
        }
    }

    /** A click on one of the ad's views: told to the listener. */
    @Override
    public void onClick(View view) {
        MediationAdListener l = getListener();
        // Before onRenderedInView, or after destroy clears the listener, a click is not reported.
        if (l != null) l.onAdClicked(this);
    }
}
