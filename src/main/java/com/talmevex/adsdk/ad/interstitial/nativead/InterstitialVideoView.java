/*
 * Drives a fullscreen interstitial video ad from playback to an end card and then to closing.
 * Video lifecycle callbacks wired in bindEndCardLayout feed setState2, which shows a ready overlay
 * end card at once, waits up to 3 seconds behind a loading page, or falls through to
 * createLandingConfig. createLandingConfig picks a companion end card, an image end card or the
 * default final page. An integer state kept by the parent class (getState/setState) gates these
 * steps: most of them act only from state 0 or 4, and they end in state 1, 5 or 7.
 * autoCloseEnabled is switched off on the first video start, and pauseCountdown/resumeCountdown
 * stop and restart the timers, the web loader, the takeover controller and playback together.
 */
package com.talmevex.adsdk.ad.interstitial.nativead;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.NativeAdController;
import com.talmevex.adsdk.ad.interstitial.nativead.overlay.NativeAdHolder;
import com.talmevex.adsdk.ad.interstitial.nativead.endcard.impl.InterstitialAdImpl;
import com.talmevex.adsdk.ad.interstitial.nativead.endcard.impl.MediaAdImpl;
import com.talmevex.adsdk.ad.interstitial.nativead.takeover.EndCardVideoCallback;
import com.talmevex.adsdk.ad.interstitial.nativead.takeover.EndCardProgressListener;
import com.talmevex.adsdk.ad.interstitial.nativead.takeover.EndCardCloseCountdown;
import com.talmevex.adsdk.ad.interstitial.nativead.takeover.EndCardController;
import com.talmevex.adsdk.ad.nativead.NativeAdImpl;
import com.talmevex.adsdk.ad.nativead.NativeAdWithExtras;
import com.talmevex.adsdk.api.adview.AdMediaView;
import com.talmevex.adsdk.api.adview.VideoController;
import com.talmevex.adsdk.base.common.PointPair;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.utils.AdViewUtils;
import com.talmevex.adsdk.base.common.utils.ResourceUtils;
import com.talmevex.adsdk.base.common.utils.TimeUtils;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.element.AdElementTags;
import com.talmevex.adsdk.inner.landing.LandingConfig;
import com.talmevex.adsdk.inner.landing.LandingPage;
import com.talmevex.adsdk.inner.landing.LandingPageActivity;
import com.talmevex.adsdk.inner.monitor.MonitorCallback;
import com.talmevex.adsdk.inner.monitor.WebAdLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives progress ticks as an EndCardController.Listener (onTimeUpdate) and backup-load notices
 * from the video controller (onBackupLoad).
 */
public class InterstitialVideoView extends NativeInterstitialView implements EndCardController.Listener, VideoController.BackupLoadCallback {
    private boolean finished2 = false;
    /**
     * Stays true until releaseMediaView fades out and releases the media holder, so that teardown
     * runs at most once.
     */
    private boolean mediaPending = true;
    private boolean pageShown = false;
    /**
     * Built lazily in setState2 and reused by later calls; both endCardTask and onDestroy2 cancel
     * it.
     */
    private Runnable loadingTimeout;
    /**
     * Configured in prepareLayout, wrapped around the video callbacks in bindEndCardLayout, and
     * paused and resumed along with this view.
     */
    public final EndCardController takeoverController = new EndCardController();
    private final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * pauseCountdown records whether playback was running, and resumeCountdown restarts it only if
     * so. Starting as true lets the first resume in state 0 or 3 start a paused player.
     */
    private boolean wasPlaying = true;
    /**
     * Created once in setState2 and installed as the overlay holder's clickHandler. When run, it
     * cancels the loading timeout, unregisters itself and posts showEndCardView.
     */
    Runnable endCardTask;

    /**
     * Monitor callback handed to the overlay and media end cards. The event type comes from the
     * creator (185 or 138), while the source is fixed at 2.
     */
    final class EndCardListener implements MonitorCallback {
        private int eventType;
        private int source;

        public EndCardListener(int eventType) {
            this.eventType = eventType;
            this.source = 2;
        }

        @Override
        public final void onFinish() {
            // A finish signal in any other state, such as 0 or 4, is ignored.
            if (getState() == 5 || getState() == 1 || getState() == 7 || getState() == 8) {
                finishIfAllowed();
            }
        }

        @Override
        public final void onClick(PointPair point, LandingPage page) {
            ((InterstitialAdWrapper) ad).nativeAd.performClick(point, eventType, source, page);
        }
    }

    protected InterstitialVideoView(Activity activity) {
        super(activity);
    }

    /**
     * True for a fullscreen playable, or while auto-close is still on and the state is not loaded.
     * bindContent and bindPlayable use it to decide whether the overlay end card gets bound.
     */
    private boolean isAutoEndPending() {
        return isFullscreenPlayable() || (autoCloseEnabled.get() && !isStateLoaded());
    }

    @Override public void onRefresh() {
        // Marks the parent's finished flag before the parent refresh runs.
        finished = true;
        super.onRefresh();
    }

    @Override
    protected int getLayoutVersion() {
        // Version 3 applies while auto-close is on and version 1 after it. onVideoStart pushes the
        // new version to the end card helper once the flag flips.
        return autoCloseEnabled.get() ? 3 : 1;
    }

    /**
     * Resets the end card helper and releases the close and CTA timers. canFinish calls it in
     * state 0 before it stops or moves on.
     */
    private void pauseAdTracking() {
        getEndCardHelper().reset();
        if (closeTimer != null) closeTimer.release();
        if (ctaTimer != null) ctaTimer.release();
        if (ready.get()) cancelCallbacks(closeTimer, ctaTimer, getEndCardHelper());
    }

    /**
     * Hides the default end page so that an overlay end card inflated over the root is not mixed
     * with it.
     */
    private void hideEndPage() {
        if (rootView != null) {
            final View endPage = rootView.findViewById(R.id.inter_end_page_layout);
            if (endPage != null) endPage.setVisibility(View.GONE);
        }
    }

    /**
     * Records overlay end card views added to rootView so that createLandingConfig can remove them
     * before it shows another end card. removeAll does not clear the list.
     */
    final class ViewTracker {
        private final List<View> views;

        private ViewTracker() {
            views = new ArrayList<>();
        }

        final void track(View view) {
            views.add(view);
        }

        final void removeAll() {
            if (rootView != null) {
                for (final View view : views) rootView.removeView(view);
            }
        }
    }

    private final ViewTracker viewTracker = new ViewTracker();

    @Override public final int getLayoutId() { return R.layout.talmevex_activity_interstitial_video; }

    @Override protected final AdOptions createPresenter() { return new AdOptions(adConfig); }

    @Override
    public void prepareLayout() {
        // The parent runs first, and then the takeover controller gets the wrapped native ad, the
        // presenter, mode 1 and this view as listener. showCloseButton later reads nativeAd and
        // options from it.
        super.prepareLayout();
        takeoverController.nativeAd = ((InterstitialAdWrapper) ad).nativeAd;
        takeoverController.options = presenter;
        takeoverController.mode = 1;
        takeoverController.listener = this;
    }

    @Override public final void bindContent(final int orientation) {
        super.bindContent(orientation);
        if (rootView != null) {
            enableBlurEffect();
            bindSponsor();
            final Campaign2 campaign = ((InterstitialAdWrapper) ad).nativeAd.getCampaign();
            // When end cards are enabled and an auto end is pending, the overlay holder is bound
            // and the media adapter is attached.
            if (canShowEndCard()) {
                if (ad != null && isAutoEndPending()) {
                    bindPlayable(((InterstitialAdWrapper) ad).overlayAdapter);
                    if (ad != null && isAutoEndPending()) {
                        final NativeAdController controller = ((InterstitialAdWrapper) ad).mediaAdapter;
                        if (controller != null) {
                            // The two instanceof checks run independently: an InterstitialAdImpl
                            // delegate gets the monitor callback and a MediaAdImpl delegate gets
                            // the close forwarder.
                            EndCardListener listener = new EndCardListener(185);
                            if (controller.delegate instanceof InterstitialAdImpl) {
                                ((InterstitialAdImpl) controller.delegate).monitorCallback = listener;
                            }
                            OverlayClickForwarder closeCallback = new OverlayClickForwarder(this);
                            if (controller.delegate instanceof MediaAdImpl) {
                                ((MediaAdImpl) controller.delegate).closeCallback = closeCallback;
                            }

                            // Attach comes after the hooks are set, so the delegate has them from
                            // the start.
                            controller.attach(activity);
                        }
                    }
                }
            } else if ((autoCloseEnabled.get() && campaign.reported) && !canShowEndCard() && isAutoEndPending()) {
                // Reached only when end cards are disabled. The playable is then bound on executor
                // lane 2 through PlayableBindTask, but only if auto-close is still on and the
                // campaign is reported.
                TaskExecutor.execute(2, new PlayableBindTask(this));
            }

            // While auto-close is on and no bitmap is cached, the close and CTA timers stay paused
            // and a NoOpTask is queued. In every other case both timers resume. resumeCountdown
            // applies the same rule.
            if (autoCloseEnabled.get() && campaign.iconCache == null) {
                TaskExecutor.execute(2, new NoOpTask(this));
            } else {
                if (closeTimer != null) closeTimer.resume();
                if (ctaTimer != null) ctaTimer.resume();
            }
        }
    }

    public final void setState2(final int state) {
        // Releases the timers, passing true once auto-close is off. The int argument is not read,
        // so every caller goes down the same path.
        releaseTimers(!autoCloseEnabled.get());

        final NativeAdHolder holder = ((InterstitialAdWrapper) ad).overlayAdapter;
        // The overlay path runs only for a fullscreen playable with end cards enabled and a holder
        // that is enabled and not yet clicked.
        if (isFullscreenPlayable() && canShowEndCard() &&
                holder != null && !holder.clicked && holder.enabled) {
            // A ready holder is shown at once. Otherwise, for example in state 0, the state
            // becomes 4, a loading page appears, and whichever comes first wins: endCardTask leads
            // to showEndCardView (state 4 to 5), or the 3000 ms timeout leads to completeEndCard.
            if (holder.isReady()) {
                showEndCardView(holder);
                return;
            } else if (endCardTask == null) {
                // Created once and reinstalled on later calls, so the holder always gets the same
                // runnable.
                endCardTask = new Runnable() {
                    @Override
                    public final void run() {
                        TaskExecutor.cancel(loadingTimeout);
                        holder.clearClickHandler(this);
                        // showEndCardView is posted through TaskExecutor rather than run inside
                        // the holder's callback.
                        TaskExecutor.post(new Runnable() {
                            @Override
                            public void run() {
                                showEndCardView(holder);
                            }
                        });
                    }
                };
            }

            holder.clickHandler = endCardTask;

            // Outside state 0, for example when already in state 4, this block is skipped and
            // control falls through to createLandingConfig.
            if (rootView != null && getState() == 0) {
                setState(4);
                releaseMediaView();
                // showFinalPage hides the loading layout, so the loading layout must be made
                // visible after this call.
                showFinalPage(false);
                hideCloseButton();

                if (rootView != null) {
                    final View loadingLayout = rootView.findViewById(R.id.inter_playable_loading_layout);
                    if (loadingLayout != null) {
                        loadingLayout.setVisibility(View.VISIBLE);

                        // The single loadingTimeout instance runs on executor lane 2 after 3000
                        // ms.
                        TaskExecutor.executeDelayed(2, loadingTimeout != null ? loadingTimeout : (loadingTimeout = new EndCardLoadingTimeout(this, holder)), 3000L);
                    }
                }

                return;
            }
        }

        createLandingConfig();
    }

    protected final void createLandingConfig() {
        // Acts only in state 0 or 4. In the loaded state it only completes the close button.
        if (rootView != null && (getState() == 0 || getState() == 4)) {
            if (!isStateLoaded()) {
                // When neither a fullscreen playable nor auto-close applies, the parent's end card
                // layout is used instead.
                if (!isFullscreenPlayable() && !autoCloseEnabled.get()) {
                    showEndCardLayout();
                    return;
                }
                // Overlay views added by showEndCardView are removed first so that the new end
                // card does not stack on them.
                viewTracker.removeAll();
                releaseMediaView();
                setState(showEndCard());
                return;
            }
            if (closeButton != null) {
                closeButton.complete();
            }
        }
    }

    /**
     * True only when an ad exists and the config enables end cards.
     */
    private boolean canShowEndCard() {
        if (ad == null) return false;
        return adConfig != null && adConfig.isEndCardEnabled();
    }

    /**
     * Returns 7 when the media adapter is ready, loaded and gives a view, which is then shown as a
     * companion end card. Otherwise it returns 1 after showing the image end card while auto-close
     * is on, or the default final page.
     */
    private int showEndCard() {
        if (canShowEndCard()) {
            final NativeAdController controller = ((InterstitialAdWrapper) ad).mediaAdapter;
            if (controller != null) {
                if (controller.ready && controller.isLoaded()) {
                    View view = controller.getView();
                    if (view != null) {
                        // When ad clicks are off, the companion view group loses its own click
                        // listener. layoutEndCardViews then binds the view as the CTA area.
                        if (view instanceof ViewGroup && adConfig != null && !adConfig.isAdClickable()) view.setOnClickListener(null);
                        showCompanionEndCard(controller, view);
                        return 7;
                    }
                }

                // An adapter that is not loaded is reset before the fallback end card is shown.
                if (!controller.isLoaded()) controller.reset();
            }
        }

        if (autoCloseEnabled.get()) {
            showImageEndCard();
            return 1;
        } else {
            showFinalPage(true);
            return 1;
        }
    }

    private void showImageEndCard() {
        // Only video ads get anything here. For other ads nothing is shown, though showEndCard
        // still returns 1.
        if (ad.isVideoAd()) {
            final Campaign2 campaign = ((InterstitialAdWrapper) ad).nativeAd.getCampaign();
            if (campaign.iconCache != null && rootView != null) {
                ImageView imageView = new ImageView(rootView.getContext());
                // The first item of the cached pair is the bitmap, and it fills the root.
                imageView.setImageBitmap(campaign.iconCache.first);
                AdViewUtils.addView(imageView, rootView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER), -1);
                AdElementTags.setElementTag(imageView, 185);
                AdElementTags.setElementTag(rootView, 250);
                layoutEndCardViews(imageView, rootView);

                // The auto-close delay is closeSeconds in ms: 5 gives 5000, and a missing config
                // gives 0.
                scheduleAutoClose((adConfig != null ? adConfig.getCloseSeconds() : 0) * 1000L);
                if (closeButton != null) closeButton.complete();
            } else {
                NativeAdHolder holder = ((InterstitialAdWrapper) ad).overlayAdapter;
                if (holder != null && holder.isReady()) {
                    showEndCardView(holder);
                } else {
                    showFinalPage(true);
                }
            }
        }
    }

    private void releaseMediaView() {
        getEndCardHelper();

        // The media holder is looked up only while mediaPending is still true.
        if (rootView != null && mediaPending) {
            final View holder = rootView.findViewById(R.id.inter_media_holder);
            if (holder != null) { // 销毁播放的mediaview
                mediaPending = false;
                NativeAnimations.fadeOut(holder);

                final AdMediaView mediaView = holder.findViewById(R.id.inter_media_area);
                if (mediaView != null) mediaView.release();
            }
        }
    }

    public final void getPreviousState() {
        // Resumes the close countdown unless it has stopped. The method below pauses it under the
        // same condition.
        if (closeButton != null && !closeButton.stopped) closeButton.resume();
    }

    public final void isCloseAllowed() {
        if (closeButton != null && !closeButton.stopped) closeButton.pause();
    }

    private void setMuteIcon(boolean mute) {
        // In this class ctaButton holds the mute button (inter_mute_button), so only its icon
        // changes.
        if (ctaButton != null) ctaButton.setBackgroundResource(mute ? R.drawable.talmevex_icon_media_mute : R.drawable.talmevex_icon_media_unmute);
    }

    /**
     * Forces the end card flow 5 seconds after loading starts unless onLoadingEnd cancels it
     * first. Invalid ads are skipped.
     */
    private final Runnable autoEndCardTask = new Runnable() {
        @Override
        public void run() {
            if (BaseAd2.isInvalid(ad)) return;
            setState2(5);
            timerPending = false;
        }
    };

    /**
     * True while autoEndCardTask is queued on mainHandler, so that at most one copy is pending.
     */
    private volatile boolean timerPending;

    protected final void resolveLayoutType() {
        // Armed only in state 0. A second loading start while the task is pending does not reset
        // the 5 s window.
        if (getState() == 0 && !timerPending) {
            mainHandler.postDelayed(autoEndCardTask, 5000L);
            timerPending = true;
        }
    }

    protected final void cancelAutoEndCardTimer() {
        // Removes the task only if it is pending and clears the flag so that the timer can be
        // armed again.
        if (timerPending) {
            mainHandler.removeCallbacks(autoEndCardTask);
            timerPending = false;
        }
    }

    /**
     * Shows the default final page, inflating it only if it is missing. The immediate flag decides
     * whether showEndPage runs as well.
     */
    private void showFinalPage(boolean immediate) {
        if (rootView != null) {
            final View loadingLayout = rootView.findViewById(R.id.inter_playable_loading_layout);
            if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    final int closeTimeInSeconds = (adConfig != null ? adConfig.getCloseSeconds() : 0);
                    scheduleAutoClose(closeTimeInSeconds * 1000L);
                    if (closeButton != null) closeButton.complete();
                }
            };

            // The lookup before inflation decides whether click binding, the fade-in and
            // auto-close setup run. They run only on the first inflate, so a second call does not
            // schedule auto-close again.
            View pageView = rootView.findViewById(R.id.inter_final_page);
            if (pageView == null) {
                ResourceUtils.inflateView(rootView.getContext(), R.layout.talmevex_activity_interstitial_video_endcard1_default, rootView, rootView != null);
            }

            View endPage = rootView.findViewById(R.id.inter_end_page_layout);
            // The end page becomes visible on every call, including calls with immediate set to
            // false from setState2.
            if (endPage != null) endPage.setVisibility(View.VISIBLE);

            if (pageView == null) {
                pageView = rootView.findViewById(R.id.inter_final_page);
                if (pageView != null && endPage != null) {
                    getEndCardHelper().bind(rootView, endPage, getLayoutVersion(), 2, adConfig.isFullScreenClick(), endPage);

                    AdElementTags.setElementTag(pageView, 131);
                    AdElementTags.setElementTag(endPage, 108);
                    layoutEndCardViews(pageView, endPage);
                    NativeAnimations.scaleFadeIn(pageView);

                    runnable.run();
                }
            }

            if (immediate && endPage != null && adConfig != null) {
                adConfig.isFullScreenClick();
                showEndPage(endPage);
            }
        }
    }

    // 供外部类调用
    static boolean access$49800(InterstitialVideoView view) {
        // Clears timerPending without removing the queued task and returns false.
        view.timerPending = false;
        return false;
    }

    private void layoutEndCardViews(View ctaView, View adView) {
        if (rootView == null || adConfig == null) return;
        // The CTA view goes to the native ad when CTA clicks are enabled, and otherwise to
        // defaultClickTarget. The ad view follows isAdClickable. Both use source 2 and the
        // full-screen click flag.
        bindClickArea(ctaView, 2, adConfig.isCtaClickable() ? ((InterstitialAdWrapper) ad).nativeAd : defaultClickTarget, adConfig.isFullScreenClick());
        bindClickArea(adView, 2, adConfig.isAdClickable() ? ((InterstitialAdWrapper) ad).nativeAd : defaultClickTarget, adConfig.isFullScreenClick());
    }

    /**
     * Inflates the companion layout into rootView and fills its final page with the adapter's
     * view. The caller sets state 7.
     */
    private void showCompanionEndCard(NativeAdController controller, View view) {
        if (rootView != null) {
            // companion card布局以及事件都放在全局rootView上
            ResourceUtils.inflateView(rootView.getContext(), R.layout.talmevex_activity_interstitial_video_endcard1_compaion, rootView, rootView != null);

            ViewGroup v = (ViewGroup) rootView.findViewById(R.id.inter_end_page_layout);
            // If the inflated layout lacks the end page container, nothing is tagged, bound or
            // scheduled.
            if (v == null) return;

            View pageView = v.findViewById(R.id.inter_final_page);
            AdViewUtils.addView(view, (ViewGroup) pageView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER), -1);

            AdElementTags.setElementTag(view, 250);
            AdElementTags.setElementTag(rootView, 250);
            layoutEndCardViews(view, rootView);

            // Marks the adapter shown before starting the close countdown, which lasts
            // closeSeconds × 1000 ms.
            controller.markShown(1);
            final int closeTimeInSeconds = (adConfig != null ? adConfig.getCloseSeconds() : 0);
            scheduleAutoClose(closeTimeInSeconds * 1000L);
            if (closeButton != null) closeButton.complete();
        }
    }

    // 供外部类调用
    static void access$24500(InterstitialVideoView view, NativeAdHolder holder) {
        view.bindPlayable(holder);
    }

    /**
     * Returns true only when the holder is ready, the root and ad view exist, and the state is 0
     * or 4. A second call after the move to state 5 returns false, so the card is added once.
     */
    protected final boolean showEndCardView(NativeAdHolder holder) {
        final View v = holder.impl.adView;
        if (!holder.isReady()) {
            // A holder that is not ready is reset, and the caller then falls back to another end
            // card.
            holder.impl.reset();
            return false;
        }
        if (rootView == null) return false;
        if (v == null) return false;

        if (getState() == 0 || getState() == 4) {
            // The state moves to 5 before the media is torn down and the layout built.
            setState(5);
            releaseMediaView();
            hideEndPage();

            ResourceUtils.inflateView(rootView.getContext(), R.layout.talmevex_activity_interstitial_video_endcard1_compaion, rootView, rootView != null);

            ViewGroup rv = (ViewGroup) rootView.findViewById(R.id.inter_end_page_layout);
            if (rv == null) return false;

            View pageView = rv.findViewById(R.id.inter_final_page);

            AdViewUtils.addView(v, (ViewGroup) pageView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER), -1);
            AdElementTags.setElementTag(v, 240);
            AdElementTags.setElementTag(rootView, 240);

            layoutEndCardViews(v, rootView);

            // Unlike the companion path, auto-close here is scheduled only when a close button
            // exists.
            if (closeButton != null) {
                final int closeTime = (adConfig != null ? adConfig.getCloseSeconds() : 0);
                scheduleAutoClose(closeTime * 1000L);
                closeButton.complete();
            }

            // Tracking lets createLandingConfig remove this view if another end card replaces it.
            viewTracker.track(v);
            holder.markShown(1);
            return true;
        }

        return false;
    }

    private void bindPlayable(NativeAdHolder holder) {
        if (holder != null && isAutoEndPending()) {
            // When the overlay reports a close while the view is still in state 5, a hidden close
            // button is shown again. The check is posted through TaskExecutor.
            holder.closeListener = new NativeAdHolder.CloseListener() {
                @Override public void onClosed() {
                    TaskExecutor.post(new Runnable() {
                        @Override
                        public final void run() {
                            if (getState() == 5 && closeButton != null) {
                                if (closeButton.getVisibility() != View.VISIBLE) showCloseButton();
                            }
                        }
                    });
                }
            };

            // Event type 138 tags clicks from this overlay, while the media adapter in bindContent
            // uses 185.
            holder.setMonitorCallback(new EndCardListener(138));
            holder.attach(activity);
        }
    }

    // 供外部类调用
    static void access$36400(InterstitialVideoView view) {
        if (view.rootView != null) {
            view.getState();
        }
    }

    @Override
    public final void onTimeUpdate(long progress) {
        // Each progress tick from the takeover controller goes straight to the close button.
        if (closeButton != null) closeButton.updateTime(progress);
    }

    @Override protected final void showCloseButton() {
        super.showCloseButton();
        // Only in state 0, with an active takeover controller and ticks enabled, the takeover
        // countdown restarts after the old one is cancelled.
        if (getState() == 0) {
            final EndCardController controller = this.takeoverController;
            if (controller.isActive() && controller.takeoverTick) {
                if (controller.timer != null) {
                    controller.timer.cancel();
                }
                Campaign2 campaign;
                if (controller.nativeAd != null) {
                    campaign = controller.nativeAd.getCampaign();
                } else {
                    campaign = null;
                }
                // 优先用素材里的关闭时长，取不到再用配置的秒数
                long closeDelay = 0L;
                if (campaign != null) {
                    Campaign2.CloseConfig closeConfig = campaign.closeConfig;
                    closeDelay = closeConfig != null ? closeConfig.delay : 0L;
                    if (closeDelay <= 0L) {
                        closeDelay = campaign.getCloseDelay();
                    }
                }
                if (closeDelay <= 0L) {
                    int seconds = controller.options != null ? controller.options.closeSeconds : 0;
                    closeDelay = seconds < 0 ? TimeUtils.SECONDS.toMillis(15) : seconds * 1000L;
                }
                // The countdown ticks once a second.
                controller.timer = new EndCardCloseCountdown(controller, closeDelay, TimeUtils.SECONDS.toMillis(1));
                controller.timer.start();
            }
        }
    }

    @Override
    public final void setState(int state) {
        super.setState(state);

        // On entering state 9 for a non-playable ad, onPause runs 50 ms later through rootView
        // unless the activity is finishing.
        if (state == 9 && !isFullscreenPlayable() && rootView != null) {
            rootView.postDelayed(new Runnable() {
                @Override public void run() {
                    if (!activity.isFinishing()) onPause();
                }
            }, 50L);
        }
    }

    @Override protected final void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // Records visibility, which onVideoStart reads to decide whether to resume the close and
        // CTA timers.
        viewVisible = visible;
    }

    @Override
    public void onFocusChanged(boolean hasFocus, boolean visible) {
        // Completes the close button on every focus change. When visible in state 0, setState2
        // runs once the takeover controller is attached.
        if (closeButton != null) closeButton.complete();
        if (visible && getState() == 0) {
            runWhenAttached(takeoverController, new Runnable() {
                @Override
                public final void run() {
                    setState2(1);
                }
            });
        }
    }

    @Override
    public void onBackupLoad(String message) {
        // Cancels the 5 s auto-end timer first so that it cannot start a second end card flow,
        // then posts setState2.
        cancelAutoEndCardTimer();
        TaskExecutor.post(new Runnable() {
            @Override
            public final void run() {
                setState2(4);
            }
        });
    }

    @Override public final void resumeCountdown() {
        super.resumeCountdown();
        final int state = getState();

        // The close and CTA timers resume only once auto-close is off or a bitmap is cached, the
        // same rule bindContent uses.
        if (!autoCloseEnabled.get() || ((InterstitialAdWrapper) ad).nativeAd.getCampaign().iconCache != null) {
            if (closeTimer != null && closeTimer.isPaused()) {
                closeTimer.resume();
            }
            if (ctaTimer != null && ctaTimer.isPaused()) {
                ctaTimer.resume();
            }
        }

        NativeAdHolder holder = ((InterstitialAdWrapper) ad).overlayAdapter;
        if (holder != null) {
            if (holder.impl.loader != null) {
                final WebAdLoader loader = holder.impl.loader;
                // Unpauses the web loader and then resumes playback and both of its web views.
                loader.paused = false;

                loader.resumePlayback();
                if (loader.primaryView != null) {
                    loader.primaryView.onResume();
                }

                if (loader.secondaryView != null) {
                    loader.secondaryView.onResume();
                }
            }
        }

        takeoverController.resume(false);

        // Playback restarts only in state 0 or 3 if it was playing at pause. Clearing wasPlaying
        // keeps a second resume without a pause in between from restarting it.
        if (state == 0 || state == 3) {
            final VideoController controller = getVideoController();
            if (controller != null && controller.isPaused() && wasPlaying) {
                controller.play();
                wasPlaying = false;
            }
        }

        // 恢复倒计时等待超时处理
        if (closeButton != null && !closeButton.stopped) closeButton.resume();

        // 恢复自动关闭计时
        if (autoCloseTimer != null && autoCloseTimer.isPaused()) autoCloseTimer.resume();

        if (endTimer != null && endTimer.isPaused()) endTimer.resume();
    }

    @Override public final void pauseCountdown() {
        super.pauseCountdown();

        if (closeTimer != null) closeTimer.pause();
        if (ctaTimer != null) ctaTimer.pause();

        if (endTimer != null) endTimer.pause();

        // 暂停自动关闭计时
        if (autoCloseTimer != null) autoCloseTimer.pause();

        // The overlay's web loader is made inactive, which resumeCountdown undoes.
        NativeAdHolder holder = ((InterstitialAdWrapper) ad).overlayAdapter;
        if (holder != null) {
            if (holder.impl.loader != null) holder.impl.loader.setActive(false);
        }

        takeoverController.pause(false);

        final VideoController controller = getVideoController();
        // Whether playback was running has to be read before pause() is called, or the resume
        // check would always see false.
        wasPlaying = controller != null && controller.isPlaying();
        if (wasPlaying) {
            controller.pause();
        }

        // 暂停倒计时等待超时处理
        if (closeButton != null && !closeButton.stopped) closeButton.pause();
    }

    @Override
    protected boolean canFinish(boolean close) {
        // Returns whether the screen may close. For example, a close of true in state 0, not
        // loaded, returns false and starts the end card flow. A later close in state 1 returns
        // true only if showEndCardLayout did not handle it.
        final int state = getState();
        // In the loaded state 0, tracking stops, timers are released and the view pauses, and then
        // the caller's choice is returned.
        if (isStateLoaded() && state == 0) {
            pauseAdTracking();

            releaseTimers(true);
            if (closeButton != null) closeButton.complete();
            onPause();
            return close;
        }

        if (state == 0) {
            pauseAdTracking();
            setState2(2);
            return false;
        } else if (state == 5) {
            boolean handled = false;

            // In state 5 with a ready end card, an unhandled layout falls back to auto-close after
            // skipSeconds × 1000 ms. An unhandled case ends by returning close.
            if (isEndCardReady()) {
                handled = showEndCardLayout();
                if (closeButton != null) {
                    closeButton.complete();
                    if (!handled) scheduleAutoClose((adConfig != null ? adConfig.getSkipSeconds() : 0) * 1000L);
                }
            }

            if (handled && ad != null) {
                return false;
            }
        }

        if (state == 1 || state == 7) {
            boolean handled = showEndCardLayout();
            return close && !handled;
        }

        return close;
    }

    @Override public final void onAutoClose() {
        // An auto-close goes through the same end card flow as the other triggers.
        setState2(4);
    }

    @Override public final void onDestroy2() {
        // Both adapters are destroyed and cleared, and the loading timeout and end card task are
        // cancelled, before the parent teardown runs.
        if (ad != null) {
            if (((InterstitialAdWrapper) ad).overlayAdapter != null) {
                ((InterstitialAdWrapper) ad).overlayAdapter.destroy();
                ((InterstitialAdWrapper) ad).overlayAdapter = null;
            }

            if (((InterstitialAdWrapper) ad).mediaAdapter != null) {
                ((InterstitialAdWrapper) ad).mediaAdapter.destroy();
                ((InterstitialAdWrapper) ad).mediaAdapter = null;
            }
        }

        if (loadingTimeout != null) {
            TaskExecutor.cancel(loadingTimeout);
        }

        if (endCardTask != null) {
            TaskExecutor.cancel(endCardTask);
        }

        super.onDestroy2();
    }

    @Override
    public void stopTimers(boolean backup) {
        // Releases and clears the auto-close and end timers.
        if (autoCloseTimer != null) {
            autoCloseTimer.release();
            autoCloseTimer = null;
        }

        if (endTimer != null) {
            endTimer.release();
            endTimer = null;
        }
    }

    @Override
    protected final void bindEndCardLayout() {
        super.bindEndCardLayout();

        final NativeAdImpl nativeAd = adData;
        if (nativeAd != null) {
            final VideoController controller = nativeAd.getVideoController();
            if (controller != null) {
                // Mute button. While auto-close is on it stays hidden until onVideoStart shows it
                // and wires the toggle.
                ctaButton = (Button) findView(R.id.inter_mute_button);
                if (!autoCloseEnabled.get() && ctaButton != null) {
                    ctaButton.setVisibility(View.VISIBLE);
                    setMuteIcon(controller.isMuted());
                    ctaButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            controller.mute(!controller.isMuted());
                        }
                    });
                }

                VideoController.LifeCallback lifeCallback = new VideoController.LifeCallback() {
                    @Override
                    public void onVideoStart() {
                        // compareAndSet makes this switch run only on the first start, even if
                        // start callbacks repeat. Ticks are enabled, the takeover countdown
                        // starts, the auto-close timer is dropped, timers resume only if visible,
                        // and the layout moves from version 3 to 1.
                        if (autoCloseEnabled.compareAndSet(true, false)) {
                            if (closeButton != null) {
                                closeButton.complete();
                                closeButton.setTakeoverTickEvent(true);

                                takeoverController.takeoverTick = (true);
                                showCloseButton();
                            }

                            controller.notifyPlayViewRegister();

                            if (autoCloseTimer != null) {
                                autoCloseTimer.release();
                                autoCloseTimer = null;
                            }

                            if (viewVisible) {
                                if (closeTimer != null) closeTimer.resume();
                                if (ctaTimer != null) ctaTimer.resume();
                            }

                            if (ctaButton != null) {
                                ctaButton.setVisibility(View.VISIBLE);
                            }

                            if (rootView != null) {
                                getEndCardHelper().update(rootView, getLayoutVersion());
                                enableBlurEffect();
                            }

                            setMuteIcon(controller.isMuted());
                            if (ctaButton != null) ctaButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    controller.mute(!controller.isMuted());
                                }
                            });
                        }

                        // Takeover is enabled on native ads that support extras, but only in the
                        // loaded state.
                        if (nativeAd instanceof NativeAdWithExtras && isStateLoaded()) {
                            ((NativeAdWithExtras) nativeAd).takeoverEnabled = true;
                        }

                        getEndCardHelper().refresh();
                    }

                    @Override
                    public void onVideoPlay() {

                    }

                    @Override
                    public void onVideoPause() {

                    }

                    @Override
                    public void onVideoEnd() {

                    }

                    @Override
                    public void onMuteChange(boolean mute) {
                        setMuteIcon(mute);
                    }

                    @Override
                    public void onLoadingStart() {
                        // A load stall that lasts longer than 5 seconds forces the end card
                        // through autoEndCardTask, and the end of loading cancels it.
                        resolveLayoutType();
                    }

                    @Override
                    public void onLoadingEnd() {
                        cancelAutoEndCardTimer();
                    }
                };
                // The lifecycle callback is wrapped with takeoverController, the same as the
                // progress listener below.
                controller.setVideoLifeCallback(new EndCardVideoCallback(takeoverController, lifeCallback));

                controller.setLoadHTMLCallback(new VideoController.LoadHtmlCallback() {});

                VideoController.ProgressListener progressListener = new VideoController.ProgressListener() {
                    @Override
                    public void onProgressChange(int currentTime, int duration) {
                        // Refreshes the end card helper on every progress tick.
                        getEndCardHelper().refresh();

                        if (!pageShown) {
                            if (rootView != null) {
                                getState();
                            }
                        }
                    }
                };
                controller.setProgressChangeListener(new EndCardProgressListener(takeoverController, progressListener));

                // Backup loads lead to onBackupLoad, which starts the end card flow.
                controller.setBackupLoadCallback(this);
            }
        }
    }

    @Override protected void applyCloseVisibility() {
        super.applyCloseVisibility();
        if (closeButton != null) {
            // The close button shows during the countdown, and tick events follow auto-close being
            // off. The same flag goes to the takeover controller so that showCloseButton's
            // countdown matches.
            closeButton.setShowCloseButtonInCountdown(true);
            closeButton.setTakeoverTickEvent(!autoCloseEnabled.get());

            takeoverController.takeoverTick = !autoCloseEnabled.get();

            if (isStateLoaded()) {
                setCloseImageResource(R.drawable.talmevex_icon_close_white);
            }
        }
    }

    @Override
    public final LandingConfig getLandingConfig(Context context, String url, int clickPos) {
        // Only state 1 gets a custom landing config. It uses the measured root height, 0 without a
        // root, and the ad's orientation.
        if (getState() != 1) return super.getLandingConfig(context, url, clickPos);

        final int orientation = AdPositionHelper.getPosition(adData);
        final int height = rootView != null ? rootView.getMeasuredHeight() : 0;
        final LandingConfig config = new LandingConfig(LandingPageActivity.class, 1, height,
                orientation);
        return config;
    }


    /** The end card did not load in time: the loading page goes and the final page comes. */
    final void completeEndCard() {
        // Runs while the state is still 4 from setState2, so createLandingConfig goes on to choose
        // the fallback end card.
        if (rootView != null) {
            View loadingLayout = rootView.findViewById(R.id.inter_playable_loading_layout);
            if (loadingLayout != null) {
                loadingLayout.setVisibility(View.GONE);
            }
        }
        createLandingConfig();
    }
}
