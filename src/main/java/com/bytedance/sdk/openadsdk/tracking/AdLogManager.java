/*
 * Starts a log SDK and a separate tracking dispatcher, then routes events, raw JSON logs and
 * tracking URL lists to one or both of them depending on the channel mode. Two atomic flags guard
 * the two halves of startup separately, and a startup failure clears its flag so a later call can
 * try again. Every send path calls init first whenever the log SDK reports it still needs startup,
 * so callers need not call init themselves beforehand.
 */
package com.bytedance.sdk.openadsdk.tracking;

import android.content.Context;

import com.bytedance.appevent.AppEventSdk;
import com.bytedance.sdk.component.adlog.core.AdLogSdk;
import com.bytedance.sdk.component.adlog.core.config.AdLogConfigBuilder;
import com.bytedance.sdk.component.adlog.core.model.event.LogEvent;
import com.bytedance.sdk.component.executor.task.NamedRunnable;
import com.bytedance.sdk.component.utils.Logger;
import com.bytedance.sdk.openadsdk.log.api.LogController;
import com.bytedance.sdk.openadsdk.stats.AdLogEvent;
import com.bytedance.sdk.openadsdk.stats.StatsExecutor;
import com.bytedance.sdk.openadsdk.stats.tracking.internal.LogChannelMode;
import com.bytedance.sdk.openadsdk.stats.tracking.internal.LogEventRules;
import com.bytedance.sdk.openadsdk.stats.tracking.internal.TrackDispatcher;
import com.bytedance.sdk.openadsdk.stats.tracking.internal.TrackSettings;
import com.bytedance.sdk.openadsdk.stats.tracking.internal.TrackUrlRequest;
import com.bytedance.sdk.openadsdk.core.SdkGlobals;
import com.bytedance.sdk.openadsdk.core.model.TrackListener;
import com.bytedance.sdk.openadsdk.core.TrackContext;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AdLogManager {

    /**
     * Claimed before the log SDK is built, and cleared again if building or starting upload
     * throws, so that a later init call retries.
     */
    public static final AtomicBoolean sdkInitialized = new AtomicBoolean();
    /**
     * Claimed even in channel mode 1, where the dispatcher is skipped, so the dispatcher is not
     * started by a later init call in that case.
     */
    public static final AtomicBoolean trackInitialized = new AtomicBoolean();
    public static AtomicInteger counter = new AtomicInteger(0);


    /**
     * Errors from stopping upload and tracking are logged and swallowed, and app event debug
     * output is switched off either way.
     */
    public static void disableAdLog() {
        try {
            AdLogSdk.stopUpload();
            AdLogSdk.stopTrack();
        } catch (Throwable e) {
            Logger.error("AdLogSwitchUtils", e.getMessage());
        }
        AppEventSdk.setDebug( false);
    }

    public static LogController getLogController() {
        return LogControllerHolder.controller;
    }

    public static void init(Context context) {
        try {
            // compareAndSet lets only one caller run the builder, and only until a build succeeds.
            if (sdkInitialized.compareAndSet(false, true)) {
                // Batch size, upload interval and retry limit are read from the global settings
                // once, here.
                AdLogSdk.init(new AdLogConfigBuilder()
                        .setUploadHandler(new LogUploadHandler())
                        .setPriorityRules(LogEventRules.getPriorityRules())
                        .setStartupRules(LogEventRules.getStartupRules())
                        .setDefaultRules(LogEventRules.getDefaultRules())
                        .setEventFilter(new LogEventFilter())
                        .setThreadPool(LogThreadPool.instance)
                        .setBatchSize(SdkGlobals.getSettings().getLogBatchSize())
                        .setUploadInterval(SdkGlobals.getSettings().getLogUploadInterval())
                        .setRetryLimit(SdkGlobals.getSettings().getLogRetryLimit())
                        .build(), context);
                // Upload starts only after the SDK has been built without an exception.
                enableAdLog();
            }
        } catch (Throwable e) {
            sdkInitialized.set(false);
        }

        if (trackInitialized.compareAndSet(false, true)) {
            // Mode 1 sends events only through the log SDK, as the switch in sendEvent shows, so
            // the dispatcher is not needed.
            if (LogChannelMode.getMode() != 1) {
                try {
                    TrackDispatcher.init(context);
                } catch (Throwable e) {
                    trackInitialized.set(false);
                }
            }
        }
    }

    public static void sendEvent(AdLogEvent log) {
        LogEvent event = new LogEvent(log.getEventId(), log);
        // Primary events get priority 1 and all others get priority 2.
        event.setPriority(log.isPrimary() ? (byte) 1 : 2);
        event.setChannel((byte) 0);

        if (AdLogSdk.needsInit()) {
            init(SdkGlobals.getContext());
        }

        // Mode 3 sends to both pipelines, mode 2 sends only to the dispatcher, and mode 1 or any
        // other value sends only to the log SDK.
        switch (LogChannelMode.getMode()) {
            case 3:
                AdLogSdk.sendEvent(event);
                TrackDispatcher.dispatchEvent(log);
                return;
            case 2:
                TrackDispatcher.dispatchEvent(log);
                return;
            case 1:
            default:
                AdLogSdk.sendEvent(event);
        }
    }

    public static void sendLog(String json) {
        sendLog(json, false);
    }

    public static void sendLog(String json, boolean needTrack) {
        if (AdLogSdk.needsInit()) {
            init(SdkGlobals.getContext());
        }

        AdLogSdk.sendLog(json, needTrack);
    }


    public static void trackUrls(final List<String> urls, final int type, final String traceTag, final TrackListener traceListener) {
        // A null or empty list returns at once and schedules nothing.
        if (urls == null || urls.isEmpty()) {
            return;
        }

        // Startup and URL building run on the stats executor instead of the calling thread.
        StatsExecutor.execute(new NamedRunnable("track") {
            @Override
            public void run() {
                if (AdLogSdk.needsInit()) {
                    init(SdkGlobals.getContext());
                }

                // The dispatcher is used only when it is ready and tracking is enabled in the
                // settings. Otherwise the whole list goes to the log SDK.
                if (TrackDispatcher.isReady() && TrackSettings.getInstance().getTrackConfig().enabled) {
                    for (String url : urls) {
                        TrackUrlRequest traceUrl = TrackUrlRequest.create(url, true, type, traceTag, traceListener);
                        // URLs for which create returns null are skipped.
                        if (traceUrl != null) {
                            TrackDispatcher.sendTrackUrl(traceUrl);
                        }
                    }
                } else {
                    AdLogSdk.trackUrls(TrackContext.from(SdkGlobals.getContext()), urls, true, type, traceTag);
                }
            }
        });
    }

    /**
     * Called by init after a successful build. It is the counterpart of disableAdLog.
     */
    public static void enableAdLog() {
        AdLogSdk.startUpload();
        AppEventSdk.setDebug(true);
    }
}
