package com.talmevex.adsdk.api.nativead;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talmevex.adsdk.api.adview.AdChoiceView;
import com.talmevex.adsdk.api.adview.AdMediaView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Holds the views of a native ad layout, passed to
 * {@link NativeAd#registerViewForInteraction(NativeAdViewBinder)}.
 * <p/>
 * The {@link AssetBindingMode} tells whether assets are bound to individual views (MANUAL)
 * or not (AUTO). MANUAL is the default.
 */
public final class NativeAdViewBinder {

    /**
     * Builds a {@link NativeAdViewBinder}.
     */
    public static final class Builder {

        /**
         * The root is fixed at construction; every other view is optional and stays null unless
         * set.
         */
        private final ViewGroup mRootView;
        private final List<View> mClickableViews;

        private AdMediaView mMediaView;
        private AdChoiceView mAdChoiceView;
        private TextView mAdLabelView;
        private TextView mTitleView;
        private TextView mDescriptionView;
        private TextView mCallToActionView;
        private TextView mDomainView;
        private View mIconView;

        private View mMuteView;
        private View mPlayPauseView;
        /**
         * Boxed so null can mean mute was never chosen, as opposed to explicitly true or false.
         */
        private Boolean mVideoMuted;

        private View mCloseView;

        private AssetBindingMode mAssetBindingMode;

        {
            // Runs before the constructor, so a builder always starts in MANUAL mode with an empty
            // clickable list.
            mAssetBindingMode = AssetBindingMode.MANUAL;
            mClickableViews = new ArrayList<View>();
        }

        /**
         * @param viewGroup The {@link ViewGroup} that contains the ad content.
         */
        public Builder(final ViewGroup viewGroup) {
            mRootView = viewGroup;
        }

        /**
         * Set the asset binding to MANUAL or AUTO; null falls back to MANUAL.
         *
         * @param assetBindingMode The {@link AssetBindingMode} desired.
         * @return The builder object.
         */
        public final Builder setAssetBindingMode(final AssetBindingMode assetBindingMode) {
            mAssetBindingMode = assetBindingMode == null ? AssetBindingMode.MANUAL : assetBindingMode;
            return this;
        }

        /**
         * Sets the view that will show the ad's main media (image or video).
         *
         * @param mediaView The {@link AdMediaView} for the ad's main media.
         * @return The builder object.
         */
        public final Builder setMediaView(final AdMediaView mediaView) {
            mMediaView = mediaView;
            return this;
        }

        /**
         * Sets the {@link AdChoiceView} of the ad.
         *
         * @param adChoiceView The AdChoiceView of the ad.
         * @return The builder object.
         */
        public final Builder setAdChoiceView(AdChoiceView adChoiceView) {
            this.mAdChoiceView = adChoiceView;
            return this;
        }

        public final Builder setAdLabelView(final TextView textView) {
            this.mAdLabelView = textView;
            return this;
        }

        /**
         * Sets the {@link TextView} that will display this ad's title.
         *
         * @param titleView The TextView to display the ad's title.
         * @return The builder object.
         */
        public final Builder setTitleView(final TextView titleView) {
            mTitleView = titleView;
            return this;
        }

        /**
         * Sets the {@link TextView} that will display this ad's description.
         *
         * @param textView The TextView to display the ad's text.
         * @return The builder object.
         */
        public final Builder setDescriptionView(final TextView textView) {
            mDescriptionView = textView;
            return this;
        }

        public final Builder setDomainView(final TextView textView) {
            mDomainView = textView;
            return this;
        }

        /**
         * Sets the {@link TextView} that will display this ad's call-to-action (CTA) text.
         *
         * @param ctaView The TextView to display the ad's CTA text.
         * @return The builder object.
         */
        public final Builder setCallToActionView(final TextView ctaView) {
            mCallToActionView = ctaView;
            return this;
        }

        /**
         * Sets the {@link View} that will display this ad's icon image.
         *
         * @param iconView The view to display the ad's icon image.
         * @return The builder object.
         */
        public final Builder setIconView(final View iconView) {
            mIconView = iconView;
            return this;
        }

        /**
         * Sets the video controls.
         *
         * @param muteView      The {@link View} used to toggle mute.
         * @param playPauseView The {@link View} used to toggle play/pause.
         * @return The builder object.
         */
        public final Builder setVideoControls(final View muteView, final View playPauseView) {
            mMuteView = muteView;
            mPlayPauseView = playPauseView;
            return this;
        }

        /**
         * Sets whether native video should be muted.
         *
         * @param videoMuted - True to mute videos, false to play them with sound.
         * @return The builder object.
         */
        public final Builder setVideoMuted(boolean videoMuted) {
            mVideoMuted = videoMuted;
            return this;
        }

        public final Builder setCloseView(View closeView) {
            mCloseView = closeView;
            return this;
        }

        /**
         * Adds a single clickable view; null and duplicates are ignored.
         *
         * @param view The view to add as a clickable asset.
         * @return The builder object.
         */
        public final Builder addClickableView(final View view) {
            // Skipping duplicates keeps each view registered only once, so it is not bound for
            // clicks twice.
            if (view != null && !mClickableViews.contains(view)) {
                mClickableViews.add(view);
            }
            return this;
        }

        /**
         * Adds a collection of clickable views.
         *
         * @param views The collection of views to add to the list of clickable assets.
         * @return The builder object.
         */
        public final Builder addClickableViews(final Collection<View> views) {
            if (views != null) {
                for (final View view : views) {
                    // Same null and duplicate filter as the single-view add, applied per element.
                    if ((view != null) && !mClickableViews.contains(view)) {
                        mClickableViews.add(view);
                    }
                }
            }
            return this;
        }

        /**
         * Adds variable length arguments to the clickable assets.
         *
         * @param views The views to add to the list of clickable assets.
         * @return The builder object.
         */
        public final Builder addClickableViews(final View... views) {
            // A null array is ignored; null elements inside it are skipped one by one.
            if (views != null) {
                for (final View view : views) {
                    if ((view != null) && !mClickableViews.contains(view)) {
                        mClickableViews.add(view);
                    }
                }
            }
            return this;
        }

        /**
         * Creates and returns a new instance of the {@code NativeAdViewBinder} object.
         *
         * @return A new {@code NativeAdViewBinder} instance built from this builder.
         */
        public final NativeAdViewBinder build() {
            // Each call snapshots the current builder state, so later builder changes don't alter
            // binders already built.
            return new NativeAdViewBinder(this);
        }

    } // End of builder.

    /**
     * An ad can be shown to the user in one of two modes: MANUAL or AUTO.
     */
    public enum AssetBindingMode {

        MANUAL,

        AUTO

    }

    // Minimum view tree:
    private final ViewGroup mRootView;

    // Common attributes:
    private final TextView mTitleView;
    private final TextView mTextView;
    private final TextView mCallToActionView;
    private final AdMediaView mMediaView;
    private final AdChoiceView mAdChoiceView;
    private final TextView mAdLabelView;
    private final TextView mDomainView;

    private final View mIconView;

    // Video controls:
    private final View mVideoMuteView;
    private final View mVideoPlayPauseView;
    private final Boolean mVideoMuted;

    // close ad button:
    private final View mCloseView;

    private final AssetBindingMode mAssetBindingMode;

    // List of clickable elements:
    private final List<View> mClickableViews;

    // Only the Builder calls this constructor.
    private NativeAdViewBinder(final Builder builder) {
        mRootView = builder.mRootView;
        mMediaView = builder.mMediaView;
        mAdChoiceView = builder.mAdChoiceView;
        mAdLabelView = builder.mAdLabelView;
        mTitleView = builder.mTitleView;
        // The builder's description view is stored as mTextView; getDescriptionView returns it.
        mTextView = builder.mDescriptionView;
        mCallToActionView = builder.mCallToActionView;
        mDomainView = builder.mDomainView;
        mIconView = builder.mIconView;

        mVideoMuteView = builder.mMuteView;
        mVideoPlayPauseView = builder.mPlayPauseView;
        mVideoMuted = builder.mVideoMuted;

        mCloseView = builder.mCloseView;

        mAssetBindingMode = builder.mAssetBindingMode;
        // Copied and wrapped so the binder's list can't be changed through the builder or by
        // callers of getClickableViews.
        mClickableViews = Collections.unmodifiableList(new ArrayList<View>(builder.mClickableViews));
    }

    public final AdChoiceView getAdChoiceView() {
        return mAdChoiceView;
    }

    public final TextView getAdLabelView() {
        return mAdLabelView;
    }

    public final AssetBindingMode getAssetBindingMode() {
        return mAssetBindingMode;
    }

    public final TextView getCallToActionView() {
        return mCallToActionView;
    }

    public final List<View> getClickableViews() {
        // Read-only; add() or remove() on it throws UnsupportedOperationException.
        return mClickableViews;
    }

    public final View getCloseView() { return mCloseView; }

    public final TextView getDescriptionView() {
        return mTextView;
    }

    public final TextView getDomainView() {
        return mDomainView;
    }

    public final View getIconView() {
        return mIconView;
    }

    public final AdMediaView getMediaView() {
        return mMediaView;
    }

    public final View getMuteView() {
        return mVideoMuteView;
    }

    public final View getPlayPauseView() {
        return mVideoPlayPauseView;
    }

    public final ViewGroup getRootView() {
        return mRootView;
    }

    public final TextView getTitleView() {
        return mTitleView;
    }

    /**
     * May be null when setVideoMuted was never called.
     */
    public final Boolean getVideoMuted() {
        return mVideoMuted;
    }

}
