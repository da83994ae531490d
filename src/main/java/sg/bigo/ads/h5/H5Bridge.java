/*
 * Connects an HTML ad running in a WebView to the native ad pages: it builds and configures the
 * web view, takes host commands sent by the page script, runs them, and answers each one with a
 * "br" result call keyed by the command's nonce. Commands arrive in a FIFO queue and run only
 * after the bridge is ready; ad commands go to the H5AdCommandListener, while page commands need a
 * HostCommandTarget, which is cast to the interstitial page types. Events going the other way are
 * turned into JavaScript calls on window.bigo_h5_t_bridge and run on one of two single-thread
 * executors. The atomic flags (ready, adClosed, adPlaying), the watchdog flags and the pending
 * queue are shared by all these paths. The expected order is ensureWebView, then queueing plus
 * drainPendingCommands or flushHostCommands, with destroy last.
 */
package sg.bigo.ads.h5;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

import sg.bigo.ads.ad.AdController;
import sg.bigo.ads.ad.AdPage;
import sg.bigo.ads.ad.InteractiveAdPage;
import sg.bigo.ads.ad.LandingPageLoader;
import sg.bigo.ads.api.IconAds;
import sg.bigo.ads.api.IconAdsLoader;
import sg.bigo.ads.api.IconAdsRequest;
import sg.bigo.ads.api.NativeAd;
import sg.bigo.ads.api.VideoController;
import sg.bigo.ads.layout.BaseAdLayout;
import sg.bigo.ads.log.Logger;
import sg.bigo.ads.page.BaseAdController;
import sg.bigo.ads.page.CompanionHiddenEvent;
import sg.bigo.ads.page.CompanionListener;
import sg.bigo.ads.page.InterstitialPage;
import sg.bigo.ads.page.VideoInterstitialPage;
import sg.bigo.ads.thread.TaskScheduler;
import sg.bigo.ads.util.MapUtils;
import sg.bigo.ads.util.StringUtils;
import sg.bigo.ads.util.ViewUtils;

/**
 * Implementing H5Callback lets native components push events into the page; each send method maps
 * one event to a short JavaScript function name and sends it through dispatchToWeb on the common
 * executor.
 */
public final class H5Bridge implements H5Callback {

    /**
     * Read only by ensureWebView, which needs it to create the web view.
     */
    public final Context context;
    /**
     * Commands wait here in arrival order until they can run. drainPendingCommands,
     * flushHostCommands, the close command and destroy all take from or clear it. ArrayDeque has
     * no synchronization of its own.
     */
    public final ArrayDeque<HostCommand> pendingCommands = new ArrayDeque<>();
    /**
     * Runs the scripts that dispatchToWeb is given with onInitThread true. It is shut down after a
     * successful type-30 command and in destroy, and dispatchToWeb checks isShutdown before each
     * submit.
     */
    public final ThreadPoolExecutor initExecutor;
    /**
     * Runs every script sent by the send methods and by callbackBridgeResult. With a single
     * thread, scripts here run in the order they were submitted, but there is no order between
     * this executor and initExecutor.
     */
    public final ThreadPoolExecutor commonExecutor;
    /**
     * Stays null until ensureWebView creates it, and goes back to null in destroy.
     */
    public sg.bigo.ads.webview.BridgeWebView webView;
    /**
     * Gets the ad commands (raw types 2, 3, 23 and 35). executeHostCommand casts it to H5AdHost,
     * so any other implementation fails with ClassCastException on those commands.
     */
    public H5AdCommandListener listener;
    /**
     * The page that runs page commands. While it is null, only ad commands can be drained, and
     * flushHostCommands does nothing.
     */
    public HostCommandTarget commandTarget;
    /**
     * Registered in ensureWebView. It must be removed from the same observer, which is why both
     * the close command and destroy look up viewTreeObserverRef.
     */
    public BridgePreDrawListener preDrawListener;
    /**
     * Holds the observer weakly so the bridge does not keep it reachable. Removal happens only
     * while get() still returns an observer that is alive.
     */
    public WeakReference<ViewTreeObserver> viewTreeObserverRef;
    /**
     * A random UUID made once for each bridge instance.
     */
    public final String sessionId;
    /**
     * One-shot guard for flushHostCommands. It is set before the queue is checked, so a flush that
     * finds an empty queue still blocks every later flush.
     */
    public boolean flushStarted;
    /**
     * The delay used to re-arm the watchdog after a ddl ack, in milliseconds. It is raised to at
     * least 30000 at that point.
     */
    public int watchdogTimeout;
    public final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Must be true before drainPendingCommands or flushHostCommands will run anything from the
     * queue.
     */
    public final AtomicBoolean ready = new AtomicBoolean(false);
    /**
     * Terminal close flag. Once set, dispatchToWeb drops scripts, the flush loop stops and
     * draining is skipped; it is set by the close command and by destroy and is never reset here.
     */
    public final AtomicBoolean adClosed = new AtomicBoolean(false);
    /**
     * Set by sendAp and cleared by sendAdResult; command index 18 reports it to the page as 1 or
     * 0.
     */
    public final AtomicBoolean adPlaying = new AtomicBoolean(false);
    /**
     * Posted and cancelled through TaskScheduler; every reset path cancels it together with
     * ddlTimeoutTask so that neither fires after close.
     */
    public final WatchdogTask watchdogTask = new WatchdogTask(this);
    public final DdlAckTimeoutTask ddlTimeoutTask = new DdlAckTimeoutTask(this);
    /**
     * Together with waitingDdlAck and timedOut, this decides whether a ddl ack is accepted
     * (command index 19).
     */
    public boolean watchdogStarted;
    public boolean waitingDdlAck;
    public boolean timedOut;
    /**
     * Dropped in destroy; not otherwise used here.
     */
    public sg.bigo.ads.webview.WebViewHolder webViewHolder;
    public sg.bigo.ads.host.WebViewHost webViewHost;
    public H5BridgeListener adListener;

    /**
     * Builds the two executors before the context is stored. Each has one core thread and at most
     * one thread, an unbounded queue and a 60-second keep-alive. Core timeout is allowed, so an
     * idle bridge holds no threads.
     */
    public H5Bridge(Context context) {
        TimeUnit unit;
        // The TimeUnit is assigned inside the call so the second pool can reuse the same unit.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60L, unit = TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), new sg.bigo.ads.thread.NamedThreadFactory("h5-init", false));
        executor.allowCoreThreadTimeOut(true);
        initExecutor = executor;
        ThreadPoolExecutor commonPool = new ThreadPoolExecutor(1, 1, 60L, unit, new LinkedBlockingQueue<>(),
                new sg.bigo.ads.thread.NamedThreadFactory("h5-common", false));
        commonPool.allowCoreThreadTimeOut(true);
        commonExecutor = commonPool;
        this.context = context;
        // Every bridge gets its own random identifier.
        sessionId = UUID.randomUUID().toString();
    }

    // Commands handled by the H5 ad listener instead of the page target.
    public static boolean isAdCommand(final int command) {
        // These raw type values choose the listener path in executeHostCommand. Every other type
        // needs a HostCommandTarget.
        return command == 2 || command == 3 || command == 23 || command == 35;
    }

    /**
     * Only appends to the tail; nothing runs here, so a caller must follow with
     * drainPendingCommands or flushHostCommands. A nonce missing from the params is logged as an
     * empty string.
     */
    public final void queueHostCommand(final HostCommand command) {
        this.pendingCommands.offerLast(command);
        Logger.debug("H5Bridge", "queue host command, command=" + command.name + ", nonce="
                + JsonParams.optString(command.params, "nonce", "") + ", pendingCount=" + this.pendingCommands.size());
    }

    // Runs queued ad commands while no page target is attached yet; other commands stay queued.
    public static void drainPendingCommands(final H5Bridge bridge) {
        // All four conditions must hold: no target yet, bridge ready, not closed, and something
        // queued. Otherwise the queue is left untouched.
        if (bridge.commandTarget == null && bridge.ready.get() && !bridge.adClosed.get()
                && !bridge.pendingCommands.isEmpty()) {
            // The size is taken once so each command present at the start is looked at exactly
            // once. Re-queued page commands are not revisited in this pass. Example: [A page, B
            // ad, C page] runs B and leaves [A, C] in their original order.
            int size = bridge.pendingCommands.size();

            for (int i = 0; i < size; ++i) {
                HostCommand command = bridge.pendingCommands.pollFirst();
                if (command != null) {
                    if (isAdCommand(command.type)) {
                        // The guard above makes this target null. The ad path reads only the
                        // listener and the params, never the target.
                        bridge.executeHostCommand(command, bridge.commandTarget);
                    } else {
                        bridge.pendingCommands.offerLast(command);
                    }
                }
            }
        }
    }

    /**
     * Splits on isAdCommand. Ad commands are served by the listener, cast to H5AdHost, and always
     * answered with -100. Page commands go through a switch on HostCommandSwitch.indexOf(type);
     * the target is cast per case and the switch yields success, answered 1 or -100, except for
     * the cases that reply on their own and return early.
     */
    public final void executeHostCommand(final HostCommand command, final HostCommandTarget target) {
        int type = command.type;
        String name = command.name;
        JSONObject params = command.params;
        Logger.debug("H5Bridge", "execute host command, command=" + name + ", nonce="
                + JsonParams.optString(command.params, "nonce", ""));
        boolean adCommand = isAdCommand(type);
        // Set only by the icon search in the media-load branch; index is that search's loop
        // counter.
        sg.bigo.ads.nativead.NativeAdImpl matchedAd = null;
        int index = 0;
        if (adCommand) {
            H5AdCommandListener commandListener = this.listener;
            // Without a listener the command is only logged, but it still falls through to the
            // -100 reply so the page's nonce is answered.
            if (commandListener == null) {
                Logger.debug("H5Bridge",
                        "reject H5Ad host command without listener, command=".concat(HostCommandNames.nameOf(type)));
            } else {
                // Index 1 loads an image or icon, 2 handles play or end card, 22 requests icon ads
                // and 34 reports a stat event. Any other index does nothing but send the reply.
                int adIndex = HostCommandSwitch.indexOf(type);
                if (adIndex != 1) {
                    if (adIndex != 2) {
                        if (adIndex != 22) {
                            if (adIndex == 34) {
                                // Stat-event branch: e_id names the event and the extras become
                                // its parameters.
                                String eventId = JsonParams.optString(params, "e_id", "");
                                HashMap extras = JsonParams.optExtras(params);
                                JsonParams.optString(params, "nonce", "");
                                sg.bigo.ads.page.H5AdHost host = (sg.bigo.ads.page.H5AdHost) commandListener;
                                // Each listener branch first checks that the host is not
                                // destroyed; a destroyed host turns the command into a no-op,
                                // although it is still answered with -100.
                                if (!host.destroyed.get()) {
                                    Objects.toString(extras);
                                    sg.bigo.ads.data.AdData adData = host.getAdData();
                                    // For events that StatParams.isH5Event rejects, the
                                    // h5_fallback and h5_ver keys are stripped from the extras
                                    // before the event parameters are built.
                                    if (!sg.bigo.ads.stat.StatParams.isH5Event(eventId)) {
                                        extras.remove("h5_fallback");
                                        extras.remove("h5_ver");
                                    }
                                    Map eventParams = sg.bigo.ads.stat.StatParams.build(eventId, extras);
                                    // Ad-derived parameters go in first and event parameters
                                    // second, so an event value replaces an ad value under the
                                    // same key. Entries with a null key or value are skipped,
                                    // because ConcurrentHashMap rejects nulls.
                                    ConcurrentHashMap<String, String> reportParams = new ConcurrentHashMap<>();
                                    if (adData != null) {
                                        for (Map.Entry entry : (Set<Map.Entry>) sg.bigo.ads.stat.StatParams
                                                .fromAd(adData, null, false).entrySet()) {
                                            if (entry.getKey() != null && entry.getValue() != null) {
                                                reportParams.put((String) entry.getKey(), (String) entry.getValue());
                                            }
                                        }
                                    }
                                    for (Map.Entry entry : (Set<Map.Entry>) eventParams.entrySet()) {
                                        if (entry.getKey() != null && entry.getValue() != null) {
                                            reportParams.put((String) entry.getKey(), (String) entry.getValue());
                                        }
                                    }
                                    // The report always carries a session_id: a fresh UUID is made
                                    // when neither source supplied a non-empty one.
                                    if (StringUtils.isEmpty((CharSequence) reportParams.get("session_id"))) {
                                        reportParams.put("session_id", UUID.randomUUID().toString());
                                    }
                                    // asn_local is read from the "sp_ads" store; a missing or
                                    // empty value is sent as an empty string.
                                    String asnLocal = (String) sg.bigo.ads.storage.SpStore.get("sp_ads",
                                            "sp_asn_local", "", 3);
                                    reportParams.put("asn_local", TextUtils.isEmpty(asnLocal) ? "" : asnLocal);
                                    sg.bigo.ads.stat.StatReporter.INSTANCE.report(eventId, reportParams);
                                }
                            }
                        } else {
                            // Icon-ads request branch: num defaults to 0 when absent.
                            int num = JsonParams.optInt(0, "num", params);
                            JsonParams.optString(params, "nonce", "");
                            sg.bigo.ads.page.H5AdHost host = (sg.bigo.ads.page.H5AdHost) commandListener;
                            if (!host.destroyed.get()) {
                                // The slot config is looked up by the host ad's placement id and
                                // ad type. Without a match nothing is requested.
                                sg.bigo.ads.config.SlotConfig slotConfig = sg.bigo.ads.config.SlotConfigs.find(
                                        ((sg.bigo.ads.model.BaseAdInfo) host.getAdData()).placementId,
                                        ((sg.bigo.ads.model.BaseAdInfo) host.getAdData()).adType);
                                if (slotConfig != null) {
                                    sg.bigo.ads.request.IconAdsRequestBuilder builder =
                                            new sg.bigo.ads.request.IconAdsRequestBuilder();
                                    builder.slotConfig = slotConfig;
                                    // withSlotId returns the builder type, so the cast keeps the
                                    // num, sourceAd, adAction and adsFormat fields reachable on
                                    // the same builder.
                                    sg.bigo.ads.request.IconAdsRequestBuilder slotBuilder =
                                            (sg.bigo.ads.request.IconAdsRequestBuilder) builder
                                                    .withSlotId(slotConfig.slotId);
                                    slotBuilder.num = num;
                                    slotBuilder.sourceAd = host.getAdData();
                                    slotBuilder.adAction = new sg.bigo.ads.action.DefaultAdAction();
                                    slotBuilder.adsFormat = 1;
                                    sg.bigo.ads.request.UserTargeting targeting = host.controller.targeting;
                                    // Age, activation time and gender are copied only when the
                                    // host controller has targeting; otherwise the request is
                                    // built without them.
                                    if (targeting != null) {
                                        ((sg.bigo.ads.request.IconAdsRequestBuilder) ((sg.bigo.ads.request.IconAdsRequestBuilder) slotBuilder
                                                .withAge(targeting.age)).withActivatedTime(targeting.activatedTime))
                                                .withGender(targeting.gender);
                                    }
                                    sg.bigo.ads.api.IconAdsLoaderParams loaderParams =
                                            new sg.bigo.ads.api.IconAdsLoaderParams();
                                    // The load listener keeps the host, so loaded icon ads are
                                    // delivered back to the host and not to this bridge.
                                    loaderParams.listener = new sg.bigo.ads.page.IconAdsLoadListener(host);
                                    new IconAdsLoader(loaderParams).loadAd((IconAdsRequest) slotBuilder.build());
                                }
                            }
                        }
                    } else {
                        // Play branch, with type defaulting to 1. Type 1 shows the end card, 2
                        // pauses the companion video player if it is playing, and 3 starts the
                        // companion playable. Any other value is ignored.
                        int playType = JsonParams.optInt(1, "type", params);
                        JsonParams.optString(params, "nonce", "");
                        sg.bigo.ads.page.H5AdHost host = (sg.bigo.ads.page.H5AdHost) commandListener;
                        if (!host.destroyed.get()) {
                            if (playType != 1) {
                                if (playType == 2 || playType == 3) {
                                    sg.bigo.ads.companion.CompanionAd companionAd = host.controller.companionAd;
                                    // Types 2 and 3 act only when the controller's companion ad is
                                    // a VideoCompanionAd; other companion kinds are left alone.
                                    if (companionAd instanceof sg.bigo.ads.companion.VideoCompanionAd) {
                                        sg.bigo.ads.companion.VideoCompanionAd videoCompanion =
                                                (sg.bigo.ads.companion.VideoCompanionAd) companionAd;
                                        sg.bigo.ads.page.CompanionPlayCallback callback =
                                                new sg.bigo.ads.page.CompanionPlayCallback(host, playType);
                                        if (playType == 3) {
                                            // The callback is attached before play starts, so
                                            // events raised by play can already reach it.
                                            videoCompanion.playableCallback = callback;
                                            Objects.toString(companionAd);
                                            Context hostContext = host.getContext();
                                            sg.bigo.ads.player.CompanionPlayable playable = videoCompanion.playable;
                                            if (playable != null) {
                                                playable.play(hostContext);
                                            }
                                        } else if (playType == 2) {
                                            videoCompanion.playerCallback = callback;
                                            Objects.toString(companionAd);
                                            Context hostContext = host.getContext();
                                            sg.bigo.ads.player.CompanionPlayer player = videoCompanion.player;
                                            // The player is paused only when it reports that it is
                                            // playing, so pausing an idle player is a no-op.
                                            if (player != null && player.isPlaying(hostContext)) {
                                                videoCompanion.player.pause();
                                            }
                                        }
                                    }
                                }
                            } else {
                                sg.bigo.ads.companion.EndCard endCard = host.controller.endCard;
                                // The end card is shown only when it exists and is enabled.
                                // showSource is written only if it has not been shown yet, which
                                // keeps the source of an earlier showing.
                                if (endCard != null && endCard.enabled) {
                                    if (!endCard.shown) {
                                        endCard.showSource = 1;
                                    }
                                    // The host's tracker is attached and prepare runs before show,
                                    // so the end card has its tracker when it appears.
                                    endCard.tracker = host.tracker;
                                    endCard.prepare();
                                    endCard.show(host.getContext());
                                }
                            }
                        }
                    }
                } else {
                    // Media-load branch: type selects "image" or "icon". Any other type does
                    // nothing, and only the -100 reply follows.
                    String mediaType = JsonParams.optString(params, "type", "");
                    String url = JsonParams.optString(params, "url", "");
                    String nonce = JsonParams.optString(params, "nonce", "");
                    sg.bigo.ads.page.H5AdHost host = (sg.bigo.ads.page.H5AdHost) commandListener;
                    if (!host.destroyed.get()) {
                        sg.bigo.ads.model.NativeAdInfo adInfo = (sg.bigo.ads.model.NativeAdInfo) host.getAdData();
                        // isMainImage is true when the requested url equals the ad's main image
                        // url; the callback receives this with the nonce and the media type.
                        boolean isMainImage = TextUtils.equals(url, adInfo.getImageUrl());
                        boolean preferCache = adInfo.preferCache;
                        sg.bigo.ads.page.ImageLoadCallback callback =
                                new sg.bigo.ads.page.ImageLoadCallback(host, url, isMainImage, nonce, mediaType);
                        if (TextUtils.equals(mediaType, "image")) {
                            sg.bigo.ads.image.ImageLoader.load(host.getContext(), null, url, preferCache, callback);
                        } else if (TextUtils.equals(mediaType, "icon")) {
                            // An icon is looked for first among the host's loaded icon ads: the
                            // first NativeAdImpl whose icon url equals the request wins. Entries
                            // that are not NativeAdImpl, or have no icon, are skipped.
                            IconAds iconAds = host.iconAds;
                            if (iconAds != null) {
                                NativeAd[] nativeAds = iconAds.getNativeAds();
                                if (nativeAds != null) {
                                    int length = nativeAds.length;
                                    for (; index < length; index++) {
                                        NativeAd ad = nativeAds[index];
                                        if (ad instanceof sg.bigo.ads.nativead.NativeAdImpl) {
                                            sg.bigo.ads.nativead.NativeAdImpl nativeAd =
                                                    (sg.bigo.ads.nativead.NativeAdImpl) ad;
                                            sg.bigo.ads.model.IconInfo icon = ((sg.bigo.ads.model.NativeAdInfo) (sg.bigo.ads.data.AdData) nativeAd.adWrapper.adData).icon;
                                            if (icon != null && TextUtils.equals(url, icon.url)) {
                                                matchedAd = nativeAd;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            // A matched ad loads its own icon with a callback that carries the
                            // nonce. Without a match, the shared IconLoader fetches the url on the
                            // runtime task queue, using the ad's preferCache setting.
                            if (matchedAd != null) {
                                matchedAd.loadIcon(new sg.bigo.ads.page.IconImageCallback(host, url, mediaType, nonce));
                            } else {
                                Context hostContext = host.getContext();
                                sg.bigo.ads.thread.TaskQueue taskQueue = sg.bigo.ads.core.AdsRuntime.taskQueue();
                                sg.bigo.ads.image.IconLoader.INSTANCE.load(hostContext, taskQueue, url, "",
                                        preferCache, callback);
                            }
                        }
                    }
                }
            }
            // Ad commands are always answered with -100 here; outcomes of asynchronous loads are
            // carried by the callback objects that were given the nonce.
            this.callbackBridgeResult(-100, JsonParams.optString(params, "nonce", ""));
            return;
        }
        // Each case casts the target to the page type it needs, so a target of another type throws
        // ClassCastException. Cases 16, 17, 18 and 19 reply on their own and return; the rest set
        // success for the shared reply at the end.
        int commandIndex = HostCommandSwitch.indexOf(type);
        boolean success;
        switch (commandIndex) {
            case 0:
                {
                    // Touch regions: an empty rect array is stored as null rather than as a
                    // zero-length array.
                    RectF[] rects = JsonParams.optRects(params);
                    JsonParams.optString(params, "nonce", "");
                    VideoInterstitialPage page = (VideoInterstitialPage) target;
                    // success below reports whether a companion view is showing, not whether the
                    // regions were applied; the regions are stored and the layout refreshed in
                    // both cases.
                    page.touchRegions = rects.length <= 0 ? null : rects;
                    page.refreshAdLayout();
                    if (page.companionView != null) {
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 3:
                {
                    // Show companion: type and l_t default to 0 and w_l to -100 when absent, and
                    // the page decides success.
                    int companionType = JsonParams.optInt(0, "type", params);
                    int lT = JsonParams.optInt(0, "l_t", params);
                    int wL = JsonParams.optInt(-100, "w_l", params);
                    String nonce = JsonParams.optString(params, "nonce", "");
                    success = ((VideoInterstitialPage) target).showCompanion(companionType, lT, wL, nonce);
                    break;
                }
            case 4:
                {
                    String nonce = JsonParams.optString(params, "nonce", "");
                    VideoInterstitialPage page = (VideoInterstitialPage) target;
                    // The page's companion listener is detached from the end card only when the
                    // end card still holds that same listener, so a listener set by something else
                    // is kept.
                    CompanionListener companionListener = page.companionListener;
                    if (companionListener != null) {
                        sg.bigo.ads.companion.EndCard endCard = page.companionEndCard;
                        if (endCard != null && endCard.listener == companionListener) {
                            endCard.listener = null;
                        }
                    }
                    page.companionListener = null;
                    page.companionEndCard = null;
                    sg.bigo.ads.companion.CompanionTimer timer = page.companionTimer;
                    if (timer != null) {
                        timer.cancel();
                    }
                    String message;
                    // Leaving this labeled block early jumps to the log line with the chosen
                    // message. Falling out of it means no companion view is showing.
                    hide: {
                        if (page.companionView != null) {
                            int companionType = page.companionType;
                            // Companion type 1 is closed through the controller's end card with
                            // close reason 2; types 2 and 3 go through the companion ad. Any other
                            // type is logged and answered -100, and the view is left in place.
                            if (companionType != 1) {
                                if (companionType != 2 && companionType != 3) {
                                    message = "hidePlayCompanionAd ignored: unsupported type=" + page.companionType
                                            + ", nonce=" + nonce;
                                    break hide;
                                }
                                sg.bigo.ads.companion.CompanionAd companionAd = page.controller.companionAd;
                                if (companionAd != null) {
                                    VideoInterstitialPage.onCompanionHidden(companionAd, companionType);
                                    int hiddenType = page.companionType;
                                    // A video companion dismisses only the part that matches the
                                    // hidden type (player for 2, playable for 3); other companion
                                    // ads are fully dismissed.
                                    if (companionAd instanceof sg.bigo.ads.companion.VideoCompanionAd) {
                                        sg.bigo.ads.companion.VideoCompanionAd videoCompanion =
                                                (sg.bigo.ads.companion.VideoCompanionAd) companionAd;
                                        if (hiddenType == 2) {
                                            videoCompanion.dismissPlayer();
                                        } else if (hiddenType == 3) {
                                            videoCompanion.dismissPlayable();
                                        } else {
                                            companionAd.dismiss();
                                        }
                                    } else {
                                        companionAd.dismiss();
                                    }
                                }
                            } else {
                                sg.bigo.ads.companion.EndCard endCard = page.controller.endCard;
                                if (endCard != null) {
                                    endCard.setCloseReason(2);
                                    endCard.dismiss();
                                }
                            }
                            View wrapper = page.companionWrapper;
                            // The wrapper is removed when there is one, otherwise the bare
                            // companion view. After that all companion fields are reset so the
                            // next show starts clean.
                            ViewUtils.removeFromParent(wrapper == null ? page.companionView : wrapper);
                            page.companionView = null;
                            page.companionWrapper = null;
                            page.companionData = null;
                            page.companionType = 0;
                            // The page is told that sub-page 0 has ended, its views are refreshed,
                            // and a CompanionHiddenEvent goes out, in that order.
                            page.onSubPageEnd(0);
                            page.refreshViews();
                            page.dispatchEvent(new CompanionHiddenEvent());
                            success = true;
                            break;
                        }
                        message = "hidePlayCompanionAd ignored: companion is not displayed, nonce=".concat(nonce);
                    }
                    Logger.debug("InterstitialPage", message);
                    success = false;
                    break;
                }
            case 5:
                {
                    // Page background: c_str defaults to "#FFFFFF" and c_type to 1. An empty c_str
                    // applies the background type instead of a color.
                    String colorString = JsonParams.optString(params, "c_str", "#FFFFFF");
                    int colorType = JsonParams.optInt(1, "c_type", params);
                    JsonParams.optString(params, "nonce", "");
                    sg.bigo.ads.layout.AdLayout layout = ((InterstitialPage) target).refreshAdLayout();
                    if (layout != null) {
                        if (!TextUtils.isEmpty(colorString)) {
                            try {
                                // The string is trimmed before parsing, so "  #FF0000 " parses as
                                // red. An unparseable string throws IllegalArgumentException,
                                // which is logged and answered -100.
                                int color = Color.parseColor(colorString.trim());
                                ViewGroup container = layout.backgroundContainer;
                                // Without a background container the color cannot be applied, and
                                // the command fails.
                                if (container == null) {
                                    success = false;
                                    break;
                                }
                                layout.applyBackgroundColor(container, color);
                                success = true;
                                break;
                            } catch (IllegalArgumentException e) {
                                Logger.debug("InterstitialPage", "sabt, invalid c_str=".concat(colorString));
                                success = false;
                                break;
                            }
                        }
                        layout.applyBackgroundType(layout.backgroundContainer, colorType);
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 6:
                {
                    // Media view layout: position, size, corner radius, the four margins and an
                    // animation duration "d" are passed as given to layoutMediaView. Missing keys
                    // use optFloat's default and d defaults to 0.
                    float x = JsonParams.optFloat("x", params);
                    float y = JsonParams.optFloat("y", params);
                    float width = JsonParams.optFloat("w", params);
                    float height = JsonParams.optFloat("h", params);
                    float radius = JsonParams.optFloat("r", params);
                    float marginTop = JsonParams.optFloat("mt", params);
                    float marginBottom = JsonParams.optFloat("mb", params);
                    float marginLeft = JsonParams.optFloat("ml", params);
                    float marginRight = JsonParams.optFloat("mr", params);
                    int duration = JsonParams.optInt(0, "d", params);
                    JsonParams.optString(params, "nonce", "");
                    BaseAdLayout layout = ((InterstitialPage) target).refreshAdLayout();
                    if (layout != null) {
                        layout.layoutMediaView(x, y, width, height, radius, marginTop, marginBottom, marginLeft,
                                marginRight, duration);
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 7:
                {
                    // Media view background. An empty c_str applies the background type to the
                    // media container, while a color is set on the media view itself. A missing
                    // container or view fails the command.
                    String colorString = JsonParams.optString(params, "c_str", "#FFFFFF");
                    int colorType = JsonParams.optInt(1, "c_type", params);
                    JsonParams.optString(params, "nonce", "");
                    BaseAdLayout layout = ((InterstitialPage) target).refreshAdLayout();
                    if (layout == null) {
                        success = false;
                        break;
                    }
                    if (TextUtils.isEmpty(colorString)) {
                        ViewGroup group = layout.getMediaContainer();
                        if (group == null) {
                            success = false;
                            break;
                        }
                        layout.applyBackgroundType(group, colorType);
                        success = true;
                        break;
                    }
                    try {
                        int color = Color.parseColor(colorString.trim());
                        View view = layout.mediaView;
                        if (view == null) {
                            success = false;
                            break;
                        }
                        view.setBackgroundColor(color);
                        success = true;
                        break;
                    } catch (IllegalArgumentException e) {
                        Logger.debug("InterstitialPage", "smvbc, invalid c_str=".concat(colorString));
                        success = false;
                        break;
                    }
                }
            case 8:
                {
                    // Media visibility: visible defaults to false, so a missing key hides the
                    // media (8 is GONE, 0 is VISIBLE). The locked flag is set before the change.
                    boolean visible = JsonParams.optBoolean(params, "visible", false);
                    JsonParams.optString(params, "nonce", "");
                    InterstitialPage page = (InterstitialPage) target;
                    BaseAdLayout layout = page.refreshAdLayout();
                    // Both the layout and the page's ad container must exist. A missing media view
                    // still counts as success.
                    if (layout != null && page.adContainer != null) {
                        layout.mediaVisibilityLocked = true;
                        View view = layout.mediaView;
                        if (view != null) {
                            view.setVisibility(visible ? 0 : 8);
                        }
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 9:
                {
                    // Floating view placement: x, y, w and h go through dpToPx. w and h become the
                    // width and height and x and y the left and top margins; the view's layout
                    // params must be MarginLayoutParams.
                    float x = JsonParams.optFloat("x", params);
                    float y = JsonParams.optFloat("y", params);
                    float width = JsonParams.optFloat("w", params);
                    float height = JsonParams.optFloat("h", params);
                    JsonParams.optString(params, "nonce", "");
                    BaseAdLayout layout = ((VideoInterstitialPage) target).refreshAdLayout();
                    if (layout != null) {
                        View view = layout.floatingView;
                        // A layout without a floating view is answered as success, since there is
                        // nothing to place.
                        if (view == null) {
                            success = true;
                            break;
                        }
                        view.setVisibility(0);
                        ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        layoutParams.width = sg.bigo.ads.util.DisplayUtils.dpToPx(view.getContext(), width);
                        layoutParams.height = sg.bigo.ads.util.DisplayUtils.dpToPx(view.getContext(), height);
                        layoutParams.leftMargin = sg.bigo.ads.util.DisplayUtils.dpToPx(view.getContext(), x);
                        layoutParams.topMargin = sg.bigo.ads.util.DisplayUtils.dpToPx(view.getContext(), y);
                        view.setLayoutParams(layoutParams);
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 10:
                {
                    // Pause, play and mute all go through the page's video controller and fail
                    // only when there is no controller.
                    JsonParams.optString(params, "from", "");
                    JsonParams.optString(params, "nonce", "");
                    VideoController controller = ((VideoInterstitialPage) target).getVideoController();
                    if (controller != null) {
                        controller.pause();
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 11:
                {
                    JsonParams.optString(params, "from", "");
                    JsonParams.optString(params, "nonce", "");
                    VideoController controller = ((VideoInterstitialPage) target).getVideoController();
                    if (controller != null) {
                        controller.play();
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 12:
                {
                    boolean mute = JsonParams.optBoolean(params, "mute", false);
                    JsonParams.optString(params, "nonce", "");
                    VideoController controller = ((VideoInterstitialPage) target).getVideoController();
                    if (controller != null) {
                        controller.mute(mute);
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 13:
                {
                    // Creates the landing page loader only once. A second call finds it already
                    // set and answers -100. The page url goes to the listener, not to the loader.
                    String pageUrl = JsonParams.optString(params, "p_url", "");
                    JsonParams.optString(params, "nonce", "");
                    InterstitialPage page = (InterstitialPage) target;
                    if (page.landingPage == null) {
                        page.landingPage = new LandingPageLoader(page.activity,
                                ((AdController) page.adController).getClickableAd(),
                                (sg.bigo.ads.data.AdData) ((AdController) page.adController).adSource.getAd(),
                                new sg.bigo.ads.page.LandingPageHost(page.pageListener), page.getPageSession(),
                                page.landingPageOptions, new sg.bigo.ads.page.LandingPageListener(page, pageUrl));
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 14:
                {
                    JsonParams.optInt(0, "stay", params);
                    JsonParams.optString(params, "nonce", "");
                    InterstitialPage page = (InterstitialPage) target;
                    LandingPageLoader landingPage = page.landingPage;
                    // Clears the deferred flag before showing; success is whatever the presenter's
                    // show returns.
                    if (landingPage != null) {
                        page.landingPageDeferred = false;
                        success = landingPage.presenter.show();
                        break;
                    }
                    success = false;
                    break;
                }
            case 15:
                {
                    // Click: every optional integer whose key is absent is passed to ClickConfig
                    // as -100, except c_source, c_module and s_wb, which default to 0. The three
                    // trigger flags default to true.
                    int clickSource = JsonParams.optInt(0, "c_source", params);
                    int clickModule = JsonParams.optInt(0, "c_module", params);
                    float pointX = JsonParams.optFloat("c_point_x", params);
                    float pointY = JsonParams.optFloat("c_point_y", params);
                    int urlType = JsonParams.optInt(-100, "a_clk_urltype", params);
                    int outMode = JsonParams.optInt(-100, "a_clk_out_mode", params);
                    int wL = JsonParams.optInt(-100, "w_l", params);
                    int wFt = JsonParams.optInt(-100, "w_ft", params);
                    int sB = JsonParams.optInt(-100, "s_b", params);
                    int w2Ft = JsonParams.optInt(-100, "w2_ft", params);
                    int curMediaType = JsonParams.optInt(-100, "cur_media_type", params);
                    int isL = JsonParams.optInt(-100, "is_l", params);
                    int lT = JsonParams.optInt(-100, "l_t", params);
                    int wFtN = JsonParams.optInt(-100, "w_ft_n", params);
                    int sWb = JsonParams.optInt(0, "s_wb", params);
                    boolean triggerClick = JsonParams.optBoolean(params, "trigger_c", true);
                    boolean triggerTrack = JsonParams.optBoolean(params, "trigger_t", true);
                    boolean deduplicateTrack = JsonParams.optBoolean(params, "deduplicate_t", true);
                    HashMap extras = JsonParams.optExtras(params);
                    JsonParams.optString(params, "nonce", "");
                    InterstitialPage page = (InterstitialPage) target;
                    Objects.toString(extras);
                    // The click point is converted with dpToPx against the activity, and the same
                    // point is used for both down and up, so the click has no movement.
                    int clickX = sg.bigo.ads.util.DisplayUtils.dpToPx(page.activity, pointX);
                    int clickY = sg.bigo.ads.util.DisplayUtils.dpToPx(page.activity, pointY);
                    sg.bigo.ads.event.ClickEvent event = new sg.bigo.ads.event.ClickEvent();
                    event.upPoint = new Point(clickX, clickY);
                    event.downPoint = new Point(clickX, clickY);
                    event.extras = extras;
                    sg.bigo.ads.click.ClickConfig clickConfig = new sg.bigo.ads.click.ClickConfig(urlType, outMode,
                            triggerClick, triggerTrack, deduplicateTrack, wL, wFt, sB, w2Ft, curMediaType, isL, lT,
                            wFtN, sWb);
                    page.controller.getClickableAd().handleClick(event, clickSource, clickModule, clickConfig);
                    success = true;
                    break;
                }
            case 16:
                {
                    // Impression query. The answer is 1 if the ad's impression was reported and 0
                    // if not. An empty id or an ad that cannot be found gives -100; the
                    // controller's clickable ad is checked before the page-wide search by id.
                    String adId = JsonParams.optString(params, "aid", "");
                    InterstitialPage page = (InterstitialPage) target;
                    int result;
                    if (!TextUtils.isEmpty(adId)) {
                        AdController controller = page.controller;
                        sg.bigo.ads.click.ClickableAd clickable;
                        if (controller != null) {
                            clickable = controller.getClickableAd();
                        } else {
                            clickable = null;
                        }
                        if (clickable != null && clickable.getAdData() != null
                                && TextUtils.equals(adId, ((sg.bigo.ads.model.BaseAdInfo) (sg.bigo.ads.data.AdData) clickable.getAdData()).adId)) {
                            result = clickable.impressionReported ? 1 : 0;
                        } else {
                            sg.bigo.ads.click.ClickableAd found = page.findAdById(adId);
                            if (found != null) {
                                result = found.impressionReported ? 1 : 0;
                            } else {
                                result = -100;
                            }
                        }
                    } else {
                        result = -100;
                    }
                    this.callbackBridgeResult(result, JsonParams.optString(params, "nonce", ""));
                    return;
                }
            case 17:
                {
                    String nonce = JsonParams.optString(params, "nonce", "");
                    InterstitialPage page = (InterstitialPage) target;
                    BaseAdController controller = page.controller;
                    // Visibility query: the answer goes to the page through the web view host's
                    // sendVisibilityResult, not as a br reply. Only a missing host falls back to a
                    // -100 br reply.
                    H5Callback callback;
                    if (controller != null) {
                        callback = controller.webViewHost;
                    } else {
                        callback = null;
                    }
                    if (callback == null) {
                        this.callbackBridgeResult(-100, JsonParams.optString(params, "nonce", ""));
                        return;
                    }
                    Activity activity = page.activity;
                    boolean visible;
                    // The web view counts as visible only when the activity is present and not
                    // finishing, the visible rect has positive width and height, and the coverage
                    // check below does not find it fully covered.
                    if (activity != null && !activity.isFinishing()) {
                        BaseAdController hostController = page.controller;
                        sg.bigo.ads.host.WebViewHost host;
                        if (hostController != null) {
                            host = hostController.webViewHost;
                        } else {
                            host = null;
                        }
                        View hostWebView;
                        if (host != null) {
                            hostWebView = host.getWebView();
                        } else {
                            hostWebView = null;
                        }
                        Rect rect = new Rect();
                        if (sg.bigo.ads.visibility.VisibilityUtils.getVisibleRect(rect, hostWebView)
                                && rect.width() > 0 && rect.height() > 0) {
                            // The web view counts as covered once visible siblings drawn above it hide its whole rect.
                            boolean covered;
                            check: {
                                fullyCovered: {
                                    if (!rect.isEmpty()) {
                                        Region region = new Region(rect);
                                        ViewGroup parent;
                                        // Walks up from the web view. At each parent, siblings
                                        // placed after it in child order are treated as drawn
                                        // above it, and their global visible rects are subtracted.
                                        // Example: web rect (0,0,100,100) minus a sibling at
                                        // (0,0,100,50) leaves the lower half, and a second sibling
                                        // at (0,50,100,100) empties the region, so it is covered.
                                        for (; hostWebView.getParent() instanceof ViewGroup; hostWebView = parent) {
                                            parent = (ViewGroup) hostWebView.getParent();
                                            for (int i = parent.indexOfChild(hostWebView) + 1; i < parent.getChildCount(); i++) {
                                                View child = parent.getChildAt(i);
                                                if (ViewUtils.isVisible(child)) {
                                                    Rect childRect = new Rect();
                                                    if (child.getGlobalVisibleRect(childRect)
                                                            && Rect.intersects(rect, childRect)) {
                                                        region.op(childRect, Region.Op.DIFFERENCE);
                                                        if (region.isEmpty()) {
                                                            break fullyCovered;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        covered = false;
                                        break check;
                                    }
                                }
                                covered = true;
                            }
                            rect.toString();
                            visible = !covered;
                        } else {
                            visible = false;
                        }
                    } else {
                        visible = false;
                    }
                    callback.sendVisibilityResult(nonce, visible);
                    return;
                }
            case 18:
                // Answers 1 while an ad is playing, that is between sendAp and sendAdResult, and 0
                // otherwise.
                this.callbackBridgeResult(this.adPlaying.get() ? 1 : 0, JsonParams.optString(params, "nonce", ""));
                return;
            case 19:
                {
                    JsonParams.optString(params, "nonce", "");
                    // The ack is accepted only while the watchdog runs, an ack is awaited, no
                    // timeout has happened and the ad is open. It then cancels the ack timeout and
                    // re-arms the watchdog. This command never sends a br reply.
                    if (this.watchdogStarted && this.waitingDdlAck && !this.timedOut && !this.adClosed.get()) {
                        this.waitingDdlAck = false;
                        TaskScheduler.cancel(this.ddlTimeoutTask);
                        TaskScheduler.cancel(this.watchdogTask);
                        // The re-arm delay is at least 30000 ms: a watchdogTimeout of 10000 gives
                        // 30000, and 45000 stays 45000.
                        TaskScheduler.postDelayed(2, null, this.watchdogTask, Math.max(30000L, this.watchdogTimeout));
                        return;
                    }
                    Logger.debug("H5Bridge", "ignore ddl_ack, watchdogStarted=" + this.watchdogStarted
                            + ", waitingDdlAck=" + this.waitingDdlAck + ", timedOut=" + this.timedOut
                            + ", adClosed=" + this.adClosed.get());
                    return;
                }
            case 20:
                {
                    HashMap extras = JsonParams.optExtras(params);
                    JsonParams.optString(params, "nonce", "");
                    InterstitialPage page = (InterstitialPage) target;
                    Objects.toString(extras);
                    // Clicks the controller at (0, 0) with fixed arguments and the page-supplied
                    // extras; it always counts as success.
                    page.controller.click(new Point(0, 0), 37, 17, new sg.bigo.ads.info.ClickExtra(), extras, true);
                    success = true;
                    break;
                }
            case 21:
                {
                    JsonParams.optString(params, "nonce", "");
                    // The media controller is held weakly; a cleared reference or a missing ref
                    // fails the command.
                    Reference reference = ((InterstitialPage) target).mediaControllerRef;
                    if (reference != null) {
                        sg.bigo.ads.media.MediaController mediaController =
                                (sg.bigo.ads.media.MediaController) reference.get();
                        if (mediaController != null) {
                            // A player that is already playing is left alone, and starting from 0
                            // happens only when it is stopped; both count as success.
                            if (mediaController.player.isPlaying()) {
                                success = true;
                                break;
                            }
                            mediaController.player.start(0);
                            success = true;
                            break;
                        }
                    }
                    success = false;
                    break;
                }
            case 23:
                {
                    JsonParams.optInt(0, "a_source", params);
                    String adId = JsonParams.optString(params, "a_id", "");
                    HashMap extras = JsonParams.optExtras(params);
                    JsonParams.optString(params, "nonce", "");
                    InterstitialPage page = (InterstitialPage) target;
                    Objects.toString(extras);
                    sg.bigo.ads.nativead.NativeAdImpl nativeAd = page.findAdById(adId);
                    if (nativeAd != null) {
                        // Extras are merged into the ad's extra params only when non-empty, so an
                        // empty map changes nothing.
                        if (!MapUtils.isEmpty(extras)) {
                            nativeAd.extraParams.putAll(extras);
                        }
                        sg.bigo.ads.host.WebViewHost host = page.controller.webViewHost;
                        IconAds iconAds;
                        if (host instanceof sg.bigo.ads.page.H5AdHost) {
                            iconAds = ((sg.bigo.ads.page.H5AdHost) host).iconAds;
                        } else {
                            iconAds = null;
                        }
                        // The impression is reported only when the host's icon ads are an
                        // IconAdsImpl, after the group has received the same extras. Finding the
                        // ad is enough for success, even without a report.
                        if (iconAds instanceof sg.bigo.ads.icon.IconAdsImpl) {
                            sg.bigo.ads.group.AdGroup group = (sg.bigo.ads.icon.IconAdsImpl) iconAds;
                            if (!MapUtils.isEmpty(extras)) {
                                group.extraParams.putAll(extras);
                            }
                            nativeAd.reportImpression();
                        }
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 24:
                {
                    int source = JsonParams.optInt(0, "a_source", params);
                    String adId = JsonParams.optString(params, "a_id", "");
                    HashMap extras = JsonParams.optExtras(params);
                    JsonParams.optString(params, "nonce", "");
                    InterstitialPage page = (InterstitialPage) target;
                    Objects.toString(extras);
                    // The ad is looked up by a_id and handles a click at (0, 0), with a_source as
                    // the click source.
                    sg.bigo.ads.base.BaseAd ad = page.findAdById(adId);
                    if (ad != null) {
                        sg.bigo.ads.event.ClickEvent event = new sg.bigo.ads.event.ClickEvent();
                        event.upPoint = new Point(0, 0);
                        event.downPoint = new Point(0, 0);
                        event.extras = extras;
                        ad.handleClick(event, source, 1, null);
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 25:
                {
                    int source = JsonParams.optInt(0, "a_source", params);
                    String adId = JsonParams.optString(params, "a_id", "");
                    HashMap extras = JsonParams.optExtras(params);
                    JsonParams.optString(params, "nonce", "");
                    InterstitialPage page = (InterstitialPage) target;
                    Objects.toString(extras);
                    // Like the previous case, but it goes through the ad's click entry point with
                    // fixed arguments and the extras.
                    sg.bigo.ads.click.ClickableAd clickable = page.findAdById(adId);
                    if (clickable != null) {
                        clickable.click(new Point(0, 0), 37, source, new sg.bigo.ads.info.ClickExtra(), extras, true);
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            case 26:
                {
                    int pageIndex = JsonParams.optInt(0, "a_page", params);
                    HashMap extras = JsonParams.optExtras(params);
                    JsonParams.optString(params, "nonce", "");
                    InteractiveAdPage page = (InterstitialPage) target;
                    Objects.toString(extras);
                    // Tells the page that sub-page a_page started; a_page defaults to 0.
                    page.onSubPageStart(pageIndex);
                    success = true;
                    break;
                }
            case 27:
                {
                    int pageIndex = JsonParams.optInt(0, "a_page", params);
                    HashMap extras = JsonParams.optExtras(params);
                    JsonParams.optString(params, "nonce", "");
                    InteractiveAdPage page = (InterstitialPage) target;
                    Objects.toString(extras);
                    page.onSubPageEnd(pageIndex);
                    success = true;
                    break;
                }
            case 28:
                {
                    HashMap extras = JsonParams.optExtras(params);
                    JsonParams.optString(params, "nonce", "");
                    // The target decides success from the extras alone.
                    success = target.handleExtras(extras);
                    break;
                }
            case 29:
                {
                    JsonParams.optInt(0, "a_page", params);
                    HashMap extras = JsonParams.optExtras(params);
                    JsonParams.optString(params, "nonce", "");
                    AdPage page = (InterstitialPage) target;
                    Objects.toString(extras);
                    // Close: the page is closed first. Then the bridge is marked closed, the
                    // timers are cancelled and the queue is cleared. Because the flush loop checks
                    // adClosed on every pass, a close run during a flush stops the rest of the
                    // queue.
                    page.closePage();
                    this.adClosed.set(true);
                    this.watchdogStarted = false;
                    this.waitingDdlAck = false;
                    TaskScheduler.cancel(this.watchdogTask);
                    TaskScheduler.cancel(this.ddlTimeoutTask);
                    if (!this.pendingCommands.isEmpty()) {
                        Logger.debug("H5Bridge",
                                "clear pending host commands after ad closed, count=" + this.pendingCommands.size());
                        this.pendingCommands.clear();
                    }
                    // The pre-draw listener is removed only from an observer that is still alive;
                    // ViewTreeObserver throws on a dead one.
                    ViewTreeObserver observer = this.viewTreeObserverRef.get();
                    if (observer != null && observer.isAlive()) {
                        observer.removeOnPreDrawListener(this.preDrawListener);
                    }
                    success = true;
                    break;
                }
            case 31:
                {
                    JsonParams.optString(params, "a_id", "");
                    JsonParams.optString(params, "b_id", "");
                }
                // falls through
            case 30:
                {
                    JsonParams.optInt(0, "a_page", params);
                    JsonParams.optInt(0, "pos", params);
                    JsonParams.optBoolean(params, "cl", false);
                    JsonParams.optExtras(params);
                    JsonParams.optString(params, "nonce", "");
                    // Both types read their parameters and are always answered -100.
                    success = false;
                    break;
                }
            case 32:
                {
                    JsonParams.optInt(0, "a_page", params);
                    JsonParams.optExtras(params);
                    JsonParams.optString(params, "nonce", "");
                    success = false;
                    break;
                }
            case 33:
                {
                    JsonParams.optInt(0, "a_page", params);
                    JsonParams.optString(params, "nonce", "");
                    InterstitialPage page = (InterstitialPage) target;
                    // Info dialog: needs the ad container and at least one non-empty field among
                    // developer, app name, version, privacy url, permission url and description.
                    // With no app info, all fields except the app name are empty strings.
                    ViewGroup container = page.adContainer;
                    if (container != null) {
                        sg.bigo.ads.info.AdInfo adInfo = page.adHolder.getAdInfo();
                        sg.bigo.ads.page.InfoDialogListener dialogListener =
                                new sg.bigo.ads.page.InfoDialogListener(page);
                        sg.bigo.ads.model.BaseAdInfo baseInfo = (sg.bigo.ads.model.BaseAdInfo) adInfo;
                        sg.bigo.ads.model.AppInfo appInfo = baseInfo.appInfo;
                        String developer;
                        if (appInfo != null) {
                            developer = appInfo.developer;
                        } else {
                            developer = "";
                        }
                        String version;
                        if (appInfo != null) {
                            version = appInfo.version;
                        } else {
                            version = "";
                        }
                        String privacyUrl;
                        if (appInfo != null) {
                            privacyUrl = appInfo.privacyUrl;
                        } else {
                            privacyUrl = "";
                        }
                        String permissionUrl;
                        if (appInfo != null) {
                            permissionUrl = appInfo.permissionUrl;
                        } else {
                            permissionUrl = "";
                        }
                        String description;
                        if (appInfo != null) {
                            description = appInfo.description;
                        } else {
                            description = "";
                        }
                        String appName = baseInfo.appName;
                        // If all six fields are empty the dialog is not shown and the command
                        // fails.
                        if (TextUtils.isEmpty(developer) && TextUtils.isEmpty(version) && TextUtils.isEmpty(privacyUrl)
                                && TextUtils.isEmpty(appName) && TextUtils.isEmpty(permissionUrl)
                                && TextUtils.isEmpty(description)) {
                            success = false;
                            break;
                        }
                        sg.bigo.ads.dialog.InfoDialogBuilder dialogBuilder =
                                new sg.bigo.ads.dialog.InfoDialogBuilder(container);
                        dialogBuilder.developer = developer;
                        dialogBuilder.appName = appName;
                        dialogBuilder.version = version;
                        dialogBuilder.privacyUrl = privacyUrl;
                        dialogBuilder.permissionUrl = permissionUrl;
                        dialogBuilder.description = description;
                        new sg.bigo.ads.dialog.InfoDialog(dialogBuilder).show(dialogListener);
                        success = true;
                        break;
                    }
                    success = false;
                    break;
                }
            default:
                Logger.debug("H5Bridge", "unknown host command -> " + name);
                success = false;
                break;
        }
        // One reply per command in the switch, 1 on success and -100 otherwise. It is skipped when
        // the params have no nonce.
        this.callbackBridgeResult(success ? 1 : -100, JsonParams.optString(params, "nonce", ""));
        // A successful type-30 command shuts both executors down with shutdown, which lets
        // already-submitted scripts, such as the reply just queued, finish; any later
        // dispatchToWeb call is dropped.
        if (success && type == 30) {
            try {
                this.commonExecutor.shutdown();
                this.initExecutor.shutdown();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Runs the whole queue against the target in order, at most once for the life of the bridge.
     * It needs a target, a ready bridge and an open ad, and the loop also stops when a command
     * sets adClosed.
     */
    public final void flushHostCommands() {
        if (!this.flushStarted) {
            HostCommandTarget target = this.commandTarget;
            if (target != null && this.ready.get() && !this.adClosed.get()) {
                // Set before the queue is checked, so even an empty flush uses up the one allowed
                // run.
                this.flushStarted = true;
                if (!this.pendingCommands.isEmpty()) {
                    Logger.debug("H5Bridge", "flush pending host commands start, count=" + this.pendingCommands.size());

                    while (!this.pendingCommands.isEmpty() && !this.adClosed.get()) {
                        HostCommand command = this.pendingCommands.pollFirst();
                        if (command != null) {
                            this.executeHostCommand(command, target);
                        }
                    }

                    Logger.debug("H5Bridge", "flush pending host commands end, pendingCount=" + this.pendingCommands.size());
                }
            }
        }
    }

    /**
     * Builds "window.bigo_h5_t_bridge.name(args)". Strings are JSON-quoted, nulls become empty
     * strings and other values use toString. Example: ("avpc", 50, "n1") becomes
     * window.bigo_h5_t_bridge.avpc(50, "n1"). The script goes to the init or the common executor.
     */
    public final void dispatchToWeb(final boolean onInitThread, final String funcName, final Object... args) {
        StringBuilder builder = new StringBuilder();

        for (Object arg : args) {
            if (builder.length() > 0) {
                builder.append(", ");
            }

            if (arg == null) {
                // A null argument is sent as the empty JavaScript string "", never as null.
                arg = "";
            }

            if (arg instanceof String) {
                // JSONObject.quote escapes quotes, backslashes and control characters, so a string
                // cannot end the argument list early.
                builder.append(JSONObject.quote((String) arg));
            } else {
                builder.append(arg.toString());
            }
        }

        String script;
        if (builder.length() > 0) {
            // The format uses Locale.ENGLISH; numbers inside the arguments come from toString,
            // which does not depend on the locale.
            script = String.format(Locale.ENGLISH, "%1$s.%2$s(%3$s)", "window.bigo_h5_t_bridge", funcName, builder.toString());
        } else {
            script = String.format(Locale.ENGLISH, "%1$s.%2$s()", "window.bigo_h5_t_bridge", funcName);
        }

        // The script is built first but submitted only while the ad is open and the chosen
        // executor is not shut down; otherwise it is dropped without notice.
        if (!this.adClosed.get()) {
            ExecutorService executor;
            ScriptTask task;
            if (onInitThread) {
                if (this.initExecutor.isShutdown()) {
                    return;
                }
                executor = this.initExecutor;
                task = new InitScriptTask(this, script);
            } else {
                if (this.commonExecutor.isShutdown()) {
                    return;
                }
                executor = this.commonExecutor;
                task = new CommonScriptTask(this, script);
            }
            executor.submit(task);
        }
    }

    /**
     * Answers the page's request for a nonce. An empty nonce means nothing is sent. Example:
     * result 1 with nonce "abc" sends br with the single string argument
     * {"nonce":"abc","data":{"rslt":"1"}}. rslt is a string, and the whole object arrives as one
     * quoted string for the page to parse.
     */
    public final void callbackBridgeResult(int result, String nonce) {
        if (!TextUtils.isEmpty(nonce)) {
            try {
                JSONObject data = new JSONObject();
                data.put("rslt", String.valueOf(result));
                Object[] params = new Object[1];
                JSONObject response = new JSONObject();
                response.put("nonce", nonce);
                response.put("data", data);
                params[0] = response.toString();
                this.dispatchToWeb(false, "br", params);
                Logger.debug("H5Bridge", "handleHostCommand command receive=br" + nonce + ", response=" + response);
            } catch (Throwable e) {
                Logger.debug("H5Bridge", "callbackBridgeResult failed, nonce=" + nonce + ", result=" + result);
            }
        }
    }

    /**
     * Creates and configures the web view only once. If create returns null, webView stays null
     * and the next call tries again.
     */
    public final void ensureWebView() {
        if (this.webView == null) {
            sg.bigo.ads.webview.BridgeWebView created = sg.bigo.ads.webview.BridgeWebView.create(this.context);
            this.webView = created;
            if (created != null) {
                created.setOnWebViewTouchListener(new WebViewTouchListener(this));
                // The background is transparent (0). Over-scroll mode 2 is OVER_SCROLL_NEVER and
                // cache mode 2 is LOAD_NO_CACHE, so the page is always fetched fresh.
                this.webView.setBackgroundColor(0);
                this.webView.setOverScrollMode(2);
                this.webView.setHorizontalScrollBarEnabled(false);
                this.webView.setVerticalScrollBarEnabled(false);
                this.webView.getSettings().setCacheMode(2);
                this.webView.getSettings().setAllowFileAccess(true);
                sg.bigo.ads.config.SdkConfig sdkConfig = sg.bigo.ads.settings.ConfigHolder.sdkConfig;
                boolean allowFileUrlAccess;
                if (sdkConfig == null) {
                    allowFileUrlAccess = false;
                } else {
                    // File-URL access and universal access from file URLs are both decided by
                    // feature flag 33 of the SDK config. With no config loaded, both stay off.
                    allowFileUrlAccess = sdkConfig.featureFlags.isEnabled(33);
                }
                this.webView.getSettings().setAllowFileAccessFromFileURLs(allowFileUrlAccess);
                this.webView.getSettings().setAllowUniversalAccessFromFileURLs(allowFileUrlAccess);
                this.webView.getSettings().setAllowContentAccess(true);
                this.webView.getSettings().setUseWideViewPort(true);
                this.webView.getSettings().setLoadWithOverviewMode(false);
                // The page reaches native code through the "H5TempBridge" object, which destroy
                // removes before destroying the web view.
                this.webView.addJavascriptInterface(new TempBridgeInterface(this), "H5TempBridge");
                ViewTreeObserver viewTreeObserver = this.webView.getViewTreeObserver();
                this.preDrawListener = new BridgePreDrawListener(this);
                // The observer is taken from the web view now and stored weakly, so later removal
                // uses this same observer even if the view is moved.
                this.viewTreeObserverRef = new WeakReference<>(viewTreeObserver);
                viewTreeObserver.addOnPreDrawListener(this.preDrawListener);
            }
        }
    }

    @Override
    public final void sendAdSetup(String nonce) {
        // A new ad setup resets the watchdog state and cancels both timers before "asx" is sent,
        // so no earlier timer can fire into the new setup.
        this.watchdogStarted = false;
        this.waitingDdlAck = false;
        TaskScheduler.cancel(this.watchdogTask);
        TaskScheduler.cancel(this.ddlTimeoutTask);
        this.dispatchToWeb(false, "asx", new Object[]{nonce});
    }

    @Override
    public final void sendPlaybackState(int type, String nonce) {
        // Type 1 is sent as "hlp" and type 2 as "hmp", each with the type itself as the first
        // argument; any other type is dropped.
        if (type != 1) {
            if (type != 2) {
                return;
            }
            this.dispatchToWeb(false, "hmp", type, nonce);
            return;
        }
        this.dispatchToWeb(false, "hlp", type, nonce);
    }

    @Override
    public final void sendAp(String nonce, boolean result) {
        // The playing flag is set before the script is queued, so a playing query (index 18)
        // answers 1 from this point on.
        this.adPlaying.set(true);
        this.dispatchToWeb(false, "ap", result ? 1 : 0, nonce);
    }

    @Override
    public final void sendIpc(final String button, final boolean isClk) {
        // The click flag is sent first as 1 or 0 and the button string second.
        this.dispatchToWeb(false, "ipc", isClk ? 1 : 0, button);
    }

    @Override
    public final void sendIpo(final String btn, final boolean clk) {
        this.dispatchToWeb(false, "ipo", clk ? 1 : 0, btn);
    }

    @Override
    public final void sendAvpc(final int percentMatch, String nonce) {
        // The integer is passed through as is, ahead of the nonce.
        this.dispatchToWeb(false, "avpc", percentMatch, nonce);
    }

    @Override
    public final void sendAvp(String nonce) {
        this.dispatchToWeb(false, "avp", new Object[]{nonce});
    }

    @Override
    public final void sendAvpa(String nonce) {
        this.dispatchToWeb(false, "avpa", new Object[]{nonce});
    }

    @Override
    public final void sendAvc(String nonce) {
        this.dispatchToWeb(false, "avc", new Object[]{nonce});
    }

    @Override
    public final void sendAvvc(String nonce, boolean viewed) {
        // Booleans are sent as 1 or 0 because dispatchToWeb would otherwise print true or false
        // through toString.
        this.dispatchToWeb(false, "avvc", viewed ? 1 : 0, nonce);
    }

    @Override
    public final void sendAossc(String nonce, boolean leftVisible) {
        this.dispatchToWeb(false, "aossc", leftVisible ? 1 : 0, nonce);
    }

    @Override
    public final void sendMpc(String offerId) {
        // Sends only the offer id, with no nonce.
        this.dispatchToWeb(false, "mpc", new Object[]{offerId});
    }

    @Override
    public final void sendCadp(final int status, String nonce) {
        this.dispatchToWeb(false, "cadp", status, nonce);
    }

    @Override
    public final void sendCar(final int isManualClick, String nonce) {
        this.dispatchToWeb(false, "car", isManualClick, nonce);
    }

    @Override
    public final void sendCac(final int isManualClick, String nonce) {
        this.dispatchToWeb(false, "cac", isManualClick, nonce);
    }

    @Override
    public final void sendSoc(int state, String nonce) {
        this.dispatchToWeb(false, "soc", state, nonce);
    }

    @Override
    public final void sendPcs(int state, String nonce) {
        this.dispatchToWeb(false, "pcs", state, nonce);
    }

    @Override
    public final void sendMvpc(float x, float y, float w, float h, float touch, String nonce) {
        // Each float is printed by Float.toString, so 1.5f becomes 1.5 and a whole number becomes,
        // for example, 2.0.
        this.dispatchToWeb(false, "mvpc", x, y, w, h, touch, nonce);
    }

    @Override
    public final void sendAdResult(String offerId, boolean result) {
        // Clears the playing flag before sending "ares", so a playing query afterwards answers 0.
        this.adPlaying.set(false);
        this.dispatchToWeb(false, "ares", result ? 1 : 0, offerId);
    }

    @Override
    public final void sendVisibilityResult(String nonce, boolean visible) {
        throw null;
    }

    @Override
    public final void sendMimcc(String key, double value, String nonce) {
        // The double is printed by Double.toString; 0.5 stays 0.5, while very large values use
        // exponent form such as 1.0E7, which JavaScript also reads as a number.
        this.dispatchToWeb(false, "mimcc", key, value, nonce);
    }

    @Override
    public final void sendMplsc(String key, String nonce, boolean enabled) {
        // The key comes first, then the flag as 1 or 0, then the nonce.
        this.dispatchToWeb(false, "mplsc", key, enabled ? 1 : 0, nonce);
    }

    /**
     * adClosed is set first, so calls to dispatchToWeb made while tearing down drop their scripts.
     * Then the timers, the queue and all references are cleared. A second call finds webView and
     * preDrawListener null and only repeats the resets.
     */
    public final void destroy() {
        this.adClosed.set(true);
        this.watchdogStarted = false;
        this.waitingDdlAck = false;
        TaskScheduler.cancel(this.watchdogTask);
        TaskScheduler.cancel(this.ddlTimeoutTask);
        this.pendingCommands.clear();
        this.commandTarget = null;
        this.listener = null;
        this.webViewHost = null;
        this.webViewHolder = null;
        // shutdownNow interrupts the running script task and throws away queued ones, unlike the
        // plain shutdown used after a type-30 command.
        this.commonExecutor.shutdownNow();
        this.initExecutor.shutdownNow();
        Reference<ViewTreeObserver> observerRef = this.viewTreeObserverRef;
        ViewTreeObserver observer;
        if (observerRef != null) {
            observer = observerRef.get();
        } else {
            observer = null;
        }
        // The listener is removed only while the weakly held observer is still alive, because a
        // dead observer throws on removal.
        if (observer != null && observer.isAlive()) {
            BridgePreDrawListener preDrawListener = this.preDrawListener;
            if (preDrawListener != null) {
                observer.removeOnPreDrawListener(preDrawListener);
            }
        }
        this.preDrawListener = null;
        sg.bigo.ads.webview.BridgeWebView oldWebView = this.webView;
        // The field is cleared before the old view is torn down; the touch listener and the
        // JavaScript interface are detached first, so the page can no longer call in.
        this.webView = null;
        if (oldWebView != null) {
            oldWebView.setOnWebViewTouchListener(null);
            oldWebView.removeJavascriptInterface("H5TempBridge");
            oldWebView.destroy();
        }
    }
}
