/*
 * Plays the campaign video on a ScaledTextureView through a MediaPlayerWrapper, with mute and
 * play/pause buttons in the bottom corners. A status field drives everything: 0 idle, 1 preparing
 * once open sets the data source, 3 after the wrapper reports prepared, 2 while playing, then 4
 * completed or 5 failed. A play request made before preparation is kept in wantPlay and carried
 * out in onPrepared2. Every start registers with PlayerManager so another playing view pauses.
 * State changes go to the listener as named events with integer codes.
 */
package com.talmevex.adsdk.inner.player.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import com.talmevex.adsdk.R;
import com.talmevex.adsdk.base.common.utils.DensityUtils;
import com.talmevex.adsdk.inner.callback.ResultCallback;
import com.talmevex.adsdk.inner.campaign.Campaign2;
import com.talmevex.adsdk.inner.element.RequestPolicy;
import com.talmevex.adsdk.inner.player.MediaPlayerWrapper;
import com.talmevex.adsdk.inner.player.ScaledTextureView;
import com.talmevex.adsdk.inner.player.manager.PlayerManager;

/**
 * Plays the campaign's video from its cached file on a texture, with mute and play/pause
 * buttons; events go to the listener as "prepared", "play", "pause", "complete", "error".
 */
public final class VideoPlayerView extends PlayerView implements MediaPlayerWrapper.Listener {
    private final MediaPlayerWrapper player = new MediaPlayerWrapper();
    private final ScaledTextureView texture;
    private final ImageView muteButton;
    private final ImageView playButton;
    private final Campaign2 campaign;
    private ResultCallback listener;
    private boolean muted;
    /**
     * Set once the cached file exists; a surface that arrives later opens the file only when this
     * is true.
     */
    private boolean resourceReady;
    /**
     * Remembers a start requested while idle or preparing; pause clears it.
     */
    private boolean wantPlay;
    private int status;

    public VideoPlayerView(Context context, int width, int height, RequestPolicy policy, Campaign2 campaign) {
        super(context);
        this.campaign = campaign;
        // Starts muted only when the campaign's mute value is exactly 1.
        this.muted = campaign.mute == 1;
        texture = new ScaledTextureView(context, width, height, policy.level);
        addView(texture);
        player.setListener(this);
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                player.setSurface(new Surface(surface));
                // open only runs while status is 0, so whichever of file and surface arrives
                // second does not open the file twice.
                if (resourceReady) {
                    open();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // Both buttons are 32dp squares, muted state on the left (start) and play state on the
        // right (end).
        int size = DensityUtils.dpToPx(context, 32);
        muteButton = new ImageView(context);
        addView(muteButton, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.START));
        muteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMute(!muted);
            }
        });
        playButton = new ImageView(context);
        addView(playButton, new LayoutParams(size, size, Gravity.BOTTOM | Gravity.END));
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying()) {
                    pause();
                } else {
                    startPlay(true);
                }
            }
        });
        updateButtons();
    }

    private void updateButtons() {
        muteButton.setImageResource(muted ? R.drawable.talmevex_icon_media_mute : R.drawable.talmevex_icon_media_unmute);
        // Only status 2 shows the pause icon; paused, completed and failed all show play.
        playButton.setImageResource(isPlaying() ? R.drawable.talmevex_icon_media_pause : R.drawable.talmevex_icon_media_play);
    }

    private void emit(String event, int... codes) {
        if (listener != null) {
            listener.deliver(event, codes);
        }
    }

    private void open() {
        // Runs only from idle and with a cache path. Status 1 blocks repeat calls until the
        // wrapper reports prepared.
        if (status == 0 && cachePath != null) {
            status = 1;
            player.setDataSource(cachePath);
        }
    }

    /** The video file is cached: open it. */
    public void onResourceReady() {
        resourceReady = true;
        open();
    }

    /** The backup file is cached instead: open that. */
    public void onBackupResourceReady() {
        // Dropping back to idle lets open load again. open reads cachePath now, so the backup's
        // path has to be set first.
        status = 0;
        onResourceReady();
    }

    @Override
    public void setOnEventListener(ResultCallback listener) {
        this.listener = listener;
    }

    @Override
    public void setVolumeControlVisible(boolean visible) {
        muteButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public void setPlayPauseControlVisible(boolean visible) {
        playButton.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public boolean isPlaying() {
        return status == 2;
    }

    @Override
    public int getPlayStatus() {
        return status;
    }

    @Override
    public void setMute(boolean mute) {
        muted = mute;
        player.setMute(mute);
        updateButtons();
        emit("mute", mute ? 1 : 0);
    }

    @Override
    public void startPlay(boolean userAction) {
        // Set before the status check, so a request made during preparation still plays once
        // prepared.
        wantPlay = true;
        PlayerManager.getInstance().registerPlayView(this);
        // While idle or preparing, only open is tried; open does nothing during preparation. From
        // paused, completed or failed, the wrapper is asked to play.
        if (status == 1 || status == 0) {
            open();
            return;
        }
        if (player.play()) {
            status = 2;
            updateButtons();
            emit("play");
        }
    }

    @Override
    public void pause() {
        wantPlay = false;
        // A view not playing keeps its status, but the cleared wantPlay still cancels a start that
        // was waiting on preparation (unless playMode is 0).
        if (status == 2 && player.pause()) {
            status = STATUS_PAUSED;
            updateButtons();
            emit("pause");
        }
    }

    @Override
    public void destroy() {
        player.release();
        status = 0;
        removeAllViews();
    }

    @Override
    public void onPrepared2(MediaPlayer mp) {
        // A prepared video waits in the paused state. Mute is applied again because the user may
        // have toggled it during preparation.
        status = STATUS_PAUSED;
        player.setMute(muted);
        // The duration goes out as the event's only code.
        emit("prepared", player.getDuration());
        // startPlay finds status 3 here, so it calls play directly and moves to status 2.
        if (wantPlay || playMode == 0) {
            startPlay(false);
        }
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onPlay() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onProgress() {
        emit("progress", player.getCurrentPosition(), player.getDuration());
    }

    @Override
    public void onCompletion2() {
        // After completion, a new startPlay goes straight to the wrapper's play, since status 4 is
        // neither idle nor preparing.
        status = 4;
        updateButtons();
        emit("complete");
    }

    @Override
    public void onVideoSizeChanged2() {
    }

    @Override
    public boolean onError2(int what, int extra) {
        // The wrapper's error codes are passed on unchanged, and true is returned to the wrapper.
        status = 5;
        emit("error", what, extra);
        return true;
    }

    @Override
    public boolean onInfo2(int what) {
        // Info events are neither handled nor forwarded.
        return false;
    }
}
