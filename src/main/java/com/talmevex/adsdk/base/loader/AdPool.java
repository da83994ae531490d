/*
 * Tracks ad files across four lists (loading, loaded, waiting, cooldown) and moves each item
 * between them as its load proceeds. enqueue either starts a load or parks the item in waiting.
 * startLoad settles at once from a local file or a missing network, or hands the item to
 * DownloadManager with this pool as listener. The download callbacks update item state, notify the
 * AdPoolListener, mostly through TaskExecutor.post, and after a finished or failed load call
 * refillFromQueues. That call pulls the next item from waiting, then cooldown. The lists are
 * copy-on-write because callers and posted callbacks touch them.
 */
package com.talmevex.adsdk.base.loader;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.talmevex.adsdk.base.common.network.Util;
import com.talmevex.adsdk.base.common.prefs.PreferenceStore;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.utils.DeviceUtils2;
import com.talmevex.adsdk.base.common.utils.FileUtils;
import com.talmevex.adsdk.base.common.utils.StringUtils;
import com.talmevex.adsdk.base.config.CridConfig;
import com.talmevex.adsdk.base.download.DownloadListener;
import com.talmevex.adsdk.base.download.DownloadManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdPool implements DownloadListener {

    private final Context context;
    final AdPoolListener listener;

    private final CridConfig config;
    public final CopyOnWriteArrayList<AdItem> loadingAds;
    public final CopyOnWriteArrayList<AdItem> loadedAds;
    public final CopyOnWriteArrayList<AdItem> waitingAds;
    public final CopyOnWriteArrayList<AdItem> cooldownAds;

    public AdPool(Context context, CridConfig config, AdPoolListener listener) {
        this.context = context;
        this.listener = listener;
        // Runs before any enqueue, so the download executor is set up before startLoad hands tasks
        // to DownloadManager.
        DownloadManager.initExecutor();
        this.config = config;

        this.loadingAds = new CopyOnWriteArrayList<>();
        this.loadedAds = new CopyOnWriteArrayList<>();
        this.waitingAds = new CopyOnWriteArrayList<>();
        this.cooldownAds = new CopyOnWriteArrayList<>();
    }

    /**
     * Matches by AdItem.equals and returns the instance stored in the list, not the argument, so
     * callers update the queued object. If the list shrinks between indexOf and get, get throws
     * and null is returned.
     */
    private static <T extends AdItem> T findInList(List<T> list, T item) {
        int idx = list.indexOf(item);
        if (idx >= 0) {
            try {
                return list.get(idx);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Unlike findInList, this matches on placementId and adUnitId only. An empty placementId or
     * adUnitId finds nothing.
     */
    private static AdItem findByKey(List<AdItem> list, String placementId, String adUnitId) {
        if (StringUtils.isEmpty(placementId) || StringUtils.isEmpty(adUnitId)) return null;
        for (AdItem item : list) {
            if (TextUtils.equals(placementId, item.placementId) && TextUtils.equals(adUnitId, item.adUnitId))
                return item;
        }
        return null;
    }

    /** 冷却队列中：失败 3 次及以上冷却 30 分钟，否则冷却 5 分钟。 */
    private static AdItem pickNext(List<AdItem> queue, boolean isCooldown) {
        for (AdItem item : queue) {
            if (isCooldown) {
                // Example: with failCount 2, lastFailTime ten minutes ago gives 600000 ms elapsed,
                // above the 300000 base, so the item is picked. With failCount 3 the base is
                // 1800000, so it is skipped. Items with lastFailTime of zero or less are never
                // picked from cooldown. The waiting queue simply yields its first item.
                int base = item.failCount >= 3 ? 1800000 : 300000;
                if (item.lastFailTime <= 0 || System.currentTimeMillis() - item.lastFailTime <= base) continue;
            }
            return item;
        }
        return null;
    }

    private void startLoad(final Context context, final AdItem item) {
        // Uses elapsedRealtime so the durations passed to the listener are unaffected by
        // wall-clock changes.
        item.startTime = SystemClock.elapsedRealtime();

        // An existing local file settles the load at once: state 3, moved from loading to loaded,
        // type-0 callback with zero duration. Then a refill, because a loading slot was freed.
        if (FileUtils.exists(item.placementId, item.adUnitId)) {
            item.state = 3;
            item.expectedCostMs = FileUtils.getFileSize(item.getFilePath(), 1);
            loadingAds.remove(item);
            loadedAds.add(item);
            listener.onAdLoaded(item, 0, 0);
            refillFromQueues();
            return;
        }

        // Offline, the item leaves loadingAds but is not added to cooldown and its failCount is
        // untouched, so it ends up in none of the four lists.
        if (!DeviceUtils2.isNetworkAvailable()) {
            loadingAds.remove(item);
            listener.onAdFailed(item, 0, SystemClock.elapsedRealtime() - item.startTime);
            refillFromQueues();
            return;
        }

        // The task is enqueued, this pool registered under item.downloadId, and only then started.
        DownloadManager.enqueue(context, item);
        DownloadManager.addListener(item.downloadId, AdPool.this);
        DownloadManager.startTask(item.downloadId);
    }

    /** 同时加载中的广告不超过 100 个。 */
    private boolean hasCapacity() {
        // The limit is a fixed 100 and does not come from CridConfig.
        return this.loadingAds.size() < 100;
    }

    /**
     * Lists are searched in the order loading, loaded, waiting, cooldown, and the first match
     * wins.
     */
    public final AdItem findAd(String placementId, String adUnitId) {
        if (StringUtils.isEmpty(placementId) || StringUtils.isEmpty(adUnitId)) return null;

        AdItem ad = findByKey(this.loadingAds, placementId, adUnitId);
        if (ad == null) ad = findByKey(this.loadedAds, placementId, adUnitId);
        if (ad == null) ad = findByKey(this.waitingAds, placementId, adUnitId);
        if (ad == null) ad = findByKey(this.cooldownAds, placementId, adUnitId);
        return ad;
    }

    /**
     * Starts at most one item per call and nothing while paused or at 100 loading. Each finished
     * or failed load calls this again, which drains the queues one item at a time.
     */
    final void refillFromQueues() {
        if (PreferenceStore.isPaused() || !hasCapacity()) return;

        AdItem next = pickNext(this.waitingAds, false);
        if (next != null) this.waitingAds.remove(next);
        if (null == next) {
            next = pickNext(this.cooldownAds, true);
            if (next != null) this.cooldownAds.remove(next);
        }
        if (null != next) {
            this.loadingAds.add(next);
            startLoad(this.context, next);
        }
    }

    /** 入队广告。 */
    public final void enqueue(AdItem item, boolean preload) {
        // An already downloaded file is reported as type 0 without entering any list.
        if (FileUtils.exists(item.getFilePath())) {
            listener.onAdLoaded(item, 0, 0);
            return;
        }

        // A duplicate of an item already loading is ignored.
        if (null != findInList(this.loadingAds, item)) return;

        // The queued copy takes the new priority. A non-preload call at full capacity leaves it
        // waiting. Otherwise it is removed from waiting and the passed item is loaded instead.
        AdItem waiting = findInList(this.waitingAds, item);
        if (null != waiting) {
            waiting.priority = item.priority;
            if (!preload && !hasCapacity()) return;
            this.waitingAds.remove(waiting);
        }

        // The cooldown instance is reused so its failCount and lastFailTime carry over, with state
        // reset to 0.
        AdItem existing = findInList(this.cooldownAds, item);
        if (null != existing) {
            this.cooldownAds.remove(existing);
            existing.priority = item.priority;
            existing.state = 0;
            item = existing;
        }

        // Preload bypasses the limit: with 100 loading, a preload call still starts a 101st.
        if (hasCapacity() || preload) {
            item.preload = preload;
            this.loadingAds.add(item);
            startLoad(this.context, item);
        } else {
            this.waitingAds.add(item);
        }
    }

    @Override
    public final void onStart(String downloadId) {
        // Only the listener call is posted to the executor; the lookup by download id happens on
        // the callback's own thread.
        final AdItem item = DownloadManager.getRequest(downloadId);
        if (null == item) return;
        TaskExecutor.post(1, new Runnable() {
            @Override
            public void run() {
                listener.onAdAvailable(item);
            }
        });
    }

    @Override
    public final void onError(final String downloadId, final int code, String msg, long bytes) {
        // Preload failures do not raise failCount but still stamp lastFailTime, so they cool down
        // for the 5-minute base until non-preload failures reach 3.
        TaskExecutor.post(1, new Runnable() {
            @Override
            public void run() {
                long end = SystemClock.elapsedRealtime();
                AdItem item = DownloadManager.getRequest(downloadId);
                if (null == item) return;
                item.state = 4;
                if (!item.preload) item.failCount++;
                item.lastFailTime = System.currentTimeMillis();
                listener.onAdFailed(item, code, end - item.startTime);
                loadingAds.remove(item);
                cooldownAds.add(item);
                refillFromQueues();
            }
        });
    }

    @Override
    public final void onComplete(String downloadId) {
        AdItem item = DownloadManager.getRequest(downloadId);
        if (null == item) return;
        // Every progress callback forces state 1.
        if (item.state != 1) {
            item.state = 1;
        }
        // 增量超过总量的 10% 时才继续处理
        if (item.expectedCostMs > 0 && (item.currentTime - item.lastReportTime) * 100 > item.expectedCostMs * 10) {
            // Updated before the reportable and network checks, so a tick dropped by those checks
            // is not retried.
            item.lastReportTime = item.currentTime;
            if (item.isReportable()) {
                int nt = Util.getNetworkType(this.context);
                // The progress callback is sent only when getNetworkType returns 3, 4 or 5.
                if (nt == 3 || nt == 4 || nt == 5) {
                    final AdItem finalItem = item;
                    final long duration = SystemClock.elapsedRealtime() - item.startTime;
                    TaskExecutor.post(1, new Runnable() {
                        @Override
                        public void run() {
                            listener.onAdLoaded(finalItem, 2, duration);
                        }
                    });
                }
            }
        }
    }

    @Override
    public final void onPause(String downloadId) {
        AdItem item = DownloadManager.getRequest(downloadId);
        if (null != item) {
            // Only the state changes; the item stays in loadingAds and keeps its loading slot.
            item.state = 2;
        }
    }

    @Override
    public final void onRemove(String downloadId) {
        // Handled as a finished download: state 3, moved to loaded, type-1 callback, then the task
        // is removed and the next item started.
        TaskExecutor.post(1, new Runnable() {
            @Override
            public void run() {
                AdItem item = DownloadManager.getRequest(downloadId);
                if (null == item) return;
                long end = SystemClock.elapsedRealtime();
                item.state = 3;
                loadingAds.remove(item);
                loadedAds.add(item);
                listener.onAdLoaded(item, 1, end - item.startTime);
                DownloadManager.removeTask(item.downloadId);
                refillFromQueues();
            }
        });
    }

    /**
     * 广告池回调接口，通知广告加载状态变化。
     */
    public interface AdPoolListener {

        /**
         * 广告的下载任务开始时回调。
         *
         * @param ad 对应的广告对象
         */
        void onAdAvailable(AdItem ad);

        /**
         * 广告加载失败回调。
         *
         * @param ad 加载失败的广告对象
         * @param code 错误码
         * @param cost 加载耗时（毫秒），从加载开始到失败的时间间隔
         */
        void onAdFailed(AdItem ad, int code, long cost);

        /**
         * 广告加载成功或进度回调。
         *
         * @param ad 广告对象
         * @param type 0 表示已有本地文件，1 表示下载完成，2 表示下载进度
         * @param duration 耗时（毫秒），从加载开始到回调的时间间隔
         */
        void onAdLoaded(AdItem ad, int type, long duration);
    }

}
