/*
 * Builds analytics events for each stage of an ad's life and hands every one to the
 * EventDispatcher singleton. The stages are app settings, init, request, fill, HTML load, show or
 * error, impressions, clicks, click-through, VAST parsing, video download and play, reward
 * callback, auction result and third-party trackers. Each public report method creates a StatEvent
 * named after its stage and puts its own fields. It then calls the shared attach helpers:
 * attachFullInfo adds campaign fields, attachRequest and attachAdInfo add request fields, and
 * attachLoadInfo adds a timing breakdown. buildParams runs the same helpers but returns the
 * attributes without dispatching, so callers can pass them as commonParams to the tracker methods.
 * No state is shared besides the constant cmpTypes table.
 */
package com.talmevex.adsdk.inner.metric;

import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;

import com.talmevex.adsdk.ad.BaseAd2;
import com.talmevex.adsdk.api.base.AdError;
import com.talmevex.adsdk.api.base.AdRequest2;
import com.talmevex.adsdk.api.base.AdStatusChecks;
import com.talmevex.adsdk.base.common.utils.StringUtils;
import com.talmevex.adsdk.engine.load.RequestInfo;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.landing.LandingPage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AdEventLogger {

    /**
     * Used twice: as the key read from the request's extras, and as the attribute name under which
     * that value is written.
     */
    private static final String MEDIATION_KEY = "mediation";

    // Indexed by [isVideoReady][isNativeReady]
    private static final String[][] cmpTypes = new String[][]{
        new String[]{"0", "1"},
        new String[]{"2", "3"}
    };

    /**
     * Shared by reportRequestSuccess (rslt 1, code 1) and reportRequestFailure (rslt 0, campaign
     * null). attachFullInfo runs after attachRequest, so when a campaign is given, its pid and
     * requestid are written after the request's values for those keys.
     */
    private static void reportRequestResult(int rslt, int errCode, String errMsg,
                                            AdRequest2 request, Campaign2 campaign) {
        StatEvent event = new StatEvent("request");
        event.putInt("rslt", rslt);
        event.putInt("code", errCode);
        event.putString("msg", errMsg);
        if (request != null) {
            // The load record is only reachable through the request; attachRequest and
            // attachFullInfo test request for null on their own.
            attachLoadInfo(event, request.loadRecord);
        }
        attachRequest(event, request);
        attachFullInfo(event, request, campaign);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * The msg attribute is built only for codes 900 to 904; any other code leaves it empty. For
     * example, code 901 with msg "x" gives "request timeout:901:x". The state attribute is
     * inverted: requestState true is written as "0".
     */
    public static void reportAppSetting(int rslt, int code, String msg, boolean requestState, int scene, int retry, String country) {
        StringBuilder msgBuilder = new StringBuilder();
        switch (code) {
            case 901:
                msgBuilder.append("request timeout:").append(code).append(":").append(msg);
                break;
            case 900:
                msgBuilder.append("request error:").append(code).append(":").append(msg);
                break;
            case 902:
                msgBuilder.append("config parse error");
                break;
            case 903:
                msgBuilder.append("config no code parameter");
                break;
            case 904:
                msgBuilder.append("unkonwn code:").append(code).append(":").append(msg);
                break;
        }
        StatEvent event = new StatEvent("appsetting");
        event.putInt("rslt", rslt);
        event.putInt("code", code);
        event.putString("country", country);
        event.putString("msg", msgBuilder.toString());
        event.putInt("scene", scene);
        event.putString("state", requestState ? "0" : "1");
        event.putInt("retry", retry);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * rslt and cost come from the caller, and msg is always empty.
     */
    public static void reportHtml(int rslt, Campaign2 campaign, long cost, BaseAd2 ad) {
        StatEvent event = new StatEvent("html");
        event.putInt("rslt", rslt);
        event.putString("cost", String.valueOf(cost));
        event.putString("msg", "");
        if (AdStatusChecks.isBidFailed(campaign)) {
            // The preload flag goes straight into the attributes map instead of through a put
            // helper.
            event.attributes.put("preload", campaign.bannerPreload ? "1" : "0");
        }
        if (campaign != null && !TextUtils.isEmpty(campaign.preloadKey)) {
            event.putString("mraid", campaign.preloadKey);
        }
        // The preload and mraid fields above come from the campaign argument. When an ad is given,
        // its own request and campaign replace that argument for the shared fields written below.
        AdRequest2 request = null;
        if (ad != null) {
            request = ad.request;
            campaign = ad.getCampaign();
        }
        attachFullInfo(event, request, campaign);
        attachAdInfo(event, ad);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * With a null campaign, attachFullInfo adds only the mediation field, so the request is the
     * only source of identifiers.
     */
    public static void reportRequestFailure(int errCode, String errMsg, AdRequest2 request) {
        reportRequestResult(0, errCode, errMsg, request, null);
    }

    /**
     * The init event carries a fixed "success" result and an empty country; only the duration
     * varies.
     */
    public static void reportInit(long cost) {
        StatEvent event = new StatEvent("init");
        event.putString("rslt", "success");
        event.putLong("duration", cost);
        event.putString("country", "");
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * Code 1 with an empty message marks success, the same pairing reportRequestSuccess uses.
     */
    public static void reportFilledSuccess(BaseAd2 ad) {
        reportFilled(ad, 1, 1, "");
    }

    /**
     * The ad and its campaign must be non-null: both are dereferenced without a check, the
     * campaign at the adx-type test. tm_scene is always "unknown".
     */
    private static void reportFilled(BaseAd2 ad, int rslt, int code, String msg) {
        StatEvent event = new StatEvent("filled");
        event.putInt("rslt", rslt);
        event.putInt("code", code);
        event.putString("msg", msg);
        AdRequest2 request = ad.request;
        if (request != null) {
            attachLoadInfo(event, request.loadRecord);
        }
        event.putString("tm_scene", "unknown");
        Campaign2 campaign = ad.getCampaign();
        attachFullInfo(event, request, campaign);
        attachMediaSource(event, campaign);
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            event.putObject("media_type", campaign.getMimeType());
            boolean videoReady = campaign.isVideoReady();
            boolean nativeReay = campaign.isNativeReady();
            // For example, a campaign with video ready but native not ready selects row 1, column
            // 0, which gives "2".
            event.putString("cmp_type", cmpTypes[videoReady ? 1 :0][nativeReay ? 1 :0]);
            if (campaign.isAdxSupported()) {
                Campaign2.isCacheDisabled();
                event.putString("part_support", "0");
                event.putString("asset_status", "unknown");
                event.putObject("media_type", campaign.getMimeType());
                // asset_cache is 1 only when maxRetry is exactly 1, otherwise 0.
                event.putInt("asset_cache", campaign.maxRetry == 1 ? 1 : 0);
            }
        }
        attachRequest(event, request);
        EventDispatcher.getInstance().dispatch(event);
    }

    public static void reportFilledFailure(BaseAd2 ad, int errCode, String errMsg) {
        reportFilled(ad, 0, errCode, errMsg);
    }

    /**
     * Collects click-specific fields in a map first, adds them to the event in one putAll, then
     * appends the shared campaign and request fields.
     */
    public static void reportClick(BaseAd2 ad, String displaySize, String gesture, int clickable,
                                   int source, int urlType, long duration, int clickNum, int pageClickNum, View ad_view, String url) {
        Map<String, String> specParams = new HashMap<>();
        specParams.put("click_source", String.valueOf(source));
        String value;
        // Maps the clickable code to a click_module id. The codes 100 and 210 both give "1", and
        // 120 and 211 both give "4". Any unlisted code gives "7".
        switch (clickable) {
            case 100:
                value = "1";
                break;
            case 105:
                value = "2";
                break;
            case 112:
                value = "3";
                break;
            case 120:
                value = "4";
                break;
            case 131:
                value = "5";
                break;
            case 211:
                value = "4";
                break;
            case 130:
                value = "6";
                break;
            case 210:
                value = "1";
                break;
            default:
                value = "7";
                break;
        }
        specParams.put("click_module", value);
        specParams.put("click_area", gesture);
        specParams.put("url_type", String.valueOf(urlType));
        Campaign2 campaign = ad.getCampaign();

        // An explicit url wins. Otherwise the campaign's landing URL is used, and if neither
        // exists no url key is written.
        if (TextUtils.isEmpty(url)) {
            if (campaign != null && campaign.getLanding() != null) {
                specParams.put("url", campaign.getLanding().landUrl);
            }
        } else {
            specParams.put("url", url);
        }
        specParams.put("ad_size", displaySize);
        specParams.put("cost", String.valueOf(duration));
        specParams.put("click_num", String.valueOf(clickNum));
        specParams.put("page_click_num", String.valueOf(pageClickNum));
        // media_source is added only for campaigns of type 4, the same test attachMediaSource
        // uses.
        if (isExpectedAdType(campaign)) {
            specParams.put("media_source", campaign.source);
        }
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            value = cmpTypes[campaign.isVideoReady() ? 1 : 0][campaign.isNativeReady() ? 1 : 0];
            specParams.put("cmp_type", value);
            // page_cost is only written once loadTime is positive. It is measured on the
            // elapsedRealtime clock: for example, now 15000 with loadTime 12000 gives "3000".
            if (campaign.loadTime > 0) {
                specParams.put("page_cost", String.valueOf(SystemClock.elapsedRealtime() - campaign.loadTime));
            }
        } else {
            // For non-terminal campaigns, creative_size comes from the banner's declared size when
            // isBidFailed holds, and from the laid-out view's pixel size otherwise. Either way it
            // is formatted as width*height, for example "320*50".
            if (AdStatusChecks.isBidFailed(campaign)) {
                Campaign2.Banner banner = campaign.getBanner();
                if (banner != null) {
                    value = StringUtils.formatEnglish("%1$d*%2$d", banner.width, banner.height);
                    specParams.put("creative_size", value);
                }
            } else {
                if (ad_view != null) {
                    value = StringUtils.formatEnglish("%1$d*%2$d", ad_view.getWidth(), ad_view.getHeight());
                    specParams.put("creative_size", value);
                }
            }
        }
        StatEvent event = new StatEvent("click");
        if (campaign != null && !TextUtils.isEmpty(campaign.preloadKey)) {
            event.putString("mraid", campaign.preloadKey);
        }
        event.putAll(specParams);
        // No request is passed here, so load_type and the request's pid come only from
        // attachAdInfo through ad.request.
        attachFullInfo(event, null, campaign);
        attachAdInfo(event, ad);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * creative_size is chosen from one of three sources, in the same order as in reportClick,
     * except that the terminal-status branch formats timing.status and timing.errorCode as the
     * pair. The ad and its campaign must be non-null.
     */
    public static void reportImpression(BaseAd2 ad, String portion, String displaySize, long bindTime, long duration, View ad_view) {
        StatEvent event = new StatEvent("impression");
        event.putString("portion", portion);
        event.putString("ad_size", displaySize);
        String value;
        Campaign2 campaign = ad.getCampaign();
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            Campaign2.Timing timing = campaign.timing;
            if (timing != null) {
                value = StringUtils.formatEnglish("%1$d*%2$d", timing.status, timing.errorCode);
                event.putString("creative_size", value);
            }
        } else if(AdStatusChecks.isBidFailed(campaign)) {
            Campaign2.Banner banner = campaign.getBanner();
            if (banner != null) {
                value = StringUtils.formatEnglish("%1$d*%2$d", banner.width, banner.height);
                event.putString("creative_size", value);
            }
        } else {
            if (ad_view != null) {
                value = StringUtils.formatEnglish("%1$d*%2$d", ad_view.getWidth(), ad_view.getHeight());
                event.putString("creative_size", value);
            }
        }
        if (campaign != null && !TextUtils.isEmpty(campaign.preloadKey)) {
            event.putString("mraid", campaign.preloadKey);
        }
        // cost is the caller's duration and render_cost is its bindTime, both written as decimal
        // strings.
        event.putString("cost", String.valueOf(duration));
        event.putString("render_cost", String.valueOf(bindTime));
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            event.putObject("media_type", campaign.getMimeType());
            value = cmpTypes[campaign.isVideoReady() ? 1 : 0][campaign.isNativeReady() ? 1 : 0];
            event.putString("cmp_type", value);
            if (campaign.isAdxSupported()) {
                event.putString("asset_status", "unknown");
                event.putObject("media_type", campaign.getMimeType());
            }
        }
        // attachMediaSource follows attachFullInfo here, as in reportFilled;
        // reportViewableImpression leaves it out.
        attachFullInfo(event, null, campaign);
        attachMediaSource(event, campaign);
        attachAdInfo(event, ad);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * Success is reported as rslt 1, code 1 and an empty message.
     */
    public static void reportRequestSuccess(AdRequest2 request, Campaign2 campaign) {
        reportRequestResult(1, 1, "", request, campaign);
    }

    /**
     * Scene 0 means reportShowInternal writes no scene key for a plain show.
     */
    public static void reportShow(Campaign2 campaign) {
        reportShowInternal(campaign, 1, 0, "", 0);
    }

    /**
     * Serves both a successful show and reportAdError. The campaign must be non-null, because the
     * adx-type test dereferences it before any null check.
     */
    private static void reportShowInternal(Campaign2 campaign, int rslt, int code, String msg, int scene) {
        StatEvent event = new StatEvent("show");
        event.putInt("rslt", rslt);
        event.putInt("code", code);
        event.putString("msg", msg);
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            event.putObject("url", campaign.getBidAdm());
        }
        // scene is written only when positive; reportAdError always passes 1 or 2.
        if (scene > 0) {
            event.putInt("scene", scene);
        }
        if (campaign != null && !TextUtils.isEmpty(campaign.preloadKey)) {
            event.putString("mraid", campaign.preloadKey);
        }
        attachFullInfo(event, null, campaign);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * Shared by reportVastLoaded (rslt 1) and reportVastFailure (rslt 0).
     */
    private static void reportVast(Campaign2 campaign, int rslt, int code, String msg, int layer, String wrapUrl, long duration, int loadType) {
        StatEvent event = new StatEvent("vast");
        event.putInt("rslt", rslt);
        event.putInt("code", code);
        event.putString("msg", msg);
        event.putString("wrap_url", wrapUrl);
        event.putString("cost", String.valueOf(duration));
        event.putString("layer", String.valueOf(layer));
        // failed_url repeats wrapUrl only on failure; on success it is the literal "0".
        event.putString("failed_url", (rslt == 0 ? wrapUrl : "0"));
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            event.putObject("video_url", campaign.getBidAdm());
        }
        event.putInt("load_type", loadType);
        attachFullInfo(event, null, campaign);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * Shared by the download success and failure methods, whose degradeTo200 flag arrives here as
     * resume_supported.
     */
    private static void reportDownload(Campaign2 campaign, int rslt, int code, String msg, String video_url, long duration, long cachedSize, boolean resume_supported) {
        StatEvent event = new StatEvent("download");
        event.putInt("rslt", rslt);
        event.putInt("code", code);
        event.putString("msg", msg);
        // breakpoint is "1" when resume_supported is true.
        event.putString("breakpoint", resume_supported ? "1" : "0");
        event.putString("size", String.valueOf(cachedSize));
        event.putString("cost", String.valueOf(duration));
        event.putString("video_url", video_url);
        // attachFullInfo runs before the terminal-status block, so that block's cmp_type is
        // written after the one attachFullInfo also writes.
        attachFullInfo(event, null, campaign);
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            event.putObject("media_type", campaign.getMimeType());
            String value = cmpTypes[campaign.isVideoReady() ? 1 : 0][campaign.isNativeReady() ? 1 : 0];
            event.putString("cmp_type", value);
            if (campaign.isAdxSupported()) {
                event.putString("asset_status", "unknown");
                event.putObject("media_type", campaign.getMimeType());
                // asset_cache is 2 when resume is supported. Otherwise it is 1 when maxRetry is 1,
                // and 0 in every other case.
                event.putInt("asset_cache", resume_supported ? 2 : (campaign.maxRetry == 1 ? 1 : 0));
            }
        }
        EventDispatcher.getInstance().dispatch(event);
    }

    public static void reportVastLoaded(Campaign2 campaign, int layer, long duration, int loadType, String wrapUrl) {
        reportVast(campaign, 1, 1, "", layer, wrapUrl, duration, loadType);
    }

    /**
     * play_path is 1 for creativeType 0 or 1 and 2 for any other value. For terminal campaigns,
     * actual_duration comes from timing.loadedAt and video_duration from the bid time.
     */
    public static void reportVideoPlay(Campaign2 campaign, int play_status, String video_url, int creativeType) {
        StatEvent event = new StatEvent("video_play");
        int playPath = 2;
        if (creativeType == 0 || creativeType == 1) {
            playPath = 1;
        }
        event.putInt("play_path", playPath);
        event.putString("video_url", video_url);
        event.putString("asset_status", "unknown");
        event.putString("play_status", String.valueOf(play_status));
        event.putString("track_url", "unknown");
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            Campaign2.Timing timing = campaign.timing;
            if (timing != null) {
                event.putString("actual_duration", String.valueOf(timing.loadedAt));
            }
            event.putString("video_duration", String.valueOf(campaign.getBidTime()));
        }
        attachFullInfo(event, null, campaign);
        EventDispatcher.getInstance().dispatch(event);
    }

    public static void reportVastFailure(Campaign2 campaign, int layer, String wrapUrl, long duration, int errCode, String errMsg, int loadType) {
        reportVast(campaign, 0, errCode, errMsg, layer, wrapUrl, duration, loadType);
    }

    /**
     * The ad must be non-null because ad.request is read directly. video_url and cost are fixed to
     * "unknown".
     */
    public static void reportRewardCallback(Campaign2 campaign, BaseAd2 ad) {
        StatEvent event = new StatEvent("reward_callback");
        event.putString("video_url", "unknown");
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            Campaign2.Timing timing = campaign.timing;
            if (timing != null) {
                event.putString("actual_duration", String.valueOf(timing.loadedAt));
            }
            event.putString("video_duration", String.valueOf(campaign.getBidTime()));
        }
        event.putString("cost", "unknown");
        attachFullInfo(event, ad.request, campaign);
        attachAdInfo(event, ad);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * A null campaign reports nothing; adError must be non-null. Scene 2 marks a show-time error
     * and 1 any other, so the scene key is always written here.
     */
    public static void reportAdError(Campaign2 campaign, AdError adError, boolean sceneShow) {
        if (campaign == null) {
            return;
        }
        reportShowInternal(campaign, 0, adError.getCode(), adError.getMessage(), sceneShow ? 2 : 1);
    }

    /**
     * The campaign and destPage must be non-null: both are dereferenced before the campaign null
     * check below. cost is measured on the wall clock, not on elapsedRealtime as page_cost is. For
     * example, a startTime 250 ms ago gives 250.
     */
    public static void reportClickThrough(Campaign2 campaign, LandingPage destPage, BaseAd2 ad) {
        StatEvent event = new StatEvent("click_through");
        event.putObject("rslt_type", destPage.resultType);
        event.putObject("url", destPage.url);
        event.putObject("source", destPage.source);
        event.putObject("url_type", destPage.urlType);
        event.putInt("rslt", destPage.success ? 1 : 0);
        event.putObject("scene", campaign.posIndex);
        event.putLong("cost", System.currentTimeMillis() - destPage.startTime);
        if (campaign != null && !TextUtils.isEmpty(campaign.preloadKey)) {
            event.putString("mraid", campaign.preloadKey);
        }
        // When an ad is given, its request and campaign supply the shared fields; mraid still
        // comes from the campaign argument.
        if (ad != null) {
            attachFullInfo(event, ad.request, ad.getCampaign());
        } else {
            attachFullInfo(event, null, campaign);
        }
        attachAdInfo(event, ad);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * A win fills the second_price and second_bidder slots with this bid, leaves both first_*
     * slots empty and passes a null loss_reason.
     */
    public static void reportWin(Campaign2 campaign, Double bidPrice, String adNetwork) {
        reportAuction("win", campaign, null, null, bidPrice, adNetwork, null);
    }

    public static void reportLoss(Campaign2 campaign, Double bidPrice, String adNetwork, String win_adNetwork){
        Map<String, String> sifMap = new HashMap<>();
        // A loss fills the first_* slots with this bid and passes the winning network as
        // loss_reason.
        reportAuction("loss", campaign, bidPrice, adNetwork, null, null, win_adNetwork);
    }

    public static void reportDownloadFailure(Campaign2 campaign, String url, int errCode, String errMsg, long duration, long cachedSize, boolean degradeTo200) {
        // degradeTo200 becomes the breakpoint flag and can raise asset_cache to 2.
        reportDownload(campaign, 0, errCode, errMsg, url, duration, cachedSize, degradeTo200);
    }

    public static void reportDownloadSuccess(Campaign2 campaign, String url, long duration, long cachedSize, boolean degradeTo200) {
        reportDownload(campaign, 1, 1, "", url, duration, cachedSize, degradeTo200);
    }

    /**
     * Mediation is attempted even for a null request, since attachMediation checks for null
     * itself. requestid comes from the request's load record only when that record exists.
     */
    private static void attachRequest(StatEvent event, AdRequest2 request) {
        attachMediation(event, request);
        if (request == null) {
            return;
        }
        event.putInt("load_type", request.getType());
        event.putObject("pid", request.placementId);
        if (request.loadRecord != null) {
            event.putObject("requestid", request.loadRecord.requestId);
        }
    }
    
    /**
     * Writes the campaign identifiers and auction settings that most events share. With a null
     * campaign only mediation is added, and with a null request no load_type is written.
     */
    private static void attachFullInfo(StatEvent event, AdRequest2 request, Campaign2 campaign) {
        attachMediation(event, request);
        if (campaign == null) {
            return;
        }
        event.putObject("bidid", campaign.bidId);
        event.putObject("cid", campaign.campaignId);
        event.putString("crid", campaign.getCreativeId());
        event.putObject("adomain", campaign.advertiserDomain);
        event.putObject("pid", campaign.placementId);
        event.putObject("auc_mode", campaign.aucMode);
        if (request != null) {
            event.putInt("load_type", request.getType());
        }
        event.putObject("country", campaign.country);
        event.putInt("ad_type", campaign.getType());
        event.putObject("adx_type", campaign.getAdxType());
        event.putObject("dsp", campaign.getDsp());
        event.putObject("ext", campaign.ext);
        event.putObject("bp", campaign.bidPolicy);
        event.putObject("ap", campaign.auctionPolicy);
        event.putObject("floor", campaign.floor);
        // This requestid comes from the campaign's own load request, not from the AdRequest2
        // passed in.
        if (campaign.loadRequest != null) {
            event.putObject("requestid", campaign.loadRequest.requestId);
        }
        // Terminal-status campaigns also get duration, taken from the bid time, and cmp_type from
        // the readiness table.
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            event.putString("duration", String.valueOf(campaign.getBidTime()));
            event.putString("cmp_type", cmpTypes[campaign.isVideoReady() ? 1 : 0][campaign.isNativeReady() ? 1 : 0]);
        }
    }

    /**
     * Only a JSONObject extra is copied; a missing value or a value of another type adds nothing.
     */
    private static void attachMediation(StatEvent event, AdRequest2 request) {
        if (request == null) {
            return;
        }
        Object value = request.getExtra(MEDIATION_KEY);
        if (value instanceof JSONObject) {
            event.putObject(MEDIATION_KEY, value);
        }
    }

    /**
     * Splits the load timeline into stages by subtracting recorded timestamps, with duration as
     * the base. For example, duration 1000, responseTime 1200, fillTime 1500 and endTime 1600,
     * with requestStart set, give load_cost 500, queue_cost 200, net_cost 300, filled_cost 100 and
     * cost 600.
     */
    private static void attachLoadInfo(StatEvent event, RequestInfo loadRecord) {
        if (loadRecord == null){
            return;
        }
        // load_cost is clamped at 0 and always written, even when fillTime is still 0.
        event.putString("load_cost", String.valueOf(Math.max(0, loadRecord.fillTime - loadRecord.duration)));
        // queue_cost needs both responseTime and requestStart set, and it is kept when the
        // difference is exactly 0.
        if (loadRecord.responseTime > 0 && loadRecord.requestStart > 0) {
            long cost = (loadRecord.responseTime - loadRecord.duration);
            if (cost >= 0){
                event.putString("queue_cost", String.valueOf(cost));
            }
        }

        // net_cost is kept at 0 as well, but filled_cost and cost below are dropped unless
        // strictly positive.
        if(loadRecord.fillTime > 0){
            long cost = loadRecord.fillTime - loadRecord.responseTime;
            if (cost >= 0){
                event.putString("net_cost", String.valueOf(cost));
            }
        }

        long cost = loadRecord.endTime - loadRecord.fillTime;
        if (cost > 0){
            event.putString("filled_cost", String.valueOf(cost));
        }

        cost = loadRecord.endTime - loadRecord.duration;
        if (cost > 0){
            event.putString("cost", String.valueOf(cost));
        }
    }

    /**
     * Null-safe through isExpectedAdType, so callers may pass a null campaign.
     */
    private static void attachMediaSource(StatEvent event, Campaign2 campaign) {
        if (isExpectedAdType(campaign)) {
            event.putObject("media_source", campaign.source);
        }
    }

    private static boolean isExpectedAdType(Campaign2 campaign) {
        return campaign != null && campaign.getType() == 4;
    }

    /**
     * Adds nothing when either the ad or its request is missing.
     */
    private static void attachAdInfo(StatEvent event, BaseAd2 ad) {
        if (ad == null || ad.request == null) {
            return;
        }
        AdRequest2 request = ad.request;
        attachRequest(event, request);
    }

    /**
     * Each missing price or bidder is written as an empty string, so all four keys are always
     * present. loss_reason is stored exactly as given, null included.
     */
    private static void reportAuction(String win_loss,Campaign2 compaign,Double bidPrice,String adNetwork,Double second_bidPrice,String second_adNetwork, String loss_reason) {
        Map<String, String> specParams = new HashMap<>();
        specParams.put("bid_rslt", win_loss);
        if (bidPrice != null) {
            specParams.put("first_price", String.valueOf(bidPrice));
        } else {
            specParams.put("first_price", "");
        }
        if (adNetwork != null) {
            specParams.put("first_bidder", String.valueOf(adNetwork));
        } else {
            specParams.put("first_bidder", "");
        }

        if (second_bidPrice != null) {
            specParams.put("second_price", String.valueOf(second_bidPrice));
        } else {
            specParams.put("second_price", "");
        }

        if (second_adNetwork != null) {
            specParams.put("second_bidder", String.valueOf(second_adNetwork));
        } else {
            specParams.put("second_bidder", "");
        }
        specParams.put("loss_reason", loss_reason);
        StatEvent event = new StatEvent("auction");
        event.putAll(specParams);
        attachFullInfo(event, null, compaign);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * commonParams is applied first, so specParams wins on any shared key if putAll replaces
     * existing entries.
     */
    public static void reportImpTracker(Map<String, String> commonParams, Map<String, String> specParams) {
        StatEvent event = new StatEvent("imp_tracker");
        event.putAll(commonParams);
        event.putAll(specParams);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * Builds an unnamed event that is never dispatched and returns its attribute map, for use as
     * commonParams in the tracker methods. The ad must be non-null because ad.request is read
     * directly.
     */
    public static Map<String, String> buildParams(Campaign2 campaign, BaseAd2 ad) {
        StatEvent event = new StatEvent();
        attachFullInfo(event, ad.request, campaign);
        attachAdInfo(event, ad);
        return event.attributes;
    }


    /**
     * Writes the same fields as reportImpression under its own event name, except that
     * media_source is not added.
     */
    public static void reportViewableImpression(BaseAd2 ad, String portion, String displaySize,
                                                long bindTime, long duration, View ad_view) {
        StatEvent event = new StatEvent("viewable_imp");
        event.putString("portion", portion);
        event.putString("ad_size", displaySize);
        String value;
        Campaign2 campaign = ad.getCampaign();
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            Campaign2.Timing timing = campaign.timing;
            if (timing != null) {
                value = StringUtils.formatEnglish("%1$d*%2$d", timing.status, timing.errorCode);
                event.putString("creative_size", value);
            }
        } else if (AdStatusChecks.isBidFailed(campaign)) {
            Campaign2.Banner banner = campaign.getBanner();
            if (banner != null) {
                value = StringUtils.formatEnglish("%1$d*%2$d", banner.width, banner.height);
                event.putString("creative_size", value);
            }
        } else {
            if (ad_view != null) {
                value = StringUtils.formatEnglish("%1$d*%2$d", ad_view.getWidth(), ad_view.getHeight());
                event.putString("creative_size", value);
            }
        }
        if (campaign != null && !TextUtils.isEmpty(campaign.preloadKey)) {
            event.putString("mraid", campaign.preloadKey);
        }
        event.putString("cost", String.valueOf(duration));
        event.putString("render_cost", String.valueOf(bindTime));
        if (AdStatusChecks.isTerminalStatus(campaign.getAdxType())) {
            event.putObject("media_type", campaign.getMimeType());
            value = cmpTypes[campaign.isVideoReady() ? 1 : 0][campaign.isNativeReady() ? 1 : 0];
            event.putString("cmp_type", value);
            if (campaign.isAdxSupported()) {
                event.putString("asset_status", "unknown");
                event.putObject("media_type", campaign.getMimeType());
            }
        }
        attachFullInfo(event, null, campaign);
        attachAdInfo(event, ad);
        EventDispatcher.getInstance().dispatch(event);
    }

    /**
     * Same merge order as reportImpTracker: common parameters first, then the specific ones.
     */
    public static void reportClickTracker(Map<String, String> commonParams, Map<String, String> specParams) {
        StatEvent event = new StatEvent("click_tracker");
        event.putAll(commonParams);
        event.putAll(specParams);
        EventDispatcher.getInstance().dispatch(event);
    }
}
