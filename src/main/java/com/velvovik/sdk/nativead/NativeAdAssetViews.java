package com.velvovik.sdk.nativead;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.List;

/** The views of a native ad's assets, as the app laid them out. */
public interface NativeAdAssetViews {
    TextView getHeadlineView();

    TextView getBodyView();

    TextView getCallToActionView();

    TextView getAdvertiserView();

    ImageView getIconView();

    TextView getStoreView();

    TextView getPriceView();

    View getStarRatingView();

    TextView getReviewCountView();

    TextView getAdLabelView();

    /**
     * The frame for media content; image scale type follows CASMediaView.getImageScaleType.
     */
    CASMediaView getMediaView();

    ViewGroup getAdChoicesView();

    /**
     * The views that take clicks; CASNativeView returns a subset of the assets without nulls.
     */
    List<View> getClickableViews();
}
