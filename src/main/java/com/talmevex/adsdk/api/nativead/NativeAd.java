/*
 * Native ad contract that exposes the creative's texts, image URLs and sizes, icon and creative
 * type so the app can lay them out itself. The registerViewForInteraction overloads then hand the
 * app's views to the ad, either as separate arguments or bundled in a NativeAdViewBinder.
 */
package com.talmevex.adsdk.api.nativead;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talmevex.adsdk.api.adview.AdChoiceView;
import com.talmevex.adsdk.api.adview.AdMediaView;
import com.talmevex.adsdk.api.adview.VideoController;
import com.talmevex.adsdk.api.base.Ad;

import java.util.List;

public interface NativeAd extends Ad {

    void closeAd();

    boolean hasIcon();

    VideoController getVideoController();

    String getAdvertiser();

    String getCallToAction();

    String getDescription();

    String getTitle();

    String getIconImageUrl();

    int getMainImageHeight();

    String getMainImageUrl();

    int getMainImageWidth();

    String getBundleId();

    CreativeType getCreativeType();

    enum CreativeType {
        IMAGE,
        VIDEO,
        UNKNOWN
    }

    void registerViewForInteraction(ViewGroup containerView, AdMediaView mainImageView, ImageView iconImageView, AdChoiceView adChoiceView, List<View> clickableViews);

    /**
     * Same as the five-view overload, plus a mute flag for video playback.
     */
    void registerViewForInteraction(ViewGroup containerView, AdMediaView mainImageView, ImageView iconImageView, AdChoiceView adChoiceView, List<View> clickableViews, boolean mute);

    /**
     * 所有View绑定
     */
    void registerViewForInteraction(NativeAdViewBinder nativeAdViewBinder);
}
