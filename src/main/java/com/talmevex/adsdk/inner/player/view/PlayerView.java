/*
 * Base for views that play a creative's video from cachePath. They report events to a
 * ResultCallback and expose a numeric play status. PlayerManager relies on isPlaying and pause to
 * keep a single video playing.
 */
package com.talmevex.adsdk.inner.player.view;

import android.content.Context;
import android.widget.FrameLayout;

import com.talmevex.adsdk.inner.callback.ResultCallback;

/**
 * A view that plays a creative's video.
 */
public abstract class PlayerView extends FrameLayout {
    /** Play status: 0 idle, 1 preparing, 2 playing, 3 paused, 4 completed, 5 failed. */
    public static final int STATUS_PAUSED = 3;

    public String cachePath;
    /**
     * In VideoPlayerView, 0 starts playback as soon as the video is prepared, with or without a
     * play request.
     */
    public int playMode;

    protected PlayerView(Context context) {
        super(context);
    }

    public abstract void setOnEventListener(ResultCallback listener);

    public abstract void setVolumeControlVisible(boolean visible);

    public abstract void setPlayPauseControlVisible(boolean visible);

    public abstract boolean isMuted();

    public abstract boolean isPlaying();

    public abstract int getPlayStatus();

    public abstract void setMute(boolean mute);

    public abstract void startPlay(boolean userAction);

    public abstract void pause();

    public abstract void destroy();
}
