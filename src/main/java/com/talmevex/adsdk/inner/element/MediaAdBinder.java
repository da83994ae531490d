/*
 * Binds the media slot of an ad: bindImage loads a campaign image into a reused AdImageView, and
 * bindVideo builds a VideoPlayerView and wraps it in a VideoControllerImpl. Both choose scale,
 * size and preview behavior from a RequestPolicy built from the campaign type. Control settings
 * such as clickability, hidden volume or play/pause controls and auto-play can arrive before or
 * after the video exists. They are stored in fields that bindVideo reads, and they are also pushed
 * to a video that is already bound. Touches map to element tags 108 or 130, and play, pause and
 * mute requests are forwarded through the controller.
 */
package com.talmevex.adsdk.inner.element;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talmevex.adsdk.api.adview.AdMediaView;
import com.talmevex.adsdk.api.adview.AdViewBase;
import com.talmevex.adsdk.api.adview.VideoController;
import com.talmevex.adsdk.base.cache.ImageCallback;
import com.talmevex.adsdk.base.cache.ImageEntry;
import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.utils.AdViewUtils;
import com.talmevex.adsdk.base.common.utils.BitmapUtils;
import com.talmevex.adsdk.base.common.utils.StringUtils;
import com.talmevex.adsdk.base.view.AdImageView;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.callback.ResultCallback;
import com.talmevex.adsdk.inner.player.manager.PlayerManager;
import com.talmevex.adsdk.inner.player.view.PlayerView;
import com.talmevex.adsdk.inner.player.view.VideoPlayerView;
import com.talmevex.adsdk.inner.ad.model.AdMeta;

public final class MediaAdBinder extends AdElementHolder implements AdMediaView.MediaControls, AdMediaView.MediaCallback {
    public AdImageView mediaView = null; // 图片素材的view
    public ImageView previewImage = null; // 预览图
    public PlayerView videoView = null; // 视频播放view
    public VideoController videoController; // 视频控制器
    /**
     * Gates tag 108 in handleTouch, while repeatEnabled below gates tag 130.
     */
    public Boolean clickEnabled = true; //是否允许媒体内容点击
    public Boolean repeatEnabled = true; //是否允许媒体元素自身响应点击
    /**
     * Kept only while no video exists, and applied to the VideoPlayerView that bindVideo builds.
     */
    private boolean clickable = true; //是否允许媒体内容点击

    /**
     * bindVideo reads both flags for type 4 campaigns to adjust the policy.
     */
    private boolean volumeControlVisible = true; //是否需要声音控制
    private boolean playPauseVisible = true; //是否需要播放控制

    /**
     * Copied to the AdImageView on each bindImage call.
     */
    public boolean fillImage = true;
    public int loadSequence = 0;
    private boolean allowPlay = true;

    /** Whether the video starts by itself once ready (else on a tap). */
    public final void setAllowPlay(boolean allowPlay) {
        // Stored for later videos and applied to the current one through playMode: true maps to
        // mode 0 and false to mode 1.
        this.allowPlay = allowPlay;
        if (videoView != null) {
            videoView.playMode = allowPlay ? 0 : 1;
        }
    } // 预览图加载序号，用于丢弃过期的加载结果

    /**
     * The image view wins when both exist; with neither bound, no point counts as on the element.
     */
    private boolean hitTestView(int x, int y) {
        if (mediaView != null) {
            return AdViewUtils.isPointInView((int) x, (int) y, mediaView);
        } else if (videoView != null) { // 视频
            return AdViewUtils.isPointInView((int) x, (int) y, videoView);
        } else { // 未初始化则认为没有屏中任何东西
            return false;
        }
    }

    @Override
    public final void hideVolumeControl() {
        volumeControlVisible = false;
        if (videoView != null) {
            videoView.setVolumeControlVisible(false);
        }
    }

    @Override
    public final void setClickable(boolean value) {
        // When a video exists the value goes only to it, and the field keeps its earlier value,
        // which a later bindVideo would apply to its new video.
        if (videoView != null) {
            videoView.setClickable(value);
        } else {
            clickable = value;
        }
    }

    @Override
    public final void hidePlayPauseControl() {
        playPauseVisible = false;
        if (videoView != null) {
            videoView.setPlayPauseControlVisible(false);
        }
    }

    /** Play, pause and mute requests reach the video, if one is bound. */
    @Override
    public final void onPlay() {
        if (videoController != null) {
            videoController.play();
        }
    }

    @Override
    public final void onPause() {
        if (videoController != null) {
            videoController.pause();
        }
    }

    @Override
    public final void onMuteChanged(boolean muted) {
        if (videoController != null) {
            videoController.mute(muted);
        }
    }

    @Override
    protected final void bindView(View view) {
        // Default centered WRAP_CONTENT params are added only when none exist, so the layouts set
        // in bindImage levels 3 and 4, or for a full-screen video, are kept.
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }

        super.bindView(view);
    }

    @Override
    public final boolean handleTouch(int x, int y) {
        boolean onElement = this.hitTestView((int) x, (int) y);
        boolean onVideoControl = !this.hitTestView((int) x, (int) y);

        // A touch inside the ad view but off the image or video gives tag 108 when clickEnabled is
        // set. A touch on the element gives tag 130 when repeatEnabled is set. Otherwise the tag
        // is left unchanged and false is returned.
        if (super.handleTouch((int) x, (int) y) & onVideoControl && clickEnabled) {
            setElementTag(108);
        } else if (onElement && repeatEnabled) {
            setElementTag(130);
        } else {
            return false;
        }
        return true;
    }

    public MediaAdBinder(AdViewBase<?> adView) {
        super(adView);
    }

    public final void bindImage(Campaign2 campaign, ImageCallback imageCallback) {
        // The policy's skipCache flag and level drive the preview image and the scale type below.
        final RequestPolicy schedule = RequestPolicy.create(campaign.getType()); // 根据广告类型获取展示策略
        final boolean skipCache = schedule.skipCache;
        // The image view is created once and reused by later calls.
        if (mediaView == null) {
            mediaView = new AdImageView(adView.getContext());
        }
        if (skipCache) {
            if (previewImage == null) {
                previewImage = new ImageView(adView.getContext());
                previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                previewImage.setVisibility(View.INVISIBLE);
            }
            // The preview fills the ad view and stays invisible until a preview bitmap arrives.
            AdViewUtils.addToContainer(previewImage, adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER), -1);
        }

        // 根据策略决定图片的缩放方式和大小
        switch (schedule.level) {
            case 0:
                break;
            case 1: {
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                break;
            }
            case 2: {
                mediaView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                break;
            }
            case 3: {
                // 宽度撑满，高度自适应
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                mediaView.setLayoutParams(layoutParams);
                break;
            }
            case 4: {
                // 宽高都撑满
                mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                mediaView.setLayoutParams(layoutParams);
                break;
            }
        }

        // A non-empty loadId takes priority over the native markup as the image source.
        String bitmapUrl = StringUtils.isNotEmpty(campaign.loadId) ? campaign.loadId : campaign.getNativeAdm();

        bindView(mediaView);
        mediaView.fillImage = fillImage;
        mediaView.setCallback(new ImageCallback() {
            @Override
            public void onSuccess(Bitmap bitmap, ImageEntry entry) {

                // 预览图也加载图片
                if (skipCache && bitmap != null && previewImage != null) {
                    final MediaAdBinder holder = MediaAdBinder.this; // 手动切换指向
                    // Each preview attempt takes a new sequence number, and a result is shown only
                    // if no newer attempt has started. Example: the file-path preview below takes
                    // 1 and this success takes 2, so a late file result sees 1 != 2 and is
                    // dropped.
                    final int sequence = ++holder.loadSequence;
                    BitmapUtils.createPreviewAsync(adView.getContext().getApplicationContext(), bitmap, new ValueCallback<Bitmap>() {
                        @Override
                        public void onReceiveValue(Bitmap value) {
                            if (sequence == holder.loadSequence && value != null) {
                                if (previewImage != null) {
                                    previewImage.setImageBitmap(value);
                                    previewImage.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    });
                }

                // The caller's callback runs whether or not a preview was requested.
                if (imageCallback != null) {
                    imageCallback.onSuccess(bitmap, entry);
                }
            }

            @Override
            public void onError(int errCode, String errMsg, String bitmapUrl) {
                if (imageCallback != null) {
                    imageCallback.onError(errCode, errMsg, bitmapUrl);
                }
            }
        });

        // A plain http URL is reported as error 724 with an empty url and is not loaded, but only
        // when there is a callback to receive the error.
        if (URLUtil.isHttpUrl(bitmapUrl) && imageCallback != null) {
            imageCallback.onError(724, "http url is invalid", "");
        } else {
            mediaView.loadUrl(bitmapUrl);

            // For a file URL the preview is made in the background from the file itself, alongside
            // the normal load.
            if (skipCache && previewImage != null && bitmapUrl != null) {
                // mediaUrl就是文件(绝对路径)时，直接使用该路径生成预览图
                Uri uri = Uri.parse(bitmapUrl);
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    final String path = uri.getPath();
                    if (path != null) {
                        final Context context = adView.getContext().getApplicationContext();
                        this.loadSequence = this.loadSequence + 1;
                        final int sequence = loadSequence;
                        TaskExecutor.execute(3, new Runnable() {

                            @Override
                            public void run() {
                                // A file that yields no frame leaves the preview hidden.
                                Bitmap frame = BitmapUtils.decodeFrame(path, context);
                                if (frame == null) {
                                    return;
                                }

                                final Bitmap cropped = BitmapUtils.createPreview(context, frame);

                                // View updates are posted to the main thread, and the sequence
                                // check drops the result if another preview attempt started in the
                                // meantime.
                                TaskExecutor.runOnMain(new Runnable() {

                                    @Override
                                    public void run() {
                                        // 在主线程上更新预览图
                                        if (sequence == loadSequence && cropped != null) {
                                            if (previewImage != null) {
                                                previewImage.setImageBitmap(cropped);
                                                previewImage.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    }
                                });
                            }
                        });
                    }

                }

            }
        }
    }

    public final void bindVideo(Campaign2 campaign, AdMeta controller, ResultCallback eventListener) {
        final RequestPolicy schedule = RequestPolicy.create(campaign.getType()); // 根据广告类型获取展示策略

        // 根据控件的显示需求调整策略
        if (campaign.getType() == 4) {
            if (! volumeControlVisible) {
                schedule.autoRefresh = true;
            }
            if (! playPauseVisible) {
                schedule.preload = true;
            }
        }

        int width = controller.width; // 目标宽
        int height = controller.height; // 目标高

        Campaign2.Timing timing = campaign.timing;
        // Timing values override the AdMeta size only once a load time is recorded, and each only
        // when positive. Example: status 720 with errorCode 0 gives width 720 and keeps the AdMeta
        // height.
        if (timing != null && timing.loadedAt > 0) {
            if (timing.status > 0) {
                width = timing.status; // 强制重置目标尺寸
            }
            if (timing.errorCode > 0) {
                height = timing.errorCode; // 强制重置目标尺寸
            }
        }
        VideoPlayerView video = new VideoPlayerView(adView.getContext(), width, height, schedule, campaign);
        video.setClickable(clickable);

        // With skipCache the video fills the ad view; otherwise bindView falls back to centered
        // WRAP_CONTENT when the video has no params.
        if (schedule.skipCache) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            video.setLayoutParams(layoutParams);
        }
        bindView(video);
        video.cachePath = campaign.prepareCachePath(adView.getContext());
        // setAllowPlay may have run before this video existed, so its stored value is applied
        // here.
        video.playMode = allowPlay ? 0 : 1;
        video.setOnEventListener(eventListener);
        // From here on, onPlay, onPause, onMuteChanged and the hide methods act on this video.
        this.videoController = new VideoControllerImpl(video);
        this.videoView = video;
    }

    /**
     * Controls one PlayerView and stores the callbacks and listeners that other code sets on it;
     * this class itself never invokes them.
     */
    static final class VideoControllerImpl implements VideoController {

        private VideoController.LoadHtmlCallback loadHtmlCallback;

        private VideoController.BackupLoadCallback backupLoadCallback;

        @Override
        public VideoController.BackupLoadCallback getBackupLoadCallback() {
            return backupLoadCallback;
        }

        @Override
        public void setBackupLoadCallback(VideoController.BackupLoadCallback backupLoadCallback) {
            this.backupLoadCallback = backupLoadCallback;
        }

        @Override
        public void notifyResourceReady() {
            PlayerManager.getInstance();
            // Only a VideoPlayerView is notified; other PlayerView types get nothing.
            if (videoView instanceof VideoPlayerView) {
                ((VideoPlayerView) videoView).onResourceReady();
            }
        }

        @Override
        public void notifyBackupResourceReady() {
            PlayerManager.getInstance();
            if (videoView instanceof VideoPlayerView) {
                ((VideoPlayerView) videoView).onBackupResourceReady();
            }
        }

        @Override
        public LoadHtmlCallback getLoadHTMLCallback() {
            return loadHtmlCallback;
        }

        @Override
        public void setLoadHTMLCallback(LoadHtmlCallback loadHtmlCallback) {
            this.loadHtmlCallback = loadHtmlCallback;
        }

        @Override
        public VideoController.ProgressChangeListener getProgressChangeListener() {
            return progressListener;
        }

        @Override
        public void setProgressChangeListener(VideoController.ProgressChangeListener progressListener) {
            this.progressListener = progressListener;
        }

        @Override
        public VideoController.VideoLifeCallback getVideoLifeCallback() {
            return videoLifeCallback;
        }

        @Override
        public void setVideoLifeCallback(VideoController.VideoLifeCallback videoLifeCallback) {
            this.videoLifeCallback = videoLifeCallback;
        }

        private final PlayerView videoView;
        private ProgressChangeListener progressListener;
        private VideoLifeCallback videoLifeCallback;

        VideoControllerImpl(PlayerView videoView) {
            this.videoView = videoView;
        }

        @Override
        public boolean isMuted() {
            PlayerManager.getInstance();
            return videoView.isMuted();
        }

        @Override
        public boolean isPlaying() {
            PlayerManager.getInstance();
            return videoView.isPlaying();
        }

        @Override
        public boolean isPaused() {
            PlayerManager.getInstance();
            // Play status 3 is what this controller reports as paused.
            return videoView.getPlayStatus() == 3;
        }

        @Override
        public void mute(boolean on) {
            PlayerManager.getInstance();
            videoView.setMute(on);
        }

        @Override
        public void play() {
            PlayerManager.getInstance();
            videoView.startPlay(true);
        }

        @Override
        public void pause() {
            PlayerManager.getInstance();
            videoView.pause();
        }

        @Override
        public void notifyPlayViewRegister() {
            // Hands the view to the PlayerManager singleton, the only call here that uses the
            // returned instance.
            PlayerManager.getInstance().registerPlayView(videoView);
        }
    }
}
