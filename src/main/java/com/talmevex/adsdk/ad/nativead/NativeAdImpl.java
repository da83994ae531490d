/*
 * Implements a native ad that loads its main image, binds an app's views to the ad and turns
 * touches on them into clicks. Loading picks an image URL from the campaign, downloads it through
 * CacheLoader, uploads the bitmap as a texture and reports the result to the load callback. Each
 * registerViewForInteraction form validates the root, tags views and fills text, then reaches
 * bindViewsInternal, which binds the icon, AdChoices and media views, sets click areas, builds a
 * MediaRenderer and starts tracking. Clicks arrive through onLayout, which resolves a Context and
 * opens the landing. rootView, mediaView and mediaRenderer are set during binding and cleared
 * again by closeAd and releaseResources.
 */
package com.talmevex.adsdk.ad.nativead;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.a.a.a.a.h.g;
import com.talmevex.adsdk.R;
import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.api.adview.AdChoiceView;
import com.talmevex.adsdk.api.adview.AdIconView;
import com.talmevex.adsdk.api.adview.AdMediaView;
import com.talmevex.adsdk.api.adview.VideoController;
import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.api.base.AdStatusChecks;
import com.talmevex.adsdk.api.nativead.NativeAd;
import com.talmevex.adsdk.api.nativead.NativeAdViewBinder;
import com.talmevex.adsdk.base.cache.CacheLoader;
import com.talmevex.adsdk.base.cache.ImageCallback;
import com.talmevex.adsdk.base.cache.ImageEntry;
import com.talmevex.adsdk.base.cache.ImageLoader;
import com.talmevex.adsdk.base.common.PointPair;
import com.talmevex.adsdk.base.common.lifecycle.ActivityTracker;
import com.talmevex.adsdk.base.common.graphics.TextureUploader;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.utils.ActivityUtils;
import com.talmevex.adsdk.base.common.utils.ResourceUtils;
import com.talmevex.adsdk.base.common.utils.StringUtils;
import com.talmevex.adsdk.base.file.CacheDirs;
import com.talmevex.adsdk.base.render.MediaAsset;
import com.talmevex.adsdk.base.render.MediaRenderer;
import com.talmevex.adsdk.base.render.RendererFactory;
import com.talmevex.adsdk.engine.load.LoadParams;
import com.talmevex.adsdk.engine.load.AdLoadListener2;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.campaign.Campaign2.AdStyle;
import com.talmevex.adsdk.inner.campaign.Campaign2.Creative2;
import com.talmevex.adsdk.inner.element.AdElementTags;
import com.talmevex.adsdk.inner.element.BoundsListener;
import com.talmevex.adsdk.inner.landing.AdRegistry;
import com.talmevex.adsdk.inner.metric.AdEventLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Besides NativeAd, this is the BoundsListener whose onLayout callback drives clicks; type 4
 * campaigns get extra handling here: a fixed posIndex, an attach listener on the root, an icon
 * fallback for the image, and finish() on close.
 */
public class NativeAdImpl extends BaseAd2<NativeAd, Campaign2> implements NativeAd, BoundsListener {
    /**
     * Root container from the last binding; set in bindViewsInternal and cleared by closeAd and
     * releaseResources, so it is null before binding and after teardown.
     */
    protected ViewGroup rootView;
    /**
     * Set only when the bound media view lies inside the root; released and nulled on close and on
     * release.
     */
    protected AdMediaView mediaView;
    /**
     * Preferred Context for clicks; when it is unset or collected, onLayout falls back to the
     * root's activity, then the resumed activity, then the app context.
     */
    public WeakReference<Activity> activityRef;
    /**
     * Passed to AdMediaView.bindAd; null unless assigned elsewhere, and reset to null by
     * releaseResources.
     */
    protected ImageCallback imageCallback = null;
    /**
     * Texture id for a bitmap applied with mode 1, which is the icon path in loadAssetInto; stays
     * null until the upload finishes, or if it throws.
     */
    private Integer iconImageId;
    /**
     * Texture id for a bitmap applied with mode 2, the main image from loadMediaImage.
     */
    public Integer mainImageId;
    /**
     * Click mode handed to every bindClickArea call; starts at 2 and is overwritten by bindViews
     * from the campaign's AdStyle, which also gives 2 when there is no style.
     */
    public int assetMode = 2;
    /**
     * stateValue saved per position by switchState, keyed by the position that was current when it
     * was saved.
     */
    private final Map<Integer, Integer> previousStates = new HashMap<>();
    private int currentPosition;
    protected MediaRenderer mediaRenderer;
    /**
     * When true, click handling skips looking up an activity from the root view and uses the
     * resumed activity directly.
     */
    public boolean forceAppContext = false;
    /**
     * The handler this instance put on the video controller, kept so a later registration can tell
     * its own handler apart from one set by the app.
     */
    private VideoController.VideoLifeCallback videoLifeCallback;
    /**
     * isDestroyed reports the inverse of this flag, so applyBitmap does nothing until it is set
     * true.
     */
    public boolean alive = false;
    /** The ad's place in the app's feed, when the app gives one. */
    public Integer position;
    /**
     * Latches on the first accepted bitmap, so applyBitmap uploads at most one texture per ad.
     */
    boolean bitmapLoaded = false;

    /**
     * For type 4 campaigns the campaign's posIndex is set to 1 as soon as the ad is built.
     */
    public NativeAdImpl(LoadParams loadParams) {
        super(loadParams);
        if (getCampaign().getType() == 4) {
            getCampaign().posIndex = 1;
        }
    }

    /**
     * Saves the inherited stateValue under the current position and restores the value saved for
     * the new position, or 0 if there is none. E.g. at position 0 with stateValue 3,
     * switchState(5) stores 3 under 0 and sets 0; a later switchState(0) stores 0 under 5 and
     * restores 3.
     */
    public final void switchState(int position) {
        Integer value = stateValue;
        previousStates.put(currentPosition, value);
        currentPosition = position;
        Integer cached = previousStates.get(position);
        stateValue = cached != null ? cached : 0;
    }

    /**
     * Handles a click: builds the start and end touch points, lets an interceptor consume the
     * touch, and when clicks are enabled resolves a Context and the landing, then calls
     * performClick with height passed before width.
     */
    @Override
    public final void onLayout(int endX, int endY, int startX, int startY, int width, int height) {
        PointPair pointPair = new PointPair();
        pointPair.end = new Point(endX, endY);
        pointPair.start = new Point(startX, startY);
        // An interceptor that reports it handled the touch consumes it: no click is recorded and
        // no landing is resolved.
        if (this.clickInterceptor != null && this.clickInterceptor.get() != null
                && this.clickInterceptor.get().interceptClick()) {
            return;
        }
        if (clickEnabled) {
            Campaign2 campaign = getCampaign();
            WeakReference<Activity> activityRef = this.activityRef;
            Context context = activityRef != null ? activityRef.get() : null;
            // Without a live activityRef, the activity holding rootView is tried first and the
            // resumed activity second; forceAppContext skips the rootView lookup, and a failure in
            // that lookup is ignored.
            if (context == null) {
                if (!forceAppContext) {
                    try {
                        Activity activity = ActivityUtils.getActivity(rootView);
                        if (activity != null) {
                            context = activity;
                        }
                    } catch (Exception ignored) {
                    }
                    if (context == null) {
                        context = ActivityTracker.getResumedActivity();
                    }
                } else {
                    context = ActivityTracker.getResumedActivity();
                }
            }
            // The app context is the last resort, so the landing always gets a non-null Context.
            Context realContext = context == null ? sdkEnvironment.appContext : context;
            Campaign2.Landing landing = campaign.getLanding();
            // resolveLanding gets the deeplink, landing URL, redirect limit and web mode; its
            // result goes with the touch points and the view size to performClick.
            performClick(pointPair, height, width, AdRegistry.resolveLanding(realContext, landing.deeplink, landing.landUrl, landing.redirectLimit, landing.webMode, this));
            MediaRenderer mediaRenderer = this.mediaRenderer;
            // With a renderer that has media events, the click is also sent as an
            // adUserInteraction event whose payload carries interactionType CLICK.
            if (mediaRenderer != null) {
                com.a.a.a.a.a.a.a_2 adInteractionType = com.a.a.a.a.a.a.a_2.CLICK;
                if (mediaRenderer.mediaEvents != null) {
                    com.a.a.a.a.a.a.b mediaEvents = mediaRenderer.mediaEvents;
                    g.a(adInteractionType, "InteractionType is null");
                    g.b(mediaEvents.a);
                    JSONObject payload = new JSONObject();
                    com.a.a.a.a.h.c.a(payload, "interactionType", adInteractionType);
                    mediaEvents.a.c_3.a("adUserInteraction", payload);
                    adInteractionType.toString();
                }
            }
        }
    }

    /**
     * Size comes from the first native creative; both this and getMainImageHeight return 0 when
     * the campaign has none.
     */
    @Override
    public int getMainImageWidth() {
        Creative2 firstImageAsset = getFirstImageAsset();
        return firstImageAsset != null ? firstImageAsset.width : 0;
    }

    @Override
    public int getMainImageHeight() {
        Creative2 firstImageAsset = getFirstImageAsset();
        return firstImageAsset != null ? firstImageAsset.height : 0;
    }

    /**
     * Picks the URL to fetch and records its origin on the campaign: a non-empty native adm gives
     * source image; failing that, a type 4 campaign uses its icon's content with source icon;
     * otherwise source is none, loadId null and the result null. E.g. empty adm, type 4, icon
     * content present: returns that content and sets source to icon.
     */
    private static String resolveImageSource(Campaign2 campaign) {
        String from;
        String adm = campaign.getNativeAdm();
        if (!StringUtils.isNotEmpty((CharSequence) adm)) {
            if (campaign.getType() != 4) {
                campaign.source = "none";
                campaign.loadId = null;
                return null;
            }
            Creative2 icon = campaign.getIcon();
            adm = icon != null ? icon.content : null;
            if (!StringUtils.isNotEmpty((CharSequence) adm)) {
                campaign.source = "none";
                campaign.loadId = null;
                return null;
            }
            from = "icon";
        } else {
            from = "image";
        }
        campaign.source = from;
        campaign.loadId = adm;
        return adm;
    }

    /**
     * Loads url into an ImageView through ImageLoader or into an AdIconView through loadIcon;
     * other view types and empty URLs are ignored. isVideo only decides whether the backup retry
     * callback is attached.
     */
    private void loadAssetInto(View view, String url, boolean isVideo, String backup) {
        if (StringUtils.isEmpty((CharSequence) url))
            return;
        ImageCallback bridgeCallback = null;
        if (isVideo && StringUtils.isNotEmpty((CharSequence) backup)) {
            // On failure, retry with the backup URL on the main thread
            bridgeCallback = new ImageCallback() {
                @Override
                public final void onError(final int code, final String message, final String mimeType) {
                    TaskExecutor.runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            loadAssetInto(view, backup, false, null);
                        }
                    });
                }

                @Override
                public final void onSuccess(Bitmap bitmap, final ImageEntry entry) {
                    applyBitmap(bitmap, 1);
                }
            };
        }
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            // The scale type is read before the loader is built and written back afterwards, so
            // the view keeps the scale type it had before this call.
            ImageView.ScaleType originalScaleType = imageView.getScaleType();
            ImageLoader imageLoader = new ImageLoader(imageView, isVideo);
            imageView.setScaleType(originalScaleType);
            if (bridgeCallback != null) {
                imageLoader.addCallback(bridgeCallback);
            }
            imageLoader.load(url);
        } else {
            if (view instanceof AdIconView) {
                ((AdIconView) view).loadIcon(url, bridgeCallback);
            }
        }
    }

    /**
     * Binds without validateRoot or AdStyle handling: the caller picks the interaction mode and
     * extra views, and the icon image is always loaded.
     */
    public void bindViewsWithImage(ViewGroup viewGroup, AdMediaView adMediaView, ImageView imageView, AdChoiceView adChoiceView, List<View> list, int interactionMode, View... extraViews) {
        bindViewsInternal(viewGroup, adMediaView, imageView, adChoiceView, list, interactionMode, true, extraViews);
    }

    /**
     * Applies the campaign's AdStyle, defaulting to click mode 2 with clickable media and
     * container when there is no style, then binds with interaction mode 1, so this path always
     * builds a MediaRenderer.
     */
    private void bindViews(ViewGroup viewGroup, AdMediaView adMediaView, View imageView, AdChoiceView adChoiceView, List<View> list, boolean bindImage) {
        AdStyle adStyle = getCampaign().adStyle;
        int mode = adStyle != null ? adStyle.getClickType() : 2;
        boolean mediaClickable = adStyle != null ? adStyle.isMediaViewClickable() : true;
        boolean containerClickable = adStyle != null ? adStyle.isContainerClickable() : true;
        this.assetMode = mode;
        if (adMediaView != null) {
            adMediaView.setMediaAreaClickable(mediaClickable);
            adMediaView.setOtherClickAreaClick(mediaClickable);
        }
        bindViewsInternal(viewGroup, adMediaView, imageView, adChoiceView, list, 1, bindImage, new View[]{null});
        // A clickable container makes the whole root a click area; otherwise any touch listener on
        // the root is cleared.
        if (containerClickable) {
            NativeAdCreator.bindClickArea(viewGroup, viewGroup, 1, this, this.assetMode);
        } else {
            viewGroup.setOnTouchListener(null);
        }
    }

    /**
     * Common binding step; a view is bound only when it lies inside viewGroup, and views outside
     * it are tagged but otherwise left alone.
     */
    protected void bindViewsInternal(ViewGroup viewGroup, AdMediaView adMediaView, View view, AdChoiceView adChoiceView, List<View> list, int interactionMode, boolean bindImage, View... extraViews) {
        ViewGroup mediaGroup = adMediaView;
        Campaign2 campaign = getCampaign();
        boolean trackAttach = campaign != null && campaign.getType() == 4;
        // For type 4 campaigns the attach listener follows the root: it is taken off a previous,
        // different root before being put on the new one.
        if (trackAttach) {
            ViewGroup previousRoot = this.rootView;
            if (previousRoot != null && previousRoot != viewGroup) {
                detachAttachListener(previousRoot);
            }
        }
        this.rootView = viewGroup;
        if (trackAttach) {
            if (this.attachListener == null) {
                this.attachListener = new AttachListener(this);
            }
            // Removing before adding keeps the listener from being registered twice when the same
            // root is bound again.
            viewGroup.removeOnAttachStateChangeListener(this.attachListener);
            viewGroup.addOnAttachStateChangeListener(this.attachListener);
        }
        AdElementTags.setElementTag(this.rootView, 150);
        // render_style is a bit set: 1 on its own, replaced by 5 when the icon binds, with 8 for
        // AdChoices and 2 for media ORed in. E.g. icon, AdChoices and media all inside the root
        // give 5|8|2 = 15; media alone gives 1|2 = 3.
        int renderStyle = 1;
        Campaign2 boundCampaign = getCampaign();
        if (view != null && boundCampaign != null) {
            AdElementTags.setElementTag(view, 100);
            if (isDescendant(viewGroup, view)) {
                if (bindImage) {
                    Creative2 icon = boundCampaign.getIcon();
                    String str = icon != null ? icon.content : null;
                    // The fallback is the cached file path for the resolved id when adx is
                    // supported, otherwise the native adm URL.
                    String fallback;
                    if (boundCampaign.isAdxSupported()) {
                        fallback = CacheDirs.getCachedPath(sdkEnvironment.appContext, boundCampaign.getResolvedId());
                    } else {
                        fallback = boundCampaign.getNativeAdm();
                    }
                    // An icon URL is loaded with the fallback as its backup; with no icon URL the
                    // fallback is loaded directly, but only when the campaign type fails
                    // isReadyStatus.
                    if (StringUtils.isNotEmpty((CharSequence) str)) {
                        loadAssetInto(view, str, true, fallback);
                    } else if (!AdStatusChecks.isReadyStatus(boundCampaign.getType())) {
                        loadAssetInto(view, fallback, false, null);
                    }
                }
                NativeAdCreator.bindClickArea(viewGroup, view, interactionMode, this, this.assetMode);
                renderStyle = 5;
            }
        }
        if (adChoiceView != null) {
            AdElementTags.setElementTag(adChoiceView, 145);
            if (isDescendant(viewGroup, adChoiceView)) {
                prepareAdChoice();
                adChoiceView.bindAdData(campaign);
                renderStyle |= 8;
            }
        }
        if (adMediaView != null) {
            AdElementTags.setElementTag(adMediaView, 130);
            if (isDescendant(viewGroup, adMediaView)) {
                bindMediaView(adMediaView);
                NativeAdCreator.bindClickArea(viewGroup, adMediaView, interactionMode, this, this.assetMode);
                renderStyle |= 2;
                this.mediaView = adMediaView;
            }
        }
        // Extra clickable views from collectClickViews get the same interaction mode and click
        // mode; null entries are skipped.
        for (View clickView : NativeAdCreator.collectClickViews(list)) {
            if (clickView != null) {
                NativeAdCreator.bindClickArea(viewGroup, clickView, interactionMode, this, this.assetMode);
            }
        }
        // Only interaction mode 1 builds a renderer; it is hosted on the inter_media_holder view
        // if the root has one, else on the media view, else on the root itself.
        if (interactionMode == 1) {
            View findViewById = this.rootView.findViewById(R.id.inter_media_holder);
            if (findViewById == null) {
                if (adMediaView == null) {
                    findViewById = this.rootView;
                } else {
                    findViewById = mediaGroup;
                }
            }
            this.mediaRenderer = RendererFactory.getInstance().createRenderer(buildAssetList(), supportsVideo(), findViewById, extraViews);
        }
        // These steps run last, after every view is bound, so render_style and attachedView
        // describe this binding when tracking starts.
        putExtra("render_style", Integer.valueOf(renderStyle));
        onRenderComplete();
        attachedView = viewGroup;
        startTracking();
    }

    /**
     * Returns the view only if it lies inside the group, so a view outside the root is treated as
     * not supplied.
     */
    private static <T extends View> T findViewInGroup(ViewGroup viewGroup, T view) {
        return isDescendant(viewGroup, view) ? view : null;
    }

    private void detachAttachListener(ViewGroup viewGroup) {
        if (viewGroup != null && this.attachListener != null) {
            viewGroup.removeOnAttachStateChangeListener(this.attachListener);
        }
    }

    /**
     * Walks up the parent chain from view; a view counts as inside itself, and the walk returns
     * false at a null view or at a parent that is not a View, such as the view hierarchy's root.
     */
    private static boolean isDescendant(ViewGroup viewGroup, View view) {
        if (view == null) {
            return false;
        }
        View current = view;
        while (current != null) {
            if (current == viewGroup) {
                return true;
            }
            if (!(current.getParent() instanceof View)) {
                return false;
            }
            current = (View) current.getParent();
        }
        return false;
    }

    /**
     * 0 and 8 are View.VISIBLE and View.GONE, so a hidden control takes no layout space.
     */
    private static void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? 0 : 8);
        }
    }

    /**
     * Selection mirrors muted, so a selector background still reflects the state on a control that
     * is not an ImageView; ImageViews also get the matching icon.
     */
    static void updateMuteButton(View view, boolean muted) {
        if (view != null) {
            view.setSelected(muted);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(muted ? R.drawable.talmevex_icon_media_mute : R.drawable.talmevex_icon_media_unmute);
            }
        }
    }

    /**
     * Selected means paused here: selection is the inverse of playing, the opposite of the mute
     * button's convention.
     */
    static void updatePlayPauseButton(View view, boolean playing) {
        if (view != null) {
            view.setSelected(!playing);
            if (view instanceof ImageView) {
                ((ImageView) view).setImageResource(playing ? R.drawable.talmevex_icon_media_pause : R.drawable.talmevex_icon_media_play);
            }
        }
    }

    /**
     * Binds a text view only when it lies inside the root: in auto mode it shows text or, when
     * that is empty, the string resource tagId; in either mode it is tagged and added to list,
     * which later stops it being retagged as a plain clickable view.
     */
    private static void bindTextView(TextView textView, String text, int tagId, boolean useCampaign, int tag, ViewGroup viewGroup, List<View> list) {
        if (textView != null) {
            if (isDescendant(viewGroup, textView)) {
                if (useCampaign) {
                    textView.setText(TextUtils.isEmpty(text) ? ResourceUtils.getStringWithArgs(textView.getContext(), tagId, new Object[0]) : text);
                }
                AdElementTags.setElementTag(textView, tag);
                list.add(textView);
            }
        }
    }

    /**
     * Checks in a fixed order and reports only the first failure: null root 801, expired ad 800,
     * already registered 802. Only a non-null, unexpired, unregistered root returns true, with
     * nothing reported.
     */
    private boolean validateRoot(ViewGroup rootView) {
        int error;
        if (rootView == null) {
            error = 801;
        } else if (this.hasExpired()) {
            error = 800;
        } else {
            if (!registered) {
                return true;
            }
            error = 802;
        }
        reportError(error, AdError.getMessage(error));
        return false;
    }

    /**
     * Same as the six-argument form with autoLoadEnabled false, so the icon image is not loaded.
     */
    @Override
    public void registerViewForInteraction(ViewGroup container, AdMediaView mediaView, ImageView iconView, AdChoiceView choiceView, List<View> clickableViews) {
        registerViewForInteraction(container, mediaView, iconView, choiceView, clickableViews, false);
    }

    /**
     * Default tags go only on untagged views: the media, icon and AdChoices views get 130, 100 and
     * 145, the values bindViewsInternal also sets, and any other view 118. autoLoadEnabled is
     * passed on as the flag that decides whether the icon image is loaded.
     */
    @Override
    public void registerViewForInteraction(ViewGroup container, AdMediaView mediaView, ImageView iconView, AdChoiceView choiceView, List<View> clickableViews, boolean autoLoadEnabled) {
        if (!validateRoot(container))
            return;
        if (clickableViews != null) {
            for (View view : clickableViews) {
                if (view != null && AdElementTags.getElementTag(view) == null) {
                    int resId = 118;
                    if (view == mediaView) {
                        resId = 130;
                    } else if (view == iconView) {
                        resId = 100;
                    } else if (view == choiceView) {
                        resId = 145;
                    }
                    AdElementTags.setElementTag(view, resId);
                }
            }
        }
        bindViews(container, mediaView, iconView, choiceView, clickableViews, autoLoadEnabled);
    }

    /**
     * Binder path: keeps only optional views inside the root, fills text in AUTO mode, tags
     * clickable views, binds through bindViews, then wires the mute, play and pause, and close
     * controls. A null binder or failed validateRoot does nothing further; a media view outside
     * the root reports 801 and binds nothing.
     */
    @Override
    public void registerViewForInteraction(NativeAdViewBinder binder) {
        if (!(binder == null)) {
            if (validateRoot(binder.getRootView())) {
                ViewGroup rootView = binder.getRootView();
                AdMediaView adMediaView = binder.getMediaView();
                AdChoiceView adChoiceView = findViewInGroup(rootView, binder.getAdChoiceView());
                TextView adLabelView = findViewInGroup(rootView, binder.getAdLabelView());
                View closeView = findViewInGroup(rootView, binder.getCloseView());
                if (adMediaView != null && !isDescendant(rootView, adMediaView)) {
                    reportError(801, "AdMediaView must be a child of the Native ad root ViewGroup.");
                } else {
                    List<View> arrayList = new ArrayList<>();
                    boolean autoBind = binder.getAssetBindingMode() == com.talmevex.adsdk.api.nativead.NativeAdViewBinder.AssetBindingMode.AUTO;
                    bindTextView(binder.getTitleView(), getTitle(), R.string.talmevex_title_default, autoBind, 105, rootView, arrayList);
                    bindTextView(binder.getDescriptionView(), getDescription(), R.string.talmevex_description_default, autoBind, 112, rootView, arrayList);
                    // The call-to-action fallback is the install string when the ad has a bundle
                    // id and the generic one otherwise.
                    bindTextView(binder.getCallToActionView(), getCallToAction(), TextUtils.isEmpty(getBundleId()) ? R.string.talmevex_cta_default : R.string.talmevex_cta_install, autoBind, 120, rootView, arrayList);
                    if (autoBind && adLabelView != null) {
                        adLabelView.setText(getAdLabel(adLabelView.getContext()));
                    }
                    if (autoBind) {
                        TextView domainView = binder.getDomainView();
                        if (domainView != null) {
                            String advertiser = getAdvertiser();
                            // An empty advertiser hides the domain view rather than leaving its
                            // old text shown.
                            if (TextUtils.isEmpty(advertiser)) {
                                domainView.setVisibility(8);
                            } else {
                                domainView.setText(advertiser);
                                domainView.setVisibility(0);
                            }
                        }
                    }
                    for (View clickableView : binder.getClickableViews()) {
                        // Views already added by bindTextView, repeats and views outside the root
                        // are skipped.
                        if (clickableView != null && !arrayList.contains(clickableView) && isDescendant(rootView, clickableView)) {
                            // Untagged views are tagged 118 and asset tags are kept; any other tag
                            // is replaced by 118 unless it is reserved.
                            Integer tag = NativeAdCreator.readTag(clickableView);
                            if (tag == null) {
                                AdElementTags.setElementTag(clickableView, 118);
                            } else if (!NativeAdCreator.isAssetTag(tag.intValue())) {
                                // Reserved tags are neither retagged nor made clickable
                                if (NativeAdCreator.isReservedTag(tag.intValue())) {
                                    continue;
                                }
                                AdElementTags.setElementTag(clickableView, 118);
                            }
                            arrayList.add(clickableView);
                        }
                    }
                    // When the app supplies its own mute or play and pause view, the media view's
                    // built-in control is hidden so only one of each shows; this is repeated below
                    // on the bound media view.
                    if (adMediaView != null && getCreativeType() == com.talmevex.adsdk.api.nativead.NativeAd.CreativeType.VIDEO) {
                        if (binder.getMuteView() != null) {
                            adMediaView.getControls().hideVolumeControl();
                        }
                        if (binder.getPlayPauseView() != null) {
                            adMediaView.getControls().hidePlayPauseControl();
                        }
                    }
                    bindViews(rootView, adMediaView, binder.getIconView(), adChoiceView, arrayList, autoBind);
                    View muteView = binder.getMuteView();
                    View declaredPlayPauseView = binder.getPlayPauseView();
                    // getCreativeType returns IMAGE here, so these controls are hidden and the
                    // video block is skipped unless an override reports VIDEO.
                    boolean showVideoControls = getCreativeType() == com.talmevex.adsdk.api.nativead.NativeAd.CreativeType.VIDEO;
                    setViewVisible(muteView, showVideoControls);
                    setViewVisible(declaredPlayPauseView, showVideoControls);
                    if (showVideoControls) {
                        VideoController videoController = getVideoController();
                        // getVideoController returns null here, so this block needs an override
                        // that returns a controller.
                        if (videoController != null) {
                            // A null muted preference leaves the controller's mute state as it is.
                            if (binder.getVideoMuted() != null) {
                                videoController.mute(binder.getVideoMuted());
                            }
                            if (!(this.mediaView == null)) {
                                if (!(muteView == null)) {
                                    this.mediaView.getControls().hideVolumeControl();
                                }
                                if (!(declaredPlayPauseView == null)) {
                                    this.mediaView.getControls().hidePlayPauseControl();
                                }
                            }
                            // The buttons are set from the controller's current state before
                            // listeners are attached, so they match even if no event follows.
                            updateMuteButton(muteView, videoController.isMuted());
                            updatePlayPauseButton(declaredPlayPauseView, videoController.isPlaying());
                            if (muteView != null) {
                                muteView.setOnClickListener(new MuteClickListener(this, videoController));
                            }
                            if (declaredPlayPauseView != null) {
                                declaredPlayPauseView.setOnClickListener(new PlayPauseClickListener(this, videoController));
                            }
                            // Chain to a callback set by the app, never to our own previous one
                            VideoController.VideoLifeCallback nextCallback = videoController.getVideoLifeCallback() == this.videoLifeCallback ? null : videoController.getVideoLifeCallback();
                            // The new handler gets both app controls and the callback to chain to,
                            // and replaces whatever callback the controller held.
                            this.videoLifeCallback = new VideoLifeHandler(this, declaredPlayPauseView, nextCallback, muteView);
                            videoController.setVideoLifeCallback(this.videoLifeCallback);
                        }
                    }
                    // The close view is tagged 370 and closes the ad through closeAd.
                    if (closeView != null) {
                        AdElementTags.setElementTag(closeView, 370);
                        closeView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                closeAd();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Media assets for the renderer come from the campaign's getOmData().
     */
    protected List<MediaAsset> buildAssetList() {
        return NativeAdCreator.toMediaAssets(getCampaign().getOmData());
    }

    /**
     * This class reports no video support to the renderer factory.
     */
    protected boolean supportsVideo() {
        return false;
    }

    /**
     * Hands the campaign and imageCallback to the media view; a null view is ignored.
     */
    protected void bindMediaView(AdMediaView mediaView) {
        if (mediaView == null) {
            return;
        }
        mediaView.bindAd(getCampaign(), imageCallback);
    }

    /**
     * Runs the base load first, then chooses the image mode from the config: load strategy 4
     * selects mode 1, anything else mode 0.
     */
    @Override
    public final void loadAd(AdLoadListener2.LoadCallback<NativeAd> callback) {
        super.loadAd(callback);
        loadAdWithMode(callback, sdkEnvironment.config.getLoadStrategy() == 4 ? 1 : 0);
    }

    /**
     * Overridable hook; here it only loads the media image.
     */
    public void loadAdWithMode(AdLoadListener2.LoadCallback<NativeAd> callback, int mode) {
        loadMediaImage(callback, mode);
    }

    // Mode 0 reports the load after the image is downloaded; otherwise the load is reported at once
    protected final void loadMediaImage(AdLoadListener2.LoadCallback<NativeAd> callback, int mode) {
        // A mode other than 0 or 1 starts no download and just reports the ad loaded. A missing
        // URL or a plain http URL fails with 724 before any download starts.
        Campaign2 campaign = getCampaign();
        String mediaUrl = resolveImageSource(campaign);
        if (StringUtils.isEmpty((CharSequence) mediaUrl)) {
            callback.onAdFailed(this, 724, AdError.getMessage(724));
            return;
        }
        // Plain http image URLs are rejected
        if (URLUtil.isHttpUrl(mediaUrl)) {
            callback.onAdFailed(this, 724, AdError.getMessage(724));
            // The failure is logged with zero elapsed time, since no download was started.
            AdEventLogger.reportDownloadFailure(campaign, mediaUrl, 724, AdError.getMessage(724), 0, 0, false);
            return;
        }
        // elapsedRealtime is monotonic, so the durations logged below are not affected by
        // wall-clock changes.
        long startTime = SystemClock.elapsedRealtime();
        if (mode == 0) {
            CacheLoader.load(sdkEnvironment.appContext, null, mediaUrl, new ImageCallback() {
                @Override
                public final void onError(int code, String message, String mimeType) {
                    // In mode 0 a failed download fails the load with 712 and the loader's
                    // message; the mime type is still recorded on the campaign.
                    campaign.setMimeType(mimeType);
                    callback.onAdFailed(NativeAdImpl.this, 712,
                            "Media image download failed: " + message);
                    AdEventLogger.reportDownloadFailure(campaign, mediaUrl, code, message, SystemClock.elapsedRealtime() - startTime, 0, false);
                }

                @Override
                public final void onSuccess(Bitmap bitmap, ImageEntry entry) {
                    // Width, height and the cache entry's timestamp are stored on the campaign
                    // before the load is reported, so they are already there in onAdLoaded.
                    campaign.setMimeType(entry.key);
                    Campaign2.Timing timing = new Campaign2.Timing();
                    timing.status = bitmap.getWidth();
                    timing.errorCode = bitmap.getHeight();
                    timing.shownAt = entry.timestamp;
                    campaign.updateTiming(timing);
                    applyBitmap(bitmap, 2);
                    // is_cache is true for any entry type other than 1.
                    NativeAdImpl.this.putExtra("is_cache", Boolean.valueOf(entry.type != 1));
                    callback.onAdLoaded(NativeAdImpl.this);
                    AdEventLogger.reportDownloadSuccess(campaign, mediaUrl, SystemClock.elapsedRealtime() - startTime, entry.timestamp, false);
                }
            });
            return;
        } else if (mode == 1) {
            // Mode 1 downloads in the background; a failure is only logged, because the load is
            // reported as loaded right after this block.
            CacheLoader.load(sdkEnvironment.appContext, null, mediaUrl, new ImageCallback() {
                @Override
                public final void onError(int code, String message, String mimeType) {
                    campaign.setMimeType(mimeType);
                    AdEventLogger.reportDownloadFailure(campaign, mediaUrl, code, message, SystemClock.elapsedRealtime() - startTime, 0, false);
                }

                @Override
                public final void onSuccess(Bitmap bitmap, ImageEntry entry) {
                    campaign.setMimeType(entry.key);
                    Campaign2.Timing timing = new Campaign2.Timing();
                    timing.status = bitmap.getWidth();
                    timing.errorCode = bitmap.getHeight();
                    timing.shownAt = entry.timestamp;
                    campaign.updateTiming(timing);
                    applyBitmap(bitmap, 2);
                    AdEventLogger.reportDownloadSuccess(campaign, mediaUrl, SystemClock.elapsedRealtime() - startTime, entry.timestamp, false);
                }
            });
        }
        // Reached for mode 1 and for unknown modes; mode 0 returned above and reports from its
        // callback instead.
        callback.onAdLoaded(this);
    }

    /**
     * Uploads the bitmap as a texture on TaskExecutor, storing the id as the icon for mode 1 and
     * as the main image for any other mode. Only the first non-null, unrecycled bitmap is
     * accepted, and nothing happens while isDestroyed is true.
     */
    final void applyBitmap(final Bitmap bitmap, final int mode) {
        if (!this.isDestroyed() && !this.bitmapLoaded && bitmap != null) {
            if (!bitmap.isRecycled()) {
                // The latch is set before the task runs, so a second bitmap arriving while the
                // first uploads is dropped.
                this.bitmapLoaded = true;
                TaskExecutor.execute(1, new Runnable() {
                    @Override
                    public final void run() {
                        // A failed upload is swallowed and leaves the id null; bitmapLoaded stays
                        // true, so there is no retry.
                        try {
                            if (mode == 1) {
                                iconImageId = TextureUploader.upload(bitmap);
                                return;
                            }
                            mainImageId = TextureUploader.upload(bitmap);
                        } catch (Throwable ignored) {
                        }
                    }
                });
            }
        }
    }

    /**
     * Pauses any video, stops tracking, then removes the root from its parent, or hides it when
     * the parent is not a ViewGroup; the media view is released, bindings are cleared, and a type
     * 4 campaign not yet finished is finished.
     */
    @Override
    public void closeAd() {
        VideoController videoController = getVideoController();
        if (videoController != null) {
            videoController.pause();
        }
        stopTracking();
        ViewGroup viewGroup = this.rootView;
        // The attach listener is removed before the root leaves its parent, so the detach caused
        // by that removal does not reach it.
        detachAttachListener(viewGroup);
        if (viewGroup != null) {
            if (viewGroup.getParent() instanceof ViewGroup) {
                ((ViewGroup) viewGroup.getParent()).removeView(viewGroup);
            } else {
                viewGroup.setVisibility(8);
            }
        }
        if (this.mediaView != null) {
            this.mediaView.release();
            this.mediaView = null;
        }
        attachedView = null;
        this.rootView = null;
        if ((getCampaign().getType() == 4) && !finished) {
            finish();
        }
    }

    /**
     * Pauses base rendering, then the media renderer if one was built.
     */
    @Override
    public void pauseRendering() {
        super.pauseRendering();
        MediaRenderer mediaRenderer = this.mediaRenderer;
        if (mediaRenderer != null) {
            mediaRenderer.pause();
        }
    }

    /**
     * Fuller teardown than closeAd: it also releases the renderer, removes both texture ids
     * through TextureUploader, and drops the attach listener and both callbacks.
     */
    @Override
    public void releaseResources() {
        super.releaseResources();
        MediaRenderer mediaRenderer = this.mediaRenderer;
        if (mediaRenderer != null) {
            mediaRenderer.release();
        }
        detachAttachListener(this.rootView);
        TextureUploader.remove(iconImageId);
        TextureUploader.remove(mainImageId);
        attachedView = null;
        this.rootView = null;
        this.attachListener = null;
        if (this.mediaView != null) {
            this.mediaView.release();
            this.mediaView = null;
        }
        this.imageCallback = null;
        this.videoLifeCallback = null;
    }

    /**
     * These text getters read straight from the campaign; the binder path substitutes default
     * strings when they are empty.
     */
    @Override
    public String getTitle() {
        return getCampaign().getTitle();
    }

    @Override
    public String getDescription() {
        return getCampaign().getDescription();
    }

    @Override
    public String getCallToAction() {
        return getCampaign().getCta();
    }

    @Override
    public String getAdvertiser() {
        return getCampaign().advertiserDomain;
    }

    @Override
    public String getBundleId() {
        return getCampaign().bundle;
    }

    /**
     * Always IMAGE here; the video controls in the binder path depend on this value.
     */
    @Override
    public com.talmevex.adsdk.api.nativead.NativeAd.CreativeType getCreativeType() {
        return com.talmevex.adsdk.api.nativead.NativeAd.CreativeType.IMAGE;
    }

    @Override
    public VideoController getVideoController() {
        return null;
    }

    /**
     * The icon URL is the icon creative's content, or null with no icon; hasIcon also requires
     * that content to be non-empty.
     */
    @Override
    public String getIconImageUrl() {
        Creative2 icon = getCampaign().getIcon();
        return icon != null ? icon.content : null;
    }

    @Override
    public boolean hasIcon() {
        Creative2 icon = getCampaign().getIcon();
        return icon != null && StringUtils.isNotEmpty((CharSequence) icon.content);
    }

    /**
     * The same value resolveImageSource tries first for the main image.
     */
    @Override
    public String getMainImageUrl() {
        return getCampaign().getNativeAdm();
    }

    /**
     * First entry of getNativeCreatives(), or null when the array is null or empty.
     */
    private Creative2 getFirstImageAsset() {
        Creative2[] nativeCreatives = getCampaign().getNativeCreatives();
        if (nativeCreatives == null || nativeCreatives.length <= 0) {
            return null;
        }
        return nativeCreatives[0];
    }

    /**
     * Returns an empty string rather than null when there is no campaign.
     */
    @Override
    public String getCreativeId() {
        Campaign2 campaign = getCampaign();
        return campaign != null ? campaign.getCreativeId() : "";
    }

    /**
     * True until the app supplies a feed position.
     */
    public final boolean usesDefaultPosition() {
        return position == null;
    }

    /**
     * An ad counts as destroyed until alive is set true.
     */
    public final boolean isDestroyed() {
        return !alive;
    }

    /**
     * Created lazily for type 4 campaigns in bindViewsInternal and moved between roots there;
     * nulled by releaseResources, so a later binding creates a new one.
     */
    private View.OnAttachStateChangeListener attachListener;

}
