/*
 * Drives a native-ad interstitial screen. It binds the ad's views, click areas and close button,
 * then tracks which display state the screen is in. prepareLayout must run before bindContent,
 * because bindContent uses the ad data, style and options that prepareLayout caches. States live
 * in a history list, newest first; setState moves a state to the front, forwards it to the ad,
 * stamps the campaign's load time and records when each state is first seen. Window-focus changes
 * on the close button start and end per-state timing slots. The close button is revealed after a
 * delay posted on the main thread, and back presses are ignored while that button is hidden or
 * disabled.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.ad.interstitial.base.InterstitialActivity;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.NativeAdController;
import com.talmevex.adsdk.ad.interstitial.nativead.controller.impl.StyleThreeController;
import com.talmevex.adsdk.ad.interstitial.nativead.controller.impl.StyleTwoController;
import com.talmevex.adsdk.ad.nativead.NativeAdCreator;
import com.talmevex.adsdk.ad.nativead.NativeAdImpl;
import com.talmevex.adsdk.api.adview.AdMediaView;
import com.talmevex.adsdk.api.adview.VideoController;
import com.talmevex.adsdk.api.base.AdStatusChecks;
import com.talmevex.adsdk.base.common.focus.FocusListeners;
import com.talmevex.adsdk.base.common.utils.CollectionUtils;
import com.talmevex.adsdk.base.common.utils.CountDownTimer2;
import com.talmevex.adsdk.base.common.utils.DensityUtils;
import com.talmevex.adsdk.base.common.utils.ResourceUtils;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.element.AdElementTags;
import com.talmevex.adsdk.inner.element.BoundsListener;
import com.talmevex.adsdk.inner.element.RequestPolicy;
import com.talmevex.adsdk.inner.landing.LandingActivity;
import com.talmevex.adsdk.inner.landing.LandingConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NativeInterstitialView extends InterstitialActivity<InterstitialAdWrapper> implements BaseAd2.Owner {

    /**
     * Used in place of the native ad as the click listener wherever the style marks an area as not
     * clickable; it ignores every layout report.
     */
    public static final BoundsListener EMPTY_LISTENER = new BoundsListener() {
        @Override
        public final void onLayout(int left, int top, int right, int bottom, int width, int height) {

        }
    };
    /**
     * Handler on the main looper for the delayed close-button reveal; onDestroy2 clears every
     * callback and message posted on it.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Most recent state first
    private final List<Integer> stateHistory = new ArrayList<>();
    /**
     * Per-state timing slots. bindContent shares this tracker with the ad wrapper, and setState,
     * pauseCountdown and resumeCountdown drive it.
     */
    private final ViewTimeTracker stateDelays = new ViewTimeTracker();
    /**
     * Maps a target object to a token id; runWhenAttached defers work only for targets found here,
     * and weak keys let those targets be collected.
     */
    private final WeakHashMap<Object, Integer> tokenIds = new WeakHashMap<>();
    /**
     * For each token, the deferred runnables keyed weakly by their target; cancelCallbacks clears
     * only token 1's map.
     */
    private final Map<Integer, WeakHashMap<Object, Runnable>> tokenCallbacks = new HashMap<>();
    /**
     * applyCloseVisibility registers this on the close button and onDestroy2 removes it; it turns
     * focus changes into a resume or pause of the countdown.
     */
    private final FocusListeners.FocusCallback visibilityListener = new FocusListeners.FocusCallback() {
        @Override
        public final void onFocusChanged(boolean hasFocus) {
            onVisibilityChanged(hasFocus);
        }
    };
    /**
     * Of these, only autoCloseTimer is created here. releaseTimers cancels and nulls them, and
     * keeps endTimer unless asked to release it.
     */
    protected CountDownTimer2 closeTimer, ctaTimer, endTimer, autoCloseTimer;
    protected ViewGroup rootView;
    protected Button ctaButton;
    protected Campaign2.AdStyle adConfig;
    protected boolean finished = false;
    /** Set once the screen was closed through its refresh (the landing came back). */
    protected boolean closed = false;
    /** The screen's orientation (1 portrait) when its views were bound. */
    protected int viewType = 1;
    /** Whether the screen has the window focus. */
    protected boolean viewVisible = true;
    /** Where taps go on parts that are not clickable. */
    protected final BoundsListener defaultClickTarget = EMPTY_LISTENER;
    protected int pendingState = 0;
    /**
     * Set from the campaign in startAutoCloseTimer for video ads, and read again by
     * showCloseButton to choose the countdown length.
     */
    protected AtomicBoolean autoCloseEnabled = new AtomicBoolean(false);
    protected boolean enabled = true;
    protected NativeAdImpl adData;
    protected AdOptions presenter;
    /**
     * Changed only through setActiveFlag; while true, isCloseAllowed permits skip and back only in
     * state 0.
     */
    private boolean active = false;
    private Runnable pendingRunnable = null;
    /**
     * Created lazily by getEndCardHelper; pause and resume touch it only after it exists.
     */
    private NativeImageRenderer endCardHelper;
    /**
     * Kept as a single instance so that scheduleAutoClose can remove a pending post before adding
     * a new one.
     */
    private final Runnable closeRunnable = new Runnable() {
        @Override
        public final void run() {
            showCloseButton();
        }
    };

    protected NativeInterstitialView(Activity activity) {
        super(activity);
    }

    /**
     * Returns the second entry of the newest-first history, or -1 when fewer than two states were
     * set. Because setState removes duplicates, this is the last distinct state before the current
     * one: after setting 0, 5, 2 the history is [2, 5, 0], so this returns 5.
     */
    private int getPreviousState() {
        synchronized (stateHistory) {
            if (stateHistory.size() < 2) return -1;
            return stateHistory.get(1);
        }
    }

    /**
     * When not active, every close is allowed; when active, only state 0 allows it.
     */
    private boolean isCloseAllowed() {
        return active ? getState() == 0 : true;
    }

    /**
     * Built with 9 as its second argument, the root view's measured height (0 before binding) and
     * the ad's position from AdPositionHelper.
     */
    private LandingConfig createLandingConfig() {
        int position = AdPositionHelper.getPosition(adData);
        int displayHeight = rootView != null ? rootView.getMeasuredHeight() : 0;
        return new LandingConfig(LandingActivity.class, 9, displayHeight, position);
    }

    /**
     * Video ads use the style's main layout and other ads its player layout; with no style the
     * result is 1.
     */
    private int resolveLayoutType() {
        if (adConfig == null) return 1;
        boolean isEndCard = isEndCardVideo();
        Campaign2.AdStyle adStyle = adConfig;
        return isEndCard ? adStyle.getLayout() : adStyle.getPlayerLayout();
    }

    protected static void applyBorderStyle(View view) {
        if (!(view instanceof FrameLayout) && !(view instanceof RelativeLayout)) {
            return;
        }
        view.getContext();
    }

    protected abstract boolean canFinish(boolean forceBack);

    protected abstract AdOptions createPresenter();

    /**
     * Acts only on a visible button, and clears any fade that showCloseButton started before
     * hiding it.
     */
    protected final void hideCloseButton() {
        if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
            closeButton.clearAnimation();
            closeButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns false unless the end card is ready, the root exists, the state is neither 2 nor 8,
     * and the options enable an end card. On success it inflates the end-card layout into the
     * root, binds the renderer and the CTA text, sets state 9 and restarts the close-button delay
     * with the style's endcard2 skip time.
     */
    protected final boolean showEndCardLayout() {
        if (!isEndCardReady()) return false;
        int endCardLayoutResId = R.layout.talmevex_activity_interstitial_video_endcard2;
        if (rootView != null && getState() != 2 && getState() != 8 && presenter.endCardEnabled) {
            Context ctx = rootView.getContext();
            ViewGroup vg = rootView;
            // Attaches the inflated layout to the root, so the holder can then be found by id
            // inside the root.
            ResourceUtils.inflateView(ctx, endCardLayoutResId, vg, vg != null);

            View endCardHolder = vg.findViewById(R.id.inter_video_endcard2_holder);
            if (endCardHolder != null) {

                getEndCardHelper().bind(vg, endCardHolder, getLayoutVersion(), 3, adConfig.getClickType(), endCardHolder);

                AdElementTags.setElementTag(endCardHolder, 160);

                Button ctaBtn = endCardHolder.findViewById(R.id.inter_cta_button);
                if (ctaBtn != null) {
                    AdElementTags.setElementTag(ctaBtn, 211);
                    // With no bundle id the fallback is the default CTA string, otherwise the
                    // install string; either applies only when the ad has no call-to-action text
                    // of its own.
                    int ctaId = TextUtils.isEmpty(adData.getBundleId()) ? R.string.talmevex_cta_default : R.string.talmevex_cta_install;
                    String callToAction = adData.getCallToAction();
                    if (TextUtils.isEmpty(callToAction)) {
                        ctaBtn.setText(ctaId);
                    } else {
                        ctaBtn.setText(callToAction);
                    }
                }

                View endCardIcon = endCardHolder.findViewById(R.id.inter_ad_icon);
                AdElementTags.setElementTag(endCardIcon, 210);

                // The holder gets the native ad as its listener only when the style makes the
                // container clickable, and EMPTY_LISTENER otherwise.
                bindClickArea(endCardHolder, 3, adConfig.isContainerClickable() ? ((InterstitialAdWrapper) ad2).nativeAd : EMPTY_LISTENER, adConfig.getClickType());
                NativeAnimations.fadeIn(endCardHolder);
            }

            // If the layout contains this view, the styling step below applies to it instead of to
            // the holder.
            View layoutView = vg.findViewById(R.id.talmevex_endcard2_layout);
            if (layoutView != null) {
                endCardHolder = layoutView;
            }


            if (endCardHolder != null) {
                Campaign2.AdStyle style = adConfig;
                if (style != null) {
                    style.getClickType();
                    applyBorderStyle(endCardHolder);

                }
            }

            setState(9);
            Campaign2.AdStyle style = adConfig;
            // Skip time in seconds from the style, or 0 without a style. For example, 5 becomes a
            // 5000 ms delay, and 0 makes scheduleAutoClose show the close button at once.
            int skipSeconds = style != null ? style.getEndcard2SkipTime() : 0;
            scheduleAutoClose(skipSeconds * 1000L);
            return true;
        }
        return false;
    }

    /**
     * Closes the screen through the parent's back handling, and only when the subclass's
     * canFinish(true) agrees.
     */
    protected final void showCloseButtonIfAllowed() {
        if (canFinish(true)) {
            super.onBackPressed();
        }

    }

    protected final boolean tryLanding() {
        createLandingConfig();
        return false;
    }

    /**
     * States 2, 6, 8 and 9 count as end states; onRefresh checks this.
     */
    protected final boolean isEndState() {
        int state = getState();
        return state == 2
                || state == 6
                || state == 8
                || state == 9;
    }

    /**
     * Marks the renderer for blur and defers the background work until its bitmap is ready; does
     * nothing before the root view is bound.
     */
    protected final void enableBlurEffect() {
        if (rootView != null) {
            NativeImageRenderer renderer = getEndCardHelper();
            ViewGroup vg = rootView;
            renderer.blurEnabled = true;
            renderer.whenBitmapReady(new DeferredBlurBackground(renderer, vg));

        }
    }

    /**
     * True for a video ad whose main layout is anything but 3.
     */
    protected final boolean isFullscreenPlayable() {
        return adConfig != null && isEndCardVideo() && resolveLayoutType() != 3;
    }

    /**
     * A video ad needs main layout 1 and any other ad needs player layout 2; the result is false
     * without a style.
     */
    protected final boolean isEndCardReady() {
        if (adConfig == null) return false;
        int layoutType = resolveLayoutType();
        return isEndCardVideo() ? layoutType == 1 : layoutType == 2;
    }

    /**
     * True only when a style exists and neither check above holds. For example, a video ad with
     * layout 3 is neither fullscreen-playable nor end-card-ready, so this returns true.
     */
    public final boolean isStateLoaded() {
        return adConfig != null && !isFullscreenPlayable() && !isEndCardReady();
    }

    @Override
    public LandingConfig getLandingConfig(Context ctx, String token, int position) {
        switch (getState()) {
            case 0:
                ViewGroup vg = rootView;
                int displayHeight = vg != null ? vg.getMeasuredHeight() : 0;
                int landingPosition = AdPositionHelper.getPosition(adData);
                return new LandingConfig(LandingActivity.class, 0, displayHeight, landingPosition);
            case 9:
                return createLandingConfig();
            default:
                return null;
        }
    }

    @Override
    public void prepareLayout() {
        adData = ((InterstitialAdWrapper) ad2).nativeAd;
        adConfig = ((InterstitialAdWrapper) ad2).nativeAd.getCampaign().adStyle;
        presenter = createPresenter();
        adData.ownerRef = new WeakReference<>(this);
    }

    @Override
    public void bindContent(int layoutResId) {
        // The orientation is stored as viewType; bindEndCardLayout enables RequestPolicy only when
        // it is 1.
        viewType = activity.getResources().getConfiguration().orientation;
        rootView = (ViewGroup) findView(R.id.inter_native_holder);
        // Without the holder nothing else is bound, and the screen fails with a message.
        if (rootView == null) {
            failWith("ad root view could not be located.");
            return;
        }

        ((InterstitialAdWrapper) ad2).timeTracker = stateDelays;
        setCloseImageResource(R.drawable.talmevex_icon_close_arrow);
        // Applies 7 dp of padding and a 1 dp horizontal shift to the close image; both steps are
        // skipped when there is no close button.
        int padding = DensityUtils.dpToPx(activity, 7);
        if (closeButton != null) {
            closeButton.setCloseImagePadding(padding);
        }
        float translationX = DensityUtils.dpToPx(activity, 1);
        if (closeButton != null) {
            closeButton.setCloseImageTranslationX(translationX);
        }
        // Relies on presenter set by prepareLayout; only video ads whose campaign allows
        // auto-close get a timer.
        startAutoCloseTimer();
        bindEndCardLayout();
        // First entry in the history; from here getState returns 0, and pause and resume use the
        // stepTwo slot.
        setState(0);

        ViewGroup contentView = rootView;
        AdMediaView mediaView = contentView.findViewById(R.id.inter_media_area);


        if (mediaView != null) {
            AdElementTags.setElementTag(mediaView, 130);
        }
        // In fullscreen mode the whole root is one click area and the media view may not play on
        // its own. Otherwise, the media view and its holder each get a click area according to the
        // style's flags.
        if (presenter.fullscreen) {
            AdElementTags.setElementTag(contentView, 150);
            bindClickArea(contentView, 1, ((InterstitialAdWrapper) ad2).nativeAd, adConfig.getClickType());
            if (mediaView != null) {
                mediaView.getRenderer().setAllowPlay(false);
            }
        } else {
            if (mediaView != null) {
                bindClickArea(mediaView, 1, ((InterstitialAdWrapper) ad2).nativeAd, adConfig.getClickType());
                if (adConfig.isMediaViewClickable()) {
                    mediaView.setMediaAreaClickable(true);
                    mediaView.getRenderer().setAllowPlay(false);
                } else {
                    mediaView.setMediaAreaClickable(false);
                    mediaView.getRenderer().setAllowPlay(true);
                }
            }
            View mediaHolder = contentView.findViewById(R.id.inter_media_holder);
            if (mediaHolder != null) {
                AdElementTags.setElementTag(mediaHolder, 108);
                BoundsListener boundsListener;
                // The holder forwards taps to the native ad only when the container is clickable,
                // and the media view is told the same through setOtherClickAreaClick.
                if (adConfig.isContainerClickable()) {
                    if (mediaView != null) {
                        mediaView.setOtherClickAreaClick(true);
                    }
                    boundsListener = ((InterstitialAdWrapper) ad2).nativeAd;
                } else {
                    if (mediaView != null) {
                        mediaView.setOtherClickAreaClick(false);
                    }
                    boundsListener = EMPTY_LISTENER;
                }
                bindClickArea(mediaHolder, 1, boundsListener, adConfig.getClickType());
            }
        }
        // Registers the focus listener, then delays the close button by closeDelay seconds. For
        // example, 3 gives 3000 ms, and 0 or less shows the button at once.
        applyCloseVisibility();
        long delayMs = presenter.closeDelay * 1000L;
        scheduleAutoClose(delayMs);
    }

    /**
     * A positive delay hides the button and replaces any pending reveal with a new one, so calling
     * this again restarts the wait; zero or a negative delay shows the button now.
     */
    protected final void scheduleAutoClose(long delayMs) {
        if (delayMs > 0) {
            hideCloseButton();
            mainHandler.removeCallbacks(closeRunnable);
            mainHandler.postDelayed(closeRunnable, delayMs);
        } else {
            showCloseButton();
        }
    }

    /**
     * Ignored until the root view is bound, because the area is registered against the root.
     */
    protected final void bindClickArea(View clickTarget
            , int clickMode
            , BoundsListener listener
            , int clickType) {
        if (rootView == null) return;
        NativeAdCreator.bindArea(rootView, clickTarget, clickMode, listener, clickType);
    }

    /**
     * Removes the deferred runnables for the given targets, from token 1's map only; null targets
     * and a call with no targets are ignored.
     */
    protected final void cancelCallbacks(Object... targets) {
        if (targets.length == 0) return;
        synchronized (tokenCallbacks) {
            WeakHashMap<Object, Runnable> tokenMap = tokenCallbacks.get(1);
            if (CollectionUtils.isEmpty(tokenMap)) return;
            for (Object target : targets) {
                if (target != null) {
                    tokenMap.remove(target);
                }
            }
        }
    }

    /**
     * Returns false for a null target without running anything. With no token for the target, the
     * runnable runs now on the calling thread and false is returned. With a token, the runnable is
     * stored under it, replacing any earlier runnable for the same target, and true is returned.
     */
    protected final boolean runWhenAttached(Object target, Runnable runnable) {
        if (target == null) return false;
        Integer token;
        synchronized (tokenIds) {
            token = tokenIds.get(target);
        }
        if (token == null) {
            runnable.run();
            return false;
        }
        synchronized (tokenCallbacks) {
            WeakHashMap<Object, Runnable> map = tokenCallbacks.get(token);
            if (map == null) {
                map = new WeakHashMap<>();
                tokenCallbacks.put(token, map);
            }
            map.put(target, runnable);
            return true;
        }
    }

    @Override
    public final boolean isActive() {
        return active;
    }

    /**
     * Removes any earlier entry for the state and pushes it to the front, so each state appears at
     * most once. For example, setting 0, 1, 0 leaves [0, 1].
     */
    protected void setState(int state) {
        synchronized (stateHistory) {
            synchronized (stateHistory) {
                Integer stateBoxed = state;
                stateHistory.remove(stateBoxed);
            }
            Integer stateBoxed = Integer.valueOf(state);
            stateHistory.add(0, stateBoxed);
        }
        // Read back from the history, so it equals the state just pushed.
        int currentState = getState();
        if (adData != null) {
            adData.switchState(state);
        }
        // Every state except 3 and unlisted values stamps the campaign's load time with the
        // elapsed-realtime clock.
        boolean needsCampaignUpdate = (state == 0)
                | (state == 1)
                | (state == 2)
                | (state == 4)
                | (state == 5)
                | (state == 6)
                | (state == 7)
                | (state == 8)
                | (state == 9);
        if (needsCampaignUpdate && adData != null) {
            long loadTime = SystemClock.elapsedRealtime();
            adData.getCampaign().loadTime = loadTime;
        }

        // Position index for the campaign: 1 unless a case below picks another value. State 7 uses
        // 3 or 2 depending on the media controller's class, and stays 1 for other controllers.
        int posIndex = 1;
        // Each listed state records its first-seen time in its own timing slot, with 2, 8 and 9
        // sharing stepFive; states 1, 2, 5, 7, 8 and 9 also switch to the white close icon.
        switch (currentState) {
            case 0:
                stateDelays.recordFirstSeen(stateDelays.stepTwo);
                break;
            case 1:
                stateDelays.recordFirstSeen(stateDelays.stepFour);
                setCloseImageResource(R.drawable.talmevex_icon_close_white);
                posIndex = 4;
                break;
            case 2:
            case 8:
            case 9:
                setCloseImageResource(R.drawable.talmevex_icon_close_white);
                stateDelays.recordFirstSeen(stateDelays.stepFive);
                posIndex = 5;
                break;
            case 4:
                stateDelays.recordFirstSeen(stateDelays.stepSeven);
                posIndex = 2;
                break;
            case 5:
                stateDelays.recordFirstSeen(stateDelays.stepSix);
                setCloseImageResource(R.drawable.talmevex_icon_close_white);
                posIndex = 2;
                break;
            case 7:
                if (ad2 instanceof InterstitialAdWrapper) {
                    NativeAdController controller = ((InterstitialAdWrapper) ad2).mediaAdapter;
                    if (controller instanceof StyleThreeController) {
                        posIndex = 3;
                    } else if (controller instanceof StyleTwoController) {
                        posIndex = 2;
                    }
                }
                stateDelays.recordFirstSeen(stateDelays.stepEight);
                setCloseImageResource(R.drawable.talmevex_icon_close_white);
                break;
            default:
                break;
        }
        // Written for every state, so states without a case reset the index to 1.
        if (adData != null && adData.getCampaign() != null) {
            adData.getCampaign().posIndex = posIndex;
        }
    }

    /**
     * Cancels and nulls the CTA, close and auto-close timers, and the end timer only when
     * releaseEndCard is true; repeat calls do nothing once the fields are null.
     */
    protected void releaseTimers(boolean releaseEndCard) {
        if (ctaTimer != null) {
            ctaTimer.cancel();
            ctaTimer = null;
        }

        if (closeTimer != null) {
            closeTimer.cancel();
            closeTimer = null;
        }

        if (releaseEndCard && endTimer != null) {
            endTimer.cancel();
            endTimer = null;
        }

        if (autoCloseTimer != null) {
            autoCloseTimer.cancel();
            autoCloseTimer = null;
        }
    }

    @Override
    public void resumeCountdown() {
        super.resumeCountdown();
        if (endCardHelper != null) {
            endCardHelper.cancel();
        }
        int state = getState();

        if (state == 0) {
            stateDelays.endSlot(stateDelays.stepTwo);
            return;
        }
        if (state == 1) {
            stateDelays.endSlot(stateDelays.stepFour);
            return;
        }
        if (state == 2 || state == 8 || state == 9) {
            stateDelays.endSlot(stateDelays.stepFive);
            return;
        }
        if (state == 5) {
            stateDelays.endSlot(stateDelays.stepSix);
        } else if (state == 4) {
            stateDelays.endSlot(stateDelays.stepSeven);

        } else if (state == 7) {
            ViewTimeTracker vtt = stateDelays;
            vtt.endSlot(vtt.stepEight);

        }
    }

    protected void onFocusGained() {
        resumeCountdown();
    }

    protected void onFocusLost() {
        pauseCountdown();
    }

    /**
     * Keeps the local flag in step with the parent's; while it is set, skip and back are allowed
     * only in state 0.
     */
    protected final void setActiveFlag(boolean active) {
        this.active = active;
        setActive(active);
    }

    /** Closes the screen if its state lets the user close. */
    protected final void finishIfAllowed() {
        showCloseButtonIfAllowed();
    }

    /** Shows the end page. */
    protected final void showEndPage(View endPage) {
        endPage.setVisibility(View.VISIBLE);
        NativeAnimations.fadeIn(endPage);
    }

    protected void onVisibilityChanged(boolean hasFocus) {
        if (hasFocus) {
            onFocusGained();
        } else {
            onFocusLost();
        }
    }

    @Override
    public void pauseCountdown() {
        if (endCardHelper != null) {
            endCardHelper.pauseTimer();
        }
        if (isEndCardVideo()) {
            setActiveFlag(true);

            return;
        }
        super.pauseCountdown();

        int state = getState();
        if (state == 0) {
            stateDelays.startSlot(stateDelays.stepTwo);
            return;
        }
        if (state == 1) {
            stateDelays.startSlot(stateDelays.stepFour);
            return;
        }
        if (state == 2 || state == 8 || state == 9) {
            stateDelays.startSlot(stateDelays.stepFive);
            return;
        }
        if (state == 5) {
            stateDelays.startSlot(stateDelays.stepSix);
        } else if (state == 4) {
            stateDelays.startSlot(stateDelays.stepSeven);

        } else if (state == 7) {
            ViewTimeTracker vtt = stateDelays;
            vtt.startSlot(vtt.stepEight);
        }
    }

    @Override
    public void onDestroy2() {
        super.onDestroy2();
        VideoController vc = getVideoController();
        if (vc != null) {
            vc.setVideoLifeCallback(null);
            vc.setLoadHTMLCallback(null);
            vc.setProgressChangeListener(null);
        }
        mainHandler.removeCallbacksAndMessages(null);
        FocusListeners.removeFocusListener(closeButton, visibilityListener);

    }

    @Override
    public final void onBackPressed() {
        if (closeButton != null && (closeButton.getVisibility() != View.VISIBLE || !closeButton.closeEnabled)) {
            return;
        }
        showCloseButtonIfAllowed();
    }

    @Override
    public final int getCloseType() {
        int currentState = getState();
        int previousState = getPreviousState();
        switch (currentState) {
            case 1:
                break;
            case 2:
                if (previousState == 5) {
                    return 4;
                }
                break;
            case 3:
                return 3;
            case 5:
            case 6:
                return 4;
            case 7:
            case 8:
                return 5;
            case 9:
                if (previousState == 1) {
                    return 2;
                }
                if (previousState == 5) {
                    return 4;
                }
                return 9;
            default:
                return 1;
        }
        return 2;
    }

    @Override
    public final boolean isSkipAllowed() {
        return isCloseAllowed();
    }

    @Override
    public final boolean isBackAllowed() {
        return isCloseAllowed();
    }

    @Override
    public void onRefresh() {
        if (isEndState()) {
            createLandingConfig();
        }
    }

    /**
     * Layout version passed to the renderer in both bind calls; subclasses can override it.
     */
    protected int getLayoutVersion() {
        return 1;
    }

    /**
     * Created on the first call from adData as it stands then, and reused afterwards.
     */
    public final NativeImageRenderer getEndCardHelper() {
        if (endCardHelper == null) {
            endCardHelper = new NativeImageRenderer(adData);

        }
        return endCardHelper;
    }

    protected final VideoController getVideoController() {
        if (adData != null) {
            return adData.getVideoController();
        }
        return null;
    }

    /**
     * Only checks whether the wrapped ad is a video; returns false before an ad is set.
     */
    protected final boolean isEndCardVideo() {
        return ad2 != null && ad2.isVideoAd();
    }

    /**
     * Newest entry of the history, or -1 before the first setState.
     */
    public final int getState() {
        synchronized (stateHistory) {
            if (stateHistory.isEmpty()) return -1;
            return stateHistory.get(0);
        }
    }

    /**
     * Needs both the sponsor label and the ad badge. The advertiser domain is shown, with 4 dp
     * horizontal and 1 dp vertical padding, and the divider made visible only when the domain is
     * non-empty and ad2.p() holds; otherwise the label and the divider are hidden.
     */
    protected final void bindSponsor() {
        if (rootView == null) return;
        TextView sponsorLabel = rootView.findViewById(R.id.inter_sponsor_name);
        TextView adBadge = rootView.findViewById(R.id.inter_ad_tag);
        View divider = rootView.findViewById(R.id.inter_view_border);
        if (sponsorLabel == null || adBadge == null) return;
        adBadge.setText(ad2.getAdLabel(adBadge.getContext()));
        String advertiser = ((InterstitialAdWrapper) ad2).nativeAd.getCampaign().advertiserDomain;
        int dividerVisibility;
        if (!TextUtils.isEmpty(advertiser) && ad2.p()) {
            sponsorLabel.setText(advertiser);
            int hPad = DensityUtils.dpToPx(rootView.getContext(), 4);
            int vPad = DensityUtils.dpToPx(sponsorLabel.getContext(), 1);
            sponsorLabel.setPadding(hPad, vPad, DensityUtils.dpToPx(sponsorLabel.getContext(), 4), DensityUtils.dpToPx(sponsorLabel.getContext(), 1));
            dividerVisibility = View.VISIBLE;
        } else {
            dividerVisibility = View.GONE;
            sponsorLabel.setVisibility(View.GONE);
        }
        divider.setVisibility(dividerVisibility);
    }

    /**
     * Only for video ads whose campaign allows auto-close and has no cached icon. The length is
     * AdOptions.mapAdType(ctaDelay) in seconds, so 5 gives a 5000 ms timer that ticks each second.
     * When it finishes, it marks the campaign and passes onAutoClose to runWhenAttached, keyed by
     * the timer itself.
     */
    protected void startAutoCloseTimer() {
        if (ad2.isVideoAd()) {
            Campaign2 campaign = ((InterstitialAdWrapper) ad2).nativeAd.getCampaign();
            autoCloseEnabled.set(!campaign.autoCloseDisabled);
            if (autoCloseEnabled.get() && campaign.iconCache == null) {
                int autoCloseSeconds = AdOptions.mapAdType(presenter.ctaDelay);
                if (autoCloseSeconds > 0) {
                    (autoCloseTimer = new CountDownTimer2(autoCloseSeconds * 1000L, 1000L) {
                        @Override
                        public final void onFinish() {
                            campaign.autoCloseFired = true;
                            NativeInterstitialView owner = NativeInterstitialView.this;
                            owner.runWhenAttached(owner.autoCloseTimer, new Runnable() {
                                @Override
                                public final void run() {
                                    NativeInterstitialView.this.onAutoClose();
                                }
                            });
                        }

                        @Override
                        public final void onTick(long millisUntilFinished) {
                        }
                    }).start();
                }
            }
        }
    }

    /**
     * Skipped until both the root and the ad exist. Enables the request policy only in portrait,
     * resets its level when the campaign's file key shows a failed bid, then binds the renderer to
     * the whole root.
     */
    protected void bindEndCardLayout() {
        ViewGroup container = rootView;
        NativeAdImpl ad = adData;
        if (container == null || ad == null) return;
        RequestPolicy.setEnabled(viewType == 1);
        if (AdStatusChecks.isBidFailed(((InterstitialAdWrapper) ad2).nativeAd.getCampaign().getFileKey())) {
            RequestPolicy.resetDefaultLevel();
        }
        NativeImageRenderer helper = getEndCardHelper();
        helper.bind(container, container, getLayoutVersion(), 1, adConfig.getClickType(),  closeButton);

    }

    /**
     * Empty hook that runs when the auto-close timer finishes.
     */
    protected void onAutoClose() {
    }

    /**
     * Only registers the focus listener; scheduleAutoClose decides when the button is shown.
     */
    protected void applyCloseVisibility() {
        if (closeButton == null) return;
        FocusListeners.addFocusListener(closeButton, visibilityListener);

    }

    /**
     * Fades the button in only when it was not already visible, so repeat calls do not restart the
     * fade. In state 0 it also starts the button's countdown: the options' skip time when that is
     * 0 or more or the campaign type is 2, and 0 otherwise. For video ads with auto-close on and
     * no cached icon, the mapped ctaDelay replaces that value.
     */
    protected void showCloseButton() {
        if (closeButton != null) {
            int skipDelay = 0;
            if (closeButton.getVisibility() != View.VISIBLE) {
                closeButton.setVisibility(View.VISIBLE);
                NativeAnimations.fadeIn(closeButton);
            }

            if (getState() == 0) {
                int skipTime = presenter.skipTime;
                if (skipTime >= 0 || ((InterstitialAdWrapper) ad2).nativeAd.getCampaign().getType() == 2) {
                    skipDelay = skipTime;
                }
                if (ad2.isVideoAd()) {
                    Campaign2 campaign = ((InterstitialAdWrapper) ad2).nativeAd.getCampaign();
                    if (autoCloseEnabled.get() && campaign.iconCache == null) {
                        skipDelay = AdOptions.mapAdType(presenter.ctaDelay);
                    }
                }
                closeButton.showCountdown(skipDelay, null);
            }
        }
    }

}
