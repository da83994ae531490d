/*
 * Wraps an Android MediaPlayer, registers itself as every listener on it and forwards the events
 * to one Listener. A surface must be set before a source is opened, because openSource, onPrepared
 * and play all check surfaceReady. setDataSource then opens and prepares on TaskExecutor, and play
 * starts only once onPrepared has run. Open, prepare and surface failures, and playback errors, go
 * through scheduleRetry, which releases the player and rebuilds it. While playing, progressTask
 * reports progress every 500 ms.
 */
package com.talmevex.adsdk.inner.player;

import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.Surface;

import com.talmevex.adsdk.base.common.h.TaskExecutor;
import com.talmevex.adsdk.base.common.utils.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public final class MediaPlayerWrapper implements
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnVideoSizeChangedListener {

    // 0 空闲, 1 已准备, 2 播放中, 3 暂停, 4 停止, 5 播放完成
    int playState = 0;

    /**
     * Static, so every wrapper shares it: any initPlayer clears it, and any successful release
     * sets it.
     */
    static final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Set only when setSurface succeeds and never cleared here, so it stays true across rebuilds.
     */
    boolean surfaceReady;
    /**
     * Set by onPrepared and cleared by release; play, getDuration and getCurrentPosition depend on
     * it.
     */
    boolean prepared;
    /**
     * Only the constructor sets this to zero, so the three retries count over the whole life of
     * the wrapper.
     */
    int errorCount;
    MediaPlayer mediaPlayer;
    Listener listener;
    private long prepareStartTime;
    /**
     * Kept so scheduleRetry can reopen the same source on a rebuilt player.
     */
    String dataSource;
    /**
     * Kept so scheduleRetry can reattach it; it is stored before the call that may throw.
     */
    private Surface surface;
    private boolean errorReported;

    public MediaPlayerWrapper() {
        errorCount = 0;
        errorReported = false;
        initPlayer();
    }

    /**
     * Returns false without touching the player when no surface is set, so a source given too
     * early is never prepared. On the first failure errorCount is 0, so nothing is reported and a
     * retry runs. Once errorCount is 3, the listener gets MEDIA_ERROR_IO and scheduleRetry does
     * nothing.
     */
    private boolean openSource(String src) {
        try {
            if (!surfaceReady) {
                return false;
            }
            // MediaPlayer takes a data source only in the idle state, which reset restores.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(src);
            return true;
        } catch (Exception e) {
            if (listener != null && hasExceededRetries()) {
                listener.onError2(1, -1004 /*MEDIA_ERROR_IO*/);
            }
            scheduleRetry(9);
            return false;
        }
    }


    /**
     * 初始化 播放机
     */
    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        released.set(false);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    /**
     * 重试次数是否已达到3次
     */
    private boolean hasExceededRetries() {
        // True after scheduleRetry has counted three retries.
        return errorCount >= 3;
    }


    private boolean startPreparing() {
        try {
            prepareStartTime = SystemClock.elapsedRealtime();
            // Returns at once; the result arrives later through onPrepared.
            mediaPlayer.prepareAsync();
            return true;
        } catch (Exception e) {
            scheduleRetry(10);
            return false;
        }
    }

    public final void setListener(Listener listener) {
        this.listener = listener;
    }

    public final void setSurface(Surface s) {
        try {
            this.surface = s;
            mediaPlayer.setSurface(s);
            surfaceReady = true;
        } catch (Exception e) {
            scheduleRetry(12);
        }
    }

    public final void setDataSource(String src) {

        // An empty source is ignored, and the previous dataSource is kept.
        if (StringUtils.isEmpty(src)) {
            return;
        }
        dataSource = src;
        // Open and prepare run on executor queue 1, not on the caller's thread.
        TaskExecutor.execute(1, new Runnable() {
            @Override
            public final void run() {
                if (openSource(src)) {
                    startPreparing();
                }
            }
        });
    }

    public final boolean play() {
        try {
            // Refuses and returns false until the player is prepared and has a surface.
            if (prepared && surfaceReady) {
                if (mediaPlayer.isPlaying()) {
                    return true;
                }
                mediaPlayer.start();
                // playStarted is never reset, not even by release, so onStart fires once per
                // wrapper while onPlay fires on every start or resume.
                if (!playStarted) {
                    playStarted = true;
                    Listener ll = listener;
                    if (ll != null) {
                        ll.onStart();
                    }
                }
                playState = 2;
                // Cancelling first keeps a resume from starting a second progress loop.
                TaskExecutor.cancel(progressTask);
                TaskExecutor.execute(2, progressTask);
                Listener ll = listener;
                if (ll != null) {
                    ll.onPlay();
                }
                return true;
            }
            return false;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Returns 0 before onPrepared or when the player is in an illegal state.
     */
    public final int getDuration() {
        try {
            if (!prepared) {
                return 0;
            }
            return mediaPlayer.getDuration();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    /**
     * Does not check prepared; it returns false only when MediaPlayer throws.
     */
    public final boolean seekTo(int pos) {
        try {
            mediaPlayer.seekTo(pos);
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /**
     * Returns the requested flag, not whether the volume changed.
     */
    public final boolean setMute(boolean mute) {
        MediaPlayer mp = mediaPlayer;
        try {
            if (!mute)
                mp.setVolume(1.0F, 1.0F);
            else
                mp.setVolume(0.0F, 0.0F);
        } catch (IllegalStateException ignored) {
        }
        return mute;
    }

    /**
     * The current player is released at once and rebuilt on queue 2. Codes 9, 10 and 15 reattach
     * the surface and reopen the source, which prepares again. Code 12 reattaches only the surface
     * and then falls through to the return. Other codes only rebuild. The fourth and later calls
     * return at once.
     */
    public final void scheduleRetry(final int errorCode) {
        if (errorCount >= 3) {
            return;
        }
        errorCount++;
        release();
        TaskExecutor.execute(2, new Runnable() {
            @Override
            public final void run() {
                initPlayer();
                switch (errorCode) {
                    case 9:
                    case 10:
                    case 15:
                        setSurface(surface);
                        setDataSource(dataSource);
                        break;
                    case 12:
                        setSurface(surface);
                    default:
                        return;
                }
            }
        });
    }

    public final boolean pause() {
        try {
            mediaPlayer.pause();
            TaskExecutor.cancel(progressTask);
            playState = 3;
            Listener listener = this.listener;
            if (listener != null)
                listener.onPause();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public final int getCurrentPosition() {
        try {
            if (!prepared) {
                return 0;
            }
            return mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public final boolean stop() {
        try {
            // Unlike pause, stop sends no listener callback.
            mediaPlayer.stop();
            TaskExecutor.cancel(progressTask);
            playState = 4;
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public final void release() {
        try {
            mediaPlayer.release();
            released.set(true);
            TaskExecutor.cancel(progressTask);
        } catch (IllegalStateException ignored) {
        }
        // These reset even if release throws, so play refuses until a new onPrepared.
        playState = 0;
        prepared = false;
    }


    @Override
    public final void onBufferingUpdate(MediaPlayer mp, int p2) {
    }

    @Override
    public final void onCompletion(MediaPlayer mp) {
        TaskExecutor.cancel(progressTask);
        Listener listener = this.listener;
        if (listener != null) {
            // State 5 is recorded only when a listener is attached.
            playState = 5;
            listener.onCompletion2();
        }
    }

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors are passed to the listener only after three retries; earlier errors stop
        // progress reporting, rebuild the player and are marked handled.
        if (hasExceededRetries()) {
            Listener listener = this.listener;
            if (listener != null) {
                return listener.onError2(what, extra);
            }
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion.
        // With retries used up and no listener, scheduleRetry does nothing and true is still
        // returned.
        TaskExecutor.cancel(progressTask);
        scheduleRetry(15);
        return true;
    }

    @Override
    public final boolean onInfo(MediaPlayer mp, int what, int extra) {
        Listener listener = this.listener;
        if (listener != null) {
            // The listener's answer is passed back to MediaPlayer; with no listener, false is
            // returned.
            return listener.onInfo2(what);
        }
        return false;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        // Without a surface, prepared stays false and play keeps refusing.
        if (surfaceReady) {
            playState = 1;
            prepared = true;
            Listener ll = this.listener;
            if (ll != null) {
                ll.onPrepared2(mp);
            }
        }
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
        Listener ll = listener;
        if (ll != null) {
            ll.onVideoSizeChanged2();
        }
    }

    // 每 500ms 回报一次进度，直到暂停、停止或播放完成
    final Runnable progressTask = new Runnable() {
        @Override
        public final void run() {
            if (listener != null) {
                listener.onProgress();
            }
            // States 0, 1 and 2 reschedule the task; for example, pausing sets state 3, so the
            // next run reports once more and then stops.
            if (!(playState == 3 || playState == 4 || playState == 5)) {
                TaskExecutor.executeDelayed(2, progressTask, 500L);
            }
        }
    };

    private boolean playStarted;

    /**
     * onError2 and onInfo2 return the handled flag that is given back to MediaPlayer. onError2
     * also receives the code pair (1, -1004) that openSource passes when opening fails after three
     * retries.
     */
    public interface Listener {
        void onPrepared2(MediaPlayer mp);

        void onStart();

        void onPlay();

        void onPause();

        void onProgress();

        void onCompletion2();

        void onVideoSizeChanged2();

        boolean onError2(int what, int extra);

        boolean onInfo2(int what);
    }
}
