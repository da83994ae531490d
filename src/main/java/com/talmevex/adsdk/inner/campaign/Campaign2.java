/*
 * Parses one campaign JSON string into a Campaign2 that holds its ids, texts, landing, tracker
 * lists, style, privacy, OM vendors and creatives, plus mutable load and display state that other
 * code sets later. create is the entry point: it parses the string and runs the private
 * constructor, which reads every key with opt defaults so absent keys never throw. Several getters
 * resolve values lazily and prefer the attached AdMeta and its BidInfo (creative id, MIME type,
 * URL, duration) over the campaign's own fields, and the resolved id also names the cache file.
 * Nested classes wrap sub-objects of the same JSON, and a counter shared by all instances makes
 * each ad key distinct within the process.
 */
package com.talmevex.adsdk.inner.campaign;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import com.talmevex.adsdk.base.common.utils.StringUtils;
import com.talmevex.adsdk.base.file.CacheDirs;
import com.talmevex.adsdk.engine.load.RequestInfo;
import com.talmevex.adsdk.inner.ad.model.AdMeta;
import com.talmevex.adsdk.inner.ad.model.AdState;
import com.talmevex.adsdk.inner.ad.model.BidInfo;
import com.talmevex.adsdk.api.base.AdStatusChecks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Campaign2 {
    public Pair<Bitmap, String> iconCache;
    public RequestInfo loadRequest;
    
    /**
     * Shared by all instances: each ad key built by the constructor or getAdKey takes the next
     * value, so the first key built in the process ends in _1.
     */
    private static final AtomicInteger idCounter;
    /**
     * Cached MIME type, filled by setMimeType or by the first getMimeType call that resolves one;
     * once it is non-empty, getMimeType returns it unchanged.
     */
    private  String mimeType;
    public Timing timing;
    public int retryCount=0;

    /**
     * Milliseconds from SystemClock.elapsedRealtime at construction, a clock that keeps counting
     * through deep sleep and is not moved by wall-clock changes.
     */
    public final long createTime;
     public long loadTime;
    public boolean shown=false;
    public boolean clicked=false;
    public boolean reported=false;
    public int maxRetry=4;
    public  int trackCount=0;
    public boolean rendered=false;
    public int videoRatio=100;

    public int posIndex = -1;
    public String preloadKey = "";
    public volatile String source = "none";
    public volatile String loadId;
    /**
     * Readiness of the video and native parts: null until assigned elsewhere, and isVideoReady and
     * isNativeReady report false while null.
     */
    public AdState.AdStateFlag videoState;
    public AdState.AdStateFlag nativeState;
    public String floor; //ad floor
    public int mute;
    public String ext;
    public int aucMode=1;
    public String country;
    public String bundle;
    public String advertiserDomain;
    public String bidId;
    public String placementId;
    public String bidPolicy;
    public String auctionPolicy;
    public AdMeta meta;
    public boolean bannerPreload;
    /** Set by the app's screen: the end card's close delay, when the creative names one. */
    public CloseConfig closeConfig;
    public boolean autoCloseDisabled;
    public boolean autoCloseFired;

    /**
     * Built in the constructor from adId and the shared counter, e.g. adId "a7" with the counter
     * at 4 gives "a7_5".
     */
    private String adKey;

    /**
     * Read from ad_expire as an int, defaulting to 3600000 when the key is absent.
     */
    public final long expireTime;
    protected String creativeId;
    public String campaignId;
    protected String adId;
    protected String title;
    protected String description;
    protected String cta;
    protected Landing landing;
    protected Tracker[] impTracks;
    protected Tracker[] clickTracks;
    protected Tracker[] winTracks;
    protected Tracker[] lossTracks;
    protected EventTrack[] eventTracks;
    private String bidPrice;

    protected TrackPolicy trackStrategy;
    public AdStyle adStyle;
    protected Privacy privacy;
    private int status;
    protected String abtestIds;
    protected int adxType;
    protected int adType;
    protected final String dsp;
    protected List<OmVendor> omData;
    protected Creative2 icon;
    protected Creative2[] nativeCreatives;
    protected Video video;
    protected Banner banner;


    /**
     * Reads the parsed object key by key with opt defaults, so missing keys yield empty strings,
     * the stated defaults or null sub-objects rather than exceptions. Afterwards adStyle and
     * omData are never null, while privacy, icon, nativeCreatives, video, banner and each tracker
     * array are null when their key is absent.
     */
    private Campaign2(RequestInfo adRequest, JSONObject campaignJson) {
        this.loadRequest = adRequest;
        adId = campaignJson.optString("adid", "");
        status = campaignJson.optInt("status", 0);
        country = campaignJson.optString("country", "");
        bidId = campaignJson.optString("bidid", "");
        campaignId = campaignJson.optString("cid", "");
        creativeId = campaignJson.optString("crid", "");
        advertiserDomain = campaignJson.optString("adomain", "");
        bundle = campaignJson.optString("bundle", "");
        title = campaignJson.optString("title", "");
        description = campaignJson.optString("description", "");
        cta = campaignJson.optString("cta", "");
        landing = new Landing(campaignJson);

        placementId = campaignJson.optString("pid", "");
        // Auction mode, ad type and adx type all default to 1; adType is later compared with the
        // requested type by CampaignRequest.onResponse.
        aucMode = campaignJson.optInt("auc_mode", 1);
        adType = campaignJson.optInt("ad_type", 1);
        adxType = campaignJson.optInt("adx_type", 1);
        dsp = campaignJson.optString("dsp", "");
        expireTime = campaignJson.optInt("ad_expire", 60 * 60 * 1000);
        videoRatio = campaignJson.optInt("video_ratio", 100);
        mute = campaignJson.optInt("is_mute", 1);
        ext = campaignJson.optString("ext", "");
        this.floor = campaignJson.optString("floor", "");
        bidPolicy = campaignJson.optString("bp", "");
        auctionPolicy = campaignJson.optString("ap", "");

        bidPrice = campaignJson.optString("bid_price", "");
        abtestIds = campaignJson.optString("abtest_ids", "");
        createTime = SystemClock.elapsedRealtime();

        impTracks = parseTracks(campaignJson, "imp_tracks");
        clickTracks = parseTracks(campaignJson, "click_tracks");
        winTracks = parseTracks(campaignJson, "win_tracks");
        lossTracks = parseTracks(campaignJson, "loss_tracks");
        eventTracks = parseEventTracks(campaignJson);

        // TrackPolicy accepts a null object and then keeps its defaults: a 5000 ms interval, one
        // retry and no success codes.
        trackStrategy = new Campaign2.TrackPolicy(campaignJson.optJSONObject("track_strategy"));

        JSONObject adStyleStr = campaignJson.optJSONObject("ad_style");
        if (adStyleStr == null) {
            // A missing ad_style becomes an empty object, so AdStyle always has JSON to read and
            // each of its getters returns its default.
            adStyle = new AdStyle(new JSONObject());
        } else {
            adStyle = new AdStyle(adStyleStr);
        }

        JSONObject privacy = campaignJson.optJSONObject("privacy");
        if (privacy != null) {
            this.privacy = new Privacy(privacy);
        }

        // omData starts as an empty list, so callers get an empty list rather than null when
        // om_data is absent.
        omData = new ArrayList<>();
        JSONArray omdata = campaignJson.optJSONArray("om_data");
        if (omdata != null) {
            omData = new ArrayList<>();
            for (int i = 0; i < omdata.length(); ++i) {
                JSONObject obj = omdata.optJSONObject(i);
                // optJSONObject returns null for an entry that is not an object, and such entries
                // are skipped.
                if (obj == null) {
                    continue;
                }
                Campaign2.OmVendor oms = new OmVendor(obj);
                omData.add(oms);
            }
        }

        JSONObject iconcreative = campaignJson.optJSONObject("icon");
        if (iconcreative != null) {
            this.icon = new Creative2(iconcreative, true);
        }

        JSONObject nativeCreative = campaignJson.optJSONObject("native");
        if (nativeCreative != null) {
            // Only one native creative is read, and it is stored as a one-element array.
            nativeCreatives = new Creative2[1];
            nativeCreatives[0] = new Creative2(nativeCreative, false);
        }

        JSONObject videoCreative = campaignJson.optJSONObject("video");
        if (videoCreative != null) {
            this.video = new Video(videoCreative);
        }

        // Each construction consumes one counter value, so two campaigns with the same adId still
        // get distinct keys.
        adKey = adId + "_" + idCounter.addAndGet(1);

        JSONObject jsonBanner = campaignJson.optJSONObject("banner");
        if (jsonBanner != null) {
            banner = new Banner(jsonBanner);
        }
        
        // Only the exact value 1 enables banner preload; an absent key or any other value leaves
        // it false.
        bannerPreload = campaignJson.optInt("banner_preload",0) == 1;

    }

    public static String getCacheRoot(Context context) {
        return CacheDirs.getCacheDirPath(context);
    }

    /**
     * Returns false unconditionally.
     */
    public static boolean isCacheDisabled() {
        return false;
    }

    /**
     * Collects the object entries of the named array into Trackers and skips entries that are not
     * objects. Returns null when the key is absent or the array is empty, but an empty array when
     * entries exist and none is an object, so callers must handle both cases.
     */
    private static Tracker[] parseTracks(JSONObject campaignJson, String field) {
        List<Tracker> trackList = null;
        JSONArray trackers = campaignJson.optJSONArray(field);
        if ((trackers != null) && (trackers.length() != 0)) {
            trackList = new ArrayList();
            for (int i = 0; i < trackers.length(); i++) {
                JSONObject trackJson = trackers.optJSONObject(i);
                if (trackJson != null) {
                    trackList.add(new Tracker(trackJson));
                }
            }
        }

        return trackList == null ? null : (Tracker[]) (trackList.toArray(new Tracker[0])) ;
    }

    /**
     * Same walk as parseTracks over event_tracks, except that a list left empty after skipping
     * non-object entries also yields null, so the result is either null or non-empty.
     */
    private static EventTrack[] parseEventTracks(JSONObject campaignJson) {
        List<EventTrack> trackList = null;
        JSONArray trackers = campaignJson.optJSONArray("event_tracks");
        if ((trackers == null) || (trackers.length() == 0)) return null;

        trackList = new ArrayList();
        for (int i = 0; i < trackers.length(); i++) {
            JSONObject tk = trackers.optJSONObject(i);
            if (tk != null) {
                EventTrack eventTrack = new EventTrack(tk);
                trackList.add(eventTrack);
            }
        }
        return trackList.isEmpty()? null : (EventTrack[]) (trackList.toArray(new EventTrack[0]));
    }

    /**
     * Returns null when the string is not a JSON object because the exception is swallowed;
     * callers must check for null, as CampaignRequest does by reporting 718.
     */
    public static Campaign2 create(RequestInfo adRequest, String campaignStr) {
        try {
            JSONObject campaignJson = new JSONObject(campaignStr); // 可能抛
            return new Campaign2(adRequest, campaignJson);
        } catch (JSONException ex) {

        }
        return null;

    }

    // Keeps an already loaded timing if the new one has not been loaded yet.
    public final void updateTiming(Timing timing) {
        // When a timing is already held, the argument must be non-null because its loadedAt is
        // read. Example: held loadedAt 1200 with new loadedAt 0 keeps the held timing; any other
        // pair replaces it.
        if(this.timing!=null){
           if( this.timing.loadedAt>0  &&  timing.loadedAt==0  )
               return;
        }
        this.timing=timing;
    }

    public final void setMimeType(String mimeType) {
        // Once "video/mp4" is stored it is never replaced, and an empty argument never clears a
        // stored type; otherwise the new value overwrites the old, and getMimeType then returns it
        // without deriving one.
        if( "video/mp4".equals(this.mimeType)){
            return;
        }
        if(StringUtils.isEmpty(mimeType))
            return;
        this.mimeType=mimeType;
    }

    private String getBidCreativeId() {
        BidInfo bidInfo = getBidInfo();
        return null != bidInfo ? bidInfo.creativeId : null;
    }

    private String getMetaCreativeId() {
        return null != this.meta ? this.meta.creativeId : null;
    }

    private BidInfo getBidInfo() {
        return null != this.meta ? this.meta.bidInfo : null;
    }

    /**
     * Both this and isCompletedStatus give the same answer by delegating to AdStatusChecks on
     * adxType; getMimeType uses the same check to choose where the MIME type comes from.
     */
    public final boolean isCompletedInfo() {
        return AdStatusChecks.isCompletedStatus(this.adxType);
    }

    public final boolean isCompletedStatus() {
        return AdStatusChecks.isCompletedStatus(this.adxType);
    }

    /**
     * Uses the resolved creative id, or, when that is empty, the decimal identity hash code of
     * this object, e.g. "118276". That fallback differs between instances and between runs.
     */
    public final String getPreloadCacheKey() {
        String cacheKey = getResolvedId();
        return StringUtils.isEmpty(cacheKey) ? "" + this.hashCode() : cacheKey;
    }

    public final String getAdId() {
        return this.adId;
    }

    public final int getType() {
        return this.adType;
    }

    /**
     * Prefers the BidInfo creative id when non-empty, else the AdMeta creative id, and gives null
     * when no meta is attached. This is not the crid value returned by getCreativeId.
     */
    public final String getResolvedId() {
        String bidCreativeId = this.getBidCreativeId();
        return StringUtils.isNotEmpty(bidCreativeId) ? bidCreativeId : this.getMetaCreativeId();
    }

    /**
     * Returns the adm of the single native creative, or null when no native object was parsed.
     */
    public final String getNativeAdm() {
        if (nativeCreatives != null && nativeCreatives.length > 0) {
            Creative2 creative2 = nativeCreatives[0];
                return  creative2!=null ? creative2.content : null;
        }

        return  null;
    }

    /**
     * Gives 0 until an AdMeta is attached.
     */
    public final long getCacheSize() {
         return null==this.meta? 0 : this.meta.cachedSize;
    }

    // Resolves the MIME type from the bid info or from the creative's file extension.
    public final String getMimeType() {
        if(!StringUtils.isEmpty(mimeType))
            return mimeType;
        String file;
       // For completed-status adx types the BidInfo MIME type wins. Failing that, the type is
       // guessed from the extension of the bid URL, and for every other type from the extension of
       // the native adm. Example: a URL ending in clip.mp4 gives extension mp4 and type video/mp4.
       if(AdStatusChecks.isCompletedStatus(this.adxType)) {
           BidInfo bidInfo = getBidInfo();
           if(bidInfo!=null)
               mimeType = bidInfo.mimeType;
           if(!StringUtils.isEmpty(mimeType))
               return mimeType;

           file = getBidUrl();
       }
        else{
           file = getNativeAdm();
       }
        String extension = MimeTypeMap.getFileExtensionFromUrl(file);
        // The guess is stored even when MimeTypeMap knows no such extension and returns null.
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mimeType;
    }

    public final Banner getBanner() {
        return this.banner;
    }

    /**
     * Own title first, then the meta title when it is non-empty; when both are empty the own empty
     * title is returned.
     */
    public final String getTitle() {
        if (StringUtils.isNotEmpty(this.title)) {
            return this.title;
        }
        return null==meta?title: (StringUtils.isNotEmpty(meta.title)? meta.title : title);
    }

    /**
     * Same order as getTitle: own description, then the meta description, then the own empty
     * value.
     */
    public final String getDescription() {
        if (StringUtils.isNotEmpty(this.description)) {
            return this.description;
        }

        return null==meta?description:(StringUtils.isNotEmpty(meta.description)?meta.description : description) ;
    }

    public final String getCta() {
        return this.cta;
    }

    public final String getDsp() {
        return this.dsp;
    }

    public final int getAdxType() {
        return this.adxType;
    }

    public final String getCreativeId() {
        return this.creativeId;
    }

    /**
     * Joins the SDK cache directory and the preload cache key, e.g. key "cr123" gives the cache
     * directory followed by /cr123. The path follows the resolved id, so it changes when a meta
     * with a different creative id is attached.
     */
    public final String getCachePath(Context appCtx) {
        return CacheDirs.getCacheDirPath(appCtx) + File.separator +getPreloadCacheKey();
    }

    // Resets the retry count and returns the cache file path.
    public final String prepareCachePath(Context appCtx) {
        isCacheDisabled();
        retryCount=0;
        return getCachePath(appCtx);
    }

    public final Privacy getPrivacy() {
        return this.privacy;
    }

    public final Tracker[] getImpTracks() {
        return this.impTracks;
    }

    public final EventTrack[] getEventTracks() {
        return this.eventTracks;
    }

    public final Tracker[] getClickTracks() {
        return this.clickTracks;
    }

    public final Tracker[] getWinTracks() {
        return this.winTracks;
    }

    public final Tracker[] getLossTracks() {
        return this.lossTracks;
    }

    public final List<OmVendor> getOmData() {
        return this.omData;
    }

    public final Landing getLanding() {
        return landing;
    }

    /**
     * Parses bid_price on each call: "1.25" gives 1.25, while an empty or non-numeric string
     * throws inside and yields 0.0.
     */
    public final double getBidPrice() {
        try {
            return Double.parseDouble(this.bidPrice);
        } catch (Exception e) {
            return 0.0D;
        }
    }

    public final TrackPolicy getTrackStrategy() {
        return this.trackStrategy;
    }

    public final Campaign2.Creative2 getIcon() {
        return this.icon;
    }

    public final Campaign2.Creative2 [] getNativeCreatives() {
        return this.nativeCreatives;
    }

    public final Campaign2.Video getVideo() {
        return this.video;
    }

    /**
     * A new key is drawn from the counter only when the stored one is empty.
     */
    public final String getAdKey() {
        if(TextUtils.isEmpty(adKey))
            this.adKey=adId + "_" + idCounter.addAndGet(1);
        return adKey;
    }

    public final boolean isNativeReady() {
        if(nativeState!=null)
            return nativeState.isReady();
        return false;
    }

    public final boolean isVideoReady() {
        if(videoState!=null)
             return videoState.isReady();
        return false;
    }

    /** A video creative, played from the cached file. */
    public final boolean isAdxSupported() {
        String mime = getMimeType();
        return mime != null && mime.startsWith("video");
    }

    /** The creative's duration once known from its meta, else 0. */
    public final long getBidTime() {
        return null == this.meta ? 0 : this.meta.duration;
    }

    /** Whether the campaign carries extra creatives for its end card. */
    public final boolean isAdxEnabled() {
        return nativeState != null || videoState != null;
    }

    /** The name the creative is cached under. */
    public final String getFileKey() {
        return getPreloadCacheKey();
    }

    /** The end card's own close delay, in ms (its ad style's end-card-2 skip time). */
    public final long getCloseDelay() {
        // An absent key gives -1, and -1 or 0 both give 0 ms; 5 seconds gives 5000 ms. The 1000L
        // multiplier keeps the product in long arithmetic.
        int seconds = adStyle == null ? -1 : adStyle.getEndcard2SkipTime();
        return seconds > 0 ? seconds * 1000L : 0L;
    }

    /**
     * Returns the BidInfo URL, the same value as getBidUrl, and null when there is no meta or bid
     * info.
     */
    public final String getBidAdm() {
        return getBidUrl();
    }

    public final String getBidUrl() {
       BidInfo bidInfo = getBidInfo();
        return null != bidInfo ? bidInfo.url : null;
    }

    /**
     * Holds one creative's size and content: icons read the url key and other creatives the adm
     * key. Absent numbers become 0 and absent strings become empty.
     */
    public static final class Creative2 {
        private final String md5;
        public final int width;
        public final int height;
        public final String content;

        public Creative2(final JSONObject creativeJson, boolean icon) {
            this.width = creativeJson.optInt("w");
            this.height = creativeJson.optInt("h");
            this.content = creativeJson.optString(!icon?"adm":"url");
            this.md5 = creativeJson.optString("md5");
        }
    }


    public static final class Privacy {

        public final String erid;
        public final String adInfo;

        public Privacy(JSONObject json) {
            adInfo = json.optString("ad_info");
            erid = json.optString("erid");
        }
        /**
         * True when either the ad info or the erid string is non-empty.
         */
        public final boolean hasInfo(){
            return !StringUtils.isEmpty(adInfo) || !StringUtils.isEmpty(erid);
        }

    }

    /**
     * Event and method default to 0 and url to empty; the codes are kept as raw ints.
     */
    public static final class EventTrack {
        public final int event;
        public final int method;
        public final String url;

        public EventTrack(final JSONObject trackJson) {
            this.event = trackJson.optInt("event", 0);
            this.method = trackJson.optInt("method", 0);
            this.url = trackJson.optString("url", "");
        }


    }

    /**
     * Wraps the ad_style JSON and reads each setting on demand, so later edits to the wrapped
     * object are seen by later calls. The JSON must be non-null, which the campaign constructor
     * ensures.
     */
    public static final class AdStyle {
        private final JSONObject json;
        public AdStyle(JSONObject style) {
            json = style;
        }
        public final int getLayoutType() {
            // Reads layout with default 2 and reports 3 only for an exact 3; any other value,
            // including 1, becomes 2.
            int value = json.optInt("layout", 2);
            return value == 3 ? 3 : 2;
        }

        public final int getLayoutStyle() {
            // Reads the same layout key with default 1 and keeps 1, 2 or 3, mapping anything else
            // to 1. So layout 3 gives 3 both here and in getLayoutType, while layout 1 gives 1
            // here but 2 there.
            int value = json.optInt("layout", 1);
            return value == 1 || value == 2 || value == 3 ? value : 1;
        }

        public final boolean isLayoutStyleOneOrTwo() {
            int layoutStyle = this.getLayoutStyle();
            return layoutStyle == 1 || layoutStyle == 2;
        }

        /**
         * Defaults to 2 when click_type is absent.
         */
        public final int getClickType() {
            return json.optInt("click_type", 2);
        }

        /**
         * These flags are true only for an exact 1, and an absent key counts as 1.
         */
        public final boolean isContainerClickable() {
            return json.optInt("container_clickable", 1) == 1;
        }

        public final boolean isMediaViewClickable() {
            return json.optInt("mediaview_clickable", 1) == 1;
        }

        /**
         * Skip times default to -1 when absent; getCloseDelay turns any non-positive value into no
         * delay.
         */
        public final int getVideoSkipTime() {
            return json.optInt("video_skip_time", -1);
        }

        public final int getEndcard1SkipTime() {
            return json.optInt("endcard1_skip_time", -1);
        }

        public final int getEndcard2SkipTime() {
            return json.optInt("endcard2_skip_time", -1);
        }

        /** The end card's layout (1 to 3). */
        public final int getLayout() {
            return getLayoutStyle();
        }

        /** The video player's layout (2 or 3). */
        public final int getPlayerLayout() {
            return getLayoutType();
        }

        public final boolean isEndCardEnabled() {
            return json.optInt("endcard", 1) == 1;
        }

        /**
         * Returns the same value as isContainerClickable.
         */
        public final boolean isAdClickable() {
            return isContainerClickable();
        }

        public final boolean isCtaClickable() {
            return json.optInt("cta_clickable", 1) == 1;
        }

        /** The click type of full-screen content. */
        public final int isFullScreenClick() {
            return getClickType();
        }

        /**
         * getCloseSeconds reads the end-card-1 skip time and getSkipSeconds the video skip time,
         * both -1 when absent.
         */
        public final int getCloseSeconds() {
            return getEndcard1SkipTime();
        }

        public final int getSkipSeconds() {
            return getVideoSkipTime();
        }

        /** Nothing to precompute: the style is read from its JSON when asked. */
        public final void apply() {
        }

        @Override
        public final String toString() {
            return json.toString();
        }
    }

    public static final class CloseConfig {
        public long delay;
    }

    /**
     * Load and display record swapped in by updateTiming, where a loadedAt of 0 counts as not yet
     * loaded.
     */
    public static final class Timing {
        public long loadedAt;
        public int status;
        public int errorCode;
        public long shownAt;
        public boolean cached;

    }

    public static final class Video {
        private final int width;
        private final int height;
        public final String adm;

        public Video(JSONObject json){
            width=json.optInt("w");
            height=json.optInt("h");
            adm=json.optString("adm");
        }

    }

    public static final class Banner {
        public final int width;
        public final int height;
        public final String adm;

        public Banner(JSONObject json){
            width=json.optInt("w");
            height=json.optInt("h");
            adm=json.optString("adm");
        }

    }

    /**
     * Keeps the raw tracker object together with its value, name and type, which default to empty
     * strings and 0.
     */
    public static final class Tracker {
        public final JSONObject json;
        private final String value;
        private final String name;
        private final int type;


        public Tracker(JSONObject json){
            this.json=json;
            value=json.optString("value","");
            name=json.optString("name","");
            type=json.optInt("type",0);

        }
    }

    /**
     * Landing URLs default to empty strings and webMode to 1. redirectLimit is not read from the
     * JSON and stays 3, and landUrl and webMode are not final, so they can change after parsing.
     */
    public static final class Landing {
        public final String returnTrackerUrl;
        public  String landUrl;
        public final String deeplink;
        public int webMode=1;
        public int redirectLimit=3;

        public Landing(JSONObject json){
            landUrl=json.optString("land_url","");
            deeplink=json.optString("deeplink","");
            returnTrackerUrl=json.optString("return_tracker_url","");
            webMode=json.optInt("web_mode",1);

        }
    }

    public static final class TrackPolicy {


        /**
         * These defaults apply when the campaign has no track_strategy: a 5000 ms interval, one
         * retry and an empty success-code list.
         */
        public int intervalMs=5000;
        private List<String> sucCodes = new ArrayList<>();
        private int retryCount=1;
        public TrackPolicy(JSONObject json){
            if(json!=null){
              parse(json);
            }

        }

        /**
         * A non-empty suc_code array replaces the codes with their string forms; an absent or
         * empty array keeps the current list.
         */
        private void parse(JSONObject json){
            if (json == null)
                return;
            JSONArray codes = json.optJSONArray("suc_code");
            if(codes!=null) {
                if (codes.length() > 0) {
                    sucCodes.clear();
                    for (int i = 0; i < codes.length(); i++) {
                        sucCodes.add(codes.optString(i));
                    }
                }
            }
            // Missing keys reset to the same defaults as the field initializers.
            retryCount = json.optInt("tracker_retry", 1);
            this.intervalMs = json.optInt("tracker_interval", 5000);
            // The interval is clamped to at least 1000 ms, e.g. 200 becomes 1000.
            if(intervalMs<1000)
                intervalMs=1000;
        }

        /**
         * Codes under 100 never count as success; others must appear in the list as strings, e.g.
         * 204 matches "204". With no suc_code from the server the list is empty and every code
         * fails.
         */
        public final boolean isSuccessCode(int code){
            if(code<100)
                return false;
            return  sucCodes.contains(code+"");
        }

        /**
         * The check is strictly later: with the default 5000 interval, a report at 1000 counts as
         * elapsed at 6001, not at 6000.
         */
        public final boolean isIntervalElapsed(long reportTime,long currentTime) {
            return reportTime+intervalMs<currentTime;
        }

        /**
         * With the default retryCount of 1, only count 0 may retry; a tracker_retry of 0 or less
         * allows none.
         */
        public final boolean canRetry(int count){
            return count<retryCount;
        }


    }



    /**
     * OM vendor entry whose missing keys read as empty strings.
     */
    public static final class OmVendor {
        public final String vendorUrl;
        public final String vendorKey;
        public final String params;

        public OmVendor(JSONObject json) {
            this.vendorUrl = json.optString("vendor_url");
            this.vendorKey = json.optString("vendor_key");
            this.params = json.optString("params");
        }
    }

    static{
        // The counter starts at 0, so the first incremented value is 1.
        idCounter=new AtomicInteger();
    }
    

}
